/*
 * Keeps a back stack of pages built on system WebViews inside MainActivity.layout. webViewInfoList
 * holds one WebViewInfo per opened page in stack order, with curWebViewIndex pointing at the top,
 * and url2WebView maps each URL to its WebView, so getCurWebView finds the top view through the
 * entry's URL. openUrl pushes, closeCurWebView pops and destroys, and hideCurWebView pops but
 * keeps the view hidden; each posts its work to the UI thread. openUrl, hideCurWebView and onStart
 * hold webviewLock while changing the shared state. Pages learn about visibility through their
 * JavaScript onWebViewShow(true/false).
 */
package com.zentanix.wuzhangai.webview;

import android.net.http.SslError;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentanix.wuzhangai.MainActivity;
import com.zentanix.wuzhangai.R;
import com.zentanix.wuzhangai.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SysWebViewManager extends WebViewManager {
    /**
     * Stack of open pages: the entry pushed at position i gets index i, and the last element is
     * the page on top.
     */
    public List<WebViewInfo> webViewInfoList;
    public Lock webviewLock;
    /**
     * Entries are added on every openUrl and removed by closeCurWebView, so two stack entries with
     * the same URL share one WebView.
     */
    public Map<String,WebView> url2WebView;
    public AtomicInteger webViewId;
    /**
     * Once the stack holds this many entries, openUrl stops creating WebViews and reuses the one
     * at position maxWebviewNum - 1, which is position 1 with the default of 2.
     */
    public int maxWebviewNum = 2;
    /**
     * -1 means nothing has been opened yet, and 0 means the root page is on top.
     */
    public int curWebViewIndex;

    public SysWebViewManager(){
        webViewInfoList = new ArrayList<>();
        webviewLock = new ReentrantLock();
        url2WebView = new ConcurrentHashMap<>();
        webViewId = new AtomicInteger(0);
        curWebViewIndex = -1;
    }

    /**
     * Pushes url as the new top page. A URL already in url2WebView reuses its WebView as it is,
     * without reloading; otherwise a new WebView is created, or borrowed when the stack is full,
     * and loaded with url. Example: with stack [A], opening B creates a view, hides A's view and
     * sets curWebViewIndex to 1.
     */
    public void openUrl(final String url) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                try{
                    webviewLock.lock();
                    LogUtil.i("打开页面url="+url);

                    WebViewInterface jsInterface = new WebViewInterface(MainActivity.instance);
                    // A plain WebViewInfo only records url and index; the WebView itself is
                    // reached through url2WebView.
                    WebViewInfo topWebViewInfo = new WebViewInfo();

                    WebView webView;
                    if(url2WebView.containsKey(url)){
                        webView = url2WebView.get(url);
                        LogUtil.i("url2WevView中有url="+url);
                        webView.setVisibility(View.VISIBLE);
                    }else{
                        //页面数量达到上限时复用已有页面
                        if(webViewInfoList.size() >= maxWebviewNum){
                            // The borrowed view is reloaded with the new url below, while its old
                            // URL key still maps to it in url2WebView.
                            webView = getWebViewByIndex(maxWebviewNum - 1);
                        }else{
                            //创建新页面
                            LayoutInflater inflater = MainActivity.instance.inflater;
                            // Inflating with a null root leaves the WebView inside its own layout
                            // root, not attached to the screen.
                            View child = inflater.inflate(R.layout.webview, null);
                            webView = child.findViewById(R.id.webview);
                            LogUtil.i("新建页面url="+url+webView);
                            // Ids come from the atomic counter, so created WebViews get 0, 1, 2
                            // and so on in creation order.
                            webView.setId(webViewId.getAndIncrement());
                            WebSettings webSettings = webView.getSettings();
                            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
                            webSettings.setJavaScriptEnabled(true);
                            webSettings.setSupportZoom(false);
                            webSettings.setBuiltInZoomControls(false);
                            webSettings.setDisplayZoomControls(true);
                            webSettings.setUseWideViewPort(true);
                            webSettings.setLoadWithOverviewMode(true);
                            webSettings.setAppCacheEnabled(true);
                            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                            webSettings.setDomStorageEnabled(true);
                            webSettings.setAllowUniversalAccessFromFileURLs(true);

                            // Exposes the WebViewInterface methods to page JavaScript under the
                            // name wuzhangai.
                            webView.addJavascriptInterface(jsInterface,"wuzhangai");

                            webView.setWebViewClient(new WebViewClient(){
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Returning true for every URL means the WebView never
                                    // navigates on its own: links that openOutside does not take
                                    // are loaded again in this same view.
                                    if (!WebViewManager.openOutside(url, view.getUrl())) {
                                        view.loadUrl(url);
                                    }
                                    return true;
                                }

                                public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error) {
                                    // Cancelling makes any page with a certificate error fail to
                                    // load instead of continuing.
                                    handler.cancel();
                                }

                                @Override
                                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                                    super.onReceivedHttpError(view, request, errorResponse);

                                    int statusCode = errorResponse.getStatusCode();
                                    // Only a 404 or 500 on the URL passed to openUrl ends the
                                    // activity; errors on subresources, and other status codes,
                                    // only reach super.
                                    if (404 == statusCode || 500 == statusCode) {
                                        if(url.equals(request.getUrl().toString())) {
                                            LogUtil.e("加载错误" + statusCode +request.getUrl());
                                            // Blanks the view, speaks an error message that
                                            // replaces any queued speech, then closes the
                                            // activity.
                                            view.loadUrl("about:blank");
                                            MainActivity.instance.textToSpeech.speak("无法加载界面，请检查网络连接", TextToSpeech.QUEUE_FLUSH, null, null);
                                            MainActivity.instance.finish();
                                        }
                                    }
                                }
                            });
                            webView.setWebChromeClient(new WebChromeClient(){
                                @Override
                                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                                    return super.onConsoleMessage(consoleMessage);
                                }
                            });

                            //change parent to layout
                            ViewGroup parent = (ViewGroup) webView.getParent();
                            // The WebView must leave its inflated root before addView, which
                            // throws IllegalStateException for a view that already has a parent.
                            parent.removeView(webView);
                            MainActivity.instance.layout.addView(webView);
                        }

                        webView.loadUrl(url);
                    }

                    //hide
                    if(curWebViewIndex >= 0 && getCurWebView() != webView){
                        WebView oldWebView = getCurWebView();
                        LogUtil.i("隐藏旧页面url=" + oldWebView.getUrl()+oldWebView);
                        oldWebView.loadUrl("javascript:onWebViewShow(false)");
                        oldWebView.setVisibility(View.GONE);
                    }

                    // Each push raises the index by one, so the new entry's index equals its list
                    // position, e.g. the second page gets 1.
                    ++curWebViewIndex;
                    topWebViewInfo.index = curWebViewIndex;
                    LogUtil.i("curWebViewIndex="+curWebViewIndex);
                    topWebViewInfo.url = url;
                    webViewInfoList.add(topWebViewInfo);
                    // put replaces any earlier mapping for the same URL.
                    url2WebView.put(url,webView);
                }finally {
                    webviewLock.unlock();
                }
            }
        });
    }

    /**
     * Hands the back key to the top page's onBack script; nothing is popped here.
     */
    public void onBackKeyDown(){
        getCurWebView().loadUrl("javascript:onBack( )");
    }
    /**
     * Maps a stack position to its WebView through the entry's URL; a position outside the list
     * throws IndexOutOfBoundsException.
     */
    WebView getWebViewByIndex(int index){
        WebViewInfo webViewInfo = webViewInfoList.get(index);
        return url2WebView.get(webViewInfo.url);
    }
    /**
     * Pops and destroys the top page on the UI thread. At the root (index 0) the activity finishes
     * instead, and at -1 nothing happens. After the pop, the new top view is made visible and its
     * onWebViewShow(true) runs.
     */
    public void closeCurWebView() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webviewLock.lock();
                LogUtil.i(" closeUrl()");
                LogUtil.i(" curWebViewIndex=" + curWebViewIndex);
                if(curWebViewIndex == 0){
                    MainActivity.instance.finish();
                }else if(curWebViewIndex > 0){
                    WebView curWebView = getCurWebView();
                    MainActivity.instance.layout.removeView(curWebView);
                    // The mapping is dropped before the list entry is removed, because
                    // getCurWebViewInfo still reads the old top entry here.
                    url2WebView.remove(getCurWebViewInfo().url);
                    webViewInfoList.remove(curWebViewIndex);
                    LogUtil.i("关闭页面 url=" + curWebView.getUrl()+curWebView);
                    curWebView.destroy();
                    --curWebViewIndex;
                    WebView showWebView = getCurWebView();
                    showWebView.setVisibility(View.VISIBLE);
                    LogUtil.i("显示页面 url=" + showWebView.getUrl()+showWebView);

                    //onShow
                    showWebView.loadUrl("javascript:onWebViewShow(true)");
                }
            }
        });
    }

    /**
     * Needs curWebViewIndex to be a valid list position; returns null only when the entry's URL
     * has no mapped WebView.
     */
    public WebView getCurWebView(){
        WebViewInfo cur = webViewInfoList.get(curWebViewIndex);
        return url2WebView.get(cur.url);
    }

    /**
     * Works like closeCurWebView but keeps the WebView alive and mapped, only setting it GONE, so
     * a later openUrl of the same URL shows it again without reloading. At the root it moves the
     * task to the background instead of finishing.
     */
    public void hideCurWebView(){
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    webviewLock.lock();
                    LogUtil.i(" hideUrl()");
                    LogUtil.i(" curWebViewIndex=" + curWebViewIndex);
                    if(curWebViewIndex == 0){
                        //回到桌面
                        MainActivity.instance.moveTaskToBack(true);
                    }else if(curWebViewIndex > 0){
                        //隐藏当前页面
                        WebView curWebView = getCurWebView();
                        // Maps the view under its current address, which after in-page navigation
                        // may differ from the URL it was opened with.
                        url2WebView.put(curWebView.getUrl(),curWebView);
                        LogUtil.i(" 隐藏当前页面url=" + curWebView.getUrl());
                        curWebView.loadUrl("javascript:onWebViewShow(false)");
                        curWebView.clearAnimation();
                        curWebView.setVisibility(View.GONE);
                        webViewInfoList.remove(curWebViewIndex);
                        --curWebViewIndex;

                        //显示上一个
                        WebView showWebView = getCurWebView();
                        LogUtil.i(" 显示上一个页面url=" +showWebView.getUrl());
                        showWebView.setVisibility(View.VISIBLE);
                        showWebView.loadUrl("javascript:onWebViewShow(true)");
                    }
                }finally {
                    webviewLock.unlock();
                }
            }
        });
    }

    public void onStart(){
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    webviewLock.lock();
                    WebView webView = getCurWebView();
                    if(webView == null){
                        return;
                    }
                    webView.loadUrl("javascript:onActivityStart( )");
                }finally {
                    webviewLock.unlock();
                }
            }
        });
    }

    /**
     * Returns null before the first openUrl instead of failing on index -1.
     */
    public WebViewInfo getCurWebViewInfo(){
        if(curWebViewIndex == -1){
            return null;
        }
        return webViewInfoList.get(curWebViewIndex);
    }
    /**
     * Sends text to the top page by calling its onReciveAppInput with the text escaped and
     * single-quoted.
     */
    public void send2WebView(String info){
        getCurWebView().loadUrl("javascript:onReciveAppInput('"+escapeJsString(info)+"')");
    }
}
