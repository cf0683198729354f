// Stand-in for the Wortise SDK interstitial: loads at once and shows a full-screen placeholder; no network.
package com.wortise.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.wortise.ads.AdError;

import standin.AdPlaceholder;

public class InterstitialAd {

    public interface Listener {
        void onInterstitialLoaded(InterstitialAd ad);
        void onInterstitialFailed(InterstitialAd ad, AdError error);
        void onInterstitialShown(InterstitialAd ad);
        void onInterstitialClicked(InterstitialAd ad);
        void onInterstitialDismissed(InterstitialAd ad);
    }

    private final Context context;
    private Listener listener;
    private boolean available;

    /**
     * Here the ad unit id is ignored and every load succeeds; the real Wortise interstitial
     * requests an ad for that unit and can call onInterstitialFailed.
     */
    public InterstitialAd(Context context, String adUnitId) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdPlaceholder.post(() -> {
            available = true;
            if (listener != null) {
                listener.onInterstitialLoaded(this);
            }
        });
    }

    public boolean isAvailable() {
        return available;
    }

    public void showAd() {
        available = false;
        AdPlaceholder.showFullScreen(context instanceof Activity ? (Activity) context : null, "Wortise", () -> {
            if (listener != null) {
                listener.onInterstitialShown(this);
            }
        }, () -> {
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
