// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk, not served by any registry) that serves no ad.
// Only the members the app calls (Myapp, ad.DYSplashAd, ad.DYInteractionAd) are declared.
package com.bytedance.sdk.openadsdk;

/** The slot's settings matter only to a server that serves ads: the builder keeps none of them. */
public final class AdSlot {

    public static final class Builder {

        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setSupportDeepLink(boolean supportDeepLink) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType adLoadType) {
            return this;
        }

        /**
         * Unlike the SDK's slot, the built slot carries no code id, so loads cannot tell slots
         * apart.
         */
        public AdSlot build() {
            return new AdSlot();
        }
    }
}
