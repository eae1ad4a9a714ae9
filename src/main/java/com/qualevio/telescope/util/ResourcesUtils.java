/*
 * Looks up a drawable resource id by its name in the app's own package.
 */
package com.qualevio.telescope.util;

import android.content.Context;

public class ResourcesUtils {

    // 按名字取 drawable 的 id，找不到时为 0
    public static int getDrableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
