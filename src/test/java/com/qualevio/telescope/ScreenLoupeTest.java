/*
 * Robolectric tests of the screen loupe. They cover LoupeScreenActivity's overlay permission and
 * capture-consent flow, FloatService turning a MediaProjection into a virtual display named
 * "screen_loupe", and the PathView overlay window that shows the captured frame enlarged and
 * follows the finger. The ScreenFrame shadow gives captured images synthetic pixels, and consent()
 * builds a fake projection token whose calls are logged in projectionCalls. setUp resets the
 * statics shared by the activity, service and view, so values set in one test never reach the
 * next.
 */
package com.qualevio.telescope;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualevio.telescope.screenpick.FloatService;
import com.qualevio.telescope.screenpick.PathView;
import com.qualevio.telescope.ui.LoupeScreenActivity;
import com.qualevio.telescope.util.UiUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering ScreenFrame here applies it to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = ScreenLoupeTest.ScreenFrame.class)
public class ScreenLoupeTest {

    /** Captured frames get pixels (the host gives none): rows padded by 8 px; the host reads ARGB ints, (x, y) = x, y. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ScreenFrame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // Each row holds w pixels of 4 bytes plus 8 pixels of padding, so a reader must step
            // by the row stride; for w = 10, a row is 72 bytes.
            int w = getWidth(), h = getHeight(), row = (w + 8) * 4;
            ByteBuffer buf = ByteBuffer.allocate(row * h);
            for (int i = 0; i < w * h; i++) {
                // Pixel i sits at x = i % w, y = i / w and byte offset y·row + x·4. Big-endian
                // putInt stores alpha, red, green and blue in that order, with green set to the
                // low 8 bits of x and blue to those of y, so (200, 100) reads as 0xff00c864.
                buf.putInt(i / w * row + i % w * 4, 0xff000000 | (i % w & 0xff) << 8 | (i / w & 0xff));
            }
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return row; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return buf; }
            }};
        }
    }

    private Application app;
    /**
     * Names of the methods the code under test called on the fake projection; the stop test looks
     * for "stop". JUnit makes a new instance per test, so the list starts empty each time.
     */
    private final List<String> projectionCalls = new ArrayList<>();

    @Before
    public void setUp() {
        app = Host.prepare();
        FloatService.isStart = false;
        Myapp.mMediaProjection = null;
        // The radius and factor are set to known starting values, since the seek bars change these
        // statics.
        PathView.RADIUS = UiUtil.dp2px(app, 80);
        PathView.factor = 2.0f;
        // Overlays are allowed by default; the permission test turns this off itself.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** What the system's consent dialog answers on "start now": a screen-capture token. */
    private Intent consent() {
        Binder token = new Binder();
        // attachInterface makes queryLocalInterface return the proxy, so the projection service
        // wraps it directly without any IPC.
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, args) -> {
                    projectionCalls.add(m.getName());
                    Class<?> r = m.getReturnType();
                    // asBinder returns the token itself. Boolean calls answer true, int calls 0
                    // and everything else null, so every projection call quietly succeeds.
                    return m.getName().equals("asBinder") ? token : r == boolean.class ? true : r == int.class ? 0 : null;
                }), IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, (IBinder) token);
    }

    private ServiceController<FloatService> startLoupe() {
        // This skips the consent dialog by building the projection straight from a consent reply
        // and storing it where the service reads it, then starting the service with start id 1.
        Myapp.mMediaProjection = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(Activity.RESULT_OK, consent());
        return Robolectric.buildService(FloatService.class).create().startCommand(0, 1);
    }

    private List<View> loupeWindows() {
        // This is a copy, so removeIf filters it without touching the shadow's own list.
        List<View> views = new ArrayList<>(
                ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
        views.removeIf(v -> !(v instanceof PathView));
        return views;
    }

    private boolean capturing() { // the capture's virtual display is there
        // This relies on Display.toString printing the display's name in quotes.
        return Arrays.toString(((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays())
                .contains("\"screen_loupe\"");
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs any posted tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View v, int action, float x) {
        // One pointer at (x, x / 2 + 10), so a move of dx in x moves y by dx / 2; from 100 to 160
        // the finger moves by (60, 30).
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x / 2 + 10, 0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void overlayPermissionIsShownAskedForAndNeededToOpen() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<LoupeScreenActivity> c = Robolectric.buildActivity(LoupeScreenActivity.class).setup();
        LoupeScreenActivity a = c.get();
        TextView state = a.findViewById(R.id.xuanfu_open);
        // Posted work gets 800 ms to run before the state label is read.
        idle(800);
        assertEquals(a.getString(R.string.close_str), state.getText().toString());
        assertEquals(a.getColor(R.color.color_777), state.getCurrentTextColor());
        // Without the overlay permission, Open only shows a toast and starts nothing.
        a.findViewById(R.id.open).performClick();
        assertEquals(a.getString(R.string.xuanfu_jiepin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        a.findViewById(R.id.xuanfu_layout).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.qualevio.telescope", settings.getDataString());
        ShadowSettings.setCanDrawOverlays(true); // granted there, then back
        // Coming back through the lifecycle makes the screen read the permission again.
        c.pause().stop().restart().start().resume();
        idle(800);
        assertEquals(a.getString(R.string.open_str), state.getText().toString());
        assertEquals(a.getColor(R.color.color_0aa1ed), state.getCurrentTextColor());
        // With the permission held, tapping the row again only shows a toast.
        a.findViewById(R.id.xuanfu_layout).performClick();
        assertEquals(a.getString(R.string.have_xuanfu), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consentStartsTheLoupeAndOpenStopsIt() {
        ActivityController<LoupeScreenActivity> c = Robolectric.buildActivity(LoupeScreenActivity.class).setup();
        LoupeScreenActivity a = c.get();
        // Open asks for capture consent through an activity for result served by the system UI.
        a.findViewById(R.id.open).performClick();
        IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.systemui", ask.intent.getComponent().getPackageName());
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, consent());
        assertNotNull(Myapp.mMediaProjection);
        // This drops the service start from the first consent, so the next one read belongs to the
        // second.
        shadowOf(app).getNextStartedService();   // that start; the next comes after a second consent
        Myapp.mMediaProjection = null;
        a.findViewById(R.id.open).performClick();   // asked again, then the screen turns while the dialog shows
        // The activity is recreated while the dialog shows, and the reply goes to the new instance
        // under the old request code; it must still start the service.
        a = c.recreate().get();
        a.onActivityResult(ask.requestCode, Activity.RESULT_OK, consent());
        assertNotNull(Myapp.mMediaProjection);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FloatService.class.getName(), start.getComponent().getClassName());
        assertEquals(a.getString(R.string.close_btn_str), text(a, R.id.open));

        // The service is built from the exact start intent the activity sent.
        ServiceController<FloatService> service = Robolectric.buildService(FloatService.class, start).create().startCommand(0, 1);
        assertTrue(FloatService.isStart);
        // While running, Open stops the service and switches the label back.
        a.findViewById(R.id.open).performClick();
        assertEquals(FloatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(a.getString(R.string.open_btn_str), text(a, R.id.open));
        service.destroy();
        assertFalse(FloatService.isStart);
    }

    @Test
    public void overlayShowsTheCaptureEnlargedFollowsTheFingerAndStopReleasesAll() {
        ServiceController<FloatService> service = startLoupe();
        assertTrue(FloatService.isStart);
        PathView view = (PathView) loupeWindows().get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        assertTrue(capturing());

        // the display posts a frame into the capture's surface
        Surface surface = ((VirtualDisplay) ReflectionHelpers.getField(service.get(), "virtualDisplay")).getSurface();
        // Posting a canvas to the display's surface makes the image reader get a frame, whose
        // pixels come from ScreenFrame.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        // Running due tasks delivers the frame's callback on the main thread.
        idle(0);
        Bitmap screen = ReflectionHelpers.getField(view, "screen");
        int w = app.getResources().getDisplayMetrics().widthPixels, r = PathView.RADIUS;
        // The green 200 and blue 100 match ScreenFrame's pattern at (200, 100), so the padded rows
        // were read by stride.
        assertEquals(0xff000000 | 200 << 8 | 100, screen.getPixel(200, 100));
        Bitmap shown = Bitmap.createBitmap(2 * r, 2 * r, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown)); // centred on the view's middle, times factor
        String drawn = shadowOf(shown).getDescription();
        // Robolectric's bitmap description records the draw: the full-width capture offset by (-r,
        // -r) and scaled by the factor.
        assertTrue(drawn, drawn.contains("with width " + w + " and height " + screen.getHeight()
                + " at (-" + r + ",-" + r + ") scaled by (2.0,2.0)"));

        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_MOVE, 160);
        // The window follows the finger's (60, 30) move exactly.
        assertEquals(60, lp.x);
        assertEquals(30, lp.y);
        for (int i = 1; i <= 16; i++) { // a slow finger, under a pixel a move
            touch(view, MotionEvent.ACTION_MOVE, 160 + 0.75f * i);
        }
        // The sixteen 0.75 px steps add up to 12 px and move the window to (72, 36). If each step
        // were truncated on its own, the window would stay at (60, 30).
        assertEquals(72, lp.x);
        assertEquals(36, lp.y);

        service.destroy();
        assertFalse(FloatService.isStart);
        // Destroying the service clears the flag, removes the window, drops the virtual display
        // and stops the projection.
        assertTrue(loupeWindows().isEmpty());
        assertFalse(capturing());
        assertTrue(projectionCalls.contains("stop"));
    }

    @Test
    public void seekBarsSetRadiusAndFactorAndRestartTheRunningLoupeWithThem() {
        ServiceController<FloatService> service = startLoupe();
        LoupeScreenActivity a = Robolectric.buildActivity(LoupeScreenActivity.class).setup().get();
        SeekBar size = a.findViewById(R.id.set_seekbar_size);
        SeekBar rate = a.findViewById(R.id.set_seekbar_rate);
        // An activity opened while the loupe runs shows the close label.
        assertEquals(a.getString(R.string.close_btn_str), text(a, R.id.open));

        // Per the assertion below, a tap in the middle gives progress 50, which sets the radius to
        // 100dp.
        touch(size, MotionEvent.ACTION_DOWN, size.getWidth() / 2f); // the middle: 50
        touch(size, MotionEvent.ACTION_UP, size.getWidth() / 2f);
        assertEquals(UiUtil.dp2px(app, 100), PathView.RADIUS);
        assertEquals("" + 2 * PathView.RADIUS, text(a, R.id.seek_zoom_size));
        // The activity asked for a restart; delivering that intent as start id 2 must leave one
        // window, sized to the new diameter.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(1, loupeWindows().size());
        assertEquals(2 * PathView.RADIUS, loupeWindows().get(0).getLayoutParams().width);

        // The last pixel gives progress 50, which sets the factor to 5.5 and again asks for a
        // restart.
        touch(rate, MotionEvent.ACTION_DOWN, rate.getWidth() - 1); // the end: 50
        touch(rate, MotionEvent.ACTION_UP, rate.getWidth() - 1);
        assertEquals(5.5f, PathView.factor, 1e-6f);
        assertEquals("5.5", text(a, R.id.seek_zoom_rate));
        assertNotNull(shadowOf(app).getNextStartedService());

        service.destroy(); // loupe off: a release starts nothing
        // A tap at x = 1 sets the rate to 0.5. With the service destroyed, no restart is asked
        // for.
        touch(rate, MotionEvent.ACTION_DOWN, 1);
        touch(rate, MotionEvent.ACTION_UP, 1);
        assertEquals("0.5", text(a, R.id.seek_zoom_rate));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
