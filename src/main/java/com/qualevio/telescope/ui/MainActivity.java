/*
 * Hosts a ViewPager tied to three bottom tabs (pages 0 to 2) and runs the startup and first-launch
 * work. onCreate must call initView before initData, because initData posts its delayed task
 * through viewPager. The protocol dialog appears on every launch until the user agrees. Agreeing
 * saves the flag and requests storage permission, and a grant with request code 0 runs initData a
 * second time. onDestroy deletes the temporary picture folder, destroys the interaction ad if one
 * exists and ends the whole process.
 */
package com.qualevio.telescope.ui;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualevio.telescope.BaseActivity;
import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.ad.AdChangeFileUtil;
import com.qualevio.telescope.ad.AdControlFileUtil;
import com.qualevio.telescope.ad.AdShowFileUtil;
import com.qualevio.telescope.ad.DYInteractionAd;
import com.qualevio.telescope.adapter.HomeBottomAdapter;
import com.qualevio.telescope.util.BitmapUtil;
import com.qualevio.telescope.util.FileUtil;
import com.qualevio.telescope.util.UiUtil;
import com.qualevio.telescope.view.CommonDialog;

import java.io.File;

public class MainActivity extends BaseActivity {

    /**
     * Created only by initAd and otherwise null, which onDestroy checks for.
     */
    private DYInteractionAd dyInteractionAd;
    /**
     * The menu item currently checked, kept so onPageSelected can uncheck it when the page
     * changes.
     */
    private MenuItem menuItem;
    private BottomNavigationView bottomNavigationView;
    private ViewPager viewPager;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Files under telescope/pic on the SD path are deleted on every exit.
        FileUtil.deleteFolder(UiUtil.getSdPath(this) + "/telescope/pic/");
        if (dyInteractionAd != null) {
            dyInteractionAd.destroyAd();
        }
        // System.exit ends the process after cleanup, so static state held elsewhere in the app
        // does not carry over to the next launch.
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        initView();
        showProtocoDialog();
        initData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 is taken as the storage request made after the user agrees; a denial is ignored
        // without any message.
        if (requestCode == 0) {
            if (UiUtil.hasAllPermissionsGranted(grantResults)) {
                initData();
            }
        }
    }

    private void showProtocoDialog() {
        // The dialog cannot be closed with back or an outside tap, so the user must choose agree
        // or not agree.
        if (!Myapp.mSettings.getBoolean(Myapp.AGREE_PROTOCO_KEY, false)) {
            final CommonDialog mConfirmClearDialog = new CommonDialog(this);
            View contentView = LayoutInflater.from(this).inflate(R.layout.protoco_layout, null);
            TextView protoco_content = contentView.findViewById(R.id.protoco_content);
            UiUtil.setTextClick(this, protoco_content);
            Button confirm = contentView.findViewById(R.id.confirm_button);
            Button cancel = contentView.findViewById(R.id.cancel_button);
            confirm.setText(R.string.agree);
            cancel.setText(R.string.not_agree);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // commit saves the flag synchronously before the permission request is made.
                    Myapp.mSettings.edit().putBoolean(Myapp.AGREE_PROTOCO_KEY, true).commit();
                    mConfirmClearDialog.dismiss();
                    UiUtil.initPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mConfirmClearDialog.dismiss();
                    // Declining closes the activity, and onDestroy then ends the process.
                    MainActivity.this.finish();
                }
            });
            mConfirmClearDialog.setContentView(contentView);
            mConfirmClearDialog.setTitle(0);
            mConfirmClearDialog.setCanceledOnTouchOutside(false);
            mConfirmClearDialog.setCancelable(false);
            mConfirmClearDialog.show();
        }
    }

    private void initData() {
        // The share-image copy runs 2 seconds later on the main thread through viewPager's
        // handler, so viewPager must already be set.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                copyFile(R.drawable.share_img, "shareimg");
            }
        }, 2000);

        // Each of the three ad helper classes gets its own downladActionSwitch call on every
        // initData run.
        AdChangeFileUtil.downladActionSwitch();
        AdControlFileUtil.downladActionSwitch();
        AdShowFileUtil.downladActionSwitch();
    }

    private void initAd() {
        dyInteractionAd = new DYInteractionAd();
        dyInteractionAd.loadAd(this);
    }

    // 分享图片不存在或距上次复制超过两天时重新生成
    private void copyFile(int resid, String fileName) {
        String sharePath = UiUtil.getSdPath(this) + "/telescope/share/";
        File file = new File(sharePath, fileName);
        // With no stored copy_time the default 0 makes the age check pass.
        if (!file.exists() || (System.currentTimeMillis() - Myapp.mSettings.getLong(Myapp.COPY_TIME, 0) > UiUtil.TWO_DAYS)) {
            // The image is decoded from the drawable and written as a PNG at quality 100. Example:
            // if the stored time is three days old, the age exceeds TWO_DAYS, so the file is
            // rewritten even though it exists.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resid);
            BitmapUtil.saveBitmap(this, bitmap, sharePath, fileName, Bitmap.CompressFormat.PNG, 100, true);
            Myapp.mSettings.edit().putLong(Myapp.COPY_TIME, System.currentTimeMillis()).commit();
        }
    }

    private void initView() {
        viewPager = findViewById(R.id.viewpager);

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Set action to perform when any menu-item is selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Tapping a tab only moves the pager. Returning false leaves the check
                        // mark to onPageSelected, so both swipes and taps update it through one
                        // path.
                        switch (item.getItemId()) {
                            case R.id.item_telescope:
                                viewPager.setCurrentItem(0);
                                break;
                            case R.id.item_info:
                                viewPager.setCurrentItem(1);
                                break;
                            case R.id.item_my:
                                viewPager.setCurrentItem(2);
                                break;
                        }
                        return false;
                    }
                });


        // Set up the ViewPager with the sections adapter.
        viewPager.setOffscreenPageLimit(3);
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild them.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On the first page change no item has been recorded yet, so the default first
                // item is unchecked instead.
                if (menuItem != null) {
                    menuItem.setChecked(false);
                } else {
                    bottomNavigationView.getMenu().getItem(0).setChecked(false);
                }
                menuItem = bottomNavigationView.getMenu().getItem(position);
                menuItem.setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        setupViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        HomeBottomAdapter adapter = new HomeBottomAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Starts on page 0, matching the first tab.
        viewPager.setCurrentItem(0);
    }

}
