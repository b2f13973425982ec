/*
 * Builds fully configured system WebViews for the WebViewManager base class. createNewWebviewInfo
 * inflates a view, gives it a sequential id, applies the settings, links a JavaScript bridge to
 * the new SysWebViewInfo, and attaches the view to the activity layout before returning the
 * wrapper. Unlike SysWebViewManager, it keeps no page stack, and onStart and init do nothing.
 */
package com.zentanix.wuzhangai.webview;

import android.net.http.SslError;
import android.os.Build;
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

import java.util.concurrent.atomic.AtomicInteger;

public class SysWebViewManager2 extends WebViewManager {
    public AtomicInteger webViewId = new AtomicInteger(0);
    @Override
    public WebViewInfo createNewWebviewInfo(){
        LayoutInflater inflater = MainActivity.instance.inflater;
        View child = inflater.inflate(R.layout.webview, null);
        WebView webView = child.findViewById(R.id.webview);
        webView.setId(webViewId.getAndIncrement());

        SysWebViewInfo sysWebViewInfo = new SysWebViewInfo();
        sysWebViewInfo.webView = webView;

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
        //不允许Https页面加载Http内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        WebViewInterface jsInterface = new WebViewInterface(MainActivity.instance);
        // Binding the bridge to this info lets calls such as ttsSpeak check whether this
        // particular page is showing.
        jsInterface.webViewInfo = sysWebViewInfo;
        webView.addJavascriptInterface(jsInterface,"wuzhangai");

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL keeps navigation inside this view unless
                // openOutside takes the link.
                if (!WebViewManager.openOutside(url, view.getUrl())) {
                    view.loadUrl(url);
                }
                return true;
            }

            public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error) {
                handler.cancel();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP errors only reach the default handler here, and no page is closed.
                super.onReceivedHttpError(view, request, errorResponse);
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
        // The view must leave its inflated root before addView, which rejects a view that already
        // has a parent.
        parent.removeView(webView);
        MainActivity.instance.layout.addView(webView);

        return sysWebViewInfo;
    }

    @Override
    public void onStart() {

    }

    public void init(){

    }
}
