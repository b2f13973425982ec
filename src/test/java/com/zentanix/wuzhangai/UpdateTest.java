/*
 * Tests the update check at start and through the web bridge, with a MockWebServer on port 18080
 * that plays the update host. The dispatcher reads the `update` field at request time, so each
 * test sets the JSON before the app asks for it and can change it between checks. Helpers wait for
 * the next question dialog and for the installer intent, then check the downloaded file.
 * ShadowQbSdk makes X5 report back in every test, because each test is a new start of the app.
 */
package com.zentanix.wuzhangai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.zentanix.wuzhangai.common.UpdateInfo;
import com.zentanix.wuzhangai.utils.UpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The update gate at start, the bridge's checkUpdate, download and install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowQbSdk.class)
public class UpdateTest {
    /**
     * The server sends these bytes as the APK, and the installer check compares the downloaded
     * file with them byte for byte.
     */
    static final byte[] APK = "PK\3\4 apk".getBytes();
    MockWebServer server = new MockWebServer();
    /**
     * The test thread writes this field and the server's thread reads it, so it is volatile.
     */
    volatile String update;

    static String update(int versionCode, boolean force, String apk) {
        return "{\"versionCode\":" + versionCode + ",\"versionName\":\"1.0." + versionCode + "\",\"force\":" + force
                + ",\"description\":\"修复问题\",\"downloadUrl\":\"http://localhost:18080" + apk + "\"}";
    }

    @Before
    public void serveUpdates() throws Exception {
        // FileProvider keeps its roots per process; each test is a new process with new folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/update.json")) {
                    // The body arrives one second late, so each check stays pending for a while
                    // after its request reaches the server.
                    return new MockResponse().setBody(update).setBodyDelay(1, TimeUnit.SECONDS);
                }
                if (request.getPath().equals("/app.apk")) {
                    return new MockResponse().setBody(new Buffer().write(APK));
                }
                // Any other path, such as /missing.apk, gets a 404, which is how a download is
                // made to fail.
                return new MockResponse().setResponseCode(404);
            }
        });
        // The port is fixed because the configured home URL and every download URL built by
        // update() point at 18080.
        server.start(18080);
    }

    @After
    public void stop() throws Exception {
        // Shutting down frees port 18080 for the next test's server.
        server.shutdown();
    }

    /**
     * Waits for a showing dialog that is neither `after` nor the progress dialog. Passing the
     * dialog already answered lets a test wait for the one that follows it.
     */
    static AlertDialog awaitDialog(AlertDialog after) throws Exception {
        // a question dialog: the download's progress dialog is passed over
        AppRunner.await("dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog() != after && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.updateProgressBar) == null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * This decides whether installing goes straight to the installer or first to the
     * unknown-sources settings page.
     */
    static void allowInstalls(boolean allowed) {
        shadowOf(AppRunner.application().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /**
     * Waits up to 15 seconds for the next started intent. It must view the downloaded file through
     * the FileProvider URI with read permission granted, and the file in external Downloads must
     * hold exactly APK.
     */
    static void assertInstallerCalled(Activity activity) throws Exception {
        Intent install = AppRunner.waitForIntent(activity, 15000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.zentanix.wuzhangai.fileprovider/download/wuzhangai_update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "wuzhangai_update.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void newerVersionHoldsStartUntilLater() throws Exception {
        update = update(3, false, "/app.apk");
        LogoActivity logo = AppRunner.splash();
        // Waits until the update request reaches the server; the delayed body keeps the check
        // running.
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        AppRunner.idle();
        // The private static engine that UpdateManager speaks through is read so the test can
        // report it ready.
        Field own = UpdateManager.class.getDeclaredField("sTts");
        own.setAccessible(true);
        TextToSpeech tts = (TextToSpeech) own.get(null);
        AppRunner.ttsReports(tts, TextToSpeech.SUCCESS);
        assertEquals("正在检查更新", shadowOf(tts).getLastSpokenText());

        AlertDialog dialog = awaitDialog(null);
        // While the dialog is up, nothing starts for 2.5 seconds: the start is held.
        assertNull(AppRunner.waitForIntent(logo, 2500));
        // The negative button lets the start go on to MainActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), AppRunner.waitForIntent(logo, 5000).getComponent().getClassName());
    }

    @Test
    public void sameVersionGoesStraightOn() throws Exception {
        update = update(2, false, "/app.apk");
        assertNotNull(AppRunner.start());
        assertEquals("/update.json", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateInfoRules() {
        String url = "http://localhost:18080/update.json";
        // Non-JSON text yields null.
        update = "不是JSON";
        assertNull(UpdateManager.fetchUpdateInfo(url));
        // JSON holding only versionCode also yields null.
        update = "{\"versionCode\":3}";
        assertNull(UpdateManager.fetchUpdateInfo(url));
        // Nothing listens on port 1, so a failed connection yields null as well.
        assertNull(UpdateManager.fetchUpdateInfo("http://127.0.0.1:1/update.json"));
        update = update(3, true, "/app.apk");
        UpdateInfo info = UpdateManager.fetchUpdateInfo(url);
        assertEquals(3, info.versionCode);
        assertTrue(info.force);
        assertEquals("http://localhost:18080/app.apk", info.downloadUrl);
    }

    @Test
    public void updateNowDownloadsWithProgressAndInstalls() throws Exception {
        allowInstalls(true);
        update = update(3, false, "/app.apk");
        LogoActivity logo = AppRunner.splash();
        AlertDialog dialog = awaitDialog(null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the progress dialog show before it is inspected.
        AppRunner.idle();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.updateProgressBar));
        assertInstallerCalled(logo);
        assertFalse(progress.isShowing());
    }

    @Test
    public void bridgeCheckUpdateInstallsAfterUnknownSourcesPage() throws Exception {
        // Installs are refused, so the download must pass through the settings page first.
        allowInstalls(false);
        // Version 2 lets the start pass with no dialog; the server then offers 3 to the bridge's
        // check.
        update = update(2, false, "/app.apk");
        MainActivity main = AppRunner.start();
        update = update(3, false, "/app.apk");
        AppRunner.bridge(main.webViewManager.getCurWebViewInfo()).checkUpdate();
        awaitDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent settings = AppRunner.waitForIntent(main, 15000);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.zentanix.wuzhangai", settings.getDataString());
        allowInstalls(true);
        // Reporting RESULT_OK from the settings page once installs are allowed carries on to the
        // installer.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        assertInstallerCalled(main);
    }

    @Test
    public void forcedUpdateCannotBeSkippedAndFailedDownloadOffersRetryOrExit() throws Exception {
        // A forced update whose APK path answers 404.
        update = update(3, true, "/missing.apk");
        LogoActivity logo = AppRunner.splash();
        AlertDialog dialog = awaitDialog(null);
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog just answered is passed so that the wait finds the failure dialog that
        // follows it.
        AlertDialog failed = awaitDialog(dialog);
        assertEquals("重试", failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("退出应用", failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(failed).isCancelable());
        // No activity is started, so the start stays held while the forced update is unresolved.
        assertNull(shadowOf(logo).getNextStartedActivity());
    }
}
