package com.zentanix.wuzhangai.webview;

public class X5WebViewManager extends WebViewManager {
}
