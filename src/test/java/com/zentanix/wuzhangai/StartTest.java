/*
 * Tests the app's first steps on the real X5 SDK. Launching the app opens CheckTTSActivity, and
 * the result its text-to-speech engine reports decides between opening the splash and staying with
 * a toast. The last test runs the start through to MainActivity and checks the configuration the
 * splash read.
 */
package com.zentanix.wuzhangai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.zentanix.wuzhangai.common.Constants;
import com.zentanix.wuzhangai.webview.X5WebViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The speech check and the splash, with the real X5 SDK: only one test here may reach LogoActivity (X5 starts once a process). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void speechReadyOpensSplash() throws Exception {
        CheckTTSActivity check = (CheckTTSActivity) AppRunner.launch();
        // By the time the activity is returned, the configuration's version is already stored in
        // the online preferences, before speech has reported anything.
        assertEquals("0.1.0", check.getSharedPreferences(Constants.CFG_ONLINE, Context.MODE_PRIVATE).getString("version", null));
        // The status passed to the engine's init listener is what decides the next step; SUCCESS
        // leads on to the splash.
        AppRunner.ttsReports(check.textToSpeech, TextToSpeech.SUCCESS);
        assertEquals(LogoActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
        assertTrue(check.isFinishing());
    }

    @Test
    public void speechFailureStaysWithToast() throws Exception {
        CheckTTSActivity check = (CheckTTSActivity) AppRunner.launch();
        AppRunner.ttsReports(check.textToSpeech, TextToSpeech.ERROR);
        // The toast carries the reported status, and TextToSpeech.ERROR is -1, hence the trailing
        // "-1".
        assertEquals("TTS加载失败 -1", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(check).getNextStartedActivity());
        assertFalse(check.isFinishing());
    }

    @Test
    public void splashReadsConfigAndOpensMainWithX5Manager() throws Exception {
        // This is the test in this class that reaches LogoActivity, running the splash on to
        // MainActivity.
        MainActivity main = AppRunner.start();
        assertEquals("http://localhost:18080/index.html", WmjhApplication.config.homeUrl);
        assertEquals("x5", WmjhApplication.config.webView);
        assertTrue(main.webViewManager instanceof X5WebViewManager);
        // no X5 core on this host: the SDK reports the system kernel
        assertEquals("系统内核初始化成功", ShadowToast.getTextOfLatestToast());
    }
}
