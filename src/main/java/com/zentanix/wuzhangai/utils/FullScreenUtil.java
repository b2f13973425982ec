/*
 * Puts an activity into sticky immersive mode, with status and navigation bars hidden and layout
 * drawn beneath them. enableImmersive sets the window flag once and then applies the view flags.
 * reHideSystemBars applies only the view flags again, for when the system has cleared them.
 */
package com.zentanix.wuzhangai.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class FullScreenUtil {

    // 隐藏状态栏和导航栏，从边缘滑动时临时显示后自动再隐藏（粘性沉浸）
    public static void enableImmersive(Activity activity) {
        // The window flag hides the status bar for the whole window; the decor-view flags below
        // also cover the navigation bar.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        reHideSystemBars(activity);
    }

    // 系统栏重新出现后再次隐藏
    public static void reHideSystemBars(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
