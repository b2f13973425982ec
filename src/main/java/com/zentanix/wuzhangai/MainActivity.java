/*
 * Hosts the web pages of the web view manager that LogoActivity chose and serves the bridge
 * (WebViewInterface): dialogs, permissions, update checks, payments and the voice channel.
 */
package com.zentanix.wuzhangai;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zentanix.wuzhangai.ali.OSSManager;
import com.zentanix.wuzhangai.common.Constants;
import com.zentanix.wuzhangai.phone.sound.Recorder;
import com.zentanix.wuzhangai.utils.FullScreenUtil;
import com.zentanix.wuzhangai.utils.LogUtil;
import com.zentanix.wuzhangai.utils.UpdateManager;
import com.zentanix.wuzhangai.webview.WebViewManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate to the activity being created; nothing in this class clears it.
     */
    public static MainActivity instance;

    public LayoutInflater inflater;

    public ViewGroup layout;

    public TextToSpeech textToSpeech;

    /**
     * Not built here: taken from the application-wide field in onCreate.
     */
    public WebViewManager webViewManager;

    public Recorder recorder;

    public OSSManager ossManager;

    /**
     * Never assigned in this class; the page sets it through the bridge's setServerUrl.
     */
    public String serverUrl;

    /**
     * Stays null until the page first asks for an update check; onActivityResult depends on that
     * null check.
     */
    UpdateManager updateManager;

    /**
     * Created on the first joinChannel and reused by later joins and by leaveChannel.
     */
    RtcEngine rtcEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        // 进入沉浸模式：不显示系统栏。
        FullScreenUtil.enableImmersive(this);
        inflater = getLayoutInflater();
        layout = findViewById(R.id.layout);

        // 页面的 WebViewInterface 创建时读取 textToSpeech，须在打开首页前创建。
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setLanguage(Locale.CHINA);
                } else {
                    LogUtil.e("TextToSpeech 初始化失败 " + status);
                }
            }
        });

        recorder = new Recorder();
        // The recorder is ready before the home page loads, so the page can start recording as
        // soon as it runs.
        recorder.init(this);

        // WmjhApplication.webViewManager must be set before this screen starts, otherwise the
        // openUrl call throws NullPointerException.
        webViewManager = WmjhApplication.webViewManager;
        webViewManager.openUrl(WmjhApplication.config.homeUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Lets the manager react each time the screen becomes visible.
        webViewManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 返回本页时再次沉浸，防止系统栏重新显示。
        FullScreenUtil.enableImmersive(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        textToSpeech.shutdown();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Gaining focus again, for example after a dialog closes, can follow the bars
            // reappearing, so they are hidden again.
            FullScreenUtil.reHideSystemBars(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键交给页面的 onBack() 处理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webViewManager.onBackKeyDown();
            // Returning true consumes the key, so the activity does not finish itself; the page
            // decides what back means.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从“安装未知应用”授权页返回后继续安装
        if (requestCode == UpdateManager.REQUEST_INSTALL_PERMISSION && updateManager != null) {
            updateManager.resumePendingInstall();
        }
    }

    public void checkUpdate() {
        // Each call replaces the previous manager, so only the latest check's pending install can
        // be resumed.
        updateManager = new UpdateManager(this);
        updateManager.checkUpdate();
    }

    public void showDialog(final String content) {
        // Bridge calls can arrive off the main thread, and dialogs must be built on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The positive button has a null listener, so it only dismisses the dialog.
                new AlertDialog.Builder(MainActivity.this).setMessage(content).setPositiveButton("确定", null).show();
            }
        });
    }

    public void checkSelfPermission(String permission, int requestCode) {
        // Nothing is requested when the permission is already granted, so in that case the caller
        // gets no permission result.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    public void alipay(final String orderInfo) {
        // 支付宝支付会阻塞，须在子线程调用
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(MainActivity.this);
                // The result map holds the SDK's fields, such as resultStatus, which BridgeTest
                // checks for the value 4000.
                final Map<String, String> result = payTask.payV2(orderInfo, true);
                LogUtil.i("支付宝支付结果:" + result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Copying into a new HashMap widens Map<String,String> to the
                        // Map<String,Object> that callJs accepts.
                        webViewManager.callJs("onAlipayResult", new HashMap<String, Object>(result));
                    }
                });
            }
        }).start();
    }

    public void weixinpay(String orderInfo) {
        // Stays false if parsing or sending fails, so the page always receives a result.
        boolean sent = false;
        try {
            JSONObject json = new JSONObject(orderInfo);
            IWXAPI api = WXAPIFactory.createWXAPI(this, Constants.WEIXIN_APPID);
            // The app must be registered with the WeChat SDK before sendReq.
            api.registerApp(Constants.WEIXIN_APPID);
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            // The order key "package" maps to packageValue because package is a Java keyword.
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
            // True only means the request was handed to WeChat; the outcome of the payment itself
            // is not reported here.
            sent = api.sendReq(req);
        } catch (Exception e) {
            LogUtil.e("微信支付订单错误:" + e);
        }
        LogUtil.i("微信支付请求已发出:" + sent);
        final Map<String, Object> map = new HashMap<>();
        map.put("sent", sent);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewManager.callJs("onWeixinPayResult", map);
            }
        });
    }

    /**
     * Returns null if the engine could not be created; otherwise it returns the join call's return
     * code as text, which is "0" in BridgeTest.
     */
    public String joinChannel(String channelName, int uid) {
        try {
            if (rtcEngine == null) {
                // The event handler overrides nothing, so engine events are not acted on.
                rtcEngine = RtcEngine.create(getApplicationContext(), Constants.AGORA_APPID, new IRtcEngineEventHandler() {
                });
            }
        } catch (Exception e) {
            LogUtil.e("语音引擎创建失败:" + e);
            return null;
        }
        // Joins with a null token and empty optional info.
        int ret = rtcEngine.joinChannel(null, channelName, "", uid);
        LogUtil.i("加入语音频道 " + channelName + " ret=" + ret);
        return String.valueOf(ret);
    }

    public void leaveChannel() {
        // Does nothing if no channel join was ever attempted.
        if (rtcEngine != null) {
            rtcEngine.leaveChannel();
        }
    }
}
