/*
 * Robolectric tests that drive the picture magnifier and protractor screens from the outside. Each
 * test builds the activity, finds its DrawView as the first child of picture_layout, and feeds it
 * synthetic one- and two-pointer MotionEvents. It checks the result by drawing the view onto a
 * recording Canvas that keeps the magnifier frame, the enlargement matrix and the arc. New
 * pictures arrive through a permission request answered by hand (ask), followed by a faked gallery
 * or camera result (pick). setUp runs before every test because cached static state would
 * otherwise carry over between tests.
 */
package com.qualevio.telescope;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualevio.telescope.ui.LoupePictureActivity;
import com.qualevio.telescope.ui.protractor.ProtractorActivity;
import com.qualevio.telescope.util.UiUtil;
import com.qualevio.telescope.view.DrawView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Picture magnifier (LoupePictureActivity) and protractor (ProtractorActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class PictureTest {
    /**
     * Action for a second finger going down: ACTION_POINTER_DOWN with pointer index 1 packed into
     * the index bits, so touch() with two coordinate pairs reports pointer 1 as the new one.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Before
    public void setUp() {
        Host.prepare();
        // FileProvider caches its roots statically, but each test has its own data folder
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * On the protractor screen the same child is a protractor DrawView, which the protractor tests
     * cast down to; the cast here fails if picture_layout's first child changes.
     */
    private static DrawView view(Activity a) {
        return (DrawView) ((ViewGroup) a.findViewById(R.id.picture_layout)).getChildAt(0);
    }

    /**
     * Joins the texts of the given TextViews with single spaces, so several labels are checked in
     * one assertEquals; for example, the size and rate labels read as "<diameter> 2.5".
     */
    private static String text(Activity a, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(sb.length() > 0 ? " " : "").append(((TextView) a.findViewById(id)).getText());
        }
        return sb.toString();
    }

    /**
     * Builds one event from x,y pairs, where pointer i gets id i and the coordinates xy[2i] and
     * xy[2i+1]; (220, y, 420, y) makes two pointers. An odd trailing value is dropped by the
     * integer division.
     */
    private static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        // Times, meta state, device, edge flags, source and flags are all 0, with precision 1.
        // dispatchTouchEvent takes the view's normal path, so its own touch handling runs.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Draws the view: [magnifier frame on screen, the enlargement's matrix, the protractor's arc]. */
    private static Object[] draw(DrawView v) {
        // A slot stays null if the view never makes that call.
        Object[] seen = new Object[3];
        // The canvas is backed by a bitmap of the view's size, but the three overrides only record
        // their arguments.
        v.draw(new Canvas(Bitmap.createBitmap(v.mWidth, v.mHeight, Bitmap.Config.ARGB_8888)) {
            public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) {
                // dst is taken as picture coordinates, and mapping the copy through the view's
                // picture matrix gives the frame's screen position. mapRect changes the stored
                // copy in place.
                v.matrix.mapRect((RectF) (seen[0] = new RectF(dst)));
            }

            public void drawBitmap(Bitmap b, Matrix m, Paint p) {
                seen[1] = new Matrix(m);
            }

            public void drawArc(RectF oval, float start, float sweep, boolean center, Paint p) {
                // The oval bounds the arc, so its centre and half-width are the protractor's
                // centre and radius.
                seen[2] = new RectF(oval);
            }
        });
        return seen;
    }

    private static void assertMagnifierAt(DrawView v, int x, int y) {
        // The mapped frame is rounded to whole pixels so it can be compared exactly with an
        // integer Rect.
        Rect frame = new Rect();
        ((RectF) draw(v)[0]).round(frame);
        // centred there, ringing a circle of RADIUS1 screen px with its 2dp rim, whatever the zoom
        int r = v.RADIUS1 + UiUtil.dp2px(v.getContext(), 2);
        // For a centre (x, y) the expected frame is a 2r by 2r square; with x = 100 and r = 10 it
        // spans 90 to 110.
        assertEquals(new Rect(x - r, y - r, x + r, y + r), frame);
    }

    @Test
    public void guideThenPictureFittedMagnifierCentredOneFingerDragsItSeekbarsSetIt() {
        LoupePictureActivity a = Robolectric.buildActivity(LoupePictureActivity.class).setup().get();
        View guide = a.findViewById(R.id.guide_layout);   // the first-visit guide hides on a tap, and stays hidden
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        // A fresh activity also shows the guide gone, so the dismissal outlives the activity
        // instance.
        guide = Robolectric.buildActivity(LoupePictureActivity.class).setup().get().findViewById(R.id.guide_layout);
        assertEquals(View.GONE, guide.getVisibility());
        DrawView v = view(a);
        Bitmap def = BitmapFactory.decodeResource(a.getResources(), R.drawable.pick_default);
        assertEquals(def.getWidth(), v.mDrawBitmap.getWidth());
        RectF shown = new RectF(0, 0, def.getWidth(), def.getHeight());
        v.matrix.mapRect(shown);
        // The default picture is fitted whole, so its scale is the smaller of the two side ratios.
        assertEquals(Math.min(v.mWidth * 1f / def.getWidth(), v.mHeight * 1f / def.getHeight()), v.matrix.mapRadius(1), 1e-4);
        // Equal margins mean left + right equals the view width (and top + bottom the height),
        // which means the picture is centred.
        assertEquals(v.mWidth + " " + v.mHeight, Math.round(shown.left + shown.right) + " " + Math.round(shown.top + shown.bottom));
        assertMagnifierAt(v, v.mWidth / 2, v.mHeight / 2);
        // A one-finger drag of (+30, -20) moves the magnifier by exactly that amount.
        touch(v, ACTION_DOWN, 100, 100);
        touch(v, ACTION_MOVE, 130, 80);
        assertMagnifierAt(v, v.mWidth / 2 + 30, v.mHeight / 2 - 20);

        // Default labels: the size shows a diameter of twice 40dp, and the rate shows 2.5.
        assertEquals(2 * UiUtil.dp2px(a, 40) + " 2.5", text(a, R.id.seek_zoom_size, R.id.seek_zoom_rate));
        ((SeekBar) a.findViewById(R.id.set_seekbar_size)).setProgress(20);
        ((SeekBar) a.findViewById(R.id.set_seekbar_rate)).setProgress(13);
        // Per these assertions, size progress 20 gives a radius of 60dp and rate progress 13 gives
        // 1.8.
        assertEquals(UiUtil.dp2px(a, 60), v.RADIUS1);
        assertEquals(2 * v.RADIUS1 + " 1.8", text(a, R.id.seek_zoom_size, R.id.seek_zoom_rate));
        // Resizing keeps the magnifier's centre where the drag left it; only the frame grows.
        assertMagnifierAt(v, v.mWidth / 2 + 30, v.mHeight / 2 - 20);
        // The enlargement is drawn with a matrix whose scale equals the rate.
        assertEquals(1.8f, ((Matrix) draw(v)[1]).mapRadius(1), 1e-4);

        Uri picked = Uri.parse("content://media.gallery/images/8");   // a new picture: the magnifier stays where it is on screen
        // The shadow resolver returns these PNG bytes when the activity opens the picked URI.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture(120, 60, Color.BLUE)));
        pick(a, picked);
        assertMagnifierAt(v, v.mWidth / 2 + 30, v.mHeight / 2 - 20);
    }

    @Test
    public void twoFingersZoomAndPanThePictureUnderTheMagnifier() {
        DrawView v = view(Robolectric.buildActivity(LoupePictureActivity.class).setup().get());
        // The expected matrix starts from the fitted one and gets the same operations the gestures
        // should apply.
        Matrix expected = new Matrix(v.matrix);
        int y = v.mHeight / 2;
        touch(v, ACTION_DOWN, 220, y);
        // The fingers are 200 px apart, with their midpoint at x = 320.
        touch(v, SECOND_DOWN, 220, y, 420, y);
        touch(v, ACTION_MOVE, 170, y, 470, y);           // 200 px apart, then 300
        touch(v, ACTION_MOVE, 210, y + 30, 510, y + 30); // both move by (40, 30)
        // A spread from 200 to 300 px about a fixed midpoint is a 1.5 scale around (320, y); the
        // pan is applied after it.
        expected.postScale(1.5f, 1.5f, 320, y);
        expected.postTranslate(40, 30);
        for (int i = 1; i <= 10; i++) {                   // a slow pinch, 2 px wider a move: zooms at 306, 312 and 318
            touch(v, ACTION_MOVE, 210 - i, y + 30, 510 + i, y + 30);
        }
        // The three steps compound to 306/300 · 312/306 · 318/312 = 318/300, around the midpoint
        // (210 - i + 510 + i) / 2 = 360, which stays fixed. The final 320 px move adds no zoom.
        expected.postScale(318 / 300f, 318 / 300f, 360, y + 30);
        float[][] values = new float[2][9];
        expected.getValues(values[0]);
        v.matrix.getValues(values[1]);
        // All nine matrix values are compared with a 1e-3 tolerance, since float rounding differs
        // between the two paths.
        assertArrayEquals(values[0], values[1], 1e-3f);
        // Two-finger gestures move only the picture; the magnifier stays at the view's centre.
        assertMagnifierAt(v, v.mWidth / 2, y);
    }

    /**
     * Makes a solid-colour PNG of the given size, used both as gallery stream bytes and as the
     * camera's file. PNG is lossless, so the quality argument has no effect.
     */
    private static byte[] picture(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Taps the view, which asks for the permission with that code; the system answers. Returns the intent then started. */
    private static Intent ask(Activity a, int viewId, int code, String permission, boolean grant) {
        a.findViewById(viewId).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The request code and the first permission are joined so that one assertion checks both.
        assertEquals(code + permission, asked.requestCode + asked.requestedPermissions[0]);
        shadowOf(a).clearNextStartedActivities();   // the system's permission screen
        // The reply has the shape the platform delivers: permission names plus results, where 0 is
        // PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant ? 0 : -1});
        // Activity's hidden dispatchRequestPermissionsResult is called by reflection, so the
        // activity's onRequestPermissionsResult runs as it would after the real dialog.
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, code), ClassParameter.from(Intent.class, answer));
        // This is null when nothing was started, which the refusal test relies on.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void pick(Activity a, Uri uri) {
        // The gallery flow asks for storage permission with code 1. Only after the grant does it
        // start GET_CONTENT, whose result then carries the URI.
        Intent gallery = ask(a, R.id.top_right_img1, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void cameraAndGalleryReplaceThePictureOnBothScreens() throws Exception {
        // Both screens share the same camera and gallery flow, so one loop checks each.
        for (Class<? extends Activity> screen : new Class[]{LoupePictureActivity.class, ProtractorActivity.class}) {
            Activity a = Robolectric.buildActivity(screen).setup().get();
            DrawView v = view(a);
            Intent camera = ask(a, R.id.top_right_img, 0, Manifest.permission.CAMERA, true);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            File photo = new File(a.getFilesDir(), "images/default.jpg");
            // The camera must be told to write to the FileProvider URI of files/images/default.jpg
            // under this authority.
            assertEquals(FileProvider.getUriForFile(a, "com.qualevio.telescope.fileprovider", photo),
                    camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            try (FileOutputStream out = new FileOutputStream(photo)) {   // the camera app writes the photo there
                out.write(picture(200, 300, Color.RED));
            }
            // The result intent is null, so the picture must be read back from that file.
            shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
            assertEquals(200, v.mDrawBitmap.getWidth());
            // A 200×300 photo is fitted by the smaller ratio; the test expects mHeight / 300, so
            // the height is the limiting side.
            assertEquals(v.mHeight / 300f, v.matrix.mapRadius(1), 1e-4);

            Uri picked = Uri.parse("content://media.gallery/images/7");
            shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture(120, 60, Color.BLUE)));
            pick(a, picked);
            // The bottom-right pixel of the 120×60 picture is blue, so the whole new picture
            // replaced the old one.
            assertEquals(Color.BLUE, v.mDrawBitmap.getPixel(119, 59));
        }
    }

    @Test
    public void unreadablePictureAndRefusalsGiveToasts() {
        LoupePictureActivity a = Robolectric.buildActivity(LoupePictureActivity.class).setup().get();
        Bitmap before = view(a).mDrawBitmap;
        // A file URI to a file that is not there cannot be decoded. That gives a toast and leaves
        // the same bitmap object in place.
        pick(a, Uri.fromFile(new File(a.getCacheDir(), "gone.png")));
        assertEquals(a.getString(R.string.get_pic_failed), ShadowToast.getTextOfLatestToast());
        assertSame(before, view(a).mDrawBitmap);
        // A refused camera permission starts nothing and shows a toast; the storage refusal below
        // does the same with its own text.
        assertNull(ask(a, R.id.top_right_img, 0, Manifest.permission.CAMERA, false));
        assertEquals(a.getString(R.string.create_camera_failed1), ShadowToast.getTextOfLatestToast());
        assertNull(ask(a, R.id.top_right_img1, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE, false));
        assertEquals(a.getString(R.string.sdcard_per_str), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void protractorArmShowsTheAnglesAndTheSeekbarSetsItsSize() {
        ProtractorActivity a = Robolectric.buildActivity(ProtractorActivity.class).setup().get();
        com.qualevio.telescope.ui.protractor.DrawView v = (com.qualevio.telescope.ui.protractor.DrawView) view(a);
        int[] angles = {R.id.degree, R.id.radian, R.id.sangle, R.id.sradian};
        float cx = v.mWidth / 2f;
        // The point is 100 px right of and 100 px above the arc's centre (cx, mHeight -
        // bottomMargin), which is 45° or 0.79 rad; the other pair shows 135° and 2.35.
        touch(v, ACTION_DOWN, cx + 100, v.mHeight - v.bottomMargin - 100);
        assertEquals(a.getString(R.string.protractor_text0, "45") + " 0.79 " + a.getString(R.string.protractor_text0, "135") + " 2.35",
                text(a, angles));

        ((SeekBar) a.findViewById(R.id.set_seekbar_size)).setProgress(25);
        // Per this assertion, progress 25 makes the radius half the width plus 25% of the width,
        // truncated to int.
        assertEquals((int) (v.mWidth / 2 + 25 * v.mWidth / 100f), v.radius);
        assertEquals(UiUtil.dp2px(a, 6), v.bottomMargin);
        // Unlike the magnifier's size label, this label shows the radius, not a diameter.
        assertEquals(String.valueOf(v.radius), text(a, R.id.seek_zoom_size));
        float cy = v.mHeight - v.bottomMargin;
        assertEquals(new RectF(cx - v.radius, cy - v.radius, cx + v.radius, cy + v.radius), draw(v)[2]);
        // An offset of (-100, -173.205) from the centre has tan = √3 to the left, which is 120°
        // from the right-hand axis; the other angle is 60°.
        touch(v, ACTION_MOVE, cx - 100, cy - 173.205f);
        assertEquals(a.getString(R.string.protractor_text0, "120") + " 2.09 " + a.getString(R.string.protractor_text0, "60") + " 1.05",
                text(a, angles));

        float zoom = v.matrix.mapRadius(1);
        // The fingers go from 200 to 400 px apart, which doubles the picture's scale.
        touch(v, SECOND_DOWN, 200, 300, 400, 300);
        touch(v, ACTION_MOVE, 100, 300, 500, 300);   // two fingers zoom the picture, not the arm
        assertEquals(zoom * 2, v.matrix.mapRadius(1), 1e-4);
        // The degree label is unchanged, so the two-finger gesture did not move the arm.
        assertEquals(a.getString(R.string.protractor_text0, "120"), text(a, R.id.degree));
    }

    @Test
    @Config(qualifiers = "de-xhdpi")
    public void protractorShowsTheRadiansWithTheLocalesDecimalComma() {
        ProtractorActivity a = Robolectric.buildActivity(ProtractorActivity.class).setup().get();
        com.qualevio.telescope.ui.protractor.DrawView v = (com.qualevio.telescope.ui.protractor.DrawView) view(a);
        // The same 45° touch as above, but under a German locale the radians use a decimal comma.
        touch(v, ACTION_DOWN, v.mWidth / 2f + 100, v.mHeight - v.bottomMargin - 100);
        assertEquals("0,79 2,35", text(a, R.id.radian, R.id.sradian));
    }
}
