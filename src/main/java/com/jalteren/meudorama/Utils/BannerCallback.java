/*
 * Listener a caller implements to hear banner load results and clicks.
 */
package com.jalteren.meudorama.Utils;

public interface BannerCallback {
    void onBannerAdLoaded();
    void onBannerAdLoadFailed(String error);
    void onBannerAdClicked();
}
