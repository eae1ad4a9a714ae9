/*
 * Geometry helpers for two-finger gestures and device tilt: vector and point distances, the
 * spacing and midpoint of the first two pointers, and an atan2 angle in degrees.
 */
package com.qualevio.telescope.util;

import android.graphics.PointF;
import android.view.MotionEvent;

public class MathUtil {

    // 向量 (x, y) 的长度
    public static float distance(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    // 两点间距离
    public static float distance(float x0, float y0, float x1, float y1) {
        return distance(x1 - x0, y1 - y0);
    }

    // 两指间距离
    public static float spacing(MotionEvent event) {
        // Reads pointer indices 0 and 1, so the event must carry at least two pointers or the
        // lookup fails.
        return distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
    }

    // 两指中点
    public static void midPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Direction of the tilt in degrees: 0 for z > 0 and y = 0, 90 for y > 0 and z = 0, range
     * -180..180.
     */
    public static float rotate(int y, int z) {
        return (float) Math.toDegrees(Math.atan2(y, z));
    }
}
