// Stand-in for the Wortise SDK banner: a placeholder view that reports loaded and clicks; no network.
package com.wortise.ads.banner;

import android.content.Context;
import android.widget.TextView;

import com.wortise.ads.AdError;

import standin.AdPlaceholder;

public class BannerAd extends TextView {

    public interface Listener {
        void onBannerLoaded(BannerAd ad);
        void onBannerFailed(BannerAd ad, AdError error);
        void onBannerClicked(BannerAd ad);
    }

    private Listener listener;

    public BannerAd(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onBannerClicked(this);
            }
        });
    }

    /**
     * This stub drops the ad unit id; the real Wortise banner loads ads for it.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdPlaceholder.post(() -> {
            AdPlaceholder.fill(this, "Wortise");
            if (listener != null) {
                listener.onBannerLoaded(this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
