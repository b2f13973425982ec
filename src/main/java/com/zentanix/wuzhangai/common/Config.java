/*
 * Holds three public string settings with no defaults or validation.
 */
package com.zentanix.wuzhangai.common;

public class Config {
    public String updateUrl;
    public String homeUrl;
    public String webView;
}
