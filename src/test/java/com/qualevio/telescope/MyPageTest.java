/*
 * Checks the My page reached through MainActivity's pager and the screens it opens: web pages by
 * URL, feedback, the recommendation switch, the agreement dialog's links and the share sheet.
 * Every test starts from Host.prepare() with the recommendation flag on and the agreement stored
 * as accepted. next() and page() pop started activities from the shadow activity in order.
 * channel() rewrites the app's own package info to pose as another channel and install age, and
 * install() registers share targets.
 */
package com.qualevio.telescope;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualevio.telescope.fragment.MyFragment;
import com.qualevio.telescope.ui.AppRecommend;
import com.qualevio.telescope.ui.FeedbackActivity;
import com.qualevio.telescope.ui.MainActivity;
import com.qualevio.telescope.ui.MyActivity;
import com.qualevio.telescope.ui.ShareActivity;
import com.qualevio.telescope.ui.SimpleWebView;
import com.qualevio.telescope.ui.StartActivity;
import com.qualevio.telescope.util.RecommendUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyPageTest {
    private static final String SITE = "http://telescope.example/ql/";
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = Host.prepare();
        // showRecommend is a static flag that the switch can turn off; it is set back on before
        // each test.
        RecommendUtil.showRecommend = true;
        // Storing the agreement as accepted keeps the agreement dialog from opening over the
        // screens; agreementNamesOpenTheirPages clears it to bring the dialog back.
        Myapp.mSettings.edit().putBoolean(Myapp.AGREE_PROTOCO_KEY, true).commit();
    }

    /** The My page: MainActivity's third page (never destroyed: its onDestroy ends the JVM). */
    private View myPage() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the pager is on page 2 and the looper has run, the My fragment is among the
        // attached fragments. Its root view is returned, and main stays set for next() and page().
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFragment) return f.getView();
        }
        throw new AssertionError("no My page");
    }

    /**
     * Pops the oldest started activity not yet read and fails unless it targets cls. If nothing
     * was started, getComponent fails on the null intent.
     */
    private static Intent next(Activity a, Class<?> cls) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String page(Activity a) {
        return next(a, SimpleWebView.class).getStringExtra("url");
    }

    private String text(int id) {
        return app.getString(id);
    }

    /**
     * Edits the shadow package manager's stored info in place. Later lookups see this channel name
     * in the metadata and a first-install time that many days back.
     */
    private void channel(String name, long installedDaysAgo) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData.putString("UMENG_CHANNEL", name);
        info.firstInstallTime = System.currentTimeMillis() - Duration.ofDays(installedDaysAgo).toMillis();
    }

    @Test
    public void myPageRowsOpenTheChannelPagesAndFeedback() {
        View my = myPage();
        my.findViewById(R.id.protoco_layout).performClick();
        // With no channel written, the protocol row opens telescope_user_vivo.html and the privacy
        // row opens the shared telescope_secret.html.
        assertEquals(SITE + "telescope_user_vivo.html", page(main));
        my.findViewById(R.id.secret_layout).performClick();
        assertEquals(SITE + "telescope_secret.html", page(main));
        my.findViewById(R.id.feedback_layout).performClick();
        next(main, FeedbackActivity.class);

        MyActivity other = Robolectric.buildActivity(MyActivity.class).setup().get();
        other.findViewById(R.id.secret_layout).performClick();
        assertTrue(page(other).endsWith("/ql/telescope_secret.html"));
        other.findViewById(R.id.top_return).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void recommendSwitchFlipsTheStoredChoiceButVivoKeepsTheRowHidden() {
        View my = myPage();
        TextView button = my.findViewById(R.id.top_right_text);
        assertEquals(text(R.string.dismiss_rec), button.getText().toString());
        // The top-right switch writes show_recommend, flips its own label and toasts the new
        // state. Tapping it again writes true and restores the label.
        button.performClick();
        assertFalse(Myapp.mSettings.getBoolean("show_recommend", true));
        assertEquals(text(R.string.show_rec), button.getText().toString());
        assertEquals(text(R.string.dismiss_rec_toast), ShadowToast.getTextOfLatestToast());
        RecommendUtil.showRecommend = true; // a later screen reads the stored choice
        TextView later = Robolectric.buildActivity(MyActivity.class).setup().get().findViewById(R.id.top_right_text);
        assertEquals(text(R.string.show_rec), later.getText().toString());

        button.performClick();
        assertTrue(Myapp.mSettings.getBoolean("show_recommend", false));
        assertEquals(text(R.string.dismiss_rec), button.getText().toString());
        assertEquals(text(R.string.show_rec_toast), ShadowToast.getTextOfLatestToast());
        // Even with the choice back on, the row and its line stay invisible when no channel is
        // set.
        assertEquals(View.INVISIBLE, my.findViewById(R.id.recommend_layout).getVisibility());
        assertEquals(View.INVISIBLE, my.findViewById(R.id.line7).getVisibility());
    }

    @Test
    public void anUnnamedChannelShowsTheRowWhileTheChoiceIsOnAfterTwoDays() {
        // A channel name without its own agreement page, installed 3 days ago, shows the
        // recommendation row and uses the partner agreement page.
        channel("huawei", 3);
        View my = myPage();
        View row = my.findViewById(R.id.recommend_layout);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        next(main, AppRecommend.class);
        my.findViewById(R.id.protoco_layout).performClick();
        assertEquals(SITE + "telescope_user_partner.html", page(main));
        // Turning the choice off hides the row and line8 at once; turning it on shows the row
        // again without rebuilding the page.
        my.findViewById(R.id.top_right_text).performClick();
        assertEquals(View.INVISIBLE, row.getVisibility());
        assertEquals(View.INVISIBLE, my.findViewById(R.id.line8).getVisibility());
        my.findViewById(R.id.top_right_text).performClick();
        assertEquals(View.VISIBLE, row.getVisibility());

        // With an install age of only 1 day the row stays hidden, so the row depends on both the
        // choice and the install age.
        channel("huawei", 1);
        assertEquals(View.INVISIBLE, myPage().findViewById(R.id.recommend_layout).getVisibility());
    }

    @Test
    public void articleTitleOpensItsLink() {
        myPage();
        // Takes the first laid-out row of the article list; tapping its title opens the article's
        // link in SimpleWebView.
        TextView title = ((ListView) main.findViewById(R.id.info_list)).getChildAt(0).findViewById(R.id.info_item);
        assertEquals("天文望远镜发展简史", title.getText().toString());
        title.performClick();
        assertEquals("https://zhuanlan.zhihu.com/p/43497573", page(main));
    }

    @Test
    public void webPagesShowTheirUrlAndReturnCloses() {
        String url = SITE + "telescope_user_vivo.html";
        // SimpleWebView loads the url extra it is started with; AppRecommend loads a fixed page
        // under the same site base.
        SimpleWebView web = Robolectric.buildActivity(SimpleWebView.class,
                new Intent(app, SimpleWebView.class).putExtra("url", url)).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        web.findViewById(R.id.top_return).performClick();
        assertTrue(web.isFinishing());
        AppRecommend rec = Robolectric.buildActivity(AppRecommend.class).setup().get();
        assertEquals(SITE + "telescope_recommend.html", shadowOf((WebView) rec.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void feedbackRefusesEmptyTextAndSendsTheText() {
        FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        fb.findViewById(R.id.feedback_send).performClick();
        assertEquals(text(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fb).getNextStartedActivity());
        ((EditText) fb.findViewById(R.id.feedback_text)).setText(" 放大倍数再大些 ");
        // Spaces at both ends are trimmed before sending. The send intent arrives wrapped in the
        // started chooser's EXTRA_INTENT.
        fb.findViewById(R.id.feedback_send).performClick();
        Intent send = shadowOf(fb).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("放大倍数再大些", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void agreementNamesOpenTheirPages() {
        // Clearing the settings drops the stored agreement, so StartActivity shows the agreement
        // dialog with its linked text.
        Myapp.mSettings.edit().clear().commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Spanned s = (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.protoco_content)).getText();
        ClickableSpan[] spans = s.getSpans(0, s.length(), ClickableSpan.class);
        // Spans are sorted by where they start in the text so they line up, in reading order, with
        // the expected names. Each span's onClick opens its page from StartActivity.
        Arrays.sort(spans, Comparator.comparingInt(s::getSpanStart));
        String[][] expected = {{"《用户协议》", "telescope_user_vivo.html"}, {"《隐私政策》", "telescope_secret.html"}};
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i][0], s.subSequence(s.getSpanStart(spans[i]), s.getSpanEnd(spans[i])).toString());
            spans[i].onClick(null);
            assertEquals(SITE + expected[i][1], page(start));
        }
    }

    private ShareActivity share(boolean img) {
        // The sheet gets a title resource, an image path under the app's external files, whether
        // to share that image, and the text to share.
        Intent intent = new Intent(app, ShareActivity.class).putExtra(ShareActivity.TITLE_KEY, R.string.ocr_share_str)
                .putExtra(ShareActivity.PATH_KEY, new File(app.getExternalFilesDir(null), "telescope/share/shareimg").getPath())
                .putExtra(ShareActivity.SHARE_IMG_KEY, img).putExtra(ShareActivity.SHARE_TEXT_KEY, "看得真远");
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** An app of that package that takes ACTION_SEND of that type. */
    private void install(String pkg, String type) throws Exception {
        // Adds an activity of the package with a filter for ACTION_SEND in the default category
        // and this MIME type, so send queries for that type resolve to it.
        ComponentName c = new ComponentName(pkg, pkg + ".ShareEntry");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /**
     * Taps a grid cell by position. The sheet must finish itself, and the returned intent is what
     * it started, or null when it started nothing.
     */
    private static Intent pick(ShareActivity sheet, int pos) {
        ((GridView) sheet.findViewById(R.id.share_girdview)).performItemClick(null, pos, pos);
        assertTrue(sheet.isFinishing());
        return shadowOf(sheet).getNextStartedActivity();
    }

    @Test
    public void shareSheetHandsTheImageToQq() throws Exception {
        install("com.tencent.mobileqq", "image/*");
        ShareActivity sheet = share(true);
        assertEquals(text(R.string.ocr_share_str), ((TextView) sheet.findViewById(R.id.share_text)).getText().toString());
        Intent sent = pick(sheet, 0);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mobileqq", sent.getPackage());
        // The image path becomes a content URI under the fileprovider authority's external_files
        // root, with read permission granted to the receiver.
        assertEquals(Uri.parse("content://com.qualevio.telescope.fileprovider/external_files/telescope/share/shareimg"),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareTextGoesToWechatAMissingAppToastsAndCloseCloses() throws Exception {
        install("com.tencent.mm", "text/plain");
        // For text, grid position 1 targets the package installed above and carries the text as
        // EXTRA_TEXT.
        Intent sent = pick(share(false), 1);
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("看得真远", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Position 0 names a package not installed in this test, so nothing starts and
        // share_no_app is toasted.
        assertNull(pick(share(false), 0));
        assertEquals(text(R.string.share_no_app), ShadowToast.getTextOfLatestToast());
        ShareActivity sheet = share(true);
        sheet.findViewById(R.id.share_close).performClick();
        assertTrue(sheet.isFinishing());
    }
}
