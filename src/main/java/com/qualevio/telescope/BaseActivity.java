/*
 * Base activity for the app's screens, providing shared window helpers. `back` closes the screen
 * from a layout click. `fullscreen` toggles the status bar. `hideBottomMenu` hides the navigation
 * bar.
 */
package com.qualevio.telescope;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

/**
 * 所有页面的基类（分享弹窗除外）。顶部栏的返回箭头通过 android:onClick="back" 调用 back。
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Must stay public, return void and take one View, or the android:onClick="back" lookup fails
     * at click time.
     */
    public void back(View v) {
        finish();
    }

    /**
     * true 隐藏状态栏，false 恢复显示
     */
    public void fullscreen(boolean enable) {
        if (enable) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * 隐藏底部导航栏，系统再次显示后需重新调用
     */
    public void hideBottomMenu() {
        // This replaces all system UI visibility flags at once. It does not add to them, so any
        // flags set earlier are dropped.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
