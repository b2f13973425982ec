/*
 * Builds X5 web views for the base and game roles of WebViewManager. createNewWebviewInfo inflates
 * a fresh view and turns on JavaScript and DOM storage with zooming off. It registers a
 * WebViewInterface under the name wuzhangai and installs a client that keeps same-host links in
 * the view, cancels loads with certificate errors, and ends the activity when the main page fails.
 * The view is then moved into the activity's layout, where show and hide toggle it.
 */
package com.zentanix.wuzhangai.webview;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.zentanix.wuzhangai.MainActivity;
import com.zentanix.wuzhangai.R;
import com.zentanix.wuzhangai.utils.LogUtil;

public class X5WebViewManager extends WebViewManager {

    @Override
    public WebViewInfo createNewWebviewInfo() {
        // Each call inflates a new layout, so every WebViewInfo gets its own view and its own
        // interface object.
        View child = MainActivity.instance.inflater.inflate(R.layout.x5webview, null);
        WebView webView = child.findViewById(R.id.x5webview);
        final X5WebViewInfo webViewInfo = new X5WebViewInfo();
        webViewInfo.webView = webView;
        WebSettings webSettings = webView.getSettings();
        // 是否允许JS自动打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        // 是否允许执行js
        webSettings.setJavaScriptEnabled(true);
        // 是否支持缩放。若为false，则该WebView不可缩放
        webSettings.setSupportZoom(false);
        // 是否使用内置缩放机制，在setSupportZoom(true)时有效
        webSettings.setBuiltInZoomControls(false);
        // 是否显示内置缩放控件，在setBuiltInZoomControls(true)时有效
        webSettings.setDisplayZoomControls(true);

//                  ##### 渲染 #####
        // 是否自适应可用的空间
        webSettings.setUseWideViewPort(true);
        // 是否缩放至屏幕大小
        webSettings.setLoadWithOverviewMode(true);

//                  ##### 缓存 #####
        // 是否开启应用程序缓存
        webSettings.setAppCacheEnabled(true);
        // 设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 是否启用Dom Storage API
        webSettings.setDomStorageEnabled(true);

        // 允许通过file域url加载的Javascript读取其他的本地文件
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // 注册供js调用的接口对象
        WebViewInterface jsInterface = new WebViewInterface(MainActivity.instance);
        // Gives the interface the info of the view it is registered on; pages reach the interface
        // as the global wuzhangai.
        jsInterface.webViewInfo = webViewInfo;
        webView.addJavascriptInterface(jsInterface, "wuzhangai");
        //添加webViewClient
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true in both cases means the view never navigates on its own:
                // same-host URLs are loaded here and others go to openOutside. This calls
                // WebView.loadUrl directly, so webViewInfo.url keeps the URL last passed through
                // X5WebViewInfo.loadUrl.
                if (!WebViewManager.openOutside(url, webView.getUrl())) {
                    webView.loadUrl(url);
                }
                return true;
            }

            //重写onReceivedSslError
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                //证书错误时取消加载
                sslErrorHandler.cancel();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                int statusCode = errorResponse.getStatusCode();
                // Only a 404 or 500 on the URL last loaded through the info ends the app. For
                // example, a missing image on the page does nothing here.
                if ((404 == statusCode || 500 == statusCode) && webViewInfo.url.equals(request.getUrl().toString())) {
                    String errorInfo = "加载错误" + statusCode + request.getUrl();
                    LogUtil.e(errorInfo);
                    if (webViewInfo.url.equals(request.getUrl().toString())) {
                        view.loadUrl("about:blank");// 避免出现默认的错误界面
                        // QUEUE_FLUSH drops any queued speech so this message is spoken right
                        // away.
                        MainActivity.instance.textToSpeech.speak("无法加载界面，请检查网络连接", TextToSpeech.QUEUE_FLUSH, null, null);
                        MainActivity.instance.finish();
                    }
                }
            }
        });
        //重写WebChromeClient，处理js控制台消息
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });
        // 从inflate得到的父布局中移除后再加入主布局
        ViewGroup parent = (ViewGroup) webView.getParent();
        // A view can have only one parent, and addView throws IllegalStateException for a child
        // still attached to the inflated layout.
        parent.removeView(webView);
        MainActivity.instance.layout.addView(webView);
        return webViewInfo;
    }

    public void init() {

    }
}
