// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk, not served by any registry) that serves no ad.
// Only the members the app calls (Myapp, ad.DYSplashAd, ad.DYInteractionAd) are declared.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

/** Never handed out by the stand-in (loads answer onError). */
public interface TTFullScreenVideoAd {

    interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    void showFullScreenVideoAd(Activity activity, TTAdConstant.RitScenes ritScenes, String scenes);

    void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener);
}
