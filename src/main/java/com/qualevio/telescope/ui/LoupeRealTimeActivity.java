/*
 * Runs a full-screen magnifier. A PreSurfaceView camera preview sits in preview_layout and passes
 * raw frames through onPreviewFrame into a GPUImageView, which applies the night filter. Zoom
 * levels beyond the camera's maximum are emulated by scaling captured frames into
 * preview_imageview by the factor rate. The +/- buttons, two seek bars and the refreshZoom
 * callback all call preView.setZoom and branch on its result code in the same way. Setup depends
 * on order: views are bound first, then a one-time notice dialog and the permission request gate
 * initPreView, and most camera actions do nothing until preView exists. Sensor readings from
 * GradienterSersorManager drive the small compass and level views, and screen brightness is set
 * through the shared window LayoutParams lp.
 */
package com.qualevio.telescope.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.qualevio.telescope.BaseActivity;
import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.ad.AdChangeFileUtil;
import com.qualevio.telescope.ad.AdControlFileUtil;
import com.qualevio.telescope.ad.AdShowFileUtil;
import com.qualevio.telescope.adapter.TelescopeAdapter;
import com.qualevio.telescope.minterface.BoardCallback;
import com.qualevio.telescope.minterface.ProgressInterface;
import com.qualevio.telescope.minterface.RealOcrCallback;
import com.qualevio.telescope.ui.compass.CompassActivity;
import com.qualevio.telescope.ui.gradienter.GradienterActivity;
import com.qualevio.telescope.ui.gradienter.GradienterSersorManager;
import com.qualevio.telescope.ui.gradienter.SmallGradienterView;
import com.qualevio.telescope.util.BitmapUtil;
import com.qualevio.telescope.util.UiUtil;
import com.qualevio.telescope.view.CommonDialog;
import com.qualevio.telescope.view.CompassView;
import com.qualevio.telescope.view.PreSurfaceView;
import com.qualevio.telescope.view.ProgressPopWindow;
import com.qualevio.telescope.view.TelescopePopWindow;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFalseColorFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class LoupeRealTimeActivity extends BaseActivity implements View.OnClickListener, PreSurfaceView.PreCallback,BoardCallback ,GradienterSersorManager.SersorCallback {
    private LinearLayout preview_layout;
    private ImageView preview_imageview;//预览视图
    private ImageView preview_shader;//预览仪视图
    private ImageView realtime_flashlight;//电筒
    private ImageView telescope_ka;
    /**
     * Digital magnification applied on top of hardware zoom. It stays 1 until the requested zoom
     * passes preView.getMaxZoom(), then grows by 0.1 per step above it.
     */
    private float rate = 1f;//屏幕的缩放率
    private SeekBar set_seekbar_light,set_seekbar_telescope;
    /**
     * Requested zoom level shown in text_size. It may go beyond the camera's maximum, up to twice
     * that maximum through the buttons.
     */
    private int cameraZoom = 0;//Camera的缩放倍数
    private TextView seek_zoom_light, seek_zoom_telescope;
    private ImageView text_size_jian, text_size_jia;
    private TextView text_size;
    private ImageView realtime_night;//夜视模式
    private ImageView realtime_light;//亮度调节
    private ImageView realtime_mode;//模式选择
    private PreSurfaceView preView;
    /**
     * Starts at 20, so the first automatic focus in setAutoFocus comes after 20 calls rather than
     * 40.
     */
    private int autoCount = 20;//对焦，连续输入40次调用自动对焦
    GPUImage gpuImage;
    /**
     * setNightModeByAdd only cycles through 0 and 1. Values 2 to 6 select the other false-color
     * filters in setNightMode.
     */
    private int nightMode = 0;//夜视滤镜状态：0~6
    private TextView position_n;
    private TextView position_e;
    int mSWidth;//屏幕宽度
    int mSHeight;//屏幕高度
    Window window;
    /**
     * Captured once in onCreate and changed in place by both brightness controls, so the seek bar
     * and the pop-up act on the same window attributes.
     */
    WindowManager.LayoutParams lp;//设置亮度
    private Location location;
    private GPUImageView mGPUImageView;
    private CompassView compass_view;
    private GradienterSersorManager manager;
    private SmallGradienterView shuipinyi;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(manager != null){
            manager.unregister();
        }
        if(compass_view != null){
            compass_view.recycle();
        }
    }
    @Override
    public void back(View v) {
        onBackPressed();
    }
    @Override
    public void onBackPressed() {
        finish();
        if(android.os.Build.VERSION.SDK_INT >= 27){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if(android.os.Build.VERSION.SDK_INT >= 27){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getScreenWidthHeight();
        setFullScreen();
        setContentView(R.layout.loupe_realtime_layout);
        window = getWindow();
        lp = window.getAttributes();
        gpuImage = new GPUImage(this);
        // Re-arms the rewarded-video gate in the zoom-in button for this screen, since the static
        // counter would otherwise keep its value from an earlier instance.
        LoupeRealTimeActivity.lookVideoAdCount = 0;
        initView();
        showProtocoDialog();
        getSensor(this);
    }
    /**
     * Uses a saved flag so the notice is shown only once. When the flag is set, the preview starts
     * right away, even without camera permission after a toast. Otherwise a non-cancelable dialog
     * waits for its confirm button, which saves the flag, starts the permission request and closes
     * the dialog.
     */
    private void showProtocoDialog() {
        if(Myapp.mSettings.getBoolean(Myapp.HAVE_REQUEST_PERMISSION,false)){
            if(!UiUtil.havePermission(this, Manifest.permission.CAMERA)){
                Toast.makeText(this, R.string.permission_no, Toast.LENGTH_SHORT).show();
            }
            initPreView();
            initNetData();
        }else{
            final CommonDialog mConfirmClearDialog = new CommonDialog(this);
            View contentView = LayoutInflater.from(this).inflate(R.layout.protoco_layout,null);
            ((TextView)contentView.findViewById(R.id.protoco_title)).setText(R.string.get_permission_title);
            TextView tv = contentView.findViewById(R.id.protoco_content);
            tv.setText(R.string.get_permission);
            tv.setMovementMethod(ScrollingMovementMethod.getInstance());
            Button confirm = contentView.findViewById(R.id.confirm_button);
            Button cancel = contentView.findViewById(R.id.cancel_button);
            cancel.setVisibility(View.GONE);
            confirm.setText(R.string.iknow);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit() writes synchronously, so the flag is stored before
                    // onRequestPermissionsResult can call showProtocoDialog again, and that second
                    // call takes the first branch.
                    Myapp.mSettings.edit().putBoolean(Myapp.HAVE_REQUEST_PERMISSION, true).commit();
                    initPermission();
                    mConfirmClearDialog.dismiss();
                }
            });
            mConfirmClearDialog.setContentView(contentView);
            mConfirmClearDialog.setTitle(0);
            mConfirmClearDialog.setCanceledOnTouchOutside(false);
            mConfirmClearDialog.setCancelable(false);
            mConfirmClearDialog.show();
        }
    }
    /**
     * Sizes the filtered view with the height-to-width ratio from Myapp; for example, height 1080
     * and width 1920 give 0.5625. It renders continuously so each frame pushed by onPreviewFrame
     * is drawn, and it applies the current nightMode filter now that the view is bound.
     */
    private void initGPUImageView() {
        mGPUImageView = findViewById(R.id.gpuimage);
        float temprate = Myapp.getmSHeight()*1.0f/Myapp.getmSWidth();
        mGPUImageView.setRatio(temprate);
        mGPUImageView.setRenderMode(GPUImageView.RENDERMODE_CONTINUOUSLY);
        mGPUImageView.setOnClickListener(this);
        setNightMode();
    }
    /**
     * Unregisters any earlier manager first, because this runs again from
     * onRequestPermissionsResult and two live managers would both call refreshData.
     */
    private void getSensor(Context context) {
        if(manager != null){
            manager.unregister();
        }
        manager = new GradienterSersorManager(context,this);
        manager.initSersor();

    }
    /*
     * 设置夜间模式
     * */
    private void setNightModeByAdd() {
        // Toggles between 0 and 1: from 1 the value becomes 2, which is above 1 and wraps to 0.
        nightMode++;
        if(nightMode > 1){
            nightMode = 0;
        }
        setNightMode();
    }
    private void setNightMode() {
        // Returns until initGPUImageView has bound the view. initGPUImageView calls this method
        // itself, so the stored mode is applied then.
        if(mGPUImageView == null){
            return;
        }
        switch (nightMode) {
            case 0:
                mGPUImageView.setFilter(new GPUImageFilter());
                break;
            case 1:
                // GPUImageFalseColorFilter maps dark pixels toward the first RGB triple and bright
                // pixels toward the second, so this case renders the image from near-black to
                // bright green.
                mGPUImageView.setFilter(new GPUImageFalseColorFilter(0, 0.1f, 0, 0, 1, 0));
                break;
            case 2:
                mGPUImageView.setFilter(new GPUImageFalseColorFilter(0, 0, 0.1f, 0, 0, 1));
                break;
            case 3:
                mGPUImageView.setFilter(new GPUImageFalseColorFilter(0.1f, 0, 0, 1, 0, 0));
                break;
            case 4:
                mGPUImageView.setFilter(new GPUImageFalseColorFilter(0.1f, 0.1f, 0, 1, 1, 0));
                break;
            case 5:
                mGPUImageView.setFilter(new GPUImageFalseColorFilter(0.1f, 0, 0.1f, 1, 0, 1));
                break;
            case 6:
                mGPUImageView.setFilter(new GPUImageFalseColorFilter(0, 0.1f, 0.1f, 0, 1, 1));
                break;
            default:
                break;
        }

    }

    /**
     * Hides the navigation bar again whenever system UI visibility changes, for example after a
     * swipe reveals it.
     */
    private void setFullScreen() {
        fullscreen(true);
        hideBottomMenu();
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        hideBottomMenu();
                    }
                });
    }

    /**
     * Reads the default display's pixel size into mSWidth and mSHeight.
     */
    private void getScreenWidthHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        mSWidth = dm.widthPixels;
        mSHeight = dm.heightPixels;
    }

    /**
     * Binds views and listeners. It runs again after permissions are granted, and each call
     * replaces the listeners. setBoard is called only after preview_shader is bound, to show the
     * frame chosen in TelescopeAdapter.
     */
    private void initView() {
        preview_layout = findViewById(R.id.preview_layout);
        preview_layout.setOnClickListener(this);
        preview_imageview = findViewById(R.id.preview_imageview);
        preview_imageview.setOnClickListener(this);
        preview_shader = findViewById(R.id.preview_shader);
        realtime_flashlight = findViewById(R.id.realtime_flashlight);
        telescope_ka = findViewById(R.id.telescope_ka);
        setBoard(TelescopeAdapter.selectPos);
        set_seekbar_light = findViewById(R.id.set_seekbar_light);
        set_seekbar_telescope = findViewById(R.id.set_seekbar_telescope);
        seek_zoom_light = findViewById(R.id.seek_zoom_light);
        seek_zoom_telescope = findViewById(R.id.seek_zoom_telescope);
        text_size_jian = findViewById(R.id.text_size_jian);
        text_size_jia = findViewById(R.id.text_size_jia);
        text_size = findViewById(R.id.text_size);
        text_size.setText(cameraZoom + "");
        text_size_jian.setOnClickListener(this);
        text_size_jia.setOnClickListener(this);
        realtime_night = findViewById(R.id.realtime_night);
        realtime_night.setOnClickListener(this);
        realtime_light = findViewById(R.id.realtime_light);
        realtime_light.setOnClickListener(this);
        realtime_mode = findViewById(R.id.realtime_mode);
        realtime_mode.setOnClickListener(this);
        position_n = findViewById(R.id.position_n);
        position_e = findViewById(R.id.position_e);
        position_n.setOnClickListener(this);
        position_e.setOnClickListener(this);
        findViewById(R.id.my_icon).setOnClickListener(this);
        compass_view = findViewById(R.id.compass_view);
        compass_view.setOnClickListener(this);
        shuipinyi = findViewById(R.id.shuipinyi);
        shuipinyi.setOnClickListener(this);
        set_seekbar_telescope.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(preView == null){
                    return;
                }
                // Only user drags change zoom, so programmatic progress changes leave the camera
                // alone.
                if(fromUser){
                    // Multiplies before the integer division: max zoom 60 and progress 500 give
                    // 60*500/1000 = 30, whereas dividing first would give 0 for any progress under
                    // 1000.
                    int zoom = preView.getMaxZoom() * progress/1000;
                    int result = preView.setZoom(zoom);
                    seek_zoom_telescope.setText("" + zoom);
                    // Result 0 hides the digital overlay and resets rate. Result 1 reports a
                    // camera failure and leaves the state unchanged. Any other value shows the
                    // overlay and computes rate.
                    if (result == 0) {
                        preview_imageview.setVisibility(View.INVISIBLE);
                        rate = 1f;
                    } else if (result == 1) {
                        Toast.makeText(LoupeRealTimeActivity.this, R.string.create_camera_failed2, Toast.LENGTH_SHORT).show();
                    } else {
                        preview_imageview.setVisibility(View.VISIBLE);
                        if (zoom > preView.getMaxZoom()) {
                            rate = 1f + (zoom - preView.getMaxZoom()) * 1f / 10;
                        } else {
                            rate = 1f;
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Set before the listener is attached, so this initial value does not change the window
        // brightness.
        set_seekbar_light.setProgress(20);
        set_seekbar_light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//亮度调节
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to the 0 to 1 brightness range; for example, 20 becomes 0.2.
                lp.screenBrightness = progress*1.0f/100;
                window.setAttributes(lp);
                seek_zoom_light.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        initRateSeekbar();
    }

    private void initRateSeekbar() {
        seekbar_rate = findViewById(R.id.seekbar_rate);
        seekbar_rate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("xcf", "---------------i:" + progress);
                // Each move counts toward autofocus through setAutoFocus before the new zoom is
                // applied.
                if (preView != null) {
                    setAutoFocus();
                    adjustZoom(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Runs once, guarded by haveSetRateSeekbar. The maximum is twice the hardware
                // maximum, so 60 gives 120 and the upper half is reached by digital scaling.
                if(preView == null || haveSetRateSeekbar){
                    return;
                }
                //第一次滑动时更新最大值
                int maxZoom = 200;//默认设置最大200
                int tempMax = preView.getMaxZoom();
                if(tempMax > 0){
                    maxZoom = tempMax*2;
                }
                seekbar_rate.setMax(maxZoom);
                haveSetRateSeekbar = true;

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Shared by the rate seek bar and the ka toggle. With a hardware maximum of 60 and cameraZoom
     * 75, the last branch gives rate 1 + 15/10 = 2.5.
     */
    private void adjustZoom(int i) {
        cameraZoom = i;
        int result = preView.setZoom(cameraZoom);
        text_size.setText("" + cameraZoom);
        if (result == 0) {
            preview_imageview.setVisibility(View.INVISIBLE);
            rate = 1f;
        } else if (result == 1) {
            Toast.makeText(LoupeRealTimeActivity.this, R.string.create_camera_failed2, Toast.LENGTH_SHORT).show();
        } else {
            preview_imageview.setVisibility(View.VISIBLE);
            if (cameraZoom > preView.getMaxZoom()) {
                rate = 1f + (cameraZoom - preView.getMaxZoom()) * 1f / 10;
            } else {
                rate = 1f;
            }
        }
    }
    /*
     * 申请权限之后的操作
     * */
    private void initPermission() {
        // On API 23 and later, nothing starts here when the check reports missing permissions. In
        // that case the preview is built from onRequestPermissionsResult once every permission is
        // granted.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean havePermission = UiUtil.checkAndRequestPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.CAMERA});
            if (havePermission) {//原生6.0，有权限
                initPreView();
                initNetData();
            }
        } else {
            initPreView();
            initNetData();
        }
    }
    /*
     * 如下功能需要访问网络
     * */
    private void initNetData(){
        AdShowFileUtil.downladActionSwitch();
        AdControlFileUtil.downladActionSwitch();
        AdChangeFileUtil.downladActionSwitch();
        initAd();
    }
    private void initAd(){
        if(UiUtil.isMoreTwoDay() && !"xiaomi".equals(UiUtil.getChannelName(this))){//启动APP2天后
            long oldTime = Myapp.mSettings.getLong("showadtime",0);
            if(System.currentTimeMillis() - oldTime > 12*3600*1000){
            }
        }
    }

    /**
     * Creates a new PreSurfaceView with this activity as its callback, and removeAllViews keeps
     * repeated calls from stacking previews. Coordinates are written only when a last known
     * location exists, with latitude in position_n and longitude in position_e.
     */
    private void initPreView() {
        preView = new PreSurfaceView(this, this);
        preView.setPreviewCallback(true);
        preview_layout.removeAllViews();
        preview_layout.addView(preView);
        location = UiUtil.getLastKnownLocation(this);
        if(location != null) {
            position_n.setText(UiUtil.convertToSexagesimal(location.getLatitude(),false));
            position_e.setText(UiUtil.convertToSexagesimal(location.getLongitude(),true));
        }
        initGPUImageView();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A full grant rebuilds the screen in order: initView, then showProtocoDialog, which now
        // finds the saved flag and starts the preview, then the sensors. Any denial shows a toast,
        // and this path creates no preview.
        if (requestCode == UiUtil.PERMISSIONS_REQUEST_CODE && UiUtil.hasAllPermissionsGranted(grantResults)) {//添加的权限全部授予了
            initView();
            showProtocoDialog();
            getSensor(this);
        } else {//有一个权限没有通过，请求失败
            Toast.makeText(this, R.string.no_permission, Toast.LENGTH_SHORT).show();
            initAd();
        }
    }
    /**
     * Brightness on a 0 to 100 scale, handed to the brightness pop-up as its starting value.
     */
    int value;
    /*
     * duoban选择
     * */
    int[] boardId = { R.drawable.board0,R.drawable.board1,R.drawable.board2,R.drawable.board3,R.drawable.board4
                    ,R.drawable.board5,R.drawable.board6,R.drawable.board7,R.drawable.board8,R.drawable.board9,};
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gpuimage:
            case R.id.preview_imageview:
                if (preView != null) {
                    // Tapping the preview or the filtered view restarts the camera and then
                    // refocuses it.
                    preView.reStartCamera();//重新初始化相机
                    preView.setAutoFocus();
                }
                break;
            case R.id.telescope_ka:
                if (preView != null) {
                    // ka returns the new on state. When it switches off, the stored cameraZoom is
                    // applied again through adjustZoom.
                    boolean haveKa = preView.ka();
                    if (haveKa) {
                        telescope_ka.setImageResource(R.drawable.loupe_ka_select);
                    } else {
                        telescope_ka.setImageResource(R.drawable.loupe_ka);
                        adjustZoom(cameraZoom);
                    }
                } else {
                    Toast.makeText(this, R.string.create_camera_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.realtime_flashlight:
                if (preView != null) {
                    boolean isTorch = preView.optFlashLight();
                    if (isTorch) {
                        realtime_flashlight.setImageResource(R.drawable.flashlight_light);
                    } else {
                        realtime_flashlight.setImageResource(R.drawable.flashlight_dim);
                    }
                } else {
                    Toast.makeText(this, R.string.create_camera_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.camera_switch:
                if (preView != null) {
                    preView.change();
                } else {
                    Toast.makeText(this, R.string.camera_switch_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.shuipinyi:
                startActivity(new Intent(this,GradienterActivity.class));
                MobclickAgent.onEvent(this,"func_use","水平仪");
                break;
            case R.id.compass_view:
                startActivity(new Intent(this,CompassActivity.class));
                MobclickAgent.onEvent(this,"func_use","指南针");
                break;
            case R.id.my_icon:
                startActivity(new Intent(this,MyActivity.class));
                break;
            case R.id.position_n:
            case R.id.position_e:
                startActivity(new Intent(this,CompassActivity.class));
                break;
            case R.id.realtime_night:
                setNightModeByAdd();
                MobclickAgent.onEvent(this,"func_use","夜视模式");
                break;
            case R.id.realtime_light:
                // A negative screenBrightness means the window follows the system setting, so the
                // pop-up starts at 20. Otherwise, for example, 0.35 becomes 35.
                if(lp.screenBrightness < 0){
                    value = 20;
                }else{
                    value = (int) (lp.screenBrightness*100);
                }
                ProgressPopWindow popWindow = new ProgressPopWindow(this,new ProgressInterface() {
                    @Override
                    public void setValue(int value) {
                        lp.screenBrightness = value*1.0f/100;
                        window.setAttributes(lp);
                    }
                },value);
                popWindow.show(realtime_light,realtime_light);
                MobclickAgent.onEvent(this,"func_use","调节亮度");
                break;
            case R.id.realtime_mode:
                new TelescopePopWindow(this,this).show(realtime_mode);
                break;
            case R.id.realtime_ocr:
                if(preView != null){
                    // savePicture hands the saved file path to RealOcrCallback, and OCRActivity is
                    // then opened with type 1 and that path.
                    preView.savePicture(new RealOcrCallback() {
                        @Override
                        public void ocrPath(String ocrPath) {
                            Intent ocrIntent = new Intent(LoupeRealTimeActivity.this,OCRActivity.class);
                            ocrIntent.putExtra("type",1);
                            ocrIntent.putExtra("path",ocrPath);
                            startActivity(ocrIntent);
                        }
                    });
                }else{
                    Toast.makeText(this, R.string.no_permission1, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.text_size_jian:
                // Steps down by 2 and clamps at 0, then handles the setZoom result the same way as
                // adjustZoom.
                if (preView != null) {
                    setAutoFocus();
                    cameraZoom -= 2;
                    if (cameraZoom < 0) {
                        cameraZoom = 0;
                    }
                    int result = preView.setZoom(cameraZoom);
                    text_size.setText("" + cameraZoom);
                    if (result == 0) {
                        preview_imageview.setVisibility(View.INVISIBLE);
                        rate = 1f;
                    } else if (result == 1) {
                        Toast.makeText(this, R.string.create_camera_failed2, Toast.LENGTH_SHORT).show();
                    } else {
                        preview_imageview.setVisibility(View.VISIBLE);
                        if (cameraZoom > preView.getMaxZoom()) {
                            rate = 1f + (cameraZoom - preView.getMaxZoom()) * 1f / 10;
                        } else {
                            rate = 1f;
                        }
                    }

                }
                break;
            case R.id.text_size_jia:
                if (preView != null) {
                    setAutoFocus();
                    // The upper bound is twice the camera's maximum, or 200 when the camera
                    // reports 0 or less.
                    int maxZoom = 200;//默认设置最大200
                    int tempMax = preView.getMaxZoom();
                    if(tempMax > 0){
                        maxZoom = tempMax*2;
                    }
                    // limitMax is the largest even value not above the hardware maximum, which the
                    // 2-step zoom lands on exactly; a maximum of 59 gives 58. At that level, with
                    // lookVideoAdCount still 0 and ads enabled, the tap only shows a toast and the
                    // zoom stays where it is.
                    int limitMax = 0;
                    if(tempMax%2 == 0){
                        limitMax = tempMax;
                    }else{
                        limitMax = tempMax - 1;
                    }
                    if(cameraZoom == limitMax && lookVideoAdCount == 0){
                        if(AdShowFileUtil.isShowAd()) {
                            Toast.makeText(this,R.string.look_video,Toast.LENGTH_SHORT).show();
                            MobclickAgent.onEvent(this,"func_use","满足激励条件");
                            return;
                        }
                    }
                    // With a hardware maximum of 60 the cap is 120, so 118 steps to 120, and a
                    // further tap is clamped back to 120 with the max-zoom toast.
                    cameraZoom += 2;
                    if (cameraZoom> maxZoom) {
                        cameraZoom = maxZoom;
                        Toast.makeText(this, R.string.max_zoom,Toast.LENGTH_SHORT).show();
                    }
                    int result = preView.setZoom(cameraZoom);
                    text_size.setText("" + cameraZoom);
                    if (result == 0) {
                        preview_imageview.setVisibility(View.INVISIBLE);
                        rate = 1f;
                    } else if (result == 1) {
                        Toast.makeText(this, R.string.create_camera_failed2, Toast.LENGTH_SHORT).show();
                    } else {
                        preview_imageview.setVisibility(View.VISIBLE);
                        if (cameraZoom > preView.getMaxZoom()) {
                            rate = 1f + (cameraZoom - preView.getMaxZoom()) * 1f / 10;
                        } else {
                            rate = 1f;
                        }
                    }

                }
                break;
        }
    }

    /**
     * Reapplies zoom when PreSurfaceView calls refreshZoom. cameraZoom is clamped to the hardware
     * maximum while rate is left unchanged, so digital scaling carries on. It also resets the
     * focus counter and focuses immediately.
     */
    private void reInit() {
        if (preView != null) {
            autoCount = 0;
            if (cameraZoom > preView.getMaxZoom()) {
                preView.setZoom(preView.getMaxZoom());
            } else {
                preView.setZoom(cameraZoom);
            }
            preView.setAutoFocus();
        }
    }

    private void setAutoFocus() {
        // Triggers real autofocus on every 40th call, and the counter restarts at 0 after each
        // focus.
        autoCount++;
        if (preView != null && autoCount >= 40) {
            autoCount = 0;
            preView.setAutoFocus();
        }
    }

    /**
     * 处理Camera数据并绘制到预览视图中
     */
    @Override
    public void refreshView(Bitmap bitmap) {
        // Scales only when rate is above 1: the scaled bitmap is passed through gpuImage and the
        // result from getBitmapWithFilterApplied is shown. At rate 1 the bitmap is shown as given.
        if (rate > 1f) {
            bitmap = BitmapUtil.scaleBitmap(bitmap, rate);
            gpuImage.setImage(bitmap);
            bitmap = gpuImage.getBitmapWithFilterApplied();
        }
        preview_imageview.setImageBitmap(bitmap);
    }
    /**
     * Static, so it outlives a single activity instance. The zoom-in button shows the video prompt
     * only while it is 0.
     */
    public static int lookVideoAdCount = 0;//激励广告显示后不再显示

    @Override
    public void refreshZoom() {
        reInit();
    }

    private SeekBar seekbar_rate;
    /**
     * Set after the first touch has fixed the rate seek bar's maximum.
     */
    private boolean haveSetRateSeekbar = false;
    @Override
    public void onPreviewFrame(byte[] input, int width, int height) {
        // Each raw frame goes to the GPUImageView for filtered display. When digital zoom is
        // active, the rendered frame is captured, scaled by rate and shown in preview_imageview.
        if(mGPUImageView != null){
            mGPUImageView.updatePreviewFrame(input,width,height);
            if (rate > 1f) {
                try {
                    Bitmap bitmap = BitmapUtil.scaleBitmap(mGPUImageView.capture(), rate);
                    preview_imageview.setImageBitmap(bitmap);
                } catch (InterruptedException e) {
                    // If the capture is interrupted, this frame is skipped and preview_imageview
                    // keeps its previous image.
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void setBoard(int pos) {
        Log.i("xcf","-------setBoard-----pos:" + pos);
        // A pos outside 0 to 9 throws ArrayIndexOutOfBoundsException from the boardId lookup.
        preview_shader.setBackground(getDrawable(boardId[pos]));//duoban
    }

    @Override
    public void refreshData(float xValue, float yValue, float zValue) {
        // xValue, truncated to an int, becomes the compass reading, while zValue and the negated
        // yValue position the level's bubble. Each view is invalidated so it redraws with the new
        // values.
        compass_view.setValue((int)xValue);
        compass_view.invalidate();

        shuipinyi.setYZValue(zValue,-yValue);
        shuipinyi.invalidate();

    }
}
