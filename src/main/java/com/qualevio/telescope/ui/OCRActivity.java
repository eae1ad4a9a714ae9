/*
 * Lets the user pick a photo from the gallery or take one with the camera, and sends gallery picks
 * through a system crop chooser. The result is shown in an OCRImageView, and the raw file bytes
 * are posted to a text-recognition HTTP service; the recognized lines fill an editable text box.
 * Intent extras choose how the screen starts: "path" skips picking and recognizes that file after
 * a one-second delay; otherwise "type" 0 opens the gallery and any other value opens the camera.
 * Picking and cropping come back through onActivityResult, which passes a file path to
 * recognizeImg. The upload runs on a worker thread, then returns to the UI thread to dismiss the
 * progress dialog and show the text. Buttons below resize the text, show or hide the image panel,
 * copy to the clipboard and share.
 */
package com.qualevio.telescope.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevio.telescope.BaseActivity;
import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.util.FileUtil;
import com.qualevio.telescope.util.UiUtil;
import com.qualevio.telescope.util.UriPathConvert;
import com.qualevio.telescope.view.CommonProgressView;
import com.qualevio.telescope.view.OCRImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OCRActivity extends BaseActivity implements View.OnClickListener{

    /**
     * These request codes keep apart the three onActivityResult flows: gallery pick, camera
     * capture and crop result.
     */
    private static final int PHOTO_SELECT_PIC = 14;
    private static final int REQUEST_CODE_GENERAL_BASIC = 106;
    private static final int REQ_CROP = 873;
    /**
     * A different recognition endpoint can be stored under this key in Myapp.mSettings. OCR_URL is
     * the fallback when the key is absent.
     */
    public static final String OCR_URL_KEY = "ocr_url";
    private static final String OCR_URL = "http://127.0.0.1:8866/ocr";

    /**
     * type decides both the first action and which top-right icons initView shows, so it is read
     * from the intent before initView runs.
     */
    int type = 0;//0 -- 相册，1--相机
    int recognizeCount = 0;

    LinearLayout ocr_img_root;
    OCRImageView ocrImageView;
    EditText ocr_get_text;
    ImageView text_size_jian,text_size_jia;
    TextView text_size;
    View ocr_check;
    View ocr_copy;
    View ocr_share;
    ImageView ocr_check_image;
    TextView ocr_check_text;

    /**
     * Height of the image panel when it is visible. It is set once in onCreate and restored by the
     * ocr_check toggle.
     */
    private int imageHeight;
    String ocrString,ocrPath;
    /**
     * Output file of the current crop. startCrop sets it with a new name each time, and the
     * REQ_CROP result reads it back.
     */
    Uri outUri;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets OCRImageView release what it holds when the screen closes.
        if (ocrImageView!=null){
            ocrImageView.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_layout);

        type = getIntent().getIntExtra("type",0);
        ocrPath = getIntent().getStringExtra("path");

        // Panel height is the smaller of 300dp and half of (screen height minus 88dp). Example: if
        // dp2px gives 900 and 264 and the screen is 1920px tall, then (1920 - 264) / 2 = 828,
        // which is below 900, so 828 is used.
        imageHeight = compare(UiUtil.dp2px(Myapp.mContext,300),(Myapp.getmSHeight() - UiUtil.dp2px(this,88))/2);
        initView();
        initBottom();

        if (UiUtil.isStringNull(ocrPath)){
            if (type == 0){
                selectPic();
            }else {
                initPermission();
            }
        }else {
            // The file from the intent is decoded within half the screen's width and height one
            // second later, on the UI thread, then shown and sent for recognition. The progress
            // dialog stays up until the callback in recognize dismisses it.
            CommonProgressView.showProgressDialog(this,null,R.string.loading_ocr);
            ocr_img_root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = UiUtil.getBitmap(ocrPath,Myapp.getmSWidth()/2,Myapp.getmSHeight()/2);
                    ocrImageView.setImgToCanvas(bitmap);
                    recognizeImg(ocrPath);
                }
            },1000);
        }
    }

    /**
     * Returns the smaller value, and v1 on a tie. This gives the same result as Math.min for ints.
     */
    private int compare(int v1, int v2) {
        if (v1 <= v2)
            return v1;
        else
            return v2;
    }

    private void initView(){
        ((TextView) findViewById(R.id.top_title)).setText(R.string.ocr_loupe);
        findViewById(R.id.top_return).setVisibility(View.VISIBLE);
        ImageView top_right_img = findViewById(R.id.top_right_img);
        top_right_img.setVisibility(View.VISIBLE);
        top_right_img.setOnClickListener(this);
        // In gallery mode a single gallery icon is shown. In camera mode top_right_img becomes the
        // camera button and top_right_img1 adds a second gallery button; onClick handles both.
        if (type == 0){
            top_right_img.setImageResource(R.drawable.icon_gallery);
        }else {
            top_right_img.setImageResource(R.drawable.icon_camera);
            ImageView top_right_img1 = findViewById(R.id.top_right_img1);
            top_right_img1.setVisibility(View.VISIBLE);
            top_right_img1.setImageResource(R.drawable.icon_gallery);
            top_right_img1.setOnClickListener(this);
        }

        ocr_img_root = findViewById(R.id.ocr_img_root);
        ocr_get_text = findViewById(R.id.ocr_get_text);

        // Created in code with the full screen width and imageHeight, and starts GONE; only
        // ocr_check makes it visible. The container is emptied first so that this view is its only
        // child.
        ocrImageView = new OCRImageView(this,Myapp.getmSWidth(),imageHeight,null);
        ocrImageView.setVisibility(View.GONE);

        ocr_img_root.removeAllViews();
        ocr_img_root.addView(ocrImageView);

        text_size_jian = findViewById(R.id.text_size_jian);
        text_size_jia = findViewById(R.id.text_size_jia);
        text_size = findViewById(R.id.text_size);
        setTextSizeStr();
        text_size_jian.setOnClickListener(this);
        text_size_jia.setOnClickListener(this);

    }

    /**
     * getTextSize returns pixels, so the number shown is the pixel size cut down to an int.
     */
    private void setTextSizeStr(){
        int ts = (int) ocr_get_text.getTextSize();
        text_size.setText(""+ts);
    }

    private void initBottom(){
        ocr_check = findViewById(R.id.ocr_check);
        ocr_check.setOnClickListener(this);
        // The three bottom buttons share one item layout with item_image and item_text children.
        // Only ocr_check keeps references to them, because its icon and text colour change with
        // the panel state.
        ocr_check_image = ocr_check.findViewById(R.id.item_image);
        ocr_check_image.setImageResource(R.drawable.ocr_check_black);
        ocr_check_text = ocr_check.findViewById(R.id.item_text);
        ocr_check_text.setText(R.string.ocr_check_str);

        ocr_copy = findViewById(R.id.ocr_copy);
        ocr_copy.setOnClickListener(this);
        ((ImageView) ocr_copy.findViewById(R.id.item_image)).setImageResource(R.drawable.ocr_copy);
        ((TextView) ocr_copy.findViewById(R.id.item_text)).setText(R.string.ocr_copy_str);

        ocr_share = findViewById(R.id.ocr_share);
        ocr_share.setOnClickListener(this);
        ((ImageView) ocr_share.findViewById(R.id.item_image)).setImageResource(R.drawable.ocr_share);
        ((TextView) ocr_share.findViewById(R.id.item_text)).setText(R.string.ocr_share_str);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the screen keeps its previous image and
        // text.
        if(resultCode==Activity.RESULT_OK){
            switch (requestCode){
                case PHOTO_SELECT_PIC://相册
                    if (data != null) {
                        Uri mUri = data.getData();
                        startCrop(mUri);
                    }
                    break;
                // Camera flow: the camera wrote to the same FileUtil.getSaveFile file that
                // startCapture passed, so the image is read back from that path.
                case REQUEST_CODE_GENERAL_BASIC:
                    String path = FileUtil.getSaveFile(getApplicationContext()).getAbsolutePath();
                    ocrImageView.setImgToCanvas(UiUtil.getBitmap(path,Myapp.getmSWidth()/2,Myapp.getmSHeight()/2));
                    recognizeImg(path);
                    break;
                // Crop flow: outUri is a file Uri, so getPath gives the file the crop app wrote. A
                // decode error is printed and the screen stays as it was.
                case REQ_CROP://编辑完成
                    try{
                        if (outUri!=null){
                            String mPath = outUri.getPath();
                            Bitmap bitmap = BitmapFactory.decodeFile(mPath);
                            ocrImageView.setImgToCanvas(bitmap);
                            recognizeImg(mPath);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Turns the picked content Uri into a file path. It then makes an output file named by the
     * current time in milliseconds, under telescope/pic on the UiUtil.getSdPath storage path, and
     * asks an app that handles the crop action to write a PNG there. The input goes in as a
     * MediaStore content Uri from getImageContentUri, not as the raw file.
     */
    private void startCrop(Uri mUri){
        String path = UriPathConvert.getPath(this,mUri);
        String folder = UiUtil.getSdPath(this) +"/telescope/pic/";
        FileUtil.mkDirs(folder);
        String outPathStr = folder + System.currentTimeMillis();

        File outFile =  new File(outPathStr);
        outUri = Uri.fromFile(outFile);

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(getImageContentUri(new File(path)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true);
        // The chooser lets the user pick which app crops. Its result still returns under REQ_CROP.
        intent = Intent.createChooser(intent, "裁剪读取区域");
        startActivityForResult(intent, REQ_CROP);
    }

    /**
     * Looks up the MediaStore row whose DATA column equals the file path and appends its _ID to
     * the base media Uri; for example, id 42 appends "42". If no row matches and the file exists,
     * a new row is inserted and its Uri returned. A missing file returns null. The cursor is
     * closed on both branches.
     */
    public Uri getImageContentUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.text_size_jian:
                // Each tap changes the size by one pixel, set in pixel units so the number shown
                // by setTextSizeStr moves by one.
                ocr_get_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,ocr_get_text.getTextSize() - 1);
                setTextSizeStr();
                break;
            case R.id.text_size_jia:
                ocr_get_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,ocr_get_text.getTextSize() + 1);
                setTextSizeStr();
                break;
            case R.id.ocr_check:
                // Hiding sets the container height to 0, shows the black icon and sets grey text.
                // Showing restores imageHeight, shows the blue icon and sets blue text.
                if (ocrImageView.isShown()){
                    ocr_img_root.getLayoutParams().height = UiUtil.dp2px(this,0);
                    ocrImageView.setVisibility(View.GONE);
                    ocr_check_image.setImageResource(R.drawable.ocr_check_black);
                    ocr_check_text.setTextColor(0xff333333);
                }else {
                    ocr_img_root.getLayoutParams().height = imageHeight;
                    ocrImageView.setVisibility(View.VISIBLE);
                    ocr_check_image.setImageResource(R.drawable.ocr_check_blue);
                    ocr_check_text.setTextColor(0xff0aa1ed);
                }
                break;
            case R.id.ocr_copy:
                String str = ocr_get_text.getText().toString();
                // Empty text only shows a toast; nothing is copied.
                if (!UiUtil.isStringNull(str)){
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("Label",str);
                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(this,R.string.ocr_copy_toast,Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(this,R.string.ocr_copy_toast1,Toast.LENGTH_SHORT).show();
                }
                break;
            // Same choice as at startup: gallery for type 0, camera otherwise.
            case R.id.top_right_img:
                if (type == 0){
                    selectPic();
                }else {
                    initPermission();
                }
                break;
            case R.id.top_right_img1:
                selectPic();
                break;
            case R.id.ocr_share:
                String stext = ocr_get_text.getText().toString();
                if (!UiUtil.isStringNull(stext)){
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, stext);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(intent,"分享到"));
                }else {
                    Toast.makeText(this,R.string.ocr_copy_toast2,Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * On API 23 and later, UiUtil.initPermission decides whether the camera can start now. When it
     * returns false nothing starts here, and capture needs another tap on the camera button.
     */
    private void initPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean havePermission = UiUtil.initPermission(this,
                    android.Manifest.permission.CAMERA);
            if (havePermission) {
                startCapture();
            }
        } else {
            startCapture();
        }
    }

    /**
     * The camera writes its output to the FileUtil.getSaveFile file through the app's
     * FileProvider, with read and write grants so the camera app can write it. The
     * REQUEST_CODE_GENERAL_BASIC branch reads the same file back.
     */
    public void startCapture(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = FileProvider.getUriForFile(this, "com.qualevio.telescope.fileprovider",
                FileUtil.getSaveFile(getApplicationContext()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_GENERAL_BASIC);
    }

    private void selectPic(){
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        //设置路径
        File sd = new File(getFilesDir(),
                "images/default.jpg");
        Uri uri = FileProvider.getUriForFile(this , "com.qualevio.telescope.fileprovider", sd);
        i.setDataAndType(uri, "image/*");
        startActivityForResult(i, PHOTO_SELECT_PIC);
    }

    /**
     * Network work must stay off the main thread, so recognize runs on a new plain Thread. The
     * dialog shown here is dismissed only in the UI-thread callback inside recognize.
     */
    private void recognizeImg(final String path) {
        CommonProgressView.showProgressDialog(this,null,R.string.loading_ocr);
        new Thread() {
            @Override
            public void run() {
                recognize(path);
            }
        }.start();
    }

    /**
     * 把图片发给文字识别服务（地址为设置 ocr_url，默认本机），结果回到主线程显示
     */
    private void recognize(String path) {
        String result = null;
        HttpURLConnection conn = null;
        try {
            // The endpoint is read from settings on each call, so a changed ocr_url applies to the
            // next recognition.
            conn = (HttpURLConnection) new URL(Myapp.mSettings.getString(OCR_URL_KEY, OCR_URL)).openConnection();
            conn.setConnectTimeout(10000);
            // Connecting waits up to 10 s and each read up to 60 s. A timeout throws, which leaves
            // result null and ends in the ocr_failed toast.
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The body is the file bytes streamed in 8 KB chunks, not a multipart form.
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream os = conn.getOutputStream();
            FileInputStream fis = new FileInputStream(path);
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            fis.close();
            os.close();
            // Any status other than 200 leaves result null, just like a network error.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                InputStream is = conn.getInputStream();
                while ((len = is.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                is.close();
                result = bos.toString("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final String json = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonProgressView.dismissProgressDialog();
                if (json == null) {
                    Toast.makeText(OCRActivity.this, R.string.ocr_failed, Toast.LENGTH_SHORT).show();
                } else {
                    // A 200 response that is not valid JSON, or that lacks the expected fields,
                    // becomes empty text, not the failure toast.
                    ocrString = parserJson(json);
                    ocr_get_text.setText(ocrString);
                }
            }
        });
    }

    /**
     * Joins the "words" string of each entry in the "words_result" array, each followed by a
     * newline. For {"words_result":[{"words":"ab"},{"words":"cd"}]} the result is "ab\ncd\n".
     * Entries without "words" are skipped, and a parse error returns whatever was collected before
     * it.
     */
    private String parserJson(String ocrString){
        StringBuffer buffer = new StringBuffer();

        try {
            JSONObject object = new JSONObject(ocrString);
            if (object.has("words_result")){
                JSONArray array = object.getJSONArray("words_result");
                if (array != null && array.length()>0){
                    for (int i=0 ; i<array.length() ; ++i){
                        JSONObject temp = array.getJSONObject(i);
                        if (temp.has("words")){
                            buffer.append(temp.getString("words"));
                            buffer.append("\n");
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return buffer.toString();
    }
}
