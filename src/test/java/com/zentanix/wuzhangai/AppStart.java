/*
 * Runs the app from its launcher the way a device would. First it reports speech-engine success to
 * the first screen, then it follows each started intent to the next screen. It prints each screen
 * reached, the config loaded on the splash screen and, on the main screen, the web view manager
 * class and the first page URL. The loop stops at the main screen, or when no further screen
 * starts within 20 seconds.
 */
package com.zentanix.wuzhangai;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** The start: runs the app from its launcher and prints each screen reached and the page loaded. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Without Chinese listed as available, setting Locale.CHINA on the shadow engine would not
        // succeed.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        Activity screen = AppRunner.launch();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        AppRunner.ttsReports(((CheckTTSActivity) screen).textToSpeech, TextToSpeech.SUCCESS);
        while ((screen = AppRunner.next(screen, 20000)) != null) {
            System.out.println("screen: " + screen.getClass().getSimpleName());
            if (screen instanceof LogoActivity) {
                // The splash screen needs its looper run before its config fields are filled.
                AppRunner.idle();
                System.out.println("config: homeUrl=" + WmjhApplication.config.homeUrl + " webView="
                        + WmjhApplication.config.webView + " updateUrl=" + WmjhApplication.config.updateUrl);
            }
            if (screen instanceof MainActivity) {
                MainActivity main = (MainActivity) screen;
                System.out.println("web view manager: " + main.webViewManager.getClass().getSimpleName());
                System.out.println("page loaded: " + AppRunner.lastUrl(main.webViewManager.getCurWebViewInfo()));
                break;
            }
        }
    }
}
