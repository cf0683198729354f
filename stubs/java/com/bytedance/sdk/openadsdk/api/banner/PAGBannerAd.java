// Stand-in for the Pangle (PAG) SDK banner: a placeholder view, made once the SDK has started, that reports
// being shown and clicked; no network.
package com.bytedance.sdk.openadsdk.api.banner;

import android.view.View;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

import standin.AdPlaceholder;

public class PAGBannerAd {

    private final TextView view;
    private PAGBannerAdInteractionListener listener;

    private PAGBannerAd() {
        view = AdPlaceholder.label(PAGSdk.context(), "Anúncio Pangle");
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked();
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null) {
                    listener.onAdShowed();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /**
     * Fails only before PAGSdk.init has reported success; the Pangle SDK fetches over the network
     * and can fail for other reasons.
     */
    public static void loadAd(String placementId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        AdPlaceholder.post(() -> {
            if (PAGSdk.context() == null) {
                listener.onError(-1, "PAG SDK not initialized");
            } else {
                listener.onAdLoaded(new PAGBannerAd());
            }
        });
    }

    public View getBannerView() {
        return view;
    }

    public void setAdInteractionListener(PAGBannerAdInteractionListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
    }
}
