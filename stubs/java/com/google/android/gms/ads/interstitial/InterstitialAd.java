// Stand-in for the Google Mobile Ads interstitial: loads at once and shows a full-screen placeholder; no network.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

import standin.AdPlaceholder;

public class InterstitialAd {

    private FullScreenContentCallback callback;

    private InterstitialAd() {
    }

    /**
     * Never calls onAdFailedToLoad; Google Mobile Ads fetches over the network and reports load
     * failures there.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        AdPlaceholder.post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (!AdPlaceholder.showFullScreen(activity, "AdMob", () -> {
        }, () -> {
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        }) && callback != null) {
            AdPlaceholder.post(() -> callback.onAdFailedToShowFullScreenContent(new AdError("The activity cannot show the ad")));
        }
    }
}
