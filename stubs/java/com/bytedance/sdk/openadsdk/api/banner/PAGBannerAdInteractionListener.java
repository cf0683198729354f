// Stand-in for the Pangle (PAG) SDK banner interaction listener.
package com.bytedance.sdk.openadsdk.api.banner;

public interface PAGBannerAdInteractionListener {
    void onAdShowed();
    void onAdClicked();
    void onAdDismissed();
}
