/*
 * Keeps at most two page views: a base view and a game view laid over it. curWebviewType records
 * which one is in front. openUrl, closeCurWebView and hideCurWebView post their work to the
 * activity's UI thread, and they change the shared fields only while holding webviewLock. In
 * single-view mode only the base view is used, and closing steps back through its history or ends
 * the activity. Otherwise the first URL fills the base view and later URLs go to the game view;
 * leaving the game view brings the base page back with onWebViewShow(true).
 */
package com.zentanix.wuzhangai.webview;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zentanix.wuzhangai.MainActivity;
import com.zentanix.wuzhangai.utils.JsonUtil;
import com.zentanix.wuzhangai.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WebViewManager {

    public WebViewInfo baseWebviewInfo;
    /**
     * Created when a URL is opened while the base view exists, and set to null once
     * closeCurWebView removes it from the layout.
     */
    public WebViewInfo gameWebviewInfo;
    /**
     * Guards the fields around it across UI-thread runnables and isShow. Because it is reentrant,
     * hideCurWebView can run closeCurWebView while it already holds the lock.
     */
    public Lock webviewLock = new ReentrantLock();
    public boolean singleWebview = false; //是否只有一个webview
    /**
     * Only openUrl sets this to 2, and only closeCurWebView and hideCurWebView set it back to 1.
     * Single-view mode leaves it at 1, so getCurWebViewInfo returns the base view in that mode.
     */
    public int curWebviewType = 1; //1基础webview 2游戏webview


    public void openUrl(final String url) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    webviewLock.lock();
                    LogUtil.i("打开页面url="+url);
                    if (singleWebview) {
                        if (baseWebviewInfo == null) {
                            baseWebviewInfo = createNewWebviewInfo();
                        }
                        baseWebviewInfo.loadUrl(url);
                    } else {
                        if (baseWebviewInfo == null) {
                            baseWebviewInfo = createNewWebviewInfo();
                            // The first URL goes to the base view, which stays visible, and
                            // curWebviewType stays at 1.
                            baseWebviewInfo.loadUrl(url);
                        } else {
                            if (gameWebviewInfo == null) {
                                gameWebviewInfo = createNewWebviewInfo();
                            }
                            // Skips the reload when the game view already holds this URL, so a
                            // hidden game comes back with its page state intact.
                            if (!url.equals(gameWebviewInfo.url)) {
                                gameWebviewInfo.loadUrl(url);
                            }
                            baseWebviewInfo.hide();
                            gameWebviewInfo.show();
                            curWebviewType = 2;
                        }
                    }
                } finally {
                    webviewLock.unlock();
                }
            }
        });
    }


    public void onBackKeyDown() {
        WebViewInfo webViewInfo = getCurWebViewInfo();
        // Leaves back handling to the onBack function of the visible page; this method changes no
        // view itself.
        webViewInfo.loadUrl("javascript:onBack( )");
    }


    public void closeCurWebView() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    webviewLock.lock();
                    LogUtil.i(" closeUrl()");
                    //1、baseWebviewInfo 关闭退出应用，或返回
                    //2、gameWebviewInfo 关闭当前webview
                    if (singleWebview) {
                        // Steps back one page, or closes the activity when the view has no history
                        // left.
                        if (!baseWebviewInfo.canGoBack()) {
                            MainActivity.instance.finish();
                        } else {
                            baseWebviewInfo.goBack();
                        }
                    } else {
                        if (curWebviewType == 1) {
                            MainActivity.instance.finish();
                        } else if (curWebviewType == 2) {
                            //移除游戏webview
                            MainActivity.instance.layout.removeView(gameWebviewInfo.getWebView());
                            // Dropping the reference makes the next openUrl build a fresh game
                            // view instead of reusing the removed one.
                            gameWebviewInfo = null;
                            baseWebviewInfo.show();
                            curWebviewType = 1;
                            LogUtil.i("显示页面 url="+baseWebviewInfo.url);
                            baseWebviewInfo.loadUrl("javascript:onWebViewShow(true)");
                        }
                    }
                } finally {
                    webviewLock.unlock();
                }
            }
        });
    }

    public void hideCurWebView() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    webviewLock.lock();
                    LogUtil.i(" hideCurWebView()");
                    if (singleWebview) {
                        // runOnUiThread runs its action at once when called on the UI thread, so
                        // closing happens inside this lock, which the same thread may take again.
                        closeCurWebView();
                    } else {
                        // Hiding keeps the game view and its page alive, unlike closing. Nothing
                        // happens when the base view is already in front.
                        if (curWebviewType == 2) {
                            baseWebviewInfo.show();
                            gameWebviewInfo.hide();
                            curWebviewType = 1;
                            LogUtil.i("显示页面 url="+baseWebviewInfo.url);
                            baseWebviewInfo.loadUrl("javascript:onWebViewShow(true)");
                        }
                    }
                } finally {
                    webviewLock.unlock();
                }
            }
        });
    }

    public void openUrl(WebViewInfo webViewInfo, final String url) {

    }

    public int getIndex() {
        if (singleWebview) {
            return 0;
        }
        if (curWebviewType == 1) {
            return 0;
        } else {
            return 1;
        }
    }

    public WebViewInfo getCurWebViewInfo() {
        if (curWebviewType == 1) {
            return baseWebviewInfo;
        } else {
            return gameWebviewInfo;
        }
    }


    /**
     * Compares against the url last recorded by the visible view's loadUrl, and holds the lock so
     * the front view cannot change during the check.
     */
    public boolean isShow(String url) {
        try {
            webviewLock.lock();
            if (curWebviewType == 1) {
                return baseWebviewInfo.url.equals(url);
            } else {
                return gameWebviewInfo.url.equals(url);
            }
        } finally {
            webviewLock.unlock();
        }
    }

    public void send2WebView(final String data) {
        WebViewInfo webViewInfo = getCurWebViewInfo();
        webViewInfo.loadUrl("javascript:onReciveAppInput('" + escapeJsString(data) + "')");
    }


    public void callJs(String funcName, Map<String, Object> map) {
        WebViewInfo webViewInfo = getCurWebViewInfo();
        // The map becomes JSON and is escaped, so it reaches the function as one single-quoted
        // string argument. funcName is inserted unchanged.
        webViewInfo.loadUrl("javascript:" + funcName + "('" + escapeJsString(JsonUtil.map2Json(map)) + "')");
    }

    // 转义后可安全放入js单引号字符串中
    static String escapeJsString(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first. If that ran later, it would also double the backslash
        // added before a quote, so a'b would become a\\'b and the quote would end the literal.
        // U+2028 and U+2029 are escaped because JavaScript counts them as line terminators.
        return s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    // 页面跳往别的主机时交给系统浏览器打开，不留在带 js 接口的 webview 中；返回是否已交出
    static boolean openOutside(String url, String pageUrl) {
        if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(String.valueOf(pageUrl)).getHost())) {
            return false;
        }
        try {
            MainActivity.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            LogUtil.e("无法打开站外地址:" + url);
        }
        // Reports the URL as handed off even when no activity could open it, so the web view does
        // not load it either.
        return true;
    }

    public WebViewInfo createNewWebviewInfo() {
        return null;
    }


    public void onStart() {

    }

}
