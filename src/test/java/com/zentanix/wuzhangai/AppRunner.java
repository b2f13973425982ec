package com.zentanix.wuzhangai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zentanix.wuzhangai.webview.WebViewInfo;
import com.zentanix.wuzhangai.webview.WebViewInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Starts the app in Robolectric as a device does: from its launcher, following each screen's intent. */
public class AppRunner {

    public static Context application() {
        return RuntimeEnvironment.getApplication();
    }

    public static Activity launch() throws Exception {
        Context context = application();
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until {@code from} starts another screen, then opens that screen. */
    public static Activity next(Activity from, long timeoutMs) throws Exception {
        Intent intent = waitForIntent(from, timeoutMs);
        return intent == null ? null : open(intent);
    }

    public static Intent waitForIntent(Activity from, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Runs the main looper until {@code done} holds. */
    public static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** The system WebView that shows a page (X5 falls back to one inside its own view here). */
    public static WebView systemView(WebViewInfo page) {
        View view = page.getWebView();
        return (WebView) (view instanceof WebView ? view : ((ViewGroup) view).getChildAt(0));
    }

    public static String lastUrl(WebViewInfo page) {
        return shadowOf(systemView(page)).getLastLoadedUrl();
    }

    /** The object that the page sees as window.wuzhangai. */
    public static WebViewInterface bridge(WebViewInfo page) {
        return (WebViewInterface) shadowOf(systemView(page)).getJavascriptInterface("wuzhangai");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The speech engine reporting on its start-up, which Robolectric never does by itself. */
    public static void ttsReports(TextToSpeech tts, int status) {
        shadowOf(tts).getOnInitListener().onInit(status);
    }

    /** Launcher, speech success, splash. */
    public static LogoActivity splash() throws Exception {
        CheckTTSActivity check = (CheckTTSActivity) launch();
        ttsReports(check.textToSpeech, TextToSpeech.SUCCESS);
        return (LogoActivity) next(check, 5000);
    }

    /** Launcher, speech success, splash, main screen. */
    public static MainActivity start() throws Exception {
        return (MainActivity) next(splash(), 20000);
    }
}
