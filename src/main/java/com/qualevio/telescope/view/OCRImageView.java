/*
 * Shows a bitmap fitted and centred in the view and lets the user move it. One finger pans by
 * translating matrix, and two fingers pass the event to ScalePlugin, which shares the same matrix.
 * onDraw applies matrix to the canvas, so each change shows on the next invalidate.
 */
package com.qualevio.telescope.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.plugin.PickColorPlugin;
import com.qualevio.telescope.plugin.ScalePlugin;
import com.qualevio.telescope.util.BitmapUtil;

public class OCRImageView extends BaseDrawView implements PickColorPlugin.PickColorCallback {

	public Canvas mDrawCanvas;
	public Paint mPaint;
	public Bitmap mDrawBitmap;
	public int bw = Myapp.getmSWidth();
	public int bh = Myapp.getmSHeight();
	public boolean isRateMode = false;

	public Matrix matrix = new Matrix();

	public int mWidth;
	public int mHeight;

	float scale = 1;

	public OCRImageView(Context context, int width, int height, Bitmap bitmap) {
		super(context);

		// Non-positive sizes fall back to a square as wide as the screen. A missing bitmap becomes
		// a blank one of the view's size.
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
	}

	private void initPlugin() {
		scalePlugin = new ScalePlugin(this, matrix);
	}

	/**
	 * Resets matrix to a fit-and-centre transform. For example, an 800x1200 bitmap in a 600x600
	 * view takes the else branch: height 600, width 400, scale 0.5 and a horizontal offset of 100.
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
	}

	private void common(Context context) {
		getBWH();
		initScaleTran();
		createPaint();

		mDrawCanvas = new Canvas();
		mDrawCanvas.setBitmap(mDrawBitmap);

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

	/**
	 * Passes the old bitmap to BitmapUtil.clearBmp, swaps in the new one and refits it. Because
	 * initScaleTran resets matrix, any earlier pan or zoom is lost.
	 */
	public void setImgToCanvas(Bitmap bitmap) {
		BitmapUtil.clearBmp(mDrawBitmap);
		mDrawBitmap = bitmap;
		getBWH();
		initScaleTran();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFAAAAAA);
		canvas.setMatrix(matrix);
		if (BitmapUtil.isBitmapNotNull(mDrawBitmap)) {
			canvas.drawBitmap(mDrawBitmap, 0, 0, mPaint);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pc = event.getPointerCount();
		if (pc == 1) {
			this.drawMode(event, event.getX(), event.getY());
		} else {
			// Once a multi-touch gesture starts, one-finger moves do nothing until a new
			// ACTION_DOWN. This keeps the finger left after a pinch from panning the image.
			isRateMode = true;
			scalePlugin.scaleMode(event);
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

	private float startX;
	private float startY;
	private float moveX;
	private float moveY;

	protected void touch_start(float x, float y) {

		startX = x;
		startY = y;
		invalidate();
	}

	/**
	 * Pans by the step since the previous event. The start point is then moved to the current one,
	 * so each step is applied only once.
	 */
	protected void touch_move(float x, float y) {
		moveX = x - startX;
		moveY = y - startY;

		startX = x;
		startY = y;
		// Single-finger drag pans the image
		matrix.postTranslate(moveX, moveY);
		invalidate();
	}

	private ScalePlugin scalePlugin;

	/**
	 * Only the displayed bitmap is passed to BitmapUtil.clearBmp, since this view loads no frame
	 * image.
	 */
	public void clear() {
		BitmapUtil.clearBmp(mDrawBitmap);
	}

	@Override
	public void pickColor(int color) {

	}
}
