/*
 * Lists the rewarded-video lifecycle events a listener receives. RewardedVideoAdShowCallbackImpl
 * never raises loaded or availability changes.
 */
package com.jalteren.meudorama.Utils;

public interface RewardedVideoCallback {
    void onRewardedVideoAdLoaded();
    void onRewardedVideoAdOpened();
    void onRewardedVideoAdStarted();
    void onRewardedVideoAdRewarded();
    void onRewardedVideoAdEnded();
    void onRewardedVideoAdClosed();
    void onRewardedVideoAdClicked();
    void onRewardedVideoAvailabilityChanged(boolean available);
    void onRewardedVideoAdShowFailed(String error);
}
