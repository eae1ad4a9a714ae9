/*
 * Splash screen that lets the user in only once the stored agreement flag is set. On first run it
 * shows a non-cancelable agreement dialog. Agreeing initializes analytics, starts the countdown
 * and loads the splash ad; refusing closes the activity. When the flag is already set, the
 * countdown starts at once on mHandler and is shown in symmetry_count, which also works as a skip
 * button. The countdown end, a skip tap and a restart all go to startCheckActivity, which opens
 * MainActivity only when the flag is set.
 */
package com.qualevio.telescope.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.qualevio.telescope.BaseActivity;
import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.ad.DYSplashAd;
import com.qualevio.telescope.util.UiUtil;
import com.qualevio.telescope.view.CommonDialog;

public class StartActivity extends BaseActivity {


    private LinearLayout ad_root;
    TextView symmetry_count;

    /**
     * Decremented before each display, so the text shows 4, 3, 2, 1, 0; the tick that brings it to
     * 0 navigates instead of rescheduling.
     */
    private int count = 5;
    public static final int COUNT_KEY = 0;

    /**
     * Built with the default constructor during construction on the UI thread, so handleMessage
     * runs there and may touch views; the same handler is also passed to DYSplashAd.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case COUNT_KEY:
                    count--;
                    symmetry_count.setVisibility(View.VISIBLE);
                    symmetry_count.setText(getString(R.string.second,count));
                    // When the first tick is sent immediately, ticks arrive at 0, 1, 2, 3 and 4 s;
                    // the one at 4 s sets count to 0 and leaves the screen.
                    if(count>0){
                        sendEmptyMessageDelayed(COUNT_KEY,1000);
                    }else{
                        //倒计时结束，跳转主页
                        startCheckActivity();
                    }
                    break;
            }



        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning after the activity was stopped goes straight on (if agreed), because onStop
        // cancelled the pending ticks and nothing restarts the countdown.
        startCheckActivity();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops pending ticks so the handler cannot open MainActivity while this screen is in the
        // background.
        mHandler.removeMessages(COUNT_KEY);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_layout);

        ad_root = findViewById(R.id.ad_root);
        symmetry_count = findViewById(R.id.symmetry_count) ;
        // Hidden until the first countdown tick makes it visible, so the skip label is not shown
        // before the countdown begins.
        symmetry_count.setVisibility(View.INVISIBLE);
        symmetry_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //点了跳过
                mHandler.removeMessages(COUNT_KEY);
                // Pending ticks were removed just before, so no later tick navigates a second
                // time; without the agreement flag this call does nothing.
                startCheckActivity();
            }
        });
        showProtocoDialog();
    }

    private void initAd(){
        // Resets the static count field in DYSplashAd before each load, since static state
        // outlives earlier instances of this activity.
        DYSplashAd.count = 0;
        DYSplashAd.loadSplashAd(this, ad_root, symmetry_count, mHandler);
    }
    private void startCheckActivity(){
        //已同意协议才跳转主页
        boolean have_agree_protoco = Myapp.mSettings.getBoolean(Myapp.AGREE_PROTOCO_KEY, false);
        // Without the flag nothing happens and the user stays on this screen.
        if (have_agree_protoco) {
            Intent intent = new Intent(StartActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void showProtocoDialog(){
        boolean have_agree_protoco = Myapp.mSettings.getBoolean(Myapp.AGREE_PROTOCO_KEY, false);
        if(have_agree_protoco){
            // Already agreed: the first tick runs immediately and the ad loads alongside it.
            mHandler.sendEmptyMessage(COUNT_KEY);
            initAd();
        }else {
            final CommonDialog mConfirmClearDialog = new CommonDialog(StartActivity.this);
            View contentView = LayoutInflater.from(this).inflate(R.layout.protoco_layout, null);
            TextView content = contentView.findViewById(R.id.protoco_content);
            UiUtil.setTextClick(this,content);

            Button confirm_button = contentView.findViewById(R.id.confirm_button);
            Button cancel_button = contentView.findViewById(R.id.cancel_button);
            confirm_button.setText(R.string.agree);
            cancel_button.setText(R.string.not_agree);
            confirm_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Myapp.initRes(Myapp.mContext);
                     // commit writes synchronously, so the flag is stored before
                     // startCheckActivity reads it when the countdown ends.
                     Myapp.mSettings.edit().putBoolean(Myapp.AGREE_PROTOCO_KEY, true).commit();
                    UMConfigure.init(StartActivity.this,null,null,UMConfigure.DEVICE_TYPE_PHONE,null);
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

                    mConfirmClearDialog.dismiss();
                    // The first tick comes after 1.5 s instead of at once, so the countdown ends
                    // about 5.5 s after agreeing (1.5 + 4 × 1).
                    mHandler.sendEmptyMessageDelayed(COUNT_KEY,1500);
                    initAd();
                }
            });

            cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mConfirmClearDialog.dismiss();
                    // Refusing leaves the flag unset, so the dialog appears again on the next
                    // launch.
                    finish();
                }
            });
            mConfirmClearDialog.setContentView(contentView);
            mConfirmClearDialog.setTitle(0);
            mConfirmClearDialog.setCanceledOnTouchOutside(false);
            // Neither back nor outside taps dismiss it, so one of the two buttons must be pressed.
            mConfirmClearDialog.setCancelable(false);
            mConfirmClearDialog.show();
        }

    }
}
