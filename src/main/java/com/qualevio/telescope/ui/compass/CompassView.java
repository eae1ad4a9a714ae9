/*
 * Compass dial view. The dial is rotated by -val so the current heading sits under a fixed pointer
 * at the top. The center shows val as a whole number of degrees, with yVal and zVal below it. A
 * nonzero saveVal adds a red marker on the dial. Only setSaveVal redraws by itself, so after
 * setVal, setyVal or setzVal the caller must invalidate for the change to show.
 */
package com.qualevio.telescope.ui.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.qualevio.telescope.util.UiUtil;

/**
 * 指南针表盘：按航向 val 反向旋转，中间显示航向度数；保存的航向（0 表示未保存）用红线标出
 */
public class CompassView extends View {

    /**
     * Indexed by d / 90 for the ticks at 0, 90, 180 and 270 degrees.
     */
    private static final String[] DIRECTIONS = {"北", "东", "南", "西"};
    private float val, yVal, zVal, saveVal;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public float getVal() {
        return val;
    }

    public void setVal(float val) {
        this.val = val;
    }

    public void setyVal(float yVal) {
        this.yVal = yVal;
    }

    public void setzVal(float zVal) {
        this.zVal = zVal;
    }

    public float getSaveVal() {
        return saveVal;
    }

    public void setSaveVal(float saveVal) {
        this.saveVal = saveVal;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The dial radius is 90% of the shorter half side. For example, a 400×600 view gives r =
        // 180.
        float r = Math.min(cx, cy) * 0.9f;
        float textSize = UiUtil.sp2px(getContext(), 16);
        paint.setTextSize(textSize);
        paint.setStrokeWidth(2);
        canvas.save();
        // Rotating by -val brings heading val to the top. For example, with val 90 the "东" label
        // ends up under the pointer.
        canvas.rotate(-val, cx, cy);
        paint.setColor(Color.DKGRAY);
        for (int d = 0; d < 360; d += 5) {
            // Ticks every 5 degrees, with the 30-degree ones twice as long. The 72 steps of 5
            // degrees end back at the starting rotation.
            float len = d % 30 == 0 ? r / 8 : r / 16;
            canvas.drawLine(cx, cy - r, cx, cy - r + len, paint);
            if (d % 90 == 0) {
                // Only the north label is red. The paint is reset to gray afterwards so the next
                // ticks stay gray.
                paint.setColor(d == 0 ? Color.RED : Color.DKGRAY);
                canvas.drawText(DIRECTIONS[d / 90], cx, cy - r + r / 8 + textSize * 1.2f, paint);
                paint.setColor(Color.DKGRAY);
            }
            canvas.rotate(5, cx, cy);
        }
        // A saveVal of exactly 0 draws no marker.
        if (saveVal != 0) {
            paint.setColor(Color.RED);
            // The marker is drawn inside the rotated dial, so it stays at its saved heading as the
            // dial turns.
            canvas.rotate(saveVal, cx, cy);
            canvas.drawLine(cx, cy - r, cx, cy - r / 2, paint);
        }
        canvas.restore();
        // 固定的航向指示线
        paint.setColor(0xff0aa1ed);
        canvas.drawLine(cx, cy - r - r / 12, cx, cy - r + r / 6, paint);
        paint.setColor(Color.BLACK);
        // The cast truncates. For example, 359.8 shows as "359°".
        canvas.drawText((int) val + "°", cx, cy, paint);
        paint.setTextSize(textSize * 0.7f);
        canvas.drawText((int) yVal + "° / " + (int) zVal + "°", cx, cy + textSize * 1.2f, paint);
    }
}
