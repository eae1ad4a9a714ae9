/*
 * Bitmap helpers for saving to a file, center-crop zoom, safe recycling and null checks, blank
 * creation, and loading from a path. Null and recycled bitmaps are treated the same by every
 * helper.
 */
package com.qualevio.telescope.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtil {

    /**
     * Compresses the bitmap to dir/fileName (dir is created if needed). With recycle true the
     * bitmap is recycled afterwards, whether or not the write worked.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String dir, String fileName,
                                     Bitmap.CompressFormat format, int quality, boolean recycle) {
        // A null or recycled input returns false and is never recycled.
        if (!isBitmapNotNull(bitmap)) {
            return false;
        }
        boolean success = false;
        FileUtil.mkDirs(dir);
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(dir, fileName)));
            success = bitmap.compress(format, quality, os);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (recycle) {
            clearBmp(bitmap);
        }
        return success;
    }

    /**
     * 数码变焦：取画面中心 1/rate 的区域放大回原尺寸。rate <= 1 时原样返回，输入的位图不回收。
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float rate) {
        // The negated test also catches NaN. So rates of 1 or less, NaN and infinity all return
        // the input itself, not a copy.
        if (!isBitmapNotNull(bitmap) || !(rate > 1f) || Float.isInfinite(rate)) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: a 1000×800 image with rate 2 crops 500×400 from (250,200) and stretches it to
        // 1000×800. The max of 1 keeps a very large rate from giving an empty crop.
        int cropW = Math.max(1, Math.round(width / rate));
        int cropH = Math.max(1, Math.round(height / rate));
        int left = (width - cropW) / 2;
        int top = (height - cropH) / 2;
        // Some bitmaps report no config, in which case ARGB_8888 is used.
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, new Rect(left, top, left + cropW, top + cropH),
                new Rect(0, 0, width, height), paint);
        // The result is always a new bitmap, and the caller now owns both it and the input.
        return result;
    }

    public static void clearBmp(Bitmap bitmap) {
        // Repeated calls and null do nothing, so callers can clear a field without checking it
        // first.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static boolean isBitmapNotNull(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    // 可绘制的空白位图
    public static Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap getBitmap(String path) {
        // Null, an empty path or a path that is not a regular file gives null without trying to
        // decode.
        if (path == null || path.length() == 0 || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
