/*
 * Runs the OCR screen end to end against a local HTTP service started from stubs/ocr-server, whose
 * URL goes into the settings under OCR_URL_KEY. Pictures are drawn with AWT and written where the
 * screen reads them, and results are awaited by polling the main looper. Tests enter through the
 * intent's type and path extras, or through gallery, crop and camera results fed back with the
 * shadow activity. They check the progress dialog, the recognized text, the toasts and the copy
 * and share actions.
 */
package com.qualevio.telescope;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.qualevio.telescope.ui.OCRActivity;
import com.qualevio.telescope.util.FileUtil;
import com.qualevio.telescope.util.UiUtil;
import com.qualevio.telescope.view.CommonProgressView;
import com.qualevio.telescope.view.OCRImageView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The OCR screen against the stand-in service stubs/ocr-server, Debian's tesseract behind it. */
@RunWith(RobolectricTestRunner.class)
public class OcrTest {

    private static Process server;
    private static String url;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server runs from source on the same JDK and is passed 0. It prints its port as the
        // last word of its first stdout line, and that line becomes the /ocr URL; stderr goes to
        // the test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ocr-server/OcrServer.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line.startsWith("OcrServer listening on "));
        url = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1) + "/ocr";
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() {
        app = Host.prepare();
        Myapp.mSettings.edit().putString(OCRActivity.OCR_URL_KEY, url).commit();
        // progressControl is static and would keep an earlier test's value, so it is reset to 0.
        ReflectionHelpers.setStaticField(CommonProgressView.class, "progressControl", 0);
        // FileProvider keeps an authority's roots for good; every test has new folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** A photo of a page: big black lines of text on white, 900 px wide. */
    private static File picture(File file, String... lines) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Each line gets a 150 px band, plus 60 px of margin. Two lines make a 900 × 360 image,
        // the 2.5 ratio the live-screen test checks.
        BufferedImage img = new BufferedImage(900, 150 * lines.length + 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // A new BufferedImage's graphics start with white, so this fills the background before the
        // text is drawn in black.
        g.fillRect(0, 0, 900, img.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 96));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 40, 140 + 150 * i);
        }
        file.getParentFile().mkdirs();
        // The format follows the file name, so the same helper writes both .jpg and .png files.
        ImageIO.write(img, file.getName().endsWith(".jpg") ? "jpg" : "png", file);
        return file;
    }

    /** Runs the main looper until the text or a toast arrives (30 s at most); the dialog is closed by then. */
    private static String awaitText(Activity a) throws InterruptedException {
        EditText text = a.findViewById(R.id.ocr_get_text);
        // Runs at most 300 rounds of a 100 ms real sleep and then a looper idle, because the reply
        // comes from another thread. It stops at the first text or toast.
        for (int i = 0; i < 300 && text.length() == 0 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // By then the progress dialog must be closed, on success and on failure alike.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return text.getText().toString();
    }

    private OCRActivity open(int type, String path) {
        Intent intent = new Intent(app, OCRActivity.class).putExtra("type", type).putExtra("path", path);
        return Robolectric.buildActivity(OCRActivity.class, intent).setup().get();
    }

    private static OCRImageView image(OCRActivity a) {
        // The image view is read from OCRActivity's private field, so its drawn bitmap can be
        // checked.
        return ReflectionHelpers.getField(a, "ocrImageView");
    }

    @Test
    public void photoFromTheLiveScreenIsShownAndItsLinesRecognizedInOrder() throws Exception {
        File photo = picture(new File(UiUtil.getSdPath(app), "telescope/camera/temp.jpg"), "HELLO", "TELESCOPE");
        // Type 1 with a path shows the loading dialog at once; the bitmap is checked after one
        // second of looper time.
        OCRActivity a = open(1, photo.getPath());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.loading_ocr), ((TextView) dialog.findViewById(R.id.progress_message)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(900f / 360, (float) image(a).mDrawBitmap.getWidth() / image(a).mDrawBitmap.getHeight(), 0.1f);
        // Each recognised line is followed by a newline, in top-to-bottom order.
        assertEquals("HELLO\nTELESCOPE\n", awaitText(a));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedCallsCloseTheDialogWithAToast() throws Exception {
        File junk = new File(UiUtil.getSdPath(app), "telescope/camera/temp.jpg");
        junk.getParentFile().mkdirs();
        Files.writeString(junk.toPath(), "no picture");
        // Binding port 0 and closing the socket again gives a port that nothing listens on, for
        // the unreachable-server case.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        for (String to : new String[]{url, "http://127.0.0.1:" + closed + "/ocr"}) { // tesseract fails: 500; no server
            ShadowToast.reset();
            Myapp.mSettings.edit().putString(OCRActivity.OCR_URL_KEY, to).commit();
            OCRActivity a = open(1, junk.getPath());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The URL serves as the assertion message, so a failure names its case. Both cases
            // leave the text empty and toast ocr_failed.
            assertEquals(to, "", awaitText(a));
            assertEquals(a.getString(R.string.ocr_failed), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void galleryPictureIsCroppedAndTheCropRecognized() throws Exception {
        OCRActivity a = open(1, null); // as from the live screen: the camera asks for its permission, the gallery is the second button
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.top_right_img1).performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        ContentValues values = new ContentValues(); // the picture is in the MediaStore, as a gallery's are
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "page.jpg");
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The inserted row's DATA column is the file behind the URI; the picture is written there
        // before the result is delivered.
        try (Cursor c = app.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            picture(new File(c.getString(0)), "FULL PAGE");
        }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // After a picture is picked, the screen asks for a crop through a chooser whose
        // EXTRA_INTENT is a crop intent on the picked URI.
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        Intent crop = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the cropped picture to the EXTRA_OUTPUT file, as a crop app would. The
        // result intent is null, so the screen has to read that file.
        picture(new File(out.getPath()), "CROPPED TEXT"); // what the crop app writes
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("CROPPED TEXT\n", awaitText(a));
        // The recognised picture is shown at its full 900 px width.
        assertEquals(900, image(a).mDrawBitmap.getWidth());
    }

    @Test
    public void cameraPhotoIsTakenOnceAllowedAndRecognized() throws Exception {
        OCRActivity a = open(1, null); // no camera permission: it is asked for, no photo is taken
        // Without the camera permission only the request is made. The one started activity is read
        // off and nothing follows it, so no capture was sent.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a).getNextStartedActivity();
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.top_right_img).performClick();
        // Once the permission is granted, the camera button sends ACTION_IMAGE_CAPTURE with
        // request code 106 and an output content URI under the images root.
        IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(106, capture.requestCode);
        assertEquals("content://com.qualevio.telescope.fileprovider/images/ocr.jpg",
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        // FileUtil.getSaveFile is the file behind that content URI; writing it before the result
        // is delivered acts as the camera's photo.
        picture(FileUtil.getSaveFile(app), "CAMERA TEXT");
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals("CAMERA TEXT\n", awaitText(a));
    }

    @Test
    public void textSizePictureToggleCopyAndShare() {
        OCRActivity a = open(0, null);
        shadowOf(a).getNextStartedActivity(); // the gallery, left unanswered
        EditText text = a.findViewById(R.id.ocr_get_text);
        TextView size = a.findViewById(R.id.text_size);
        // Text size is read in whole pixels. Each button changes it by one, and the label shows
        // the new pixel value.
        int px = (int) text.getTextSize();
        a.findViewById(R.id.text_size_jia).performClick();
        assertEquals(px + 1, (int) text.getTextSize());
        assertEquals("" + (px + 1), size.getText().toString());
        a.findViewById(R.id.text_size_jian).performClick();
        assertEquals(px, (int) text.getTextSize());
        assertEquals("" + px, size.getText().toString());

        // ocr_check toggles the picture: first shown with a positive root height, then hidden with
        // a height of 0.
        a.findViewById(R.id.ocr_check).performClick();
        assertTrue(image(a).isShown());
        assertTrue(a.findViewById(R.id.ocr_img_root).getLayoutParams().height > 0);
        a.findViewById(R.id.ocr_check).performClick();
        assertFalse(image(a).isShown());
        assertEquals(0, a.findViewById(R.id.ocr_img_root).getLayoutParams().height);

        // With empty text, copy and share only toast and start nothing. With text, copy fills the
        // clipboard and share starts a chooser wrapping a plain-text ACTION_SEND.
        a.findViewById(R.id.ocr_copy).performClick();
        assertEquals(a.getString(R.string.ocr_copy_toast1), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.ocr_share).performClick();
        assertEquals(a.getString(R.string.ocr_copy_toast2), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        text.setText("HELLO TELESCOPE");
        a.findViewById(R.id.ocr_copy).performClick();
        assertEquals(a.getString(R.string.ocr_copy_toast), ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("HELLO TELESCOPE", cm.getPrimaryClip().getItemAt(0).getText().toString());
        a.findViewById(R.id.ocr_share).performClick();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain HELLO TELESCOPE",
                send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
