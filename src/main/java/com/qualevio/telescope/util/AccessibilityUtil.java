/*
 * Checks and requests the permission to draw over other apps. From API 23 on, the check asks
 * Settings and the request opens the settings page. Below API 23 the check always passes and the
 * request does nothing.
 */
package com.qualevio.telescope.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 悬浮窗权限的检查与申请
 */
public class AccessibilityUtil {

    // 6.0 以下安装时即授予悬浮窗权限
    public static boolean checkOverlaysPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The answer is read each time, so it reflects any change the user made on the
            // settings page.
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    // 打开本应用的悬浮窗权限设置页
    public static void applyOverlays(Activity activity) {
        // This returns right after opening the page. The user's choice can only be seen by calling
        // checkOverlaysPermission again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
