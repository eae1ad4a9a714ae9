/*
 * Loads and then immediately shows a full-screen video ad through the bytedance open ad SDK. The
 * public loadAd checks the AdCountControl gate, picks one of two code IDs at random and passes it
 * to the private loadAd, which sends a preload request. On an error it retries with the other ID.
 * When the video is cached, it calls AdCountControl.getNetTime and hands the ad to bindAdListener,
 * which shows it and keeps it in mTTAd until a bar click clears it.
 */
package com.qualevio.telescope.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

import java.util.Random;

public class DYInteractionAd {

    private TTFullScreenVideoAd mTTAd;

    /**
     * Counts failed loads over the whole life of this instance and is never reset, so only the
     * first error ever triggers a retry.
     */
    private int count = 0;

    /**
     * Any ID other than ID_1, including an unknown one, maps to ID_1.
     */
    private String getOtherId(String codeid) {
        if ("YOUR_INTERACTION_CODE_ID_1".equals(codeid)){
            return "YOUR_INTERACTION_CODE_ID_2";
        }else {
            return "YOUR_INTERACTION_CODE_ID_1";
        }
    }

    public void loadAd(Context context) {
        // The context is cast to Activity, so a non-Activity context throws ClassCastException,
        // and the gate can stop the load before any request is made.
        if (!AdCountControl.get().isLoadAd((Activity) context)) {
            return;
        }
        String codeid = "YOUR_INTERACTION_CODE_ID_1";
        Random random = new Random();
        // nextInt(2) returns 0 or 1 with equal odds: 0 picks ID_2 and 1 keeps ID_1.
        int index = random.nextInt(2);
        if (index == 0) {
            codeid = "YOUR_INTERACTION_CODE_ID_2";
        }
        loadAd(context,codeid);
    }

    /**
     * Builds the request with a 500 by 500 express size, deep links on and the PRELOAD load type,
     * then loads asynchronously, and every result arrives in the listener below.
     */
    private void loadAd(final Context context,final String codeid){
        //step3:创建TTAdNative对象
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        //step4:创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeid)
                .setExpressViewAcceptedSize(500,500)
                .setSupportDeepLink(true)
                .setOrientation(2)
                .setAdLoadType(TTAdLoadType.PRELOAD)//标注此次的广告请求用途为预加载
                .build();
        //step5:请求广告
        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.i("xcf", "--------onError--------code:"+code+",message:"+message);
                // Trace: the first error sets count to 1, which is below 2, so the other ID is
                // tried. A second error sets it to 2 and loading stops.
                count++;
                if (count < 2){
                    loadAd(context,getOtherId(codeid));
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                Log.i("xcf", "--------onFullScreenVideoAdLoad--------");
            }

            @Override
            public void onFullScreenVideoCached() {
                Log.i("xcf", "--------onFullScreenVideoCached--------");
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                Log.i("xcf", "--------onFullScreenVideoCached--------ttFullScreenVideoAd:"+ttFullScreenVideoAd);
                // Calls getNetTime before showing, so it runs for every cached ad even if the show
                // does not succeed.
                AdCountControl.get().getNetTime((Activity) context);
                bindAdListener(context,ttFullScreenVideoAd);
            }
        });
    }

    private void bindAdListener(Context context,TTFullScreenVideoAd ad) {
        mTTAd = ad;
        // Shows right away with the GAME_GIFT_BONUS scene and null as the third argument, and only
        // then attaches the interaction listener.
        ad.showFullScreenVideoAd((Activity) context, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

            @Override
            public void onAdShow() {
                Log.i("xcf", "--------onAdShow--------");
            }

            @Override
            public void onAdVideoBarClick() {
                Log.i("xcf", "--------onAdVideoBarClick--------");
                // A bar click drops the stored reference through destroyAd.
                destroyAd();
            }

            @Override
            public void onAdClose() {
                Log.i("xcf", "--------onAdClose--------");
            }

            @Override
            public void onVideoComplete() {
                Log.i("xcf", "--------onVideoComplete--------");
            }

            @Override
            public void onSkippedVideo() {
                Log.i("xcf", "--------onSkippedVideo--------");
            }
        });
    }

    /**
     * Clears only this class's reference to the ad and makes no SDK call.
     */
    public void destroyAd(){
        Log.i("xcf", "---------destroyAd111--------");
        if (mTTAd != null) {
            Log.i("xcf", "---------destroyAd222--------");
            mTTAd = null;
        }
    }

}
