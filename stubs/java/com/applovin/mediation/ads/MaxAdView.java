// Stand-in for the AppLovin MAX banner view: a placeholder view that reports loaded and clicks; no network.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

import standin.AdPlaceholder;

public class MaxAdView extends TextView {

    private final MaxAd ad;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.ad = new MaxAd(adUnitId);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(ad);
            }
        });
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always fills and reports loaded; the AppLovin SDK fetches over the network and may call
     * onAdLoadFailed instead.
     */
    public void loadAd() {
        AdPlaceholder.post(() -> {
            AdPlaceholder.fill(this, "AppLovin");
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
        });
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
        listener = null;
    }
}
