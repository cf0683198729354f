// Stand-in for the Unity Ads banner view: a placeholder view that reports loaded and clicks; no network.
package com.unity3d.services.banners;

import android.app.Activity;
import android.widget.TextView;

import standin.AdPlaceholder;

public class BannerView extends TextView {

    public interface IListener {
        void onBannerLoaded(BannerView bannerView);
        void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo);
        void onBannerClick(BannerView bannerView);
        void onBannerLeftApplication(BannerView bannerView);
    }

    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onBannerClick(this);
            }
        });
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    /**
     * This always succeeds, showing placeholder text; the real Unity banner fetches an ad and can
     * report a load failure.
     */
    public void load() {
        AdPlaceholder.post(() -> {
            AdPlaceholder.fill(this, "Unity Ads");
            if (listener != null) {
                listener.onBannerLoaded(this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
