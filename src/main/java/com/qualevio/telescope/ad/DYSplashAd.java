/*
 * Loads a splash-screen ad from the bytedance SDK into a container view and then moves on to
 * MainActivity. The four-argument loadSplashAd checks the AdCountControl gate and chooses one of
 * two code IDs from the parity of the current millisecond. The five-argument overload sizes the
 * request to the screen and asks the SDK with a 3500 ms timeout, retrying once with the other ID
 * on an error or timeout. On success it hides the skip text, cancels the StartActivity countdown
 * messages and shows the ad view. A skip, a time-over or an unusable view starts MainActivity and
 * finishes the current activity.
 */
package com.qualevio.telescope.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.qualevio.telescope.ui.MainActivity;
import com.qualevio.telescope.ui.StartActivity;

public class DYSplashAd {

    /**
     * Static and never reset in this class, so errors and timeouts share one retry across every
     * splash load in the process.
     */
    public static int count = 0;

    public static void loadSplashAd(Context context, ViewGroup adContainer,TextView skipContainer,Handler mHandler) {
        if (!AdCountControl.get().isLoadAd((Activity) context)) {
            return;
        }
        String codeId = "YOUR_SPLASH_CODE_ID_1";
        long time = System.currentTimeMillis();
        // An even millisecond keeps ID_1, while an odd one, such as a time ending in 7, picks
        // ID_2.
        if (time % 2 == 1) {
            codeId = "YOUR_SPLASH_CODE_ID_2";
        }
        loadSplashAd(context,adContainer,skipContainer,mHandler,codeId);
    }

    /**
     * Any ID other than ID_1 maps to ID_1.
     */
    private static String getOtherId(String codeId){
        if ("YOUR_SPLASH_CODE_ID_1".equals(codeId)){
            return "YOUR_SPLASH_CODE_ID_2";
        }else {
            return "YOUR_SPLASH_CODE_ID_1";
        }
    }

    public static void loadSplashAd(final Context context, final ViewGroup adContainer, final TextView skipContainer, final Handler mHandler,final String codeId) {
        //获取当前设备屏幕宽高
        DisplayMetrics dm = new DisplayMetrics();
        // Reads the default display's pixel size so the requested image matches the full screen.
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = manager.getDefaultDisplay();
        defaultDisplay.getMetrics(dm);
        int mWidth = dm.widthPixels;
        int mHeight = dm.heightPixels;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(mWidth,mHeight)
                .build();
        //创建开屏广告加载监听
        TTAdNative.SplashAdListener splashAdListener = new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int i, String s) {
                Log.d("xcf", "onError:" + s + "," + "i" + i);
                // Trace: with count at 0 the other ID is tried and count becomes 1, and any later
                // error or timeout does nothing.
                if (count < 1) {
                    count++;
                    loadSplashAd(context,adContainer,skipContainer,mHandler,getOtherId(codeId));
                }
            }

            @Override
            public void onTimeout() {
                Log.d("xcf", "onTimeout");
                // Shares the same counter as onError, so an error followed by a timeout still
                // gives only one retry.
                if (count < 1) {
                    count++;
                    loadSplashAd(context,adContainer,skipContainer,mHandler,getOtherId(codeId));
                }
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d("xcf", "开屏广告请求成功");
                // A null ad returns without hiding the skip text or touching the handler, so the
                // countdown keeps running.
                if (ad == null) {
                    return;
                }else {
                    // Runs getNetTime before the view is checked, so it also runs when the code
                    // falls through to MainActivity.
                    AdCountControl.get().getNetTime((Activity) context);
                    skipContainer.setVisibility(View.INVISIBLE);
                    // Drops the countdown's pending ticks once an ad has arrived.
                    mHandler.removeMessages(StartActivity.COUNT_KEY);
                }
                View view = ad.getSplashView();
                // The view is added only if it exists, the container exists and the activity is
                // not finishing, and otherwise control goes straight to MainActivity.
                if (view != null && adContainer != null && !((Activity) context).isFinishing()) {
                    adContainer.removeAllViews();
                    adContainer.addView(view);
                }else {
                    startCheckActivity((Activity) context);
                }
                //设置广告互动监听回调
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int i) {
                        Log.d("xcf", "onAdClicked");
                    }

                    @Override
                    public void onAdShow(View view, int i) {
                        Log.d("xcf", "onAdShow");
                    }

                    @Override
                    public void onAdSkip() {
                        Log.d("xcf", "onAdSkip");
                        // A skip and the end of the ad's time both lead to the same hand-off.
                        startCheckActivity((Activity) context);
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d("xcf", "onAdTimeOver");
                        startCheckActivity((Activity) context);
                    }
                });
            }
        };
        //step5:请求广告，调用开屏广告异步请求接口，对请求回来的广告做渲染处理
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
        // The third argument is the load timeout in milliseconds: after 3500 ms without a result,
        // onTimeout fires.
        adNative.loadSplashAd(adSlot, splashAdListener,3500);
    }

    /**
     * Finishes the splash activity after starting MainActivity, so Back does not return to the
     * splash.
     */
    private static void startCheckActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

}
