/*
 * Exercises LoupeRealTimeActivity, the live camera screen, under Robolectric with two extra
 * shadows. HostCamera hands out a real JPEG when a shot is taken and remembers the last camera
 * opened; HostGallery records the paths given to the gallery. setUp clears static state and
 * configures camera 0. open() grants camera and storage, builds the screen and fires
 * surfaceCreated by hand, which every camera test needs before a camera is opened. The helpers
 * read views, click, slide bars and record drawing, and zoom() checks the shown level, the camera
 * zoom and the private rate together.
 */
package com.qualevio.telescope.ui;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.graphics.*;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.qualevio.telescope.Host;
import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.ad.AdShowFileUtil;
import com.qualevio.telescope.adapter.TelescopeAdapter;
import com.qualevio.telescope.ui.compass.CompassActivity;
import com.qualevio.telescope.ui.gradienter.GradienterActivity;
import com.qualevio.telescope.util.UiUtil;
import com.qualevio.telescope.view.PreSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFalseColorFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LiveTelescopeTest.HostCamera.class, LiveTelescopeTest.HostGallery.class})
public class LiveTelescopeTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Robolectric's camera whose shots are a real JPEG (ShadowCamera hands over an empty array); keeps the last one opened. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /**
         * Static, so it outlives a test. setUp's Camera.open(0) resets it, each camera the screen
         * opens overwrites it, and zoom() and the tests read camera state from here.
         */
        static Camera last;
        static byte[] jpeg;
        /**
         * Robolectric fills this in with the Camera this shadow belongs to, so takePicture can
         * hand that object to the callback.
         */
        @RealObject Camera real;

        @Implementation
        protected static Camera open(int id) {
            // Delegates to ShadowCamera's static open, so Robolectric still tracks the last opened
            // id, and records the result.
            return last = ShadowCamera.open(id);
        }

        /**
         * Runs synchronously: the shutter callback first, then the JPEG callback with setUp's
         * bytes; the raw callback is never called. A freeze click has therefore saved its file
         * before performClick returns.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback pic) {
            if (shutter != null) shutter.onShutter();
            if (pic != null) pic.onPictureTaken(jpeg, real);
        }
    }

    /** The gallery: Robolectric's ImageDecoder cannot read a file (NullPointerException), so this records the path. */
    @Implements(MediaStore.Images.Media.class)
    public static class HostGallery {
        /**
         * Static and cleared in setUp; the freeze test expects exactly the one path its shot
         * saves.
         */
        static final List<String> inserted = new ArrayList<>();

        @Implementation
        protected static String insertImage(ContentResolver resolver, String path, String name, String description) {
            inserted.add(path);
            // Every insert gets the same URI; the path itself is kept only in the list.
            return "content://media/external/images/media/1";
        }
    }

    private Application app;
    private LoupeRealTimeActivity live;
    private ActivityController<LoupeRealTimeActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Static fields of app classes keep their values between tests in one run, so each is
        // reset here; selectPos 0 matches the board0 background the frame test expects first.
        app = Host.prepare();
        TelescopeAdapter.selectPos = 0;
        AdShowFileUtil.isShow = null;
        LoupeRealTimeActivity.lookVideoAdCount = 0;
        ShadowCamera.clearCameraInfo();
        HostGallery.inserted.clear();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 64x48 all-black JPEG encoded with javax.imageio, so a saved shot holds real JPEG bytes
        // that the freeze test compares byte for byte.
        ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        HostCamera.jpeg = out.toByteArray();
        Camera back = Camera.open(0); // the back camera: zoom 0..10, JPEG shots
        Camera.Parameters p = back.getParameters();
        // The tests rely on these settings still holding when the screen later opens camera 0:
        // zoom steps reach 10 and shots come as JPEG.
        p.set("zoom-supported", "true");
        p.set("max-zoom", 10);
        p.setPictureFormat(ImageFormat.JPEG);
        // Released so that the screen can open the camera itself.
        back.release();
    }

    private void start() {
        // setup() takes the screen through create, start, postCreate, resume and visible; the
        // controller is kept so a test can destroy the screen.
        live = (screen = Robolectric.buildActivity(LoupeRealTimeActivity.class).setup()).get();
    }

    /** A later visit with camera and storage granted; the preview surface comes up. */
    private void open() {
        // Recording the request as made skips the first-visit notice, and granting before start()
        // lets the screen take the camera path when created; Robolectric never creates the surface
        // itself.
        Myapp.mSettings.edit().putBoolean(Myapp.HAVE_REQUEST_PERMISSION, true).commit();
        shadowOf(app).grantPermissions(CAMERA, STORAGE);
        start();
        surfaceCreated();
    }

    private View preview() {
        // Null until permissions let the screen add its camera view, as the first-visit test
        // checks.
        return ((ViewGroup) v(R.id.preview_layout)).getChildAt(0);
    }

    private void surfaceCreated() {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview())).getFakeSurfaceHolder();
        // Iterates over a copy, since a callback may add or remove callbacks while surfaceCreated
        // runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
    }

    private View v(int id) {
        return live.findViewById(id);
    }

    private void click(int id, int times) {
        for (int i = 0; i < times; i++) v(id).performClick();
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private Intent opens(int id, Class<?> screen) {
        click(id, 1);
        // Removes the Intent it returns; if nothing was started it gives null, and the next line
        // fails with NullPointerException.
        Intent intent = shadowOf(live).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void toast(int id) {
        // Compares only the latest toast; earlier toasts are checked with ShadowToast.showedToast.
        assertEquals(live.getString(id), ShadowToast.getTextOfLatestToast());
    }

    /** text_size, the camera's own zoom and the software zoom's rate (shown in preview_imageview when above 1). */
    private void zoom(String shown, int camera, float rate) {
        // text_size shows the combined level: the camera zoom up to its maximum of 10, then 10
        // times rate, so "12" means zoom 10 and rate 1.2; rate is the screen's private field, read
        // by reflection.
        assertEquals(shown, text(R.id.text_size));
        assertEquals(camera, HostCamera.last.getParameters().getZoom());
        assertEquals(rate, (float) ReflectionHelpers.getField(live, "rate"), 1e-5f);
        assertEquals(rate > 1, v(R.id.preview_imageview).getVisibility() == View.VISIBLE);
    }

    private static int resId(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and instant, which is enough for a SeekBar-like view
        // to jump its progress to x.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void slide(int id, float fraction) {
        View bar = v(id);
        // x is the track's left edge plus that fraction of the width inside the padding, so 0.5 on
        // a bar whose maximum is 10 gives progress 5.
        touch(bar, bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), bar.getHeight() / 2f);
    }

    /** The rotations and ovals a view draws. */
    private static List<Object> drawn(View v) {
        List<Object> ops = new ArrayList<>();
        // Only rotate and drawOval are recorded, and the RectF is copied because the view may
        // reuse one object; createBitmap throws on a zero width or height, so the view must
        // already be laid out.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void rotate(float degrees) { ops.add(degrees); }
            @Override public void drawOval(RectF oval, Paint paint) { ops.add(new RectF(oval)); }
        });
        return ops;
    }

    @Test
    public void firstVisitExplainsAsksAndAGrantStartsTheCamera() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // With an accelerometer present the level registers a listener, and that listener must be
        // gone once the screen is destroyed.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
        Dialog notice = ShadowDialog.getLatestDialog();
        // Host.texts is expected to give every text of the notice in order, each ending in a
        // newline: title, message, then the button.
        assertEquals(live.getString(R.string.get_permission_title) + "\n" + live.getString(R.string.get_permission) + "\n"
                + live.getString(R.string.iknow) + "\n", Host.texts(notice.getWindow().getDecorView()));
        notice.findViewById(R.id.confirm_button).performClick();
        assertFalse(notice.isShowing());
        assertTrue(Myapp.mSettings.getBoolean(Myapp.HAVE_REQUEST_PERMISSION, false));
        ShadowActivity.PermissionsRequest request = shadowOf(live).getLastRequestedPermission();
        assertEquals(UiUtil.PERMISSIONS_REQUEST_CODE, request.requestCode);
        // Storage is asked for before camera, under UiUtil's request code, and no camera view
        // exists yet.
        assertArrayEquals(new String[]{STORAGE, CAMERA}, request.requestedPermissions);
        assertNull(preview());

        shadowOf(app).grantPermissions(CAMERA, STORAGE);
        // Robolectric answers no permission request, so the grant is made on the shadow and the
        // result is delivered by hand.
        live.onRequestPermissionsResult(UiUtil.PERMISSIONS_REQUEST_CODE, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        surfaceCreated();
        // Camera 0 is the back camera configured in setUp.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(HostCamera.last).isPreviewing());
        screen.destroy();   // the level's sensor listener goes with the screen
        assertEquals(List.of(), sensors.getListeners());
    }

    @Test
    public void aRefusalLeavesTheCameraToolsOffAndLaterVisitsGoStraightOn() {
        start();
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.confirm_button).performClick();
        // Storage is granted and camera denied.
        live.onRequestPermissionsResult(UiUtil.PERMISSIONS_REQUEST_CODE, new String[]{STORAGE, CAMERA}, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        toast(R.string.no_permission);
        // Each camera tool refuses with its own toast while the camera is off.
        click(R.id.realtime_ocr, 1);
        toast(R.string.no_permission1);
        click(R.id.realtime_flashlight, 1);
        toast(R.string.create_camera_failed);

        // A second start with the request already recorded shows no new notice, because the latest
        // dialog is still the old one; it shows only the permission_no toast and adds the camera
        // view.
        start();
        assertSame(notice, ShadowDialog.getLatestDialog());
        toast(R.string.permission_no);
        assertTrue(preview() instanceof PreSurfaceView);
        assertEquals(1, ((PreSurfaceView) preview()).switchCameraType());   // no camera open yet: the next one takes it
    }

    @Test
    public void plusAndMinusStepByTwoThroughTheCameraZoomThenSoftwareZoomUpToTwiceItsMaximum() {
        // Each plus adds 2, so five clicks take the camera zoom from 0 to 10. After that the
        // camera stays at 10 and rate grows by 0.2 a click, so 12 means rate 1.2. Four more clicks
        // reach 20, twice the maximum, with no toast; only a plus pressed at 20 toasts max_zoom.
        open();
        zoom("0", 0, 1f);
        click(R.id.text_size_jia, 5);
        zoom("10", 10, 1f);
        click(R.id.text_size_jia, 1);
        zoom("12", 10, 1.2f);
        click(R.id.text_size_jia, 4);
        assertFalse(ShadowToast.showedToast(live.getString(R.string.max_zoom)));
        click(R.id.text_size_jia, 1);
        zoom("20", 10, 2f);
        toast(R.string.max_zoom);

        // Minus retraces the steps: 18 is rate 1.8. Five more clicks pass 16, 14, 12 and 10 to
        // reach 8, where rate is back to 1 and the camera zoom is 8. Five more stop at 0.
        click(R.id.text_size_jian, 1);
        zoom("18", 10, 1.8f);
        click(R.id.text_size_jian, 5);
        zoom("8", 8, 1f);
        click(R.id.text_size_jian, 5);
        zoom("0", 0, 1f);
    }

    @Test
    public void theZoomSeekbarsSetTheZoomFromTheirProgress() {
        open();
        // This bar sets the camera zoom straight from its progress (5 of 10) but leaves text_size
        // at 0.
        slide(R.id.set_seekbar_telescope, 0.5f);
        assertEquals("5", text(R.id.seek_zoom_telescope));
        zoom("0", 5, 1f);

        slide(R.id.seekbar_rate, 0.75f); // the first touch sets its range: twice the camera's maximum
        assertEquals(20, ((SeekBar) v(R.id.seekbar_rate)).getMax());
        // 15 of 20 is past the camera's 10, so the camera stays at 10 with rate 15/10 = 1.5; 5 of
        // 20 is within it, so the camera zoom becomes 5 and rate 1.
        zoom("15", 10, 1.5f);
        slide(R.id.seekbar_rate, 0.25f);
        zoom("5", 5, 1f);
    }

    @Test
    public void theBrightnessPopupAndSeekbarSetTheWindowBrightness() {
        open();
        click(R.id.realtime_light, 1);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        // Runs posted work so that the popup's bar has a size before it is touched.
        shadowOf(Looper.getMainLooper()).idle();
        View bar = popup.findViewById(R.id.progress);
        TextView value = popup.findViewById(R.id.text);
        assertEquals("20", value.getText().toString());
        // A touch a quarter of the way down reads 75, so the popup's bar counts from its bottom (1
        // - 0.25 = 0.75), and brightness is the value over 100.
        touch(bar, bar.getWidth() / 2f, bar.getHeight() / 4f);
        assertEquals("75", value.getText().toString());
        assertEquals(0.75f, live.getWindow().getAttributes().screenBrightness, 1e-5f);

        // The seekbar and the popup share one value: 0.4 of the track gives 40 and brightness 0.4,
        // and the reopened popup shows 40.
        slide(R.id.set_seekbar_light, 0.4f);
        assertEquals("40", text(R.id.seek_zoom_light));
        assertEquals(0.4f, live.getWindow().getAttributes().screenBrightness, 1e-5f);
        click(R.id.realtime_light, 1);
        assertEquals("40", ((TextView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void nightViewTogglesTheGreenFalseColourFilter() {
        open();
        GPUImageView view = live.findViewById(R.id.gpuimage);
        assertEquals(GPUImageFilter.class, view.getFilter().getClass());
        click(R.id.realtime_night, 1);
        // Night view swaps in a false-colour filter whose second colour is pure green (0, 1, 0); a
        // second click restores the plain GPUImageFilter.
        GPUImageFalseColorFilter night = (GPUImageFalseColorFilter) view.getFilter();
        assertArrayEquals(new float[]{0, 1, 0}, ReflectionHelpers.getField(night, "secondColor"), 0);
        click(R.id.realtime_night, 1);
        assertEquals(GPUImageFilter.class, view.getFilter().getClass());
    }

    @Test
    public void aPickedFrameIsMarkedAndSetBehindThePreview() {
        open();
        // Before any pick the frame is board0, matching selectPos 0 from setUp.
        assertEquals(R.drawable.board0, resId(v(R.id.preview_shader).getBackground()));
        click(R.id.realtime_mode, 1);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        GridView grid = popup.getContentView().findViewById(R.id.brush_grid);
        assertEquals(10, grid.getAdapter().getCount());
        // Picking position 3 closes the popup and puts board3 behind the preview; only cell 3
        // shows its picture_board marker over tele3.
        grid.performItemClick(null, 3, 3);
        assertFalse(popup.isShowing());
        assertEquals(R.drawable.board3, resId(v(R.id.preview_shader).getBackground()));
        View cell = grid.getAdapter().getView(3, null, grid);
        assertEquals(R.drawable.tele3, resId(((ImageView) cell.findViewById(R.id.picture_item_iv)).getDrawable()));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.picture_board).getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.picture_board).getVisibility());
    }

    @Test
    public void flashlightAndFreezeFrame() throws Exception {
        open();
        ImageView flash = live.findViewById(R.id.realtime_flashlight);
        click(R.id.realtime_flashlight, 1);
        // Each flashlight click toggles the current camera between torch and off and swaps the
        // icon.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, HostCamera.last.getParameters().getFlashMode());
        assertEquals(R.drawable.flashlight_light, resId(flash.getDrawable()));
        click(R.id.realtime_flashlight, 1);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, HostCamera.last.getParameters().getFlashMode());
        assertEquals(R.drawable.flashlight_dim, resId(flash.getDrawable()));

        ImageView ka = live.findViewById(R.id.telescope_ka);
        // Kept to check that this camera is released when the frame is unfrozen.
        Camera shot = HostCamera.last;
        // Freezing plays one tone and saves the HostCamera bytes under telescope/camera. It hands
        // that path to the gallery and, as the last broadcast, asks for a media scan of the file's
        // Uri.
        click(R.id.telescope_ka, 1);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        File[] saved = new File(UiUtil.getSdPath(live), "telescope/camera").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(HostCamera.jpeg, Files.readAllBytes(saved[0].toPath()));
        assertEquals(List.of(saved[0].getPath()), HostGallery.inserted);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertEquals(R.drawable.loupe_ka_select, resId(ka.getDrawable()));

        // A second click unfreezes: the old camera is released and a newly opened one is
        // previewing.
        click(R.id.telescope_ka, 1);
        assertTrue(shadowOf(shot).isReleased());
        assertTrue(shadowOf(HostCamera.last).isPreviewing());
        assertEquals(R.drawable.loupe_ka, resId(ka.getDrawable()));
    }

    @Test
    public void frontCameraFramesAreMirroredAndOcrSendsTheShot() {
        open();
        Camera.Size size = HostCamera.last.getParameters().getPreviewSize();
        // The frame holds w*h luma bytes followed by half as many chroma bytes, filled from a
        // fixed seed so a failure repeats.
        int w = size.width, ySize = w * size.height;
        byte[] frame = new byte[ySize * 3 / 2];
        new Random(7).nextBytes(frame);
        byte[] original = frame.clone();
        // Frames from the back camera pass through unchanged.
        shadowOf(HostCamera.last).invokePreviewCallback(frame);
        assertArrayEquals(original, frame);

        click(R.id.camera_switch, 1);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(HostCamera.last).isPreviewing());
        // From the front camera each luma row is reversed, so frame[0] takes byte w-1 and the last
        // byte takes the last row's first. Chroma is reversed in pairs, and the order inside each
        // pair is kept.
        shadowOf(HostCamera.last).invokePreviewCallback(frame);
        assertEquals(original[w - 1], frame[0]);
        assertEquals(original[ySize - w], frame[ySize - 1]);
        assertEquals(original[ySize + w - 2], frame[ySize]);
        assertEquals(original[ySize + w - 1], frame[ySize + 1]);

        // OCR receives type 1 and the path of a non-empty temp.jpg beside the saved shots.
        Intent ocr = opens(R.id.realtime_ocr, OCRActivity.class);
        assertEquals(1, ocr.getIntExtra("type", 0));
        File temp = new File(UiUtil.getSdPath(live), "telescope/camera/temp.jpg");
        assertEquals(temp.getPath(), ocr.getStringExtra("path"));
        assertTrue(temp.length() > 0);
    }

    @Test
    public void sensorsTurnTheCompassAndLevelAndTheTopLeftOpensItsScreens() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9042);
        fix.setLongitude(116.4074);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        open();
        // Minutes and seconds are cut, not rounded: 0.9042*60 = 54.25′, and 0.25*60 gives 15″. For
        // 116.4074, 0.4074*60 = 24.44′ and 0.444*60 = 26.6″, which is shown as 26.
        assertEquals("39°54′15″N", text(R.id.position_n));
        assertEquals("116°24′26″E", text(R.id.position_e));

        // lying flat, the top edge pointing east
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{-30, 0, -40}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        // For this heading both the compass and the level rotate their drawing by -90.
        assertEquals(List.of(-90f), drawn(v(R.id.compass_view)));
        assertEquals(List.of(-90f), drawn(v(R.id.shuipinyi)));
        // tilted 30.5° to one side: the bubble's oval is 1 - 30/180 of the dial's radius (60 px view: 25 px)
        double tilt = Math.toRadians(30.5);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[]{(float) (9.81 * Math.sin(tilt)), 0, (float) (9.81 * Math.cos(tilt))}).build());
        // The first oval drawn is the bubble, and its height is twice its radius; the 30.5° tilt
        // enters the formula as 30.
        RectF bubble = (RectF) drawn(v(R.id.shuipinyi)).stream().filter(o -> o instanceof RectF).findFirst().get();
        assertEquals(2 * 25 * (1 - 30 / 180f), bubble.height(), 1e-3f);

        // Each of these top-left views opens its own screen.
        opens(R.id.compass_view, CompassActivity.class);
        opens(R.id.shuipinyi, GradienterActivity.class);
        opens(R.id.my_icon, MyActivity.class);
        opens(R.id.position_n, CompassActivity.class);
        opens(R.id.position_e, CompassActivity.class);
    }

    @Test
    public void rewardPromptAtTheEvenCameraMaximumWithAdsOnStopsThePlus() throws Exception {
        // A control file holding 1 is what this test treats as ads on.
        Files.write(new File(UiUtil.getSdPath(app), AdShowFileUtil.AD_CONTROL_FILENAME).toPath(), "1\n".getBytes());
        open();
        // Five plus clicks reach the even maximum of 10 with no prompt. The sixth, which would
        // start software zoom, shows look_video instead and leaves the camera at 10 with rate 1.
        click(R.id.text_size_jia, 5);
        assertFalse(ShadowToast.showedToast(live.getString(R.string.look_video)));
        click(R.id.text_size_jia, 1);
        toast(R.string.look_video);
        zoom("10", 10, 1f);
    }
}
