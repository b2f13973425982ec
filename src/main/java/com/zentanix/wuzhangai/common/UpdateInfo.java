/*
 * Parses update details from JSON and prints them. Any missing or mistyped key falls back to a
 * default instead of throwing.
 */
package com.zentanix.wuzhangai.common;

import org.json.JSONObject;

public class UpdateInfo {
    public int versionCode;
    public String versionName;
    public String downloadUrl;
    public boolean force;       // 是否强制更新
    public String description;  // 更新描述

    /**
     * Uses opt getters, so {"versionCode":12} gives versionName "", downloadUrl "", force false
     * and description "". A missing versionCode becomes 0.
     */
    public static UpdateInfo fromJson(JSONObject json) {
        UpdateInfo info = new UpdateInfo();
        info.versionCode = json.optInt("versionCode", 0);
        info.versionName = json.optString("versionName", "");
        info.downloadUrl = json.optString("downloadUrl", "");
        info.force = json.optBoolean("force", false);
        info.description = json.optString("description", "");
        return info;
    }

    @Override
    public String toString() {
        // Quotes the string fields so that empty values show as ''.
        return "UpdateInfo{" +
                "versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", force=" + force +
                ", description='" + description + '\'' +
                '}';
    }
}
