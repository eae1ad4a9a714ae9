/*
 * Configures a screen magnifier that runs as FloatService in an overlay, and starts or stops that
 * service. Magnifier size and zoom live in static fields on PathView, so the seek bars here write
 * values the service side can read without any message. Releasing a bar sends another start
 * command if the service is running. Starting the service needs overlay permission first and then
 * screen-capture consent, whose MediaProjection is stored in Myapp before the service starts.
 * FloatService.isStart decides whether the main button reads open or close.
 */
package com.qualevio.telescope.ui;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevio.telescope.BaseActivity;
import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.screenpick.FloatService;
import com.qualevio.telescope.screenpick.PathView;
import com.qualevio.telescope.util.AccessibilityUtil;
import com.qualevio.telescope.util.UiUtil;

import java.text.DecimalFormat;

/**
 * 屏幕显微镜
 */

public class LoupeScreenActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the screen-capture consent dialog, matched in onActivityResult.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    TextView open;
    TextView xuanfu_open;
    TextView capture_open;
    private MediaProjectionManager mMediaProjectionManager;

    SeekBar sizeSeekbar;
    SeekBar rateSeekbar;

    TextView seek_zoom_size;
    TextView seek_zoom_rate;
    DecimalFormat format;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_layout);
        format = new DecimalFormat("0.0");
        initView();
    }

    private void initView() {
        TextView top_title = findViewById(R.id.top_title);
        top_title.setText(R.string.screen_telescope);
        View xuanfu_layout = findViewById(R.id.xuanfu_layout);
        xuanfu_layout.setOnClickListener(this);
        xuanfu_open = xuanfu_layout.findViewById(R.id.xuanfu_open);
        open = findViewById(R.id.open);
        open.setOnClickListener(this);
        // The button label reflects whether the service is already running when this screen opens.
        if (FloatService.isStart) {
            open.setText(R.string.close_btn_str);
        } else {
            open.setText(R.string.open_btn_str);
        }

        sizeSeekbar = findViewById(R.id.set_seekbar_size);
        // Same scheme as the picture magnifier but with a 50 dp offset: progress 0 means a 50 dp
        // radius. The label shows the diameter in pixels.
        sizeSeekbar.setProgress(UiUtil.px2dp(Myapp.mContext, PathView.RADIUS) - 50);
        seek_zoom_size = findViewById(R.id.seek_zoom_size);
        seek_zoom_size.setText(""+PathView.RADIUS*2);
        rateSeekbar = findViewById(R.id.set_seekbar_rate);
        // The value is rounded rather than truncated, so a factor of 1.25 starts at progress 8.
        rateSeekbar.setProgress((int) Math.round((PathView.factor - 0.5) * 10));
        seek_zoom_rate = findViewById(R.id.seek_zoom_rate);
        seek_zoom_rate.setText(format.format(PathView.factor));
        sizeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PathView.RADIUS = UiUtil.dp2px(Myapp.mContext, progress + 50);
                seek_zoom_size.setText(""+PathView.RADIUS*2);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Values change live while dragging, but the running service is only notified on
            // release. startService on a running service delivers another start command rather
            // than creating a second instance.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (FloatService.isStart) {
                    startService(new Intent(LoupeScreenActivity.this, FloatService.class));
                }
            }
        });

        rateSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Progress p gives factor p / 10 + 0.5; for example, 10 gives 1.5.
                PathView.factor = (progress * 1.0f) / 10 + 0.5f;
                seek_zoom_rate.setText(format.format(PathView.factor));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (FloatService.isStart) {
                    startService(new Intent(LoupeScreenActivity.this, FloatService.class));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume updates the label after the user returns from the overlay
        // settings screen.
        setXuanfuOpen();
    }

    private void setXuanfuOpen() {
        // The check runs 800 ms after resume rather than immediately.
        xuanfu_open.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AccessibilityUtil.checkOverlaysPermission(LoupeScreenActivity.this)) {
                    xuanfu_open.setText(R.string.open_str);
                    xuanfu_open.setTextColor(getResources().getColor(R.color.color_0aa1ed));
                } else {
                    xuanfu_open.setText(R.string.close_str);
                    xuanfu_open.setTextColor(getResources().getColor(R.color.color_777));
                }
            }
        }, 800);
    }

    private void startLoupe() {
        startService(new Intent(this, FloatService.class));
        open.setText(R.string.close_btn_str);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.xuanfu_layout:
                // Without overlay permission, this row sends the user to request it; with it, the
                // row only shows a toast confirming the permission is already granted.
                if (!AccessibilityUtil.checkOverlaysPermission(this)) {
                    AccessibilityUtil.applyOverlays(this);
                } else {
                    Toast.makeText(this, R.string.have_xuanfu, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.open:
                // Screen capture needs the overlay permission first. When the service is not
                // running, the system capture-consent dialog is launched, and the service starts
                // only from onActivityResult.
                if (AccessibilityUtil.checkOverlaysPermission(this)) {
                    if (!FloatService.isStart) {
                        mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
                    } else {
                        // Stopping resets the label directly here.
                        stopService(new Intent(this, FloatService.class));
                        open.setText(R.string.open_btn_str);
                    }
                } else {
                    Toast.makeText(this, R.string.xuanfu_jiepin, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If consent is denied, the service stays stopped and the label is unchanged.
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode == RESULT_OK) {
                // 获取截屏权限
                mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // The projection is kept in a static field on Myapp rather than passed in the
                // start intent.
                Myapp.mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
                // startLoupe also switches the label to close.
                startLoupe();
            }
        }
    }

    private void jumpHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }
}
