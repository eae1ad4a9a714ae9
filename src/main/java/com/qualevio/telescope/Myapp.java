/*
 * Sets up the app once per process: it records the screen size, version name, application context
 * and default preferences in static fields for the rest of the app to read. It then
 * pre-initialises the analytics SDK. Only when the saved agreement flag is true does it start the
 * ad SDK and fully initialise analytics. The order in onCreate matters, because getAppVersionName
 * and the ad file utilities read mContext and fail to work until it has been assigned.
 */
package com.qualevio.telescope;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Iterator;
import java.util.List;

public class Myapp extends Application {
    public static final String HAVE_REQUEST_PERMISSION = "have_request_permission";
    public static final String HAVE_REQUEST_PERMISSION1 = "have_request_permission1";
    public static final String COPY_TIME = "copy_time";
    public static MediaProjection mMediaProjection;
    public static SharedPreferences mSettings;
    /**
     * Application context assigned first in onCreate; getAppVersionName and the ad file utilities
     * read it, so they work only after that assignment.
     */
    public static Context mContext;
    public static String currVersion = "";
    /**
     * Screen size in pixels, 0 until onCreate has run getScreenWidthHeight.
     */
    private static int mSWidth = 0;
    private static int mSHeight = 0;

    public static int getmSWidth() {
        return mSWidth;
    }

    public static int getmSHeight() {
        return mSHeight;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so classes in secondary dex files can be loaded by onCreate and the
        // SDK setup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this.getApplicationContext();

        getScreenWidthHeight();

        // Depends on mContext having been set just above; if the lookup fails this stays an empty
        // string.
        currVersion = getAppVersionName();

        mSettings = PreferenceManager.getDefaultSharedPreferences(this);

        // Analytics pre-initialisation runs on every start, while the full init in initRes waits
        // for the flag saved under AGREE_PROTOCO_KEY, which reads false on a first launch.
        UMConfigure.preInit(this, null, null);
        if (mSettings.getBoolean(AGREE_PROTOCO_KEY, false)) {
            initRes(this);
        }
    }

    /**
     * Starts the ad SDK and then fully initialises analytics for a phone device type with
     * automatic page collection; it is static and takes any Context, so it can be called outside
     * onCreate.
     */
    public static void initRes(Context context) {
        //穿山甲广告
        initDYAD(context);
        //初始化友盟
        UMConfigure.init(context, null, null, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    public static final String AGREE_PROTOCO_KEY = "agree_protoco_key";

    private static void initDYAD(Context context) {
        // Initialisation is asynchronous, so the outcome arrives only through the callback below,
        // which just logs the success state or the failure code and message, with no retry.
        TTAdSdk.init(context, new TTAdConfig.Builder()
                .appId("5346924")
                .useTextureView(true) //使用TextureView控件播放视频
                .appName(APP_NAME)//填写自己的名字
                .titleBarTheme(1)
                .allowShowNotify(false) //是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(false) //是否在锁屏场景支持展示广告落地页
                .debug(BuildConfig.DEBUG)
                .directDownloadNetworkType() //允许直接下载的网络状态集合
                .supportMultiProcess(true)//是否支持多进程，true支持
                .asyncInit(true)  //是否异步初始化pangle
                .build(), new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                Log.i("xcf", "-------success----" + TTAdSdk.isInitSuccess());
            }

            @Override
            public void fail(int code, String msg) {
                Log.i("xcf", "-------fail----i:" + code + "s:" + msg);

            }
        });
    }

    private static final String APP_NAME = "高清望远镜";

    /**
     * 获取进程号对应的进程名
     *
     * @param context
     * @return 进程名
     */
    private static String getProcessName(Context context) {
        String processName = null;

        if (context != null) {
            ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            // 获取正在运行的进程列表
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> i = runningProcesses.iterator();
            while (i.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = i.next();
                if (info.pid == Process.myPid()) {
                    processName = info.processName;
                    break;
                }
            }
        }
        return processName;
    }

    /**
     * Reads the versionName of this package through mContext; a null or empty name and any lookup
     * exception both give an empty string.
     */
    public static String getAppVersionName() {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = Myapp.mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(Myapp.mContext.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * Fills a DisplayMetrics from the default display and stores its width and height in pixels in
     * the static fields behind getmSWidth and getmSHeight.
     */
    private void getScreenWidthHeight() {

        DisplayMetrics dm = new DisplayMetrics();
        //获取屏幕信息
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        mSWidth = dm.widthPixels;
        mSHeight = dm.heightPixels;
    }

}
