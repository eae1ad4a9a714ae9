/*
 * Shows a picture inside a DrawView and lets the user adjust a circular magnifier over it, then
 * replaces the picture with a camera shot or a gallery image. onCreate builds the screen in a
 * fixed order: initView finds the layout, initDrawView creates the DrawView from a default
 * drawable, and initSeekView reads that DrawView's RADIUS1 and factor to set two seek bars, so it
 * must run after initDrawView. The top-right icons check a permission and then launch an external
 * camera or picker activity. onActivityResult turns the returned file or Uri into a path, and
 * setImgToCanvas decodes it into the DrawView. The field tempFile carries the camera output
 * location from startCapture to onActivityResult.
 */
package com.qualevio.telescope.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevio.telescope.BaseActivity;
import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.util.BitmapUtil;
import com.qualevio.telescope.util.UiUtil;
import com.qualevio.telescope.util.UriPathConvert;
import com.qualevio.telescope.view.DrawView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图片显微镜
 */
public class LoupePictureActivity extends BaseActivity implements View.OnClickListener, DrawView.PicCallback {

    /**
     * Request codes that tell the camera result apart from the picker result in onActivityResult.
     */
    private static final int PHOTO_REQUEST_TAKEPHOTO = 11;
    private static final int PHOTO_SELECT_PIC = 14;

    /**
     * Set by startCapture before the camera is launched and read back when the result arrives; it
     * is null until the first capture.
     */
    private File tempFile;
    ImageView camera;
    ImageView gallery;
    RelativeLayout picture_layout;

    /**
     * Default drawable decoded in initDrawView. The DrawView receives a copy of it, so this bitmap
     * is released separately in onDestroy.
     */
    Bitmap mBitmap;
    DrawView drawView;
    SeekBar sizeSeekbar;
    SeekBar rateSeekbar;

    TextView seek_zoom_size;
    TextView seek_zoom_rate;
    DecimalFormat format;

    /**
     * Size handed to the DrawView: the full screen width, and the screen height minus 44 dp.
     */
    int picLayoutWidth;
    int picLayoutHeight;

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
        // The DrawView holds a copy rather than mBitmap itself, so each is released on its own.
        BitmapUtil.clearBmp(mBitmap);
        if (drawView != null) {
            drawView.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_layout);
        format = new DecimalFormat("0.0");
        initView();
        initDrawView();
        initSeekView();
        setGuide();
    }

    private void initView() {
        TextView top_title = findViewById(R.id.top_title);
        top_title.setText(R.string.picture_telescope);
        picture_layout = findViewById(R.id.picture_layout);

        camera = findViewById(R.id.camera);
        gallery = findViewById(R.id.gallery);
        camera.setOnClickListener(this);
        gallery.setOnClickListener(this);

        ImageView top_right_img = findViewById(R.id.top_right_img);
        top_right_img.setVisibility(View.VISIBLE);
        top_right_img.setImageResource(R.drawable.icon_camera);
        top_right_img.setOnClickListener(this);
        ImageView top_right_img1 = findViewById(R.id.top_right_img1);
        top_right_img1.setVisibility(View.VISIBLE);
        top_right_img1.setImageResource(R.drawable.icon_gallery);
        top_right_img1.setOnClickListener(this);
    }

    private void initDrawView() {
        // If decoding fails, the DrawView is still created with a null bitmap, so later code can
        // rely on drawView being non-null.
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pick_default);
        picLayoutWidth = Myapp.getmSWidth();
        picLayoutHeight = Myapp.getmSHeight() - UiUtil.dp2px(this, 44);
        if (BitmapUtil.isBitmapNotNull(mBitmap)) {
            // copy(..., true) gives a mutable ARGB_8888 bitmap; bitmaps decoded from resources are
            // immutable by default.
            drawView = new DrawView(this, this, picLayoutWidth, picLayoutHeight, mBitmap.copy(Bitmap.Config.ARGB_8888, true));
        } else {
            drawView = new DrawView(this, this, picLayoutWidth, picLayoutHeight, null);
        }
        // Clearing the layout first ensures it holds only this DrawView.
        picture_layout.removeAllViews();
        picture_layout.addView(drawView);
    }

    private void initSeekView() {
        sizeSeekbar = findViewById(R.id.set_seekbar_size);
        // Size bar progress is the radius in dp minus 40, so progress 0 means a 40 dp radius. The
        // label shows the diameter in pixels (RADIUS1 * 2).
        sizeSeekbar.setProgress(UiUtil.px2dp(Myapp.mContext, drawView.RADIUS1)-40);
        seek_zoom_size = findViewById(R.id.seek_zoom_size);
        seek_zoom_size.setText(""+drawView.RADIUS1*2);
        rateSeekbar = findViewById(R.id.set_seekbar_rate);
        // Rate bar progress p maps to factor p / 10 + 0.5, so 0 gives 0.5 and 15 gives 2.0. The
        // cast truncates when setting the start position, so a factor of 1.25 starts at progress
        // 7.
        rateSeekbar.setProgress((int) ((drawView.factor - 0.5) * 10));
        seek_zoom_rate = findViewById(R.id.seek_zoom_rate);
        seek_zoom_rate.setText(format.format(drawView.factor));
        sizeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts back from dp to pixels and redraws at once, so the magnifier follows
                // the thumb while dragging.
                drawView.RADIUS1 = UiUtil.dp2px(Myapp.mContext, progress + 40);
                seek_zoom_size.setText(""+drawView.RADIUS1*2);
                drawView.invalidate();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        rateSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Inverse of the starting formula. The label uses the "0.0" format, so 1.5 shows
                // as 1.5 and 2 shows as 2.0.
                drawView.factor = (progress * 1.0f) / 10 + 0.5f;
                seek_zoom_rate.setText(format.format(drawView.factor));
                drawView.invalidate();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setGuide() {
        final View guide_layout = findViewById(R.id.guide_layout);
        // The guide overlay stays until it is tapped once. commit writes the flag synchronously,
        // so the guide is not shown again on later launches.
        if (!Myapp.mSettings.getBoolean("picture_guide_key", false)) {
            guide_layout.setVisibility(View.VISIBLE);
            guide_layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    guide_layout.setVisibility(View.GONE);
                    Myapp.mSettings.edit().putBoolean("picture_guide_key", true).commit();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The first top-right icon leads to the camera; the second leads to the gallery picker.
        switch (v.getId()) {
            case R.id.top_right_img:
                initPermission();
                break;
            case R.id.top_right_img1:
                initStoragePermission();
                break;
        }
    }

    private void initPermission() {
        // Runtime permissions exist from API 23; below that the camera starts directly. When
        // initPermission returns false, the capture is started only from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean havePermission = UiUtil.initPermission(this, Manifest.permission.CAMERA);
            if (havePermission) {
                startCapture();
            }
        } else {
            startCapture();
        }
    }

    private void initStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Request code 1 is the value onRequestPermissionsResult matches for this storage
            // path.
            boolean havePermission = UiUtil.initPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            if (havePermission) {
                startSelectPic();
            }
        } else {
            startSelectPic();
        }
    }

    private void startSelectPic() {
        Intent i = new Intent();
        // The data Uri points to a FileProvider file under the app's files directory.
        // onActivityResult reads the Uri returned by the picker, not this one.
        File f = new File(getFilesDir(), "images/default.jpg");
        Uri photoUri = FileProvider.getUriForFile(this, "com.qualevio.telescope.fileprovider", f);
        i.setDataAndType(photoUri, "image/*");
        //隐式打开选择图片的界面
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.putExtra("crop", true);
        i.putExtra("return-data", true);
        startActivityForResult(i, PHOTO_SELECT_PIC);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 belongs to the storage request above, and code 0 is treated as the camera
        // request. Each denial shows its own toast and launches nothing.
        if (requestCode == 0) {
            if (UiUtil.hasAllPermissionsGranted(grantResults)) {
                startCapture();
            } else {
                Toast.makeText(this, R.string.create_camera_failed1, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1) {
            if (UiUtil.hasAllPermissionsGranted(grantResults)) {
                startSelectPic();
            } else {
                Toast.makeText(this, R.string.sdcard_per_str, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void startCapture() {
        boolean isNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        if (!isNougat) {
            // Before N, the camera writes straight to a timestamped file on external storage.
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            tempFile = new File(getPhotoFilePath());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
            startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File imagePath = new File(getFilesDir(), "images");
            imagePath.mkdirs();
            // On N and later, every capture reuses the same file name and overwrites the previous
            // shot.
            tempFile = new File(imagePath, "default.jpg");
            // 通过 FileProvider 提供 Uri，并授予读写权限
            Uri contentUri = FileProvider.getUriForFile(this, "com.qualevio.telescope.fileprovider", tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
        }
    }

    private String getPhotoFilePath() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted 'IMG' is a literal, so each name is IMG_ followed by date digits, an
        // underscore, time digits and .jpg. Two captures in the same second get the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        String folderPath = UiUtil.getSdPath(this) + "/telescope/camera/";
        File folderFile = new File(folderPath);
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }
        StringBuffer buffer = new StringBuffer(folderPath);
        buffer.append(dateFormat.format(date));
        buffer.append(".jpg");
        return buffer.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, which leaves the current picture in place.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PHOTO_REQUEST_TAKEPHOTO:
                    if (tempFile != null) {
                        setImgToCanvas(tempFile.getAbsolutePath());
                    }
                    break;
                case PHOTO_SELECT_PIC:
                    if (data != null) {
                        Uri mUri = data.getData();
                        try {
                            // The picker returns a content Uri. It is resolved to a file path
                            // because setImgToCanvas decodes by path. Any exception is only
                            // logged, and a null or empty path is skipped without a toast.
                            String path = UriPathConvert.getPath(this, mUri);
                            if (!UiUtil.isStringNull(path)) {
                                setImgToCanvas(path);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void setImgToCanvas(String path) {
        // If decoding fails, a toast is shown and the DrawView keeps its previous picture.
        Bitmap tempBitmap = BitmapUtil.getBitmap(path);
        if (BitmapUtil.isBitmapNotNull(tempBitmap)) {
            drawView.setImgToCanvas(tempBitmap);
        } else {
            Toast.makeText(this, R.string.get_pic_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Required by DrawView.PicCallback; this screen ignores the colour.
     */
    @Override
    public void refreshView(int color) {

    }
}
