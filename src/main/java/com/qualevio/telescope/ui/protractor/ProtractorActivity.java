/*
 * Hosts a protractor drawing view over a picture and shows the measured angle as degrees and
 * radians, along with its supplement. onCreate must first set up formats and sizes, then views,
 * then the drawing view with a default picture, then the radius seek bar, and finally a one-time
 * guide. The seek bar setup reads the drawing view's radius and the sizes computed earlier. The
 * top-bar buttons check camera or storage permission, then launch a camera capture or a content
 * picker. onActivityResult loads the returned image into the drawing view, which reports angles
 * back through result().
 */
package com.qualevio.telescope.ui.protractor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevio.telescope.BaseActivity;
import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.util.UiUtil;
import com.qualevio.telescope.util.UriPathConvert;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class ProtractorActivity extends BaseActivity implements View.OnClickListener, DrawView.PicCallback {

    GPUImage gpuImage;
    Bitmap mBitmap;
    int picLayoutWidth;
    int picLayoutHeight;
    RelativeLayout picture_layout;
    DrawView drawView;
    ImageView gallery;
    ImageView camera;

    /**
     * The "#.##" and "#.#" patterns drop trailing zeros, so 2.50 prints as "2.5", while "0.0"
     * always prints one decimal.
     */
    DecimalFormat decimalFormat;
    DecimalFormat degreeFormat;
    DecimalFormat format;

    private TextView degree;
    private TextView radian;
    private TextView sangle;
    private TextView sradian;
    private SeekBar mSeekBar;

    /**
     * Half the layout width and one hundredth of it; seek progress p maps to a radius of halfW + p
     * * widthCell.
     */
    float halfW;
    float widthCell;
    SeekBar sizeSeekbar;
    TextView seek_zoom_size;

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the default bitmap kept in initDrawView; drawView is null-checked because it
        // exists only once initDrawView has run.
        UiUtil.clearBmp(mBitmap);
        if (drawView != null) {
            drawView.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.protractor_layout);
        gpuImage = new GPUImage(this);
        initData();
        initView();
        initDrawView();
        initSeekView();
        setGuide();
    }


    private void initData() {
        decimalFormat = new DecimalFormat("#.##");
        degreeFormat = new DecimalFormat("#.#");
        format = new DecimalFormat("0.0");
        picLayoutWidth = Myapp.getmSWidth();
        // The picture area is the screen height minus 44dp.
        picLayoutHeight = Myapp.getmSHeight() - UiUtil.dp2px(ProtractorActivity.this, 44);
        // picLayoutWidth / 2 is integer division before widening to float, so a width of 1081
        // gives 540.
        halfW = picLayoutWidth / 2;
        widthCell = picLayoutWidth * 1f / 100;
    }

    private void initView() {
        findViewById(R.id.top_return).setVisibility(View.VISIBLE);
        TextView title = findViewById(R.id.top_title);
        title.setText(R.string.protractor);
        picture_layout = findViewById(R.id.picture_layout);
        camera = findViewById(R.id.camera);
        gallery = findViewById(R.id.gallery);
        camera.setOnClickListener(ProtractorActivity.this);
        gallery.setOnClickListener(ProtractorActivity.this);
        degree = findViewById(R.id.degree);
        radian = findViewById(R.id.radian);
        sangle = findViewById(R.id.sangle);
        sradian = findViewById(R.id.sradian);

        ImageView top_right_img = findViewById(R.id.top_right_img);
        top_right_img.setVisibility(View.VISIBLE);
        top_right_img.setImageResource(R.drawable.icon_camera);
        top_right_img.setOnClickListener(this);

        ImageView top_right_img1 = findViewById(R.id.top_right_img1);
        top_right_img1.setVisibility(View.VISIBLE);
        top_right_img1.setImageResource(R.drawable.icon_gallery);
        top_right_img1.setOnClickListener(this);

        mSeekBar = findViewById(R.id.tone_seekbar);
        // Sets the starting position of the tone bar; no listener is attached to it here.
        mSeekBar.setProgress(20);
    }

    private void initDrawView() {
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pick_default);
        if (UiUtil.isBitmapNotNull(mBitmap)) {
            // Gives the view a mutable ARGB_8888 copy while mBitmap itself is kept for release in
            // onDestroy.
            drawView = new DrawView(this, ProtractorActivity.this, picLayoutWidth, picLayoutHeight
                    , mBitmap.copy(Bitmap.Config.ARGB_8888, true));
        } else {
            drawView = new DrawView(this, ProtractorActivity.this, picLayoutWidth, picLayoutHeight, null);
        }
        // Clearing first leaves the drawing view as the layout's only child.
        picture_layout.removeAllViews();
        picture_layout.addView(drawView);
    }

    private void initSeekView() {
        sizeSeekbar = findViewById(R.id.set_seekbar_size);
        // With a width of 1080, halfW is 540 and widthCell is 10.8, so (1080 − 540) / 10.8 = 50.
        // The listener is attached only after this, so setting the progress does not change the
        // radius, and the label shows the view's own starting radius.
        int progress = (int) ((picLayoutWidth - halfW) / widthCell);
        sizeSeekbar.setProgress(progress);
        seek_zoom_size = findViewById(R.id.seek_zoom_size);
        seek_zoom_size.setText("" + drawView.radius);
        sizeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With a width of 1080 and progress 10, the radius becomes 10 × 10.8 + 540 = 648
                // and the bottom margin becomes 4.8dp converted to pixels.
                drawView.radius = (int) ((progress * widthCell + halfW));
                drawView.bottomMargin = UiUtil.dp2px(ProtractorActivity.this, 4 + 0.08f * progress);
                seek_zoom_size.setText("" + drawView.radius);
                Log.i("xcf", "--------drawView.bottomMargin:" + drawView.bottomMargin + ",drawView.radius:" + drawView.radius);
                drawView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setGuide() {
        final View guide_layout = findViewById(R.id.guide_layout);
        // The guide shows until it is tapped once. commit() writes the flag synchronously, so the
        // guide stays hidden on later launches.
        if (!Myapp.mSettings.getBoolean("picture_guide_key", false)) {
            guide_layout.setVisibility(View.VISIBLE);
            guide_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    guide_layout.setVisibility(View.GONE);
                    Myapp.mSettings.edit().putBoolean("picture_guide_key", true).commit();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two top-bar ids are handled; the camera and gallery image views also send their
        // clicks here.
        switch (v.getId()) {
            case R.id.top_right_img:
                initPermission();
                break;
            case R.id.top_right_img1:
                initStoragePermission();
                break;
        }
    }

    /**
     * Below Android M, capture starts directly. From M on, capture starts only if the permission
     * is already held; otherwise onRequestPermissionsResult handles request code 0 as the camera
     * case and starts capture on grant.
     */
    private void initPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean havePermission = UiUtil.initPermission(ProtractorActivity.this, Manifest.permission.CAMERA);
            if (havePermission) {
                startCapture();
            }
        } else {
            startCapture();
        }
    }

    /**
     * Same pattern for storage, under request code 1, which starts the picker once the permission
     * is granted.
     */
    private void initStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean havePermission = UiUtil.initPermission(ProtractorActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            if (havePermission) {
                startSelectPic();
            }
        } else {
            startSelectPic();
        }
    }

    /**
     * Launches a content picker for images, pointing at the FileProvider URI of images/default.jpg
     * and adding the crop and return-data extras. The chosen image comes back in onActivityResult
     * under PHOTO_SELECT_PIC.
     */
    private void startSelectPic() {
        Intent i = new Intent();
        File temp = new File(getFilesDir(), "images/default.jpg");
        Uri uri = FileProvider.getUriForFile(ProtractorActivity.this
                , "com.qualevio.telescope.fileprovider", temp);
        i.setDataAndType(uri, "image/*");// 开启Pictures画面Type设定为image
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.putExtra("crop", true);
        i.putExtra("return-data", true);
        startActivityForResult(i, PHOTO_SELECT_PIC);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 0 and 1 match the camera and storage paths; any other code falls through with no
        // action.
        if (requestCode == 0) {
            if (UiUtil.hasAllPermissionsGranted(grantResults)) {//相机权限
                startCapture();
            } else {
                Toast.makeText(ProtractorActivity.this, R.string.create_camera_failed1, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1) {//读写SD卡权限
            if (UiUtil.hasAllPermissionsGranted(grantResults)) {
                startSelectPic();
            } else {
                Toast.makeText(ProtractorActivity.this, R.string.sdcard_per_str, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The file the camera app is told to write to; startCapture sets it and onActivityResult reads
     * it.
     */
    private File tempFile;
    private static final int PHOTO_REQUEST_TAKEPHOTO = 11;// 拍照
    private static final int PHOTO_SELECT_PIC = 14;// 从相册选择图片

    public void startCapture() {
        boolean isNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        if (!isNougat) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            tempFile = new File(getPhotoFilePath());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
            startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);// 用户点击了从照相机获取
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File path = new File(getFilesDir(), "images");
            // The directory must exist before the camera app can write into it; mkdirs does
            // nothing if it is already there.
            path.mkdirs();
            tempFile = new File(path, "default.jpg");
            Uri contentUri = FileProvider.getUriForFile(ProtractorActivity.this
                    , "com.qualevio.telescope.fileprovider", tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);// 用户点击了从照相机获取
        }

    }


    @SuppressLint("SimpleDateFormat")
    private String getPhotoFilePath() {
        Date date = new Date(System.currentTimeMillis());
        // Names files "IMG_" plus the date and time to the second, so two captures within the same
        // second get the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        String folderPath = UiUtil.getSdPath(ProtractorActivity.this) + "/telescope/camera/";
        File folderFile = new File(folderPath);
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }
        StringBuffer buffer = new StringBuffer(folderPath);
        buffer.append(dateFormat.format(date)).append(".jpg");
        return buffer.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, leaving the current picture in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PHOTO_REQUEST_TAKEPHOTO:
                    if (tempFile != null) {
                        setImgToCanvas(tempFile.getAbsolutePath());
                    }
                    break;
                case PHOTO_SELECT_PIC:
                    // A null or empty resolved path is skipped. Any exception while resolving it
                    // is printed and swallowed, so the picture stays unchanged.
                    if (data != null) {
                        Uri mUri = data.getData();
                        try {
                            String path = UriPathConvert.getPath(this, mUri);
                            if (!UiUtil.isStringNull(path)) {
                                setImgToCanvas(path);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Loads the file into a bitmap and hands it to the drawing view, or shows a toast if loading
     * fails.
     */
    private void setImgToCanvas(String path) {
        Bitmap tempBitmap = UiUtil.getBitmap(path);
        if (UiUtil.isBitmapNotNull(tempBitmap)) {
            drawView.setImgToCanvas(tempBitmap);
        } else {
            Toast.makeText(this, R.string.get_pic_failed, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void refreshView(int color) {

    }

    @Override
    public void result(float degreeNum, double radianNum) {
        String radianStr = decimalFormat.format(radianNum);
        // The supplementary radian uses the already rounded value. For example, 1.0472 rounds to
        // "1.05", and 3.14 − 1.05 prints as "2.09".
        String sradianStr = decimalFormat.format(3.14 - decimalFormat.parse(radianStr, new ParsePosition(0)).floatValue());
        String degreeStr = degreeFormat.format(degreeNum);
        // Degrees round to one decimal with trailing zeros dropped; 60.04 shows as "60" and its
        // supplement, 119.96, as "120".
        String sangleStr = degreeFormat.format(180 - degreeNum);
        degree.setText(getString(R.string.protractor_text0, degreeStr));
        radian.setText(radianStr);
        sangle.setText(getString(R.string.protractor_text0, sangleStr));
        sradian.setText(sradianStr);
    }

}
