/*
 * Tests uploads and downloads made by OSSManager through the bridge. Each test starts the app and
 * starts OssServer, which serves both the signing endpoint and the object store. It then points
 * the JVM's HTTP proxy port at that server so OSSManager's unchanged endpoint reaches it, and
 * writes a small voice file under the cache folder. stop puts the previous proxy port back and
 * shuts the server down.
 */
package com.zentanix.wuzhangai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.sdk.android.oss.common.OSSLog;
import com.zentanix.wuzhangai.ali.OSSManager;
import com.zentanix.wuzhangai.webview.WebViewInfo;
import com.zentanix.wuzhangai.webview.WebViewInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import stubs.OssServer;

/** Uploads and downloads through OSSManager, signed by the signer server (both stood in by OssServer). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowQbSdk.class)
public class OssTest {
    static final String BUCKET = "wuzhangai-voice";
    static final byte[] VOICE = "语音数据".getBytes();
    /**
     * The third argument is the token the signer accepts; the last test shows a different token
     * being refused.
     */
    OssServer oss = new OssServer("LTAIstandin", "secret", "user-token");
    /**
     * Saved before any change so stop can restore it.
     */
    String proxyPort = System.getProperty("http.proxyPort");
    MainActivity main;
    WebViewInfo home;
    WebViewInterface bridge;
    File voice;

    @Before
    public void start() throws Exception {
        main = AppRunner.start();
        home = main.webViewManager.getCurWebViewInfo();
        bridge = AppRunner.bridge(home);
        oss.start();
        // OSSManager's endpoint stays as written: the JVM's HTTP proxy points it at the stand-in
        System.setProperty("http.proxyPort", String.valueOf(oss.server.getPort()));
        voice = new File(main.getCacheDir(), "voice/a.m4a");
        // Files.write creates no folders, so this relies on the voice folder already existing in
        // the cache.
        Files.write(voice.toPath(), VOICE);
    }

    @After
    public void stop() throws Exception {
        System.setProperty("http.proxyPort", proxyPort);
        oss.server.shutdown();
    }

    @Test
    public void pageUploadsAFileUnderAKey() {
        bridge.initOssManager("user-token", BUCKET, oss.signerUrl());
        // ossPut returns the key on success; a key containing a space survives the round trip
        // unchanged.
        assertEquals("voice/a b.m4a", bridge.ossPut("voice/a b.m4a", voice.getPath()));
        assertArrayEquals(VOICE, oss.object(BUCKET, "voice/a b.m4a"));
    }

    @Test
    public void asyncUploadTellsThePageThenDownloadWritesTheFile() throws Exception {
        bridge.initOssManager("user-token", BUCKET, oss.signerUrl());
        // The last argument names the page function that is called with the key once the upload
        // completes.
        main.ossManager.asyncPut("voice/k1.m4a", voice.getPath(), "onUploaded");
        AppRunner.await("upload callback", () -> "javascript:onUploaded('voice/k1.m4a')".equals(AppRunner.lastUrl(home)));
        File copy = new File(main.getCacheDir(), "copy.m4a");
        main.ossManager.get("voice/k1.m4a", copy.getPath());
        // The download writes in the background, so the looper is run until the file reaches full
        // length.
        AppRunner.await("download", () -> copy.length() == VOICE.length);
        assertArrayEquals(VOICE, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void downloadCutShortEndsWithoutAFile() throws Exception {
        bridge.initOssManager("user-token", BUCKET, oss.signerUrl());
        bridge.ossPut("voice/k2.m4a", voice.getPath());
        // Signing requests pass untouched, while every other response is cut off partway through
        // its body.
        oss.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = oss.dispatch(request);
                return request.getPath().contains("/sign?") ? response : response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
            }
        });
        List<String> logged = new CopyOnWriteArrayList<>();
        // The OSS SDK log is captured to detect the broken read.
        OSSLog.enableLog();
        OSSLog.setLogPrinter((level, message) -> logged.add(message));
        File copy = new File(main.getCacheDir(), "cut.m4a");
        main.ossManager.get("voice/k2.m4a", copy.getPath());
        AppRunner.await("the broken read", () -> logged.stream().anyMatch(m -> m.contains("unexpected end of stream")));
        // Waits until no thread is running code from OSSManager's nested classes, so the callback
        // has returned before the file is checked.
        AppRunner.await("the download callback to return", () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(trace -> Arrays.stream(trace).anyMatch(f -> f.getClassName().startsWith(OSSManager.class.getName() + "$"))));
        OSSLog.disableLog();
        assertFalse(copy.exists());
    }

    @Test
    public void refusedSignatureOrMissingFileGivesNull() {
        // With a refused signature, ossPut gives null and nothing is stored.
        bridge.initOssManager("stolen-token", BUCKET, oss.signerUrl());
        assertNull(bridge.ossPut("voice/a.m4a", voice.getPath()));
        assertNull(oss.object(BUCKET, "voice/a.m4a"));

        // The screen's manager is cleared before initialising again with the accepted token.
        main.ossManager = null;
        bridge.initOssManager("user-token", BUCKET, oss.signerUrl());
        // A file that does not exist also gives null.
        assertNull(bridge.ossPut("voice/b.m4a", new File(main.getCacheDir(), "voice/none.m4a").getPath()));
    }
}
