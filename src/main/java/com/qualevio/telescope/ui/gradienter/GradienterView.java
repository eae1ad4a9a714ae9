/*
 * Custom view that draws the level as a circle with a rotated, flattened horizon showing two tilt
 * angles, and lays two bitmaps over it. onMeasure derives the circle radius, its centre and the
 * bitmap target rectangles from the measured size. setYZValue stores truncated angles and the
 * rotation for the next frame, and onDraw paints the circle and then the bitmaps. setYZValue does
 * not redraw by itself, so the caller invalidates afterwards.
 */
package com.qualevio.telescope.ui.gradienter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
 * 绘制水平仪图案
 */
public class GradienterView extends View {

    /**
     * Holds the canvas of the current onDraw so drawCircle and drawCenterText can paint on it; it
     * is only meaningful during that call.
     */
    private Canvas mCanvas;
    private Paint imgPaint = new Paint();
    private Rect shaderSrcRect, bottomSrcRect;   // 图片绘制区域（src为图片区域）
    private Rect shaderDestRect = new Rect();
    private Rect bottomDestRect = new Rect();
    private Bitmap shaderBit,bottomBit;

    private int width, height;
    private int levelCircleRadius;             // 圆的半径
    int x0, y0;                             // 圆心
    private Paint grayPaint, grayboardPaint;   // 灰色圆画笔
    private Paint whitePaint, whiteFillPaint, mCenterPaint;            // 白色画笔
    private Rect mCenterTextRect;

    RectF rectf = new RectF();
    RectF arcRectf = new RectF();

    /**
     * Tilt angles in whole degrees; both being zero selects the level case in drawCircle.
     */
    private int zVal = 0, yVal = 0;

    private int bottomMargin;

    /**
     * Rotation in degrees, passed to Canvas.rotate about the circle centre.
     */
    public float angelShort = 0;


    public int getzVal() {
        return zVal;
    }

    public void setzVal(float zVal) {
        this.zVal = (int) zVal;
    }

    public int getyVal() {
        return yVal;
    }

    public void setyVal(float yVal) {
        this.yVal = (int) yVal;
    }

    /**
     * Fractions are dropped toward zero, so 0.9 becomes 0, and readings under one degree on both
     * axes count as exactly level.
     */
    public void setYZValue(float Y, float Z) {
        this.yVal = (int) Y;
        this.zVal = (int) Z;
        angelShort = MathUtil.rotate(yVal, zVal);
    }

    public GradienterView(Context context) {
        this(context, null);
    }

    public GradienterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradienterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        whitePaint = new Paint();
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setAntiAlias(true);
        whitePaint.setStrokeWidth(3);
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
        grayboardPaint.setStrokeWidth(3);
        grayboardPaint.setColor(context.getResources().getColor(R.color.deepGray));
        mCenterTextRect = new Rect();
        mCenterPaint = new Paint();
        mCenterPaint.setStyle(Paint.Style.STROKE);
        mCenterPaint.setAntiAlias(true);
        mCenterPaint.setTextSize(UiUtil.sp2px(context, 19));
        mCenterPaint.setColor(0xFFC10000);
        // The bitmaps are decoded once here. The source rectangles cover each whole bitmap, and
        // onMeasure sets where they are drawn.
        shaderBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.gradienter_shader);
        bottomBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.gradienter_bottom);
        shaderSrcRect = new Rect(0, 0, shaderBit.getWidth(), shaderBit.getHeight());
        bottomSrcRect = new Rect(0, 0, bottomBit.getWidth(), bottomBit.getHeight());
        bottomMargin = UiUtil.dp2px(context,3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        drawCircle();
        // The bitmaps are drawn after the circle so they sit over it.
        canvas.drawBitmap(shaderBit, shaderSrcRect, shaderDestRect, imgPaint);
        canvas.drawBitmap(bottomBit, bottomSrcRect,bottomDestRect, imgPaint);
    }

    private void drawCircle() {
        mCanvas.save();
        // Level case: a full disc at the circle radius with the centre text and no rotation.
        if (zVal == 0 && yVal == 0) {
            float minRadius = levelCircleRadius;
            rectf.set(x0 - minRadius, y0 - minRadius, x0 + minRadius, y0 + minRadius);
            mCanvas.drawOval(rectf, grayPaint);
            drawCenterText((int) MathUtil.distance(Math.abs(zVal), Math.abs(yVal)));
        } else {
            float X = x0 - levelCircleRadius;
            float Y = y0 - levelCircleRadius;
            if (zVal != 0) {
                // zVal/Math.abs(zVal) is integer division giving +1 or -1, so the offset from the
                // centre shrinks linearly as the angle grows. With zVal=30 and radius 300, X lands
                // 250 to the right of x0.
                X = x0 + zVal / Math.abs(zVal) * levelCircleRadius * (1 - Math.abs(zVal) * 1f / 180f);
            }
            if (yVal != 0) {
                Y = y0 + yVal / Math.abs(yVal) * levelCircleRadius * (1 - Math.abs(yVal) * 1f / 180f);
            }
            // The larger angle picks the ellipse half-height: zVal=30, yVal=10 and radius 300 give
            // 250. If one angle is zero the other one is chosen, so the default X or Y is never
            // used; ties take the Y offset.
            float minRadius = Math.abs(zVal) > Math.abs(yVal) ? Math.abs(x0 - X) : Math.abs(y0 - Y);
            rectf.set(x0 - levelCircleRadius, y0 - minRadius, x0 + levelCircleRadius, y0 + minRadius);
            // Everything until restore, including the centre text, is rotated by angelShort about
            // the centre.
            mCanvas.rotate(angelShort, x0, y0);
            arcRectf.set(x0 - levelCircleRadius + 2, y0 - levelCircleRadius + 2, x0 + levelCircleRadius - 2, y0 + levelCircleRadius - 2);
            // First a half disc from 0 to 180 degrees, inset 2 px, then the ellipse over it. A
            // larger angle flattens the ellipse and leaves more of the half disc visible.
            mCanvas.drawArc(arcRectf, 0f, 180f, true, whiteFillPaint);
            mCanvas.drawOval(rectf, grayPaint);
            drawCenterText((int) MathUtil.distance(Math.abs(zVal), Math.abs(yVal)));
        }
        mCanvas.restore();
    }

    private void drawCenterText(int value) {
        String centerText = String.valueOf(value) + "°";
        mCenterPaint.getTextBounds(centerText, 0, centerText.length(), mCenterTextRect);
        int centerTextWidth = mCenterTextRect.width();
        int centerTextHeight = mCenterTextRect.height();
        // drawText takes the baseline, so the text is centred horizontally with its baseline half
        // a text height above the centre.
        mCanvas.drawText(centerText, x0 - centerTextWidth / 2, y0 - centerTextHeight / 2, mCenterPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        levelCircleRadius = width / 3;
        x0 = width / 2;
        // Sizes for a 900x1600 view: radius 300, x0 450, shaderWidth 400, shaderHeight 168 after
        // integer division, and y0 800-168=632.
        int shaderWidth = levelCircleRadius*4/3; int shaderHeight = shaderWidth*189/448;
        y0 = height/2  - shaderHeight;
        // The shader covers the circle's bounding square. The bottom bitmap sits under it with
        // width shaderWidth, raised by bottomMargin so the two overlap by 3dp.
        shaderDestRect.set(x0-levelCircleRadius, y0-levelCircleRadius, x0+levelCircleRadius, y0+levelCircleRadius);
        bottomDestRect.set(x0-shaderWidth/2, y0+levelCircleRadius-bottomMargin, x0+shaderWidth/2, y0+levelCircleRadius+shaderHeight-bottomMargin);
        setMeasuredDimension(width, height);
    }
}
