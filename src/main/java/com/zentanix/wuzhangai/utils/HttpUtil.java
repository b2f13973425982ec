/*
 * Makes a blocking HTTP GET with OkHttp and returns the body as text, or null on a non-success
 * code, a missing body or any exception.
 */
package com.zentanix.wuzhangai.utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtil {

    /** 同步 GET，返回响应文本，失败返回 null。 */
    public static String get(String url) {
        try {
            Request request = new Request.Builder().url(url).get().build();
            // A new client is built on each call, and execute() blocks, so callers must stay off
            // the main thread.
            Response response = new OkHttpClient().newCall(request).execute();
            try {
                if (!response.isSuccessful() || response.body() == null) {
                    LogUtil.e("请求失败 code=" + response.code() + " url=" + url);
                    return null;
                }
                return response.body().string();
            } finally {
                // The finally block releases the connection on every path, including the early
                // null return.
                response.close();
            }
        } catch (Exception e) {
            LogUtil.e("请求失败:" + e + " url=" + url);
            return null;
        }
    }
}
