/*
 * Runs a floating magnifier over other apps, fed by a live screen capture. The first start adds a
 * PathView overlay window and wires Myapp.mMediaProjection into a VirtualDisplay that draws into
 * an ImageReader. Each frame from the reader is turned into a full-screen Bitmap and handed to
 * PathView, which draws the part under itself enlarged. Later starts only re-apply PathView.RADIUS
 * to the window size and redraw. onDestroy removes the overlay, releases the display and reader,
 * and stops and clears the shared projection, so a new projection must be set before the next
 * capture.
 */
package com.qualevio.telescope.screenpick;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

import com.qualevio.telescope.Myapp;

import java.nio.ByteBuffer;

/**
 * 屏幕放大镜服务：在其他应用上方显示可拖动的 PathView，内容来自 Myapp.mMediaProjection 的屏幕录制。
 * 再次启动时应用新的 PathView.RADIUS / factor；停止时移除悬浮窗并释放录屏。
 */
public class FloatService extends Service {

    /**
     * True from the first onStartCommand until onDestroy. Other code can read it to tell whether
     * the overlay is up.
     */
    public static boolean isStart = false;

    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private PathView pathView;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null pathView means this is the first start, so the window is created and capture
        // begins. Otherwise the existing window is only resized.
        if (pathView == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            pathView = new PathView(this);
            params = new WindowManager.LayoutParams();
            // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26. TYPE_PHONE is used before
            // that.
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // NOT_FOCUSABLE leaves key input to the app below. NO_LIMITS lets the lens be dragged
            // partly off screen.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            params.format = PixelFormat.TRANSLUCENT;
            // With a top-left gravity, params.x and params.y are plain offsets from the screen's
            // top-left corner, and PathView's drag code changes exactly these.
            params.gravity = Gravity.LEFT | Gravity.TOP;
            // The window is the square around the circle. For example, RADIUS 160 px gives a
            // 320×320 window.
            params.width = PathView.RADIUS * 2;
            params.height = PathView.RADIUS * 2;
            windowManager.addView(pathView, params);
            // Capture starts only once, after the view is added, so each frame already has a
            // PathView to receive it.
            startCapture();
        } else {
            // A later start picks up any new RADIUS here. A new factor takes effect through the
            // redraw below, since PathView reads it on every draw.
            params.width = PathView.RADIUS * 2;
            params.height = PathView.RADIUS * 2;
            windowManager.updateViewLayout(pathView, params);
            pathView.invalidate();
        }
        isStart = true;
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    private void startCapture() {
        // Without a projection no frames arrive, and the lens shows only its white background.
        if (Myapp.mMediaProjection == null) {
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final int width = dm.widthPixels;
        final int height = dm.heightPixels;
        // The reader holds at most 2 images, so each acquired image must be closed or new frames
        // stop arriving.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        // Android 14 起录屏前必须注册回调；录屏被系统结束时服务随之停止
        Myapp.mMediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopSelf();
            }
        }, new Handler(Looper.getMainLooper()));
        // The virtual display has the same size and density as the screen, so bitmap pixels line
        // up with screen coordinates in PathView.
        virtualDisplay = Myapp.mMediaProjection.createVirtualDisplay("screen_loupe", width, height, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Older queued frames are dropped, so only the newest one is drawn. The result is
                // null when no frame is ready.
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                // 每行可能有填充，按行跨度建位图再裁掉多余部分
                int rowWidth = plane.getRowStride() / plane.getPixelStride();
                Bitmap bitmap = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                // The image is closed right after its pixels are copied, which frees the reader
                // slot for the next frame.
                image.close();
                if (rowWidth != width) {
                    Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                    bitmap.recycle();
                    bitmap = cropped;
                }
                // A frame that arrives after onDestroy has set pathView to null is not passed on.
                if (pathView != null) {
                    // PathView takes ownership of the bitmap and recycles the previous frame.
                    pathView.setScreen(bitmap);
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onDestroy() {
        // The overlay is removed before its bitmap is cleared. The virtual display is released
        // before the reader whose surface it draws to is closed.
        super.onDestroy();
        if (pathView != null) {
            windowManager.removeView(pathView);
            pathView.clear();
            pathView = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (Myapp.mMediaProjection != null) {
            // Stopping and clearing the shared projection means a new one must be obtained before
            // the next start can capture.
            Myapp.mMediaProjection.stop();
            Myapp.mMediaProjection = null;
        }
        isStart = false;
    }
}
