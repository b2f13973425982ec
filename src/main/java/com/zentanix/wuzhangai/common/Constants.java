/*
 * Holds shared string constants that other code refers to by name.
 */
package com.zentanix.wuzhangai.common;

public class Constants {

    // 自定义的配置文件
    public static final String CFG_ONLINE = "cfg_online";

    // 微信开放平台注册 APP ID
    public static final String WEIXIN_APPID = "YOUR_WEIXIN_APPID";

    // 声网 RTC APP ID
    public static final String AGORA_APPID = "YOUR_AGORA_APPID";
}
