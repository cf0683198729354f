// Stand-in for the Wortise SDK rewarded ad: loads at once and shows a full-screen placeholder whose closing
// completes the reward; no network.
package com.wortise.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.wortise.ads.AdError;
import com.wortise.ads.rewarded.models.Reward;

import standin.AdPlaceholder;

public class RewardedAd {

    public interface Listener {
        void onRewardedLoaded(RewardedAd ad);
        void onRewardedFailed(RewardedAd ad, AdError error);
        void onRewardedShown(RewardedAd ad);
        void onRewardedClicked(RewardedAd ad);
        void onRewardedCompleted(RewardedAd ad, Reward reward);
        void onRewardedDismissed(RewardedAd ad);
    }

    private final Context context;
    private Listener listener;
    private boolean available;

    public RewardedAd(Context context, String adUnitId) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdPlaceholder.post(() -> {
            available = true;
            if (listener != null) {
                listener.onRewardedLoaded(this);
            }
        });
    }

    public boolean isAvailable() {
        return available;
    }

    public void showAd() {
        available = false;
        AdPlaceholder.showFullScreen(context instanceof Activity ? (Activity) context : null, "Wortise", () -> {
            if (listener != null) {
                listener.onRewardedShown(this);
            }
        }, () -> {
            if (listener != null) {
                // Every close grants a Reward, even without watching; the real Wortise rewarded ad
                // reports completion only when the user earns the reward.
                listener.onRewardedCompleted(this, new Reward());
                listener.onRewardedDismissed(this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
