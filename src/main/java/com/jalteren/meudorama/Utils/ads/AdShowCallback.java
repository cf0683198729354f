/*
 * Receives the events that follow a request to show an ad.
 */
package com.jalteren.meudorama.Utils.ads;

public interface AdShowCallback {
    void onAdShown();
    void onAdClosed();
    void onAdShowFailed(String error);
    void onAdClicked();
    void onAdRewarded(); // For rewarded ads
}
