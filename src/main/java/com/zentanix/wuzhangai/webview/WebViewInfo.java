/*
 * A page handle holding a URL and a stack index; every method is a no-op returning false or null
 * until a subclass such as SysWebViewInfo overrides it.
 */
package com.zentanix.wuzhangai.webview;

import android.view.View;

public class WebViewInfo {
    public String url;
    public int index;
    public void loadUrl(String url) {

    }

    public void callJs(String funcName,String param){

    }

    public void hide() {

    }

    public void show() {

    }

    public boolean canGoBack() {
        return false;
    }

    public void goBack() {

    }

    public View getWebView(){
        return null;
    }
}
