/*
 * Serves as the startup stage before MainActivity: one worker thread loads the bundled raw config
 * into WmjhApplication.config, optionally checks a remote update, and picks the web view manager,
 * while a second thread polls once a second until it may open MainActivity. The threads coordinate
 * through two flags: isLoadedConfig, set on the main thread once the chosen web view is ready, and
 * blockedByUpdate, held true while the update dialog awaits the user. Navigation happens only when
 * config is loaded and no update blocks it, and this activity then finishes. Returning to the
 * screen resumes any pending install through UpdateManager.
 */
package com.zentanix.wuzhangai;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.sdk.QbSdk;
import com.zentanix.wuzhangai.common.Constants;
import com.zentanix.wuzhangai.common.UpdateInfo;
import com.zentanix.wuzhangai.utils.FullScreenUtil;
import com.zentanix.wuzhangai.utils.LogUtil;
import com.zentanix.wuzhangai.utils.UpdateManager;
import com.zentanix.wuzhangai.webview.SysWebViewManager2;
import com.zentanix.wuzhangai.webview.X5WebViewManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoActivity extends AppCompatActivity {
    QbSdk.PreInitCallback cb;

    public TextToSpeech textToSpeech;

    public TextView textView;

    MediaPlayer mMediaPlayer;

    SharedPreferences preferences;

    SharedPreferences.Editor editor;

    protected Handler handler = new Handler();

    /**
     * Only ever set to true by runnables posted to the handler, so the change always happens on
     * the main thread; read by the polling thread, hence volatile.
     */
    volatile boolean isLoadedConfig = false;

    boolean x5inited = false;

    // 启动 → 首页 之间的"更新检查"关卡。
    // 检测异常时跳过这关、直接进入首页。
    public UpdateManager updateManager;
    /**
     * Written by the worker thread and the main thread and read by the polling thread, hence
     * volatile.
     */
    public volatile boolean blockedByUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        // 进入沉浸模式：不显示系统栏。
        FullScreenUtil.enableImmersive(this);

        updateManager = new UpdateManager(this);

        preferences = this.getSharedPreferences(Constants.CFG_ONLINE, MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("version","0.1.0");
        editor.commit();
        textView = findViewById(R.id.textView2);

        // Its result only changes the toast text; either way isLoadedConfig is set, so the splash
        // proceeds whether the X5 kernel or the system kernel is used.
        cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                if (isX5Core) {
                    Toast.makeText(LogoActivity.this,"内核初始化成功",Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LogoActivity.this,"系统内核初始化成功",Toast.LENGTH_SHORT).show();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isLoadedConfig = true;
                    }
                });
            }

            @Override
            public void onCoreInitFinished() {
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Properties props = new Properties();
                InputStream ips = getResources().openRawResource(R.raw.config);
                try {
                    props.load(ips);
                    ips.close();
                }

                catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LogoActivity.this, "无法读取配置文件，请重新安装", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                LogUtil.i(props.getProperty("homeUrl"));
                WmjhApplication.config.homeUrl = props.getProperty("homeUrl");
                WmjhApplication.config.webView = props.getProperty("webView");

                // 更新URL：配置里没填就跳过更新检查。
                WmjhApplication.config.updateUrl = props.getProperty("updateUrl");

                // An absent or whitespace-only URL skips the whole update check.
                if (WmjhApplication.config.updateUrl != null
                        && WmjhApplication.config.updateUrl.trim().length() > 0) {
                    try {
                        updateManager.announceCheckingUpdate();
                        final UpdateInfo updateInfo = UpdateManager.fetchUpdateInfo(WmjhApplication.config.updateUrl.trim());
                        // Only a strictly newer remote versionCode blocks; for example remote 3
                        // against local 2 blocks, while 2 against 2 proceeds.
                        if (updateInfo != null && updateInfo.versionCode > UpdateManager.getLocalVersionCode(LogoActivity.this)) {
                            // Set on the worker thread before the dialog is posted and before this
                            // same thread goes on to set up the web view, so the flag is already
                            // true before isLoadedConfig can become true and the poller cannot
                            // slip past to MainActivity.
                            blockedByUpdate = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        LogUtil.i("检测到新版本，暂停进入首页并提示更新");
                                        // The callback clears the block, so the poller moves on to
                                        // MainActivity on its next one-second wake-up after the
                                        // dialog finishes.
                                        updateManager.showUpdateDialog(updateInfo, new Runnable() {
                                            @Override
                                            public void run() {
                                                blockedByUpdate = false;
                                            }
                                        });
                                    } catch (Throwable t) {
                                        blockedByUpdate = false;
                                        LogUtil.e("展示更新弹窗异常，跳过更新进入首页:" + t);
                                    }
                                }
                            });
                        }
                    } catch (Throwable t) {
                        // Any failure while announcing or fetching leaves the flag false, so a
                        // broken update check never holds the user on this screen.
                        blockedByUpdate = false;
                        LogUtil.e("启动更新检测异常，跳过更新直接进入首页:" + t);
                    }
                }

                // X5 setup finishes asynchronously through cb, which then sets isLoadedConfig; the
                // other branch sets it immediately.
                if (WmjhApplication.config.webView.equals("x5")) {
                    WmjhApplication.webViewManager = new X5WebViewManager();
                    LogUtil.i("初始化x5内核");
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("use_speedy_classloader", true);
                    map.put("use_dexloader_service", true);

                    // Download and loader settings must be in place before initX5Environment
                    // starts the kernel setup.
                    QbSdk.setDownloadWithoutWifi(true);
                    QbSdk.initTbsSettings(map);
                    QbSdk.initX5Environment(getApplicationContext(), cb);
                } else {
                    try {
                        MainActivity.instance.inflater.inflate(R.layout.webview, null)
                                .findViewById(R.id.webview);
                    } catch (Exception e) {
                    }
                    WmjhApplication.webViewManager = new SysWebViewManager2();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            isLoadedConfig = true;
                        }
                    });
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts true and is cleared after the first warning, so the slow-download message
                // is shown at most once.
                boolean warnOnTimeout = true;
                long startTime = System.currentTimeMillis();
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    long currTime = System.currentTimeMillis();
                    // Checked once per second, so the warning shows on the first wake-up past 30
                    // seconds, roughly at 31 seconds.
                    if (currTime - startTime > 30000 && warnOnTimeout) {
                        warnOnTimeout = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LogoActivity.this, "内核下载缓慢，请检查手机网络连接",Toast.LENGTH_SHORT).show();
                                textView.setText("内核下载缓慢，请检查手机网络连接");
                            }
                        });
                    }

                    // Config readiness is tested after the timeout check so the warning can still
                    // appear while loading stalls.
                    if (!isLoadedConfig) {
                        continue;
                    }
                    if (blockedByUpdate) {
                        // 正在等用户确认版本更新，不跳首页。
                        continue;
                    }
                    // Startup and finish must run on the main thread; break stops polling so
                    // MainActivity is opened only once.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.i("跳转到首页");
                            Intent intent = new Intent(LogoActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    break;
                }
            }
        }).start();
    }
    @Override
    protected void onResume() {
        // Immersion and the install resume are redone on each return, for example after the user
        // leaves for the installer and comes back.
        super.onResume();
        // 返回本页时再次沉浸，防止系统栏重新显示。
        FullScreenUtil.enableImmersive(this);
        // 继续处理待完成的安装。
        if (updateManager != null) {
            updateManager.resumePendingInstall();
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            FullScreenUtil.reHideSystemBars(this);
        }
    }
    public static void main(String[] args) throws JSONException {

        JSONObject node = new JSONObject((String)null);
        System.out.println(node);
    }
}
