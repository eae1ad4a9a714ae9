// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk, not served by any registry) that serves no ad.
// Only the members the app calls (Myapp, ad.DYSplashAd, ad.DYInteractionAd) are declared.
package com.bytedance.sdk.openadsdk;

import android.view.View;

/** Never handed out by the stand-in (loads answer onError). */
public interface TTSplashAd {

    interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    View getSplashView();

    void setSplashInteractionListener(AdInteractionListener listener);
}
