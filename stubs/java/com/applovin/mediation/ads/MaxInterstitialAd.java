// Stand-in for the AppLovin MAX interstitial: loads at once (or after AppLovinSdk.loadDelayMs) and shows a full-screen
// placeholder; no network.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.sdk.AppLovinSdk;

import standin.AdPlaceholder;

public class MaxInterstitialAd {

    private final MaxAd ad;
    private final Activity activity;
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.ad = new MaxAd(adUnitId);
        this.activity = activity;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds after AppLovinSdk.loadDelayMs; the AppLovin SDK fetches an ad over the
     * network and may call onAdLoadFailed instead.
     */
    public void loadAd() {
        AdPlaceholder.post(() -> {
            ready = true;
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
        }, AppLovinSdk.loadDelayMs);
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        ready = false;
        AdPlaceholder.showFullScreen(activity, "AppLovin", () -> {
            if (listener != null) {
                listener.onAdDisplayed(ad);
            }
        }, () -> {
            if (listener != null) {
                listener.onAdHidden(ad);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
