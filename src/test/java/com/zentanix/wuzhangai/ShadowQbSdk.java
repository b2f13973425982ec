package com.zentanix.wuzhangai;

import android.os.Handler;
import android.os.Looper;

import com.tencent.smtt.sdk.QbSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the X5 kernel's start in tests: X5 pre-initialises once per process and never calls
 * back again, while each test is a new start of the app. Like the real SDK on this host (no X5
 * core), it reports on the main looper that the system kernel is used.
 */
@Implements(QbSdk.class)
public class ShadowQbSdk {

    @Implementation
    protected static void initX5Environment(android.content.Context context, final QbSdk.PreInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCoreInitFinished();
                callback.onViewInitFinished(false);
            }
        });
    }
}
