// Stand-in for the IronSource SDK's banner view: a placeholder view that tells its listener it loaded or was clicked.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.TextView;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

import standin.AdPlaceholder;

/**
 * The banner is a TextView here, while the real banner layout is a FrameLayout that holds the
 * network's ad view.
 */
public class IronSourceBannerLayout extends TextView {

    private BannerListener listener;

    IronSourceBannerLayout(Activity activity) {
        super(activity);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onBannerAdClicked();
            }
        });
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    void loaded(boolean initialized) {
        // Without a listener, the load result is dropped and the placeholder is not filled in.
        if (listener == null) {
            return;
        }
        if (initialized) {
            AdPlaceholder.fill(this, "IronSource");
            listener.onBannerAdLoaded();
        } else {
            listener.onBannerAdLoadFailed(new IronSourceError("SDK not initialized"));
        }
    }
}
