/*
 * Checks a remote version endpoint for a newer build and, once the user confirms, downloads the
 * APK and hands it to the system installer. checkUpdate fetches and parses the JSON on a worker
 * thread, compares its versionCode with the installed one, and posts showUpdateDialog to the main
 * thread. Confirming runs startDownload, which streams the file on another thread while a progress
 * dialog updates. It then calls installApk, which on Android 8.0+ may first open the
 * unknown-sources settings page. pendingApk carries the downloaded file from downloadApk to
 * installApk and resumePendingInstall, and the host activity must call resumePendingInstall from
 * onActivityResult for REQUEST_INSTALL_PERMISSION. Spoken feedback tries the host activity's TTS
 * first, then a static process-wide TTS, then an accessibility announcement.
 */
package com.zentanix.wuzhangai.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.zentanix.wuzhangai.LogoActivity;
import com.zentanix.wuzhangai.MainActivity;
import com.zentanix.wuzhangai.R;
import com.zentanix.wuzhangai.WmjhApplication;
import com.zentanix.wuzhangai.common.UpdateInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 自更新管理。
 *
 * 请求 WmjhApplication.config.updateUrl 返回的版本信息 JSON，
 * 与本地版本比较，有新版本则弹框；
 * 用户确认后下载安装包，下载时显示进度并播报，结束后调起系统安装。
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";

    /** 更新包的固定文件名 */
    private static final String APK_FILE_NAME = "wuzhangai_update.apk";

    /** 用于启动“安装未知应用”授权页的请求码 */
    public static final int REQUEST_INSTALL_PERMISSION = 1001;

    // ---------------- 自有 TTS：宿主 Activity 无 TTS 或播报失败时使用 ----------------
    private static TextToSpeech sTts;
    /**
     * Static, so it is shared by every UpdateManager in the process. It becomes true once onInit
     * has run, even when initialization failed, so it means "initialization finished" rather than
     * "speech works".
     */
    private static boolean sTtsReady = false;
    /**
     * Each speakOwn call overwrites this, so only the most recent text waiting for TTS
     * initialization is spoken when onInit fires.
     */
    private static String sPendingTtsText;

    /**
     * Used as the Context for dialogs and toasts, the source of the PackageManager, the Window for
     * accessibility announcements and the caller of startActivityForResult.
     */
    private final Activity activity;

    /**
     * Worker threads use this to post dialog, progress and speech work onto the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 下载好的 APK，权限回来后需要继续安装 */
    private File pendingApk;

    // -------- 下载进度弹窗 --------
    private AlertDialog progressDialog;
    /**
     * May be null if the inflated layout lacks the id. Both views are nulled in
     * dismissProgressDialog, so progress posts that arrive later change nothing.
     */
    private ProgressBar progressBar;
    private TextView progressTextView;

    /**
     * Set on the main thread before the download thread starts. The download thread clears it
     * before posting its result, so a retry from the failure dialog passes the guard in
     * startDownload.
     */
    private boolean downloading = false;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * 同步请求更新接口并将返回的 JSON 解析为 {@link UpdateInfo}（在子线程调用）。
     */
    public static UpdateInfo fetchUpdateInfo(String updateUrl) {
        // A missing URL returns null without any network call. Callers treat every null from this
        // method as "no update".
        if (TextUtils.isEmpty(updateUrl)) {
            LogUtil.i("未配置 updateUrl，跳过更新检测");
            return null;
        }
        // Blocking network call; checkUpdate runs it on the "update-check" thread, because Android
        // rejects network access on the main thread.
        String raw = httpGetVersion(updateUrl);
        if (TextUtils.isEmpty(raw)) {
            LogUtil.e("更新接口无响应:" + updateUrl);
            return null;
        }
        try {
            JSONObject obj = new JSONObject(raw);
            UpdateInfo info = UpdateInfo.fromJson(obj);
            // An entry without a download URL is dropped, since startDownload would have nothing
            // to fetch.
            if (TextUtils.isEmpty(info.downloadUrl)) {
                LogUtil.e("更新接口未返回 downloadUrl，忽略本次更新");
                return null;
            }
            LogUtil.i("更新接口返回:" + info);
            return info;
        } catch (Throwable e) {
            LogUtil.e("解析更新接口失败:" + e);
            return null;
        }
    }

    /** 同步 GET updateUrl 并返回响应文本，失败返回 null。 */
    private static String httpGetVersion(String updateUrl) {
        Response response = null;
        try {
            Request request = new Request.Builder().url(updateUrl).get().build();
            // Uses 5-second connect, read and write timeouts. The HTTP status is not checked here,
            // so an error page body is returned and left to JSON parsing to reject.
            response = buildClient(5, 5, 5).newCall(request).execute();
            ResponseBody body = response.body();
            return body == null ? null : body.string();
        } catch (Throwable e) {
            LogUtil.e("请求更新接口失败:" + e);
            return null;
        } finally {
            // Closing in finally releases the connection even after body.string() has consumed the
            // body or an exception was thrown.
            if (response != null) {
                try {
                    response.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * 创建带超时设置的 OkHttpClient，使用系统默认的证书与主机名校验。
     */
    private static OkHttpClient buildClient(long connectSec,
                                            long readSec, long writeSec) {
        // A fresh client is built on every call, so the version request and the download do not
        // share a connection pool.
        return new OkHttpClient.Builder()
                .connectTimeout(connectSec, TimeUnit.SECONDS)
                .readTimeout(readSec, TimeUnit.SECONDS)
                .writeTimeout(writeSec, TimeUnit.SECONDS)
                .build();
    }

    /** 获取当前安装包对应的本地 versionCode。 */
    public static int getLocalVersionCode(Context context) {
        // Returns 0 when the package lookup fails, so any remote versionCode above 0 then counts
        // as newer.
        try {
            PackageInfo pkg = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return pkg.versionCode;
        } catch (Exception e) {
            LogUtil.e("获取本地版本号失败:" + e.getMessage());
            return 0;
        }
    }

    /**
     * 朗读“正在检查更新”。
     */
    public void announceCheckingUpdate() {
        speak("正在检查更新");
    }

    /**
     * 版本校验：
     *
     * 后台线程请求 WmjhApplication.config.updateUrl →
     * fetchUpdateInfo 解析为 UpdateInfo →
     * versionCode 比较 → 有更新则在主线程弹框。
     */
    public void checkUpdate() {
        // Spoken before the worker thread starts, so the user hears it even if the request later
        // fails silently.
        speak("正在检查更新");
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateInfo info = fetchUpdateInfo(WmjhApplication.config.updateUrl);
                if (info == null) {
                    return;
                }
                int local = getLocalVersionCode(activity);
                // Strictly greater: remote 12 with local 11 shows the dialog, while remote 12 with
                // local 12 only logs.
                if (info.versionCode > local) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // No onLater callback is passed here, so "稍后" just closes the dialog.
                            showUpdateDialog(info, null);
                        }
                    });
                } else {
                    LogUtil.i("当前已是最新版本 local=" + local
                            + " remote=" + info.versionCode);
                }
            }
        }, "update-check").start();
    }

    /**
     * 弹出“发现新版本”确认框，用户确认后开始下载安装。
     * <p>强制更新（{@link UpdateInfo#force}=true）时仅保留“立即更新”按钮，
     * 不可取消、点击外部或按返回键均不可关闭。</p>
     *
     * @param info    服务器返回的更新信息
     * @param onLater 仅普通更新弹框中用户选择“稍后”时触发的回调（强制更新下永不触发）
     */
    public void showUpdateDialog(final UpdateInfo info, final Runnable onLater) {
        if (info == null) {
            return;
        }
        // Calls from a non-UI thread re-post themselves to the main looper, because the dialog
        // must be built and shown there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showUpdateDialog(info, onLater);
                }
            });
            return;
        }
        // A leading space is added only when versionName is present, so the title has no trailing
        // space when the name is missing.
        String ver = TextUtils.isEmpty(info.versionName) ? "" : " " + info.versionName;
        if (TextUtils.isEmpty(info.description)) {
            speak("发现新版本" + ver + "，是否立即更新？");
        } else {
            speak("发现新版本" + ver + "，" + info.description);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本" + ver)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(TextUtils.isEmpty(info.description)
                        ? "是否立即下载并安装更新？" : info.description)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload(info);
                    }
                });
        // The "稍后" button is added only for non-forced updates, so a forced dialog has just the
        // positive button.
        if (!info.force) {
            // 普通更新：保留“稍后”
            builder.setNegativeButton("稍后", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onLater != null) {
                        onLater.run();
                    }
                }
            });
        }
        // 强制更新：不设“稍后”按钮；禁止取消——不可点击外部关闭、不可按返回关闭，
        // 只能点“立即更新”走下载安装。
        AlertDialog dialog = builder.create();
        // With force true, setCancelable(false) blocks the back key and
        // setCanceledOnTouchOutside(false) blocks outside taps. "立即更新" is then the only way out.
        dialog.setCancelable(!info.force);
        dialog.setCanceledOnTouchOutside(!info.force);
        dialog.show();
        // Posts an accessibility announcement in addition to the speak call above, so
        // screen-reader users also get the force wording.
        announceView(speakableMessage(info));
    }

    /** 组装朗读/无障碍用的更新提示文本（含强制标记）。 */
    private String speakableMessage(UpdateInfo info) {
        // For example, versionName "2.0", an empty description and force true give "发现新版本
        // 2.0，需要立即更新".
        StringBuilder sb = new StringBuilder("发现新版本");
        if (!TextUtils.isEmpty(info.versionName)) {
            sb.append(" ").append(info.versionName);
        }
        if (!TextUtils.isEmpty(info.description)) {
            sb.append("，").append(info.description);
        }
        sb.append(info.force ? "，需要立即更新" : "，是否立即更新？");
        return sb.toString();
    }

    /** 在后台线程下载安装包，并在弹窗中实时显示进度。 */
    private void startDownload(final UpdateInfo info) {
        // Blocks a second concurrent download. The toast tells the user that one is already
        // running.
        if (downloading) {
            Toast.makeText(activity, "正在下载更新包，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        downloading = true;
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread until the whole file is written or the download fails.
                final boolean success = downloadApk(info.downloadUrl);
                // Cleared before the result is posted, so a retry tapped in the failure dialog is
                // not rejected as already downloading.
                downloading = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is dismissed first, so the installer or the failure
                        // dialog does not appear underneath it.
                        dismissProgressDialog();
                        if (success) {
                            speak("更新包下载完成，即将安装");
                            // pendingApk was set by downloadApk only on success, which is the only
                            // path that reaches this call.
                            installApk(pendingApk);
                        } else {
                            showDownloadFailedDialog(info);
                        }
                    }
                });
            }
        }, "update-download").start();
    }

    /**
     * 下载更新 APK 到应用外部私有目录 {Downloads}（不可用时改用缓存目录），
     * 下载过程中每 1% 更新一次进度条，每 10% 播报一次进度。
     *
     * @return true 下载成功，pendingApk 指向可用的安装包
     */
    private boolean downloadApk(String downloadUrl) {
        InputStream input = null;
        FileOutputStream output = null;
        try {
            // 下载到应用外部私有目录 {@code /sdcard/Android/data/<pkg>/files/Download}，
            // 该目录为应用私有。
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // getExternalFilesDir returns null when shared storage is unavailable, so the internal
            // cache directory is used instead.
            if (dir == null) {
                dir = activity.getCacheDir();
            }
            if (dir == null) {
                LogUtil.e("无法获取更新包下载目录");
                return false;
            }
            if (!dir.exists() && !dir.mkdirs()) {
                LogUtil.e("创建更新包下载目录失败:" + dir.getAbsolutePath());
                return false;
            }
            File apk = new File(dir, APK_FILE_NAME);
            // A failed delete is only logged, because FileOutputStream without append truncates
            // the existing file anyway.
            if (apk.exists() && !apk.delete()) {
                LogUtil.e("旧更新包删除失败，继续尝试覆盖:" + apk.getAbsolutePath());
            }

            // Longer timeouts than the version request (20 s connect, 60 s read and write), since
            // a large APK may stall between chunks.
            OkHttpClient client = buildClient(20, 60, 60);
            Request request = new Request.Builder().url(downloadUrl).get().build();
            Response response = client.newCall(request).execute();
            // A non-2xx status aborts the download. The response is closed here because the
            // finally block closes only the streams.
            if (!response.isSuccessful()) {
                LogUtil.e("下载更新包失败，HTTP 状态码:" + response.code());
                closeQuietly(response);
                return false;
            }
            ResponseBody body = response.body();
            if (body == null) {
                LogUtil.e("下载更新包失败，响应体为空");
                closeQuietly(response);
                return false;
            }
            // contentLength is -1 when the server sends no length. In that case the loop reports
            // no progress, and the bar jumps to 100 only after the copy.
            long total = body.contentLength();
            input = body.byteStream();
            output = new FileOutputStream(apk);

            byte[] buffer = new byte[8 * 1024];
            long sum = 0;
            int read;
            int lastPercent = -1;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                sum += read;
                if (total > 0) {
                    // Computed in long to avoid overflow. For example, sum 1,234,567 of total
                    // 5,000,000 gives 123,456,700 / 5,000,000 = 24 by integer division.
                    int percent = (int) (sum * 100 / total);
                    // A UI post happens only when the whole percent changes, which keeps the
                    // number of posts to about one hundred rather than one per 8 KB chunk.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        updateProgress(percent);
                    }
                }
            }
            output.flush();
            // A zero-length file counts as failure even though the stream ended normally.
            if (!apk.exists() || apk.length() <= 0) {
                LogUtil.e("下载完成后更新包为空");
                return false;
            }
            // Forces the bar to 100, which matters when contentLength was unknown and no progress
            // was reported during the loop.
            updateProgress(100);
            // Publishing the file here is what lets startDownload, installApk and
            // resumePendingInstall find it.
            pendingApk = apk;
            LogUtil.i("更新包下载完成:" + apk.getAbsolutePath() + " size=" + apk.length());
            return true;
        } catch (Exception e) {
            LogUtil.e("下载更新包异常:" + e.getMessage());
            return false;
        } finally {
            // Closing the body's input stream also releases the underlying response on the success
            // path.
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    /** 弹出下载进度对话框（含 ProgressBar 与百分比文字），下载开始时创建。 */
    private void showProgressDialog() {
        // Inflated without a parent because the view is handed to the dialog through setView.
        View view = LayoutInflater.from(activity).inflate(R.layout.update_progress, null);
        progressBar = view.findViewById(R.id.updateProgressBar);
        progressTextView = view.findViewById(R.id.updateProgressText);
        if (progressBar != null) {
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }
        if (progressTextView != null) {
            progressTextView.setText("0%");
        }
        // Not cancelable by the back key or an outside tap, so only dismissProgressDialog can
        // close it.
        progressDialog = new AlertDialog.Builder(activity)
                .setTitle("正在下载更新包")
                .setView(view)
                .setCancelable(false)
                .create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        announceView("开始下载更新包，已下载 0%");
    }

    /** 在主线程刷新进度条和百分比文字，并播报进度；percent 取值 0~100。 */
    private void updateProgress(final int percent) {
        // Called from the download thread, so the view updates are posted to the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setProgress(percent);
                }
                if (progressTextView != null) {
                    progressTextView.setText(percent + "%");
                }
                // 进度文字每 10% 播报一次，避免播报过于频繁
                if (percent % 10 == 0) {
                    announceView("已下载 " + percent + "%");
                }
            }
        });
    }

    /** 关闭下载进度对话框并清空进度 UI 引用。 */
    private void dismissProgressDialog() {
        // Any exception from dismissing, such as a window that is no longer attached, is logged.
        // The finally block still clears the references.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            LogUtil.e("关闭进度弹窗失败:" + e.getMessage());
        } finally {
            progressDialog = null;
            progressBar = null;
            progressTextView = null;
        }
    }

    /**
     * 下载失败提示。强制更新时不可取消：只能选择“重试”或“退出应用”。
     */
    private void showDownloadFailedDialog(final UpdateInfo info) {
        // A null info is treated as a normal update, so the dialog stays cancelable.
        final boolean force = info != null && info.force;
        speak(force ? "更新包下载失败，请重新下载，或选择退出应用"
                : "更新包下载失败，请检查网络后重试");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("下载失败")
                .setMessage(force
                        ? "更新包下载失败，请检查网络后重试；本次为强制更新，仅可重试或退出应用。"
                        : "更新包下载失败，请检查网络后重试。")
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries with the same info. downloading was already cleared by the
                        // previous worker thread.
                        startDownload(info);
                    }
                });
        if (force) {
            // 强制更新：不可取消，除重试外只能“退出应用”
            builder.setNegativeButton("退出应用", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    speak("已退出应用");
                    exitApp();
                }
            });
        } else {
            // 普通更新：保留取消按钮
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    speak("已取消更新");
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!force);
        dialog.setCanceledOnTouchOutside(!force);
        dialog.show();
    }

    /**
     * 退出应用。
     * <p>finishAffinity() 结束当前任务栈全部 Activity；
     * 短暂延时后 exit 结束进程。</p>
     */
    private void exitApp() {
        try {
            // Finishes every activity in this task below and including this one. A failure is
            // logged and the process exit still follows.
            activity.finishAffinity();
        } catch (Exception e) {
            LogUtil.e("finishAffinity 失败:" + e.getMessage());
        }
        // The 200 ms delay gives finishAffinity time to run before System.exit(0) ends the
        // process.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 200);
    }

    /**
     * 触发安装。Android 8.0+ 需要“允许安装未知应用”权限：若未授予则先跳转授权页，
     * 返回后（ActivityResult 中回调 {@link #resumePendingInstall()}）将继续安装。
     *
     * @param apk 已下载完成的安装包；为 null 或不存在时提示重新下载
     */
    public void installApk(File apk) {
        // Missing files only produce a toast, and pendingApk keeps its previous value.
        if (apk == null || !apk.exists()) {
            Toast.makeText(activity, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stored before the permission check so resumePendingInstall can continue after the user
        // returns from settings.
        pendingApk = apk;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // canRequestPackageInstalls exists from API 26, which is why the check is inside the
            // Android O branch.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                speak("请先开启允许安装未知应用权限，返回后将自动继续安装");
                Toast.makeText(activity, "请开启「允许安装未知应用」后返回，将自动继续安装",
                        Toast.LENGTH_LONG).show();
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    // The package: URI opens this app's own entry instead of the full list of
                    // apps.
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
                } catch (Exception e) {
                    LogUtil.e("跳转未知来源授权页失败:" + e.getMessage());
                    try {
                        Intent fallback = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        // This fallback uses startActivity without a request code, so returning
                        // from it produces no onActivityResult for REQUEST_INSTALL_PERMISSION.
                        activity.startActivity(fallback);
                    } catch (Exception e2) {
                        LogUtil.e("跳转未知来源设置页失败:" + e2.getMessage());
                    }
                }
                // Install is deferred here. It continues only when resumePendingInstall is called
                // and the permission is then granted.
                return;
            }
        }
        doInstall(apk);
    }

    /**
     * 在 Activity.onActivityResult 中调用：用户从“未知来源授权页”返回（无论是否真的开启），
     * 检测当前是否已有安装权限，有则继续触发安装。
     */
    public void resumePendingInstall() {
        if (pendingApk == null || !pendingApk.exists()) {
            return;
        }
        // If the user returned without granting, pendingApk is kept so a later call can still
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            return;
        }
        File apk = pendingApk;
        // Cleared before launching so a repeated onActivityResult does not start the installer
        // twice.
        pendingApk = null;
        doInstall(apk);
    }

    /** 用系统安装器拉起安装（Android 7.0+ 使用 FileProvider 授权 content://）。 */
    private void doInstall(File apk) {
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        activity, activity.getPackageName() + ".fileprovider", apk);
            } else {
                uri = Uri.fromFile(apk);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK starts the installer in its own task. FLAG_GRANT_READ_URI_PERMISSION lets
            // it read the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            LogUtil.i("已拉起系统安装器:" + uri);
        } catch (Exception e) {
            LogUtil.e("启动安装失败:" + e.getMessage());
            // The exception message is shown directly in the toast.
            Toast.makeText(activity, "启动安装失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 朗读文本：先尝试宿主 Activity 的 TextToSpeech，再回退自有 TTS（已初始化则直接播报，
     * 未初始化则初始化（Application context），期间缓存文本）。
     */
    private void speak(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        LogUtil.i("更新播报:" + text);
        // Always posted, even on the main thread, so speech keeps its order relative to dialogs
        // posted earlier and every TTS call runs on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                speakOnMain(text);
            }
        });
    }

    private void speakOnMain(String text) {
        TextToSpeech tts = null;
        try {
            // Only MainActivity and LogoActivity expose a textToSpeech field. Any other host goes
            // straight to the class's own TTS.
            if (activity instanceof MainActivity) {
                tts = ((MainActivity) activity).textToSpeech;
            } else if (activity instanceof LogoActivity) {
                tts = ((LogoActivity) activity).textToSpeech;
            }
        } catch (Throwable ignored) {
        }
        if (tts != null) {
            try {
                // QUEUE_FLUSH cuts off anything the host was saying. Only a thrown exception, not
                // a non-success return value, leads to the own-TTS fallback.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "update_tts");
                return;
            } catch (Throwable e) {
                LogUtil.e("宿主 TTS 播报失败，改用自有 TTS:" + e);
            }
        }
        speakOwn(text);
    }

    /** 用自有 TTS 播报：未初始化则初始化（Application context），期间缓存待播文本。 */
    private void speakOwn(String text) {
        sPendingTtsText = text;
        // Once initialization has finished, even unsuccessfully, text goes to doSpeak, which falls
        // back to the accessibility announcement. Before that, the text waits in sPendingTtsText.
        if (sTtsReady && sTts != null) {
            doSpeak(text);
        } else {
            ensureOwnTts();
        }
    }

    /** 初始化自有 TTS（使用 Application context，进程级单例复用）。 */
    private void ensureOwnTts() {
        // A single static instance serves all managers. A call made while initialization is in
        // progress returns here, and its text is still picked up by onInit through
        // sPendingTtsText.
        if (sTts != null) {
            return;
        }
        try {
            // The application context keeps the TTS engine binding from holding this activity.
            sTts = new TextToSpeech(activity.getApplicationContext(),
                    new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            // The null check skips the success path if onInit runs before the
                            // constructor's result is assigned to sTts.
                            if (status == TextToSpeech.SUCCESS && sTts != null) {
                                try {
                                    // Language setup failures are ignored, so speech still runs
                                    // with the engine's default language.
                                    sTts.setLanguage(Locale.CHINA);
                                } catch (Throwable ignored) {
                                }
                                sTtsReady = true;
                                if (!TextUtils.isEmpty(sPendingTtsText)) {
                                    // The pending text is consumed once, so it is not spoken again
                                    // by a later callback.
                                    String text = sPendingTtsText;
                                    sPendingTtsText = null;
                                    doSpeak(text);
                                }
                            } else {
                                LogUtil.e("自管 TTS 初始化失败 status=" + status);
                                // 初始化已结束：之后的播报经 doSpeak 失败后回退无障碍
                                sTtsReady = true;
                                if (!TextUtils.isEmpty(sPendingTtsText)) {
                                    announceView(sPendingTtsText);
                                }
                            }
                        }
                    });
        } catch (Throwable e) {
            LogUtil.e("创建自管 TTS 失败:" + e);
            // sTts stays null after a constructor failure, so the next speakOwn tries to create
            // the TTS again.
            announceView(sPendingTtsText);
        }
    }

    /** 实际播报已就绪的自有 TTS；失败时回退无障碍。 */
    private void doSpeak(String text) {
        try {
            if (sTts != null) {
                int ret = sTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "update_tts");
                // speak returns SUCCESS only when the utterance was queued. Any other return value
                // falls through to the accessibility announcement.
                if (ret == TextToSpeech.SUCCESS) {
                    return;
                }
            }
        } catch (Throwable e) {
            LogUtil.e("自管 TTS 播报失败:" + e);
        }
        announceView(text);
    }

    /** 通过无障碍服务播报文本（TTS 不可用时的兜底），让盲人用户能听到更新提示。 */
    private void announceView(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // getWindow may be null before the activity is attached. The announcement is
                    // then skipped, not retried.
                    Window window = activity.getWindow();
                    View decor = window == null ? null : window.getDecorView();
                    if (decor != null) {
                        // Delivered to enabled accessibility services such as a screen reader.
                        // Nothing is heard if none is running.
                        decor.announceForAccessibility(text);
                    }
                } catch (Exception e) {
                    LogUtil.e("announceForAccessibility 失败:" + e.getMessage());
                }
            }
        });
    }

    /** 安静地关闭流，关闭失败只记录日志。 */
    private void closeQuietly(Closeable closeable) {
        // Null is accepted because callers pass streams that may never have been opened when an
        // earlier step failed.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            LogUtil.e("关闭流失败:" + e.getMessage());
        }
    }
}
