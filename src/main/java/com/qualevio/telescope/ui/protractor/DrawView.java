/*
 * Protractor over an image. The bitmap is drawn through the inherited matrix, which ScalePlugin
 * changes on two-finger gestures. The protractor is drawn afterwards in plain view coordinates, so
 * it does not zoom with the image. A one-finger touch turns the arm toward the finger, and moveArm
 * reports the angle to the PicCallback in degrees and radians.
 */
package com.qualevio.telescope.ui.protractor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.qualevio.telescope.plugin.ScalePlugin;
import com.qualevio.telescope.util.BitmapUtil;
import com.qualevio.telescope.util.UiUtil;

/**
 * 量角器：图片铺满显示（双指缩放、平移），其上画半径 radius 的量角器，底边距底部 bottomMargin。
 * 单指拖动指针，每次移动通过 result 报告指针与底边的夹角。
 */
public class DrawView extends com.qualevio.telescope.view.DrawView {

    /**
     * Protractor radius in pixels. It starts equal to mWidth and is public so callers can change
     * it.
     */
    public int radius;
    public int bottomMargin;
    /**
     * Arm angle in degrees: 0 points right along the baseline, 90 straight up, 180 left.
     */
    private float degree = 90;
    private final PicCallback picCallback;
    private final ScalePlugin scalePlugin;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public DrawView(Context context, PicCallback picCallback, int width, int height, Bitmap bitmap) {
        super(context, picCallback, width, height, bitmap);
        this.picCallback = picCallback;
        radius = mWidth;
        bottomMargin = UiUtil.dp2px(context, 8);
        scalePlugin = new ScalePlugin(this, matrix);
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(UiUtil.dp2px(context, 1));
        linePaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setTextSize(UiUtil.sp2px(context, 12));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the image uses the matrix. The canvas is restored before the protractor is drawn,
        // so zooming never moves the scale.
        canvas.save();
        canvas.concat(matrix);
        if (BitmapUtil.isBitmapNotNull(mDrawBitmap)) {
            canvas.drawBitmap(mDrawBitmap, 0, 0, mPaint);
        }
        canvas.restore();

        float cx = mWidth / 2f;
        float cy = mHeight - bottomMargin;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(0x330aa1ed);
        // Start angle 180 with a sweep of 180 fills the upper half circle above the baseline.
        canvas.drawArc(arcRect, 180, 180, true, linePaint);
        linePaint.setColor(Color.RED);
        canvas.drawLine(0, cy, mWidth, cy, linePaint);
        // 刻度：每度一短刻度，5 度中刻度，10 度长刻度并标数字
        for (int d = 0; d <= 180; d++) {
            double a = Math.toRadians(d);
            float len = d % 10 == 0 ? radius / 10f : (d % 5 == 0 ? radius / 16f : radius / 30f);
            float cos = (float) Math.cos(a);
            float sin = (float) Math.sin(a);
            // Screen y grows downward, so sin is subtracted. This puts 90 degrees straight above
            // the center.
            canvas.drawLine(cx + radius * cos, cy - radius * sin, cx + (radius - len) * cos, cy - (radius - len) * sin, linePaint);
            if (d % 10 == 0) {
                // Labels sit inside the long ticks, one text size further in.
                float tr = radius - len - linePaint.getTextSize();
                canvas.drawText(String.valueOf(d), cx + tr * cos, cy - tr * sin, linePaint);
            }
        }
        double arm = Math.toRadians(degree);
        canvas.drawLine(cx, cy, cx + radius * (float) Math.cos(arm), cy - radius * (float) Math.sin(arm), linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With two or more fingers, ScalePlugin zooms and pans the image and the arm stays put.
        if (event.getPointerCount() > 1) {
            isRateMode = true;
            scalePlugin.scaleMode(event);
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch clears zoom mode. Lifting one finger of a pinch therefore does not
                // make the arm jump until the next fresh touch.
                isRateMode = false;
                moveArm(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isRateMode) {
                    moveArm(event.getX(), event.getY());
                }
                break;
        }
        return true;
    }

    private void moveArm(float x, float y) {
        float cx = mWidth / 2f;
        float cy = mHeight - bottomMargin;
        // 指针只在底边上方转动，低于底边时停在 0 或 180 度
        if (y >= cy) {
            // For example, a touch below the baseline and right of center gives 0, and one to the
            // left gives 180.
            degree = x >= cx ? 0 : 180;
        } else {
            // Example: a touch 100 px right of and 100 px above the center gives atan2(100,100),
            // which is 45 degrees. For any touch above the baseline the result is between 0 and
            // 180.
            degree = (float) Math.toDegrees(Math.atan2(cy - y, x - cx));
        }
        if (picCallback != null) {
            picCallback.result(degree, Math.toRadians(degree));
        }
        invalidate();
    }

    public interface PicCallback extends com.qualevio.telescope.view.DrawView.PicCallback {
        void result(float degreeNum, double radianNum);
    }
}
