/*
 * Turns a map into its JSON text using org.json.
 */
package com.zentanix.wuzhangai.utils;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtil {

    public static String map2Json(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }
}
