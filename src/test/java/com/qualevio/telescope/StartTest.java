/*
 * Drives the launch flow under Robolectric. StartActivity shows an agreement dialog, stores the
 * choice in Myapp.mSettings, and then runs a countdown that opens MainActivity. The last test
 * checks MainActivity's bottom navigation, pager and tool grid. The main looper is paused, so
 * timed steps run only when idle() advances its clock. Started activities are never launched; each
 * one is read back as the next Intent recorded by the activity's shadow.
 */
package com.qualevio.telescope;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.GridView;
import android.widget.TextView;

import com.qualevio.telescope.ui.LoupePictureActivity;
import com.qualevio.telescope.ui.LoupeRealTimeActivity;
import com.qualevio.telescope.ui.MainActivity;
import com.qualevio.telescope.ui.StartActivity;
import com.qualevio.telescope.ui.compass.CompassActivity;
import com.qualevio.telescope.ui.gradienter.GradienterActivity;
import com.qualevio.telescope.ui.protractor.ProtractorActivity;
import com.qualevio.telescope.ui.rule.RuleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Tests that never set AGREE_PROTOCO_KEY expect the agreement dialog on launch and an
        // unset key at the end, so no earlier test's choice may carry over.
        Host.prepare();
    }

    /**
     * Advances the paused main looper's clock by the given seconds and runs every task due in that
     * window; the countdown moves only through this.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void agreeStoresTheChoiceAndCountsDownToMain() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.protoco_content)).getText();
        // The agreement text must carry exactly two ClickableSpan links across its whole length.
        assertEquals(2, text.getSpans(0, text.length(), ClickableSpan.class).length);

        dialog.findViewById(R.id.confirm_button).performClick();
        assertTrue(Myapp.mSettings.getBoolean(Myapp.AGREE_PROTOCO_KEY, false));
        assertFalse(dialog.isShowing());
        // The label reads 4 two seconds after agreeing and 0 at six seconds, which fits a
        // one-per-second countdown from 6; nothing may start before it reaches 0.
        idle(2);
        TextView count = start.findViewById(R.id.symmetry_count);
        assertEquals(start.getString(R.string.second, 4), count.getText().toString());
        assertNull(shadowOf(start).getNextStartedActivity());
        idle(4);
        assertEquals(start.getString(R.string.second, 0), count.getText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void tappingTheCountdownSkipsIt() {
        // With the agreement already stored, a click on the countdown label must start
        // MainActivity at once, with no idling of the looper.
        Myapp.mSettings.edit().putBoolean(Myapp.AGREE_PROTOCO_KEY, true).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.symmetry_count).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeClosesTheApp() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        // Eight seconds is longer than the six the countdown needs, so a countdown left running
        // would have started MainActivity by now.
        idle(8);
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(Myapp.mSettings.getBoolean(Myapp.AGREE_PROTOCO_KEY, false));
    }

    @Test
    public void bottomNavigationAndPagerSwitchTogetherAndTheGridOpensEachTool() {
        Myapp.mSettings.edit().putBoolean(Myapp.AGREE_PROTOCO_KEY, true).commit();
        // MainActivity.onDestroy ends the process: it is never destroyed here
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);

        // Navigation and pager are linked both ways: a tab click turns the pager to index 1, and
        // setting the pager to 2 checks item_my and unchecks item_info.
        nav.findViewById(R.id.item_info).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(nav.getMenu().findItem(R.id.item_info).isChecked());
        pager.setCurrentItem(2);
        assertTrue(nav.getMenu().findItem(R.id.item_my).isChecked());
        assertFalse(nav.getMenu().findItem(R.id.item_info).isChecked());
        nav.findViewById(R.id.item_telescope).performClick();
        assertEquals(0, pager.getCurrentItem());

        GridView grid = main.findViewById(R.id.telescope_grid);
        Class<?>[] tools = {LoupeRealTimeActivity.class, LoupePictureActivity.class, GradienterActivity.class,
                CompassActivity.class, RuleActivity.class, ProtractorActivity.class};
        for (int i = 0; i < tools.length; i++) {
            // Passes a null view, position i and id i, so the order of tools must match grid
            // positions 0 to 5; getNextStartedActivity removes the Intent it returns, so each pass
            // sees only its own click.
            grid.performItemClick(null, i, i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(tools[i].getName(), intent.getComponent().getClassName());
        }
    }
}
