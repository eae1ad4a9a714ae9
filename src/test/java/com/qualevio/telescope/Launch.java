/*
 * Runs the app's launch path under Robolectric. It resolves the launcher intent from the manifest,
 * builds that activity, and accepts a first-run dialog if one is showing. It then lets eight
 * seconds of main-looper time pass and builds whatever activity the first screen started. The
 * visible texts of each screen and of the dialog are printed through Host.texts.
 */
package com.qualevio.telescope;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric from its manifest's launcher, as a phone's home screen would, and prints
 * what the first screens show. Not a test (surefire skips the name); run it with
 *   mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = Host.prepare();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = show(launcher);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==\n" + Host.texts(dialog.getWindow().getDecorView()));
            // the user agrees
            dialog.findViewById(R.id.confirm_button).performClick();
        }
        // Advancing the main looper's clock runs tasks posted with a delay, so a handover the
        // first screen schedules is recorded before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Intent next = shadowOf(start).getNextStartedActivity();
        if (next != null) {
            show(next);
        }
    }

    private static Activity show(Intent intent) throws Exception {
        // The activity class is loaded by the name in the intent's component, so any launcher
        // activity works.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume before the looper is idled
        // and its texts are printed.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + cls.getSimpleName() + " ==\n" + Host.texts(activity.getWindow().getDecorView()));
        return activity;
    }
}
