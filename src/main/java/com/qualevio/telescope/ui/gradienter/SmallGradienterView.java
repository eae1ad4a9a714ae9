/*
 * Smaller level drawn in a square: a ring and, when tilted, a rotated half disc covered by an
 * outlined ellipse, with the same geometry as GradienterView. onMeasure fixes the square size and
 * centre. setYZValue stores truncated angles and the rotation, and onDraw turns the whole drawing
 * a quarter turn before drawing it.
 */
package com.qualevio.telescope.ui.gradienter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.qualevio.telescope.R;
import com.qualevio.telescope.util.MathUtil;
import com.qualevio.telescope.util.UiUtil;

/**
 * 小水平仪
 */
public class SmallGradienterView extends View {

    private Canvas mCanvas;
    int value;
    private int width;
    private int levelCircleRadius;             // 圆的半径
    int x0, y0;                             // 圆心
    private Paint grayPaint, grayboardPaint;   // 灰色圆画笔
    private Paint whitePaint, whiteFillPaint, mCenterPaint;            // 白色画笔
    private Rect mCenterTextRect;

    RectF rectf = new RectF();
    RectF arcRectf = new RectF();
    private int zVal = 0, yVal = 0;
    float angelShort;

    /**
     * Y and Z are truncated toward zero for drawing, while value is computed from the unrounded
     * floats.
     */
    public void setYZValue(float Y, float Z) {
        this.yVal = (int) Y;
        this.zVal = (int) Z;
        angelShort = MathUtil.rotate(yVal, zVal);
        value = (int) MathUtil.distance(Y, Z);
    }

    public SmallGradienterView(Context context) {
        this(context, null);
    }

    public SmallGradienterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmallGradienterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        whitePaint = new Paint();
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setAntiAlias(true);
        whitePaint.setStrokeWidth(2);
        whitePaint.setColor(context.getResources().getColor(R.color.white));
        whiteFillPaint = new Paint();
        whiteFillPaint.setStyle(Paint.Style.FILL);
        whiteFillPaint.setAntiAlias(true);
        whiteFillPaint.setColor(0xFF018DCA);
        grayPaint = new Paint();
        grayPaint.setStyle(Paint.Style.FILL);
        grayPaint.setAntiAlias(true);
        grayPaint.setColor(0xFF80CBF6);
        grayboardPaint = new Paint();
        grayboardPaint.setStyle(Paint.Style.STROKE);
        grayboardPaint.setAntiAlias(true);
        grayboardPaint.setStrokeWidth(2);
        grayboardPaint.setColor(context.getResources().getColor(R.color.deepGray));
        mCenterTextRect = new Rect();
        mCenterPaint = new Paint();
        mCenterPaint.setStyle(Paint.Style.STROKE);
        mCenterPaint.setAntiAlias(true);
        mCenterPaint.setTextSize(UiUtil.sp2px(context, 19));
        mCenterPaint.setColor(0xFFC10000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        mCanvas.save();
        // -90 degrees turns the drawing counter-clockwise about the centre, so the tilt parts end
        // up rotated by angelShort minus 90.
        mCanvas.rotate(-90f, x0, y0);
        drawCircle();
        mCanvas.restore();
    }

    private void drawCircle() {
        mCanvas.save();
        // The ring is drawn every time; the tilt parts are drawn only when at least one angle is
        // non-zero, so a level reading shows an empty ring.
        mCanvas.drawCircle(x0, y0, levelCircleRadius, whitePaint);
        if (zVal != 0 || yVal != 0) {
            float X = x0 - levelCircleRadius;
            float Y = y0 - levelCircleRadius;
            if (zVal != 0) {
                // Offset is sign times radius times (1 - |angle|/180): with radius 95 and
                // zVal=-45, X lands 71.25 left of x0.
                X = x0 + zVal / Math.abs(zVal) * levelCircleRadius * (1 - Math.abs(zVal) * 1f / 180f);
            }
            if (yVal != 0) {
                Y = y0 + yVal / Math.abs(yVal) * levelCircleRadius * (1 - Math.abs(yVal) * 1f / 180f);
            }
            // The larger angle picks the ellipse half-height; ties take the Y offset.
            float minRadius = Math.abs(zVal) > Math.abs(yVal) ? Math.abs(x0 - X) : Math.abs(y0 - Y);
            // Inset 2 px horizontally like the arc, then filled and outlined with grayboardPaint.
            rectf.set(x0 - levelCircleRadius + 2, y0 - minRadius, x0 + levelCircleRadius - 2, y0 + minRadius);
            mCanvas.rotate(angelShort, x0, y0);
            arcRectf.set(x0 - levelCircleRadius + 2, y0 - levelCircleRadius + 2, x0 + levelCircleRadius - 2, y0 + levelCircleRadius - 2);
            mCanvas.drawArc(arcRectf, 0f, 180f, true, whiteFillPaint);
            mCanvas.drawOval(rectf, grayPaint);
            mCanvas.drawOval(rectf, grayboardPaint);
        }
        mCanvas.restore();
    }

    private void drawCenterText(int value) {
        String centerText = String.valueOf(value) + "°";
        mCenterPaint.getTextBounds(centerText, 0, centerText.length(), mCenterTextRect);
        int centerTextWidth = mCenterTextRect.width();
        mCanvas.drawText(centerText, x0 - centerTextWidth / 2, y0, mCenterPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the spec sizes whatever the mode, so a 200x300 spec gives a 200x200 view with
        // radius 95 and centre (100,100); subtracting 5 keeps the 2 px stroke inside the bounds.
        width = Math.min(widthSize, heightSize);
        levelCircleRadius = width / 2 - 5;
        x0 = width / 2;
        y0 = x0;
        setMeasuredDimension(width, width);
    }
}
