/*
 * Keeps the recommended-apps switch in memory and in Myapp.mSettings: setRecommend loads it,
 * defaulting to true, and setShowRecommend updates both.
 */
package com.qualevio.telescope.util;

import com.qualevio.telescope.Myapp;

/**
 * 是否显示"推荐应用"，保存在 Myapp.mSettings 中。
 */
public class RecommendUtil {
    private static final String KEY_SHOW_RECOMMEND = "show_recommend";

    public static boolean showRecommend = true;

    // 读取保存的选择
    public static void setRecommend() {
        showRecommend = Myapp.mSettings.getBoolean(KEY_SHOW_RECOMMEND, true);
    }

    public static boolean isShowRecommend() {
        return showRecommend;
    }

    public static void setShowRecommend(boolean show) {
        showRecommend = show;
        // commit writes synchronously, so the stored value is in place when this returns.
        Myapp.mSettings.edit().putBoolean(KEY_SHOW_RECOMMEND, show).commit();
    }
}
