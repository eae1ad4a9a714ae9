/*
 * Floating circular lens view. It draws the latest screen frame, moved and scaled so the screen
 * content under its center appears enlarged by factor. FloatService owns the window and supplies
 * frames through setScreen. This view reads RADIUS and factor on every draw and moves its own
 * window when dragged.
 */
package com.qualevio.telescope.screenpick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.util.BitmapUtil;
import com.qualevio.telescope.util.UiUtil;

/**
 * 悬浮放大镜：半径 RADIUS 的圆内显示它下面的屏幕内容，放大 factor 倍；可拖动
 */
public class PathView extends View {

    /**
     * Static and shared. FloatService uses RADIUS for the window size on each start, and factor is
     * read on every onDraw.
     */
    public static int RADIUS = UiUtil.dp2px(Myapp.mContext, 80);
    public static float factor = 2.0f;

    /**
     * Latest full-screen frame, in screen pixel coordinates. This view owns it and recycles it
     * when it is replaced or cleared.
     */
    private Bitmap screen;
    private final Path clipPath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused buffer for getLocationOnScreen, so drawing allocates nothing.
     */
    private final int[] location = new int[2];
    /**
     * Raw screen position of the last step the window actually moved to.
     */
    private float lastX, lastY;

    public PathView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(UiUtil.dp2px(context, 2));
        borderPaint.setColor(0xff0aa1ed);
    }

    /**
     * 最新一帧屏幕截图，旧的一帧随即释放
     */
    public void setScreen(Bitmap bitmap) {
        // The previous frame is recycled here, so callers must not keep using a bitmap once they
        // have passed a newer one.
        BitmapUtil.clearBmp(screen);
        screen = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        // A circle of radius RADIUS centered at (RADIUS, RADIUS) exactly fills the window square.
        clipPath.addCircle(RADIUS, RADIUS, RADIUS, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        // White shows through when there is no frame yet or the frame has been cleared.
        canvas.drawColor(Color.WHITE);
        if (BitmapUtil.isBitmapNotNull(screen)) {
            // 屏幕上本视图圆心处的点移到圆心并放大 factor 倍
            getLocationOnScreen(location);
            // Example: the view is at screen position (100,200) with RADIUS 160 and factor 2. The
            // screen point (260,360) lands at the center (160,160), and (270,360) lands 20 px to
            // its right at (180,160).
            canvas.translate(RADIUS, RADIUS);
            canvas.scale(factor, factor);
            canvas.translate(-(location[0] + RADIUS), -(location[1] + RADIUS));
            canvas.drawBitmap(screen, 0, 0, null);
        }
        canvas.restore();
        // The stroke is inset by half its width so the border is not cut off at the window edge.
        canvas.drawCircle(RADIUS, RADIUS, RADIUS - borderPaint.getStrokeWidth() / 2, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
                // Example: moves of 3.7 px and then 7.4 px in total give dx 3 and then dx 4. The
                // 0.4 px left over is still carried in lastX.
                int dx = (int) (event.getRawX() - lastX);
                int dy = (int) (event.getRawY() - lastY);
                lp.x += dx;
                lp.y += dy;
                // The fractions not yet moved stay in lastX/lastY, so the window follows the whole path.
                lastX += dx;
                lastY += dy;
                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this, lp);
                break;
        }
        // Returning true keeps the whole gesture coming to this view.
        return true;
    }

    /**
     * Called by FloatService on destroy. Any draw after this shows the white background.
     */
    public void clear() {
        BitmapUtil.clearBmp(screen);
        screen = null;
    }
}
