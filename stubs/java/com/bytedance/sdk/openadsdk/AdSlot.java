// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk, not served by any registry) that serves no ad.
// Only the members the app calls (Myapp, ad.DYSplashAd, ad.DYInteractionAd) are declared.
package com.bytedance.sdk.openadsdk;

public final class AdSlot {

    private final Builder b;

    private AdSlot(Builder b) {
        this.b = b;
    }

    public static final class Builder {
        String codeId;
        boolean supportDeepLink;
        int imageWidth;
        int imageHeight;
        float expressWidth;
        float expressHeight;
        int orientation;
        TTAdLoadType adLoadType;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean supportDeepLink) {
            this.supportDeepLink = supportDeepLink;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            this.imageWidth = width;
            this.imageHeight = height;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            this.expressWidth = width;
            this.expressHeight = height;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType adLoadType) {
            this.adLoadType = adLoadType;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
