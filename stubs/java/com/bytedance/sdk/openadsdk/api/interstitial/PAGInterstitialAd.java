// Stand-in for the Pangle (PAG) SDK interstitial: loads once the SDK has started and shows a full-screen
// placeholder; no network.
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

import standin.AdPlaceholder;

public class PAGInterstitialAd {

    private PAGInterstitialAdInteractionListener listener;

    /**
     * Fails only before the SDK has started; the Pangle SDK fetches over the network and can fail
     * for other reasons.
     */
    public static void loadAd(String placementId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener listener) {
        AdPlaceholder.post(() -> {
            if (PAGSdk.context() == null) {
                listener.onError(-1, "PAG SDK not initialized");
            } else {
                listener.onAdLoaded(new PAGInterstitialAd());
            }
        });
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        AdPlaceholder.showFullScreen(activity, "Pangle", () -> {
            if (listener != null) {
                listener.onAdShowed();
            }
        }, () -> {
            if (listener != null) {
                listener.onAdDismissed();
            }
        });
    }
}
