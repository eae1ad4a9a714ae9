/*
 * Plain View subclass whose only addition is the public isRateMode flag, set and read by callers.
 */
package com.qualevio.telescope.view;

import android.content.Context;
import android.view.View;

/**
 * 绘图视图基类。isRateMode 为 true 时处于双指缩放状态。
 */
public class BaseDrawView extends View {

    public boolean isRateMode = false;

    public BaseDrawView(Context context) {
        super(context);
    }
}
