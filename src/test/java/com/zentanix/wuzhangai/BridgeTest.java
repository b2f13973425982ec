/*
 * Each test starts the app afresh, through launcher and splash, to the main screen. It then calls
 * the home page's bridge object directly, as the page's JavaScript would. Calls from the app into
 * a page are delivered as javascript: URLs, so most checks read the last URL that page's system
 * WebView loaded. Page stacking, link routing, escaping, speech, preferences, HTTP, permissions,
 * payments and the voice channel are each covered by a test.
 */
package com.zentanix.wuzhangai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zentanix.wuzhangai.common.Constants;
import com.zentanix.wuzhangai.webview.SysWebViewManager2;
import com.zentanix.wuzhangai.webview.WebViewInfo;
import com.zentanix.wuzhangai.webview.WebViewInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The main screen and the page's calls through window.wuzhangai. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowQbSdk.class)
public class BridgeTest {
    /**
     * Same host as the home page, so the page stays inside the bridged views instead of going to
     * the browser.
     */
    static final String GAME = "http://localhost:18080/game.html";
    MainActivity main;
    WebViewInfo home;
    WebViewInterface bridge;

    @Before
    public void start() throws Exception {
        main = AppRunner.start();
        // The home page is the base view, at index 0.
        home = main.webViewManager.getCurWebViewInfo();
        bridge = AppRunner.bridge(home);
    }

    @Test
    public void mainScreenShowsHomeAndPassesBackKeyToPage() {
        assertEquals("http://localhost:18080/index.html", AppRunner.lastUrl(home));
        // A bitmask check that immersive mode hid the navigation bar.
        assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key becomes a call to the page's onBack, with a space between the parentheses
        // as the manager builds it.
        assertEquals("javascript:onBack( )", AppRunner.lastUrl(home));
        assertFalse(main.isFinishing());
    }

    @Test
    public void pagesOpenOverTheBaseHideAndClose() {
        // Opening a page stacks a new view at index 1 and hides the home view as GONE.
        bridge.openUrl(GAME);
        WebViewInfo game = main.webViewManager.getCurWebViewInfo();
        assertEquals(1, bridge.getWebViewIndex());
        assertEquals(GAME, AppRunner.lastUrl(game));
        assertEquals(View.GONE, home.getWebView().getVisibility());

        // Hiding returns to index 0, tells the home page through onWebViewShow(true) and keeps the
        // game view, now GONE.
        AppRunner.bridge(game).hide();
        assertEquals(0, bridge.getWebViewIndex());
        assertEquals("javascript:onWebViewShow(true)", AppRunner.lastUrl(home));
        assertEquals(View.GONE, game.getWebView().getVisibility());

        // Opening the same URL again shows the hidden view rather than building a new one.
        bridge.openUrl(GAME);
        assertEquals(View.VISIBLE, game.getWebView().getVisibility());
        AppRunner.bridge(game).close();
        assertEquals(0, bridge.getWebViewIndex());
        // Closing removes the view from the layout, leaving only the home view.
        assertEquals(1, main.layout.getChildCount());

        bridge.close();
        // Closing the base page finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void linksToOtherHostsLeaveTheBridgedViewsForTheBrowser() {
        followLink(home, "http://localhost:18080/b.html", "http://localhost:18080/b.html", null);
        // A link to another host keeps the view on b.html and starts an activity whose data is the
        // link.
        followLink(home, "http://other.example/x", "http://localhost:18080/b.html", "http://other.example/x");

        // A page built straight from SysWebViewManager2, outside the screen's manager, routes
        // links the same way and never allows mixed content.
        WebViewInfo page = new SysWebViewManager2().createNewWebviewInfo();
        page.loadUrl(GAME);
        followLink(page, "http://other.example/y", GAME, "http://other.example/y");
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, AppRunner.systemView(page).getSettings().getMixedContentMode());
    }

    /** The page follows a link: the view then shows {@code shown}, and the browser gets {@code browsed}. */
    void followLink(WebViewInfo page, String link, String shown, String browsed) {
        WebView view = AppRunner.systemView(page);
        // True in both cases: the client handles every load itself, by loading it in place or by
        // handing it to the browser.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
        assertEquals(shown, AppRunner.lastUrl(page));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(browsed, browser == null ? null : browser.getDataString());
    }

    @Test
    public void appCallsReachTheShownPageEscaped() {
        bridge.openUrl(GAME);
        WebViewInfo game = main.webViewManager.getCurWebViewInfo();
        main.webViewManager.send2WebView("it's\nok");
        // The apostrophe and newline are escaped inside the single-quoted argument: it's plus
        // newline plus ok becomes 'it\'s\nok'.
        assertEquals("javascript:onReciveAppInput('it\\'s\\nok')", AppRunner.lastUrl(game));
        Map<String, Object> data = new HashMap<>();
        data.put("key", "a'b");
        main.webViewManager.callJs("onData", data);
        // The map is first turned into JSON, and then the quote inside the JSON string is escaped.
        assertEquals("javascript:onData('{\"key\":\"a\\'b\"}')", AppRunner.lastUrl(game));
    }

    @Test
    public void systemKernelPageGetsItsArgumentEscaped() {
        WebViewInfo page = new SysWebViewManager2().createNewWebviewInfo();
        assertNotNull(AppRunner.bridge(page));
        page.callJs("onData", "it's\n");
        assertEquals("javascript:onData('it\\'s\\n')", AppRunner.lastUrl(page));
    }

    @Test
    public void toastAndDialog() {
        // The bridge method is named tost; it shows a toast.
        bridge.tost("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        bridge.showDialog("内容");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("内容", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void preferencesKeptInCfgOnline() {
        bridge.preferencePut("name", "张三");
        assertEquals("张三", bridge.preferenceGet("name"));
        // Values are written to the shared preferences file named by Constants.CFG_ONLINE; a
        // missing key reads back as null.
        assertEquals("张三", main.getSharedPreferences(Constants.CFG_ONLINE, Context.MODE_PRIVATE).getString("name", null));
        assertNull(bridge.preferenceGet("missing"));
    }

    @Test
    public void speechOnlyForTheShownPage() {
        ShadowTextToSpeech tts = shadowOf(main.textToSpeech);
        bridge.ttsSpeak("首页");
        assertEquals("首页", tts.getLastSpokenText());
        bridge.openUrl(GAME);
        // After openUrl the home page is hidden, so its ttsSpeak is ignored, while ttsSpeakBack
        // speaks anyway.
        bridge.ttsSpeak("隐藏的页面");
        assertEquals("首页", tts.getLastSpokenText());
        bridge.ttsSpeakBack("后台");
        assertEquals("后台", tts.getLastSpokenText());
        assertEquals(TextToSpeech.SUCCESS, bridge.ttsSetSpeechRate(1.5f));
        bridge.ttsStop();
        assertTrue(tts.isStopped());
    }

    @Test
    public void httpGetGivesBodyOrNull() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("正文"));
        server.start();
        try {
            assertEquals("正文", bridge.httpGet(server.url("/a").toString()));
        } finally {
            server.shutdown();
        }
        // Nothing listens on port 1, so the connection fails and the result is null.
        assertNull(bridge.httpGet("http://127.0.0.1:1/"));
    }

    @Test
    public void microphonePermissionCheckedAndRequested() {
        assertFalse(bridge.checkRecordPermission());
        bridge.requestRecordPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The bridge requests the microphone with request code 1002.
        assertEquals(1002, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(bridge.checkRecordPermission());
    }

    @Test
    public void alipayResultReachesPageUnpaid() throws Exception {
        bridge.alipay("app_id=1&biz_content=x");
        // Payment runs on its own thread and posts the result to the UI thread, so the looper is
        // run until the callback URL appears.
        AppRunner.await("alipay result", () -> AppRunner.lastUrl(home).startsWith("javascript:onAlipayResult("));
        assertTrue(AppRunner.lastUrl(home).contains("\"resultStatus\":\"4000\""));
    }

    @Test
    public void weixinpayTellsPageWeChatDidNotTakeIt() throws Exception {
        bridge.weixinpay("{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}");
        // Here sendReq returns false, so the page is told sent:false.
        assertEquals("javascript:onWeixinPayResult('{\"sent\":false}')", AppRunner.lastUrl(home));
    }

    @Test
    public void voiceChannelJoinAndLeave() {
        // The bridge takes the uid as text.
        assertEquals("0", bridge.joinChannel("room1", "7"));
        bridge.leaveChannel();
        bridge.setServerUrl("http://localhost:18080/");
        assertEquals("http://localhost:18080/", main.serverUrl);
    }

    @Test
    public void selfTestMap() {
        Map<String, Object> map = bridge.test();
        assertEquals(1, map.get("id"));
        assertEquals("tom", map.get("name"));
    }
}
