/*
 * Adapts UniversalAdManager.BannerLoadCallback events to a BannerCallback, forwarding each of the
 * three events to its matching method. A null callback is accepted, and then every event is
 * silently ignored.
 */
package com.jalteren.meudorama.Utils;

public class BannerLoadCallbackImpl implements UniversalAdManager.BannerLoadCallback {

    private final BannerCallback callback;

    public BannerLoadCallbackImpl(BannerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onBannerLoaded() {
        if (callback != null) {
            callback.onBannerAdLoaded();
        }
    }

    @Override
    public void onBannerLoadFailed(String error) {
        if (callback != null) {
            callback.onBannerAdLoadFailed(error);
        }
    }

    @Override
    public void onBannerClicked() {
        if (callback != null) {
            callback.onBannerAdClicked();
        }
    }
}
