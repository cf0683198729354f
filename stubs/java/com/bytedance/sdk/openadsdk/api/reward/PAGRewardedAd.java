// Stand-in for the Pangle (PAG) SDK rewarded ad: loads once the SDK has started and shows a full-screen
// placeholder whose closing earns the reward (or reports the reward's verification failing); no network.
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

import standin.AdPlaceholder;

public class PAGRewardedAd {

    /** Why the next shown ad's reward fails verification (null: the reward is earned). */
    public static String nextRewardFailure;

    private PAGRewardedAdInteractionListener listener;

    public static void loadAd(String placementId, PAGRewardedRequest request, PAGRewardedAdLoadListener listener) {
        AdPlaceholder.post(() -> {
            if (PAGSdk.context() == null) {
                listener.onError(-1, "PAG SDK not initialized");
            } else {
                listener.onAdLoaded(new PAGRewardedAd());
            }
        });
    }

    public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        String failure = nextRewardFailure;
        nextRewardFailure = null;
        AdPlaceholder.showFullScreen(activity, "Pangle", () -> {
            if (listener != null) {
                listener.onAdShowed();
            }
        }, () -> {
            if (listener != null) {
                if (failure != null) {
                    listener.onUserEarnedRewardFail(-1, failure);
                } else {
                    listener.onUserEarnedReward(new PAGRewardItem());
                }
                listener.onAdDismissed();
            }
        });
    }
}
