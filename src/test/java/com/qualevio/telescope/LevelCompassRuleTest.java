/*
 * Drives the level, compass and ruler screens with Robolectric's shadow sensors, location manager
 * and dialogs, and checks the texts they show and what their custom views draw. Sensors are
 * registered before an activity is built, and events reach its listeners through send(). draw()
 * renders a view onto a recording canvas so tests can assert on drawing calls. The compass
 * location test waits on AMap's own thread by polling until the shown longitude changes.
 */
package com.qualevio.telescope;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.qualevio.telescope.ui.compass.CompassActivity;
import com.qualevio.telescope.ui.compass.CompassView;
import com.qualevio.telescope.ui.gradienter.GradienterActivity;
import com.qualevio.telescope.ui.gradienter.GradienterView;
import com.qualevio.telescope.ui.rule.RuleActivity;
import com.qualevio.telescope.util.UiUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Level (GradienterActivity), compass (CompassActivity) and ruler (RuleActivity). */
@RunWith(RobolectricTestRunner.class)
public class LevelCompassRuleTest {
    private Application app;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        app = Host.prepare();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Creates a sensor of this type and registers it with the shadow SensorManager, so an activity
     * built afterwards can find it.
     */
    private Sensor sensor(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        sensors.addSensor(s);
        return s;
    }

    /**
     * Delivers one event with these values to the listeners registered for the sensor, on the
     * calling thread.
     */
    private void send(Sensor s, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(values).build());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** What the view draws: "text T y", "line y length", "rotate degrees". */
    private static List<String> draw(View v) {
        List<String> ops = new ArrayList<>();
        // The view must already have a non-zero size, because createBitmap rejects a zero width or
        // height. Only the three overridden calls are recorded, and drawLine keeps just its start
        // y and its horizontal length, which suits the ruler's horizontal ticks.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            public void drawText(String t, float x, float y, Paint p) {
                ops.add("text " + t + " " + y);
            }

            public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
                ops.add("line " + y0 + " " + (x1 - x0));
            }

            public void rotate(float degrees) {
                ops.add("rotate " + degrees);
            }
        });
        return ops;
    }

    @Test
    public void levelShowsTheWholeDegreesOfEachTilt() {
        Sensor acc = sensor(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        GradienterActivity a = Robolectric.buildActivity(GradienterActivity.class).setup().get();
        // Gravity of 9.81 is split across the axes from a pitch of 30.6° and a roll of -20.4°. The
        // screen is expected to show only the whole degrees 30 and 20, without the roll's sign.
        double pitch = Math.toRadians(30.6);
        double roll = Math.toRadians(-20.4);
        send(mag, 0f, 30f, -30f);
        send(acc, (float) (-9.81 * Math.cos(pitch) * Math.sin(roll)), (float) (-9.81 * Math.sin(pitch)),
                (float) (9.81 * Math.cos(pitch) * Math.cos(roll)));
        String degree = a.getString(R.string.degree_text);
        assertEquals("30" + degree + " 20" + degree, text(a, R.id.horizal_degree) + " " + text(a, R.id.vertical_degree));
        GradienterView level = a.findViewById(R.id.gradienter_view);
        // angelShort is expected to equal atan2(30, 20) in degrees, about 56.31, built from the
        // whole-degree tilts rather than from 30.6 and -20.4.
        assertEquals(Math.toDegrees(Math.atan2(30, 20)), level.angelShort, 1e-3);
        // sqrt(30² + 20²) is about 36.06, which is drawn as the whole number 36.
        assertTrue(draw(level).stream().anyMatch(op -> op.startsWith("text 36° ")));   // |(30, 20)|
    }

    @Test
    public void compassTurnsToTheHeadingATapSavesItAndTheTipShowsOnce() {
        Sensor orientation = sensor(Sensor.TYPE_ORIENTATION);
        CompassActivity a = Robolectric.buildActivity(CompassActivity.class).setup().get();
        // The first-run tip is the shown dialog that has an R.id.btn button; get() fails the test
        // if no such dialog was shown.
        Dialog tip = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.btn) != null).findFirst().get();
        tip.findViewById(R.id.btn).performClick();
        // idle(0) runs the tasks already queued on the main looper, so the dismissal has taken
        // effect before isShowing is checked.
        idle(0);
        assertFalse(tip.isShowing());

        send(orientation, 123.4f, 5f, -6f);
        CompassView dial = a.findViewById(R.id.activity_compass_compassview);
        List<String> drawn = draw(dial);
        // The dial is drawn rotated by the negated first orientation value, the azimuth 123.4. The
        // heading text shows its whole degrees, 123.
        assertEquals("rotate -123.4", drawn.stream().filter(op -> op.startsWith("rotate")).findFirst().get());
        assertTrue(drawn.stream().anyMatch(op -> op.startsWith("text 123° ")));
        // A tap stores the current heading, 123.4. A second tap clears the saved value to 0, even
        // though the heading is now 200.
        dial.performClick();
        assertEquals(123.4f, dial.getSaveVal(), 1e-4);
        send(orientation, 200f, 0f, 0f);
        dial.performClick();
        assertEquals(0f, dial.getSaveVal(), 0);

        // Counting the dialogs shown so far lets the check below look only at those a second
        // compass screen opens. None of them has the tip's button, so the tip shows once.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(CompassActivity.class).setup();
        assertTrue(ShadowDialog.getShownDialogs().stream().skip(shown).allMatch(d -> d.findViewById(R.id.btn) == null));
    }

    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** The GPS reports the fix, again until AMap's own thread has asked for it and passed it on. */
    private void report(Activity a, Location fix) throws InterruptedException {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        String before = text(a, R.id.jingdu);
        // Polls every 100 ms for up to 20 s of wall time. Each round re-sends the fix and runs the
        // main looper, until the longitude text differs from what it showed before the call. Real
        // sleeps are needed because AMap picks the fix up on its own thread, not on the looper.
        for (long end = System.currentTimeMillis() + 20000; text(a, R.id.jingdu).equals(before); Thread.sleep(100)) {
            assertTrue("AMap reported no fix", System.currentTimeMillis() < end);
            shadowOf(lm).simulateLocation(fix);
            idle(0);
        }
    }

    @Test
    public void compassShowsThePositionFromAMapAfterTheNoticeAndTheGrant() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle(61);   // AMap reports once per 60 s interval
        ActivityController<CompassActivity> first = Robolectric.buildActivity(CompassActivity.class).setup();
        CompassActivity a = first.get();
        Dialog notice = ShadowDialog.getLatestDialog();
        // The location notice comes first and shows get_permission1. Confirming it stores
        // HAVE_REQUEST_PERMISSION1 and then asks for fine location under UiUtil's request code.
        assertEquals(a.getString(R.string.get_permission1), ((TextView) notice.findViewById(R.id.protoco_content)).getText().toString());
        notice.findViewById(R.id.confirm_button).performClick();
        assertTrue(Myapp.mSettings.getBoolean(Myapp.HAVE_REQUEST_PERMISSION1, false));
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        assertEquals(UiUtil.PERMISSIONS_REQUEST_CODE + fine, shadowOf(a).getLastRequestedPermission().requestCode + shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(fine, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The result is delivered as the platform does it: Activity's hidden
        // dispatchRequestPermissionsResult gets an intent carrying the names and the results,
        // where 0 is PERMISSION_GRANTED.
        Intent granted = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{fine})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0});
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, UiUtil.PERMISSIONS_REQUEST_CODE), ClassParameter.from(Intent.class, granted));
        Location paris = fix(48.8566, 2.3522);
        paris.setAltitude(35);
        report(a, paris);
        // Degrees split into whole degrees, minutes and seconds, each truncated. For example,
        // 2.3522° gives 2°, then 0.3522×60 = 21.13 gives 21′, then 0.132×60 = 7.9 gives 7″.
        // Likewise 48.8566° gives 48°51′23″. The east and north labels follow from the signs, then
        // come the altitude 35.0 and the pressure UiUtil derives from it.
        assertEquals(a.getString(R.string.dongjing) + "2°21′7″" + a.getString(R.string.beiwei) + "48°51′23″35.0" + UiUtil.getAtmos(35),
                text(a, R.id.jingdu_str) + text(a, R.id.jingdu) + text(a, R.id.weidu_str) + text(a, R.id.weidu) + text(a, R.id.haiba) + text(a, R.id.atmos));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.position).getVisibility());   // AMap finds no address here
        first.destroy();

        // a later visit goes straight on; a fix without altitude shows the stored one
        idle(61);
        ActivityController<CompassActivity> second = Robolectric.buildActivity(CompassActivity.class).setup();
        a = second.get();
        // Negative coordinates take the west and south labels with the same truncation: 43.1729°
        // gives 43°10′22″ and 22.9068° gives 22°54′24″.
        report(a, fix(-22.9068, -43.1729));
        assertEquals(a.getString(R.string.xijing) + "43°10′22″" + a.getString(R.string.nanwei) + "22°54′24″35.0" + UiUtil.getAtmos(35),
                text(a, R.id.jingdu_str) + text(a, R.id.jingdu) + text(a, R.id.weidu_str) + text(a, R.id.weidu) + text(a, R.id.haiba) + text(a, R.id.atmos));
        AMapLocation withAddress = new AMapLocation(fix(39.9042, 116.4074));
        withAddress.setAddress("北京市东城区");
        // The listener is called directly with an AMapLocation that carries an address. The
        // position view then turns visible and shows the address after a leading space.
        a.mLocationListener.onLocationChanged(withAddress);
        assertEquals(" 北京市东城区", text(a, R.id.position));
        assertEquals(View.VISIBLE, a.findViewById(R.id.position).getVisibility());
        second.destroy();
    }

    @Test
    public void ruleTicksAreTrueToSizeFromTheDisplayDpi() {
        app.getResources().getDisplayMetrics().ydpi = 400f;   // the display's own, unlike its 160 dpi density bucket
        RuleActivity a = Robolectric.buildActivity(RuleActivity.class).setup().get();
        assertEquals(a.getString(R.string.rule), text(a, R.id.top_title));
        View ruler = ((ViewGroup) a.findViewById(R.id.rule_root)).getChildAt(0);
        List<String> drawn = draw(ruler);
        // Millimetres are measured from ydpi, not density: 400 / 25.4 ≈ 15.75 px per mm. Tick
        // lengths are in twelfths of the view's width.
        float mm = 400f / 25.4f;
        float unit = ruler.getWidth() / 12f;
        // a tick each millimetre, longer at half centimetres, longest and numbered at centimetres
        assertEquals("line 0.0 " + unit * 2, drawn.get(0));
        assertTrue(drawn.contains("line " + mm + " " + unit));
        assertTrue(drawn.contains("line " + 5 * mm + " " + unit * 1.5f));
        // The centimetre tick at 10 mm is followed at once by its number, 1.
        assertTrue(drawn.get(drawn.indexOf("line " + 10 * mm + " " + unit * 2) + 1).startsWith("text 1 "));
        // There is one tick at y = 0 plus one per whole millimetre that fits. An 800 px tall
        // ruler, for example, would give 1 + 50 = 51 lines.
        assertEquals(1 + (int) (ruler.getHeight() / mm), drawn.stream().filter(op -> op.startsWith("line")).count());
    }
}
