/*
 * Adapts an Android WebView to the WebViewInfo contract: each override forwards to the wrapped
 * webView, which must be assigned before any call, and loadUrl also records the URL in the
 * inherited url field.
 */
package com.zentanix.wuzhangai.webview;

import android.view.View;
import android.webkit.WebView;

public class SysWebViewInfo extends WebViewInfo{
    public WebView webView;
    @Override
    public void loadUrl(String url){
        webView.loadUrl(url);
        this.url = url;
    }

    @Override
    public void hide(){
        webView.setVisibility(View.GONE);
    }


    @Override
    public void show(){
        webView.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean canGoBack(){
        return webView.canGoBack();
    }

    @Override
    public void goBack(){
        webView.goBack();
    }

    @Override
    public View getWebView(){
        return webView;
    }

    @Override
    public void callJs(String funcName,String param){
        if(param != null){
            // The param goes through escapeJsString before being single-quoted, so funcName "f"
            // with param "x" runs javascript:f('x').
            webView.loadUrl("javascript:"+ funcName +"('" + WebViewManager.escapeJsString(param) + "')");
        }else{
            webView.loadUrl("javascript:"+ funcName +"( )");
        }

    }
}
