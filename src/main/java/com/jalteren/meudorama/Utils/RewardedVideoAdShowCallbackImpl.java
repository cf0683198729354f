/*
 * Adapts generic AdShowCallback display events onto a RewardedVideoCallback listener by forwarding
 * each event to the wrapped callback. A null callback makes every event a no-op.
 */
package com.jalteren.meudorama.Utils;

import com.jalteren.meudorama.Utils.ads.AdShowCallback;

public class RewardedVideoAdShowCallbackImpl implements AdShowCallback {
    
    private final RewardedVideoCallback callback;
    
    public RewardedVideoAdShowCallbackImpl(RewardedVideoCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public void onAdShown() {
        // Showing is reported to the listener as started, then opened, in that order.
        if (callback != null) {
            callback.onRewardedVideoAdStarted();
            callback.onRewardedVideoAdOpened();
        }
    }
    
    @Override
    public void onAdShowFailed(String error) {
        if (callback != null) {
            callback.onRewardedVideoAdShowFailed(error);
        }
    }
    
    @Override
    public void onAdClosed() {
        if (callback != null) {
            // Closing is reported as ended, then closed, so ended always comes before closed.
            callback.onRewardedVideoAdEnded();
            callback.onRewardedVideoAdClosed();
        }
    }
    
    @Override
    public void onAdClicked() {
        if (callback != null) {
            callback.onRewardedVideoAdClicked();
        }
    }
    
    @Override
    public void onAdRewarded() {
        if (callback != null) {
            callback.onRewardedVideoAdRewarded();
        }
    }
}
