/*
 * Gives Robolectric's application the OpenGL ES 2.0 device configuration that GPUImage looks for,
 * and flattens a view tree into the texts it shows. prepare() has to run before any screen that
 * uses GPUImage is built. texts() serves the launch runner and the tests for printing or comparing
 * a screen's content.
 */
package com.qualevio.telescope;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a phone gives and Robolectric does not: OpenGL ES 2.0 for GPUImage.
 * Also collects what a screen shows, for the start runner and the tests.
 */
public class Host {

    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo info = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits and the minor in the low 16,
        // so this reads as 2.0.
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        return app;
    }

    /** The texts of the visible TextViews under root, in layout order. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    /**
     * Walks depth-first in child order. An invisible or gone view hides its whole subtree, and
     * each non-empty TextView, buttons and edit fields included, adds its text and a newline.
     */
    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
