/*
 * Shows a bitmap fitted and centred in the view, with a circular magnifier (enlarged by factor)
 * over a point the user drags with one finger. Two fingers pass the event to ScalePlugin, which
 * works on the shared matrix. Positions are kept twice: originalX/originalY in view pixels and
 * tempx/tempy in bitmap pixels. They are linked by the translation tran and scale rate that
 * setTranRate reads from matrix. tranPoint must run after any change to either of them, because
 * onDraw draws in bitmap coordinates.
 */
package com.qualevio.telescope.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.plugin.PickColorPlugin;
import com.qualevio.telescope.plugin.ScalePlugin;
import com.qualevio.telescope.util.BitmapUtil;
import com.qualevio.telescope.util.UiUtil;

public class DrawView extends BaseDrawView implements PickColorPlugin.PickColorCallback {

	private PicCallback picCallback;
	public Canvas mDrawCanvas;
	public Paint mPaint;
	public Bitmap mDrawBitmap;
	public int bw = Myapp.getmSWidth();
	public int bh = Myapp.getmSHeight();

	public Matrix matrix = new Matrix();

	public int mWidth;
	public int mHeight;
	float originalX;
	float originalY;

	/**
	 * Bitmap coordinates of the magnified point. -1 in either one means there is no point, and
	 * onDraw skips the magnifier.
	 */
	float tempx = -1;
	float tempy = -1;
	float scale = 1;

	/**
	 * 变换后的位置与原来位置的比例关系
	 */
	float rate = 1;

	/**
	 * 平移向量
	 */
	private float[] tran = new float[] { 0, 0 };

	private static final float paintWidth = UiUtil.dp2px(Myapp.mContext, 2);

	public int RADIUS1;
	public float factor = 2.5f;
	private final Path mPath = new Path();
	private final Matrix magnifierMatrix = new Matrix();
	private Bitmap mBitmap;
	Rect srcRect;
	RectF destRectf;

	public DrawView(Context context, PicCallback picCallback, int width, int height, Bitmap bitmap) {
		super(context);

		this.picCallback = picCallback;
		RADIUS1 = UiUtil.dp2px(context, 40);

		// Non-positive sizes fall back to a square as wide as the screen. A missing bitmap is
		// replaced by a blank one of the view's size.
		if (width > 0 && height > 0) {
			mWidth = width;
			mHeight = height;
		} else {
			mWidth = Myapp.getmSWidth();
			mHeight = mWidth;
		}

		if (BitmapUtil.isBitmapNotNull(bitmap)) {
			mDrawBitmap = bitmap;
		} else {
			mDrawBitmap = BitmapUtil.createBitmap(mWidth, mHeight);
		}
		common(context);
		initPlugin();

		magnifierMatrix.setScale(factor, factor);

		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.screen_pick_bg1);
		srcRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		destRectf = new RectF();
		destRectf.set(0, 0, RADIUS1 * 2, RADIUS1 * 2);
	}

	private void initPlugin() {
		scalePlugin = new ScalePlugin(this, matrix);
	}

	/**
	 * Fits the bitmap inside the view, keeping its aspect ratio, and centres it. For example, a
	 * 1000x500 bitmap in a 500x500 view takes the first branch: scale 0.5, a 500x250 image and a
	 * vertical offset of 125.
	 */
	private void initScaleTran() {
		float bitWHR = bw * 1.0f / bh;
		float screenWHR = mWidth * 1.0f / mHeight;
		matrix.reset();
		float tempW = 0;
		float tempH = 0;
		if (bitWHR > screenWHR) {
			tempW = mWidth;
			tempH = bh * tempW / bw;
			scale = tempW / bw;
		} else {
			tempH = mHeight;
			tempW = bw * tempH / bh;
			scale = tempH / bh;
		}
		matrix.postScale(scale, scale);
		float tempTranX = (mWidth - tempW) / 2;
		float tempTranY = (mHeight - tempH) / 2;
		matrix.postTranslate(tempTranX, tempTranY);
		setTranRate();
	}

	private void common(Context context) {
		getBWH();
		initScaleTran();
		createPaint();

		mDrawCanvas = new Canvas();
		mDrawCanvas.setBitmap(mDrawBitmap);

		// Start at the centre of the view (screen position originalX/originalY), then map it to the
		// bitmap coordinates tempx/tempy.
		originalX = mWidth / 2;
		originalY = mHeight / 2;
		tranPoint(originalX, originalY);
	}

	private void getBWH() {
		if (mDrawBitmap != null) {
			bw = mDrawBitmap.getWidth();
			bh = mDrawBitmap.getHeight();

		} else {
			bw = Myapp.getmSWidth();
			bh = Myapp.getmSHeight();
		}
	}

	private void createPaint() {
		mPaint = this.initPaint();
	}

	private Paint initPaint() {
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setFilterBitmap(true);

		return mPaint;
	}

	public void setImgToCanvas(Bitmap bitmap) {
		BitmapUtil.clearBmp(mDrawBitmap);
		mDrawBitmap = bitmap;
		getBWH();
		initScaleTran();
		tranPoint(originalX, originalY);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFAAAAAA);
		canvas.setMatrix(matrix);
		if (BitmapUtil.isBitmapNotNull(mDrawBitmap)) {
			canvas.drawBitmap(mDrawBitmap, 0, 0, mPaint);
		}

		if (tempx != -1 && tempy != -1) {
			// Magnifier: draw the enlarged bitmap clipped to a circle around the picked point
			canvas.save();
			// The canvas is in bitmap units, so dividing by rate keeps the magnifier RADIUS1
			// screen pixels wide at any zoom.
			float radius = RADIUS1 / rate;

			mPath.reset();
			mPath.addCircle(radius, radius, radius, Path.Direction.CW);
			canvas.translate(tempx - radius, tempy - radius);
			canvas.clipPath(mPath);
			// After clipping at the circle's corner, this shift places the bitmap point (tempx,
			// tempy), scaled by factor, at the circle's centre, because radius - tempx*factor +
			// tempx*factor = radius.
			canvas.translate(radius - (tempx) * factor, radius - (tempy) * factor);
			magnifierMatrix.setScale(factor, factor);
			canvas.drawBitmap(mDrawBitmap, magnifierMatrix, null);
			canvas.restore();

			canvas.save();
			mPaint.setStrokeWidth(paintWidth / rate);
			// The frame image covers the circle plus one stroke width on each side. That width is
			// divided by rate so it stays the same on screen.
			destRectf.set(tempx - radius - paintWidth / rate, tempy - radius - paintWidth / rate, tempx + radius + paintWidth / rate, tempy + radius + paintWidth
					/ rate);
			canvas.drawBitmap(mBitmap, srcRect, destRectf, mPaint);
			canvas.restore();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pc = event.getPointerCount();
		if (pc == 1) {
			this.drawMode(event, event.getX(), event.getY());
		} else {
			// Multi-touch marks a scale gesture, and single-finger moves are ignored until the
			// next ACTION_DOWN clears the flag. After matrix changes, the view position is
			// re-mapped so the magnifier stays under the same screen point.
			isRateMode = true;
			scalePlugin.scaleMode(event);
			setTranRate();
			tranPoint(originalX, originalY);
		}
		return true;
	}

	private boolean drawMode(MotionEvent event, float x, float y) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isRateMode) {
				isRateMode = false;
			}
			touch_start(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isRateMode) {
				touch_move(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return true;
	}

	/**
	 * Converts a view point to bitmap coordinates. With the fit above (tran 0,125 and rate 0.5),
	 * the view centre 250,250 maps to 500,250, which is the bitmap's centre. A zero rate falls
	 * back to subtracting the translation only.
	 */
	private void tranPoint(float x, float y) {
		if (rate != 0) {
			tempx = (x - tran[0]) / rate;
			tempy = (y - tran[1]) / rate;
		} else {
			tempx = x - tran[0];
			tempy = y - tran[1];
		}
	}

	private void reverseTranPoint(float x, float y) {
		if (rate != 0) {
			originalX = tempx * rate + tran[0];
			originalY = tempy * rate + tran[1];
		} else {
			originalX = tempx + tran[0];
			originalY = tempy + tran[1];
		}
	}

	/*
	 * 得到缩放位移距离
	 */
	private void setTranRate() {
		// Maps the origin through matrix to get the current translation, and maps a unit length to
		// get the current scale.
		tran = new float[] { 0, 0 };
		matrix.mapPoints(tran);
		rate = matrix.mapRadius(1);
	}

	private float startX;
	private float startY;
	private float moveX;
	private float moveY;

	protected void touch_start(float x, float y) {
		setTranRate();
		startX = x;
		startY = y;
		invalidate();
	}

	/**
	 * Moves the view position by the finger's step since the last event, then re-maps it. The
	 * start point is reset so no step is counted twice; for example, moving from 100 to 110 adds
	 * 10.
	 */
	protected void touch_move(float x, float y) {
		moveX = x - startX;
		moveY = y - startY;
		originalX += moveX;
		originalY += moveY;
		tranPoint(originalX, originalY);
		startX = x;
		startY = y;
		invalidate();
	}

	private ScalePlugin scalePlugin;

	public void clear() {
		BitmapUtil.clearBmp(mDrawBitmap);
		BitmapUtil.clearBmp(mBitmap);
	}

	/**
	 * Forwards a picked colour to the callback given at construction, if there is one.
	 */
	@Override
	public void pickColor(int color) {
		if (picCallback != null) {
			picCallback.refreshView(color);
		}
	}

	public interface PicCallback {
		public void refreshView(int color);
	}
}
