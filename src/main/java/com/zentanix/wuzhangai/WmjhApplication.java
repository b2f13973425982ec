package com.zentanix.wuzhangai;

import android.app.Application;

import com.zentanix.wuzhangai.common.Config;
import com.zentanix.wuzhangai.webview.WebViewManager;

public class WmjhApplication extends Application {
    // LogoActivity 读取 raw/config 后填入
    public static Config config = new Config();

    // LogoActivity 选定的 webview 管理器，MainActivity 使用
    public static WebViewManager webViewManager;
}
