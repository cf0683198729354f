package com.jalteren.meudorama.Utils;

import android.app.Activity;
import android.util.Log;

import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.ui.dialogs.RewardedAdBlockDialog;

/**
 * Screen-level entry to the ads: the flow that gates playing content
 * (an interstitial when the click count is reached, then the rewarded-ad block screen).
 */
public class UniversalAdHelper {
    private static final String TAG = "UniversalAdHelper";

    public interface RewardedAdFlowCallback {
        void onFlowCompleted();
        void onFlowFailed(String errorMessage);
        void onPremiumClicked();
        void onFlowCancelled();
    }

    // Nothing to do for a fragment: its host activity (a BaseActivity) already passes the lifecycle to
    // UniversalAdManager.
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    /**
     * Subscribers go straight to onFlowCompleted. Others first count a click for the
     * interstitial (UniversalAdManager runs the next step after the ad, or at once when none is
     * due), then see the rewarded-ad block screen when rewarded ads are configured and out of
     * cooldown. The callback gets exactly one outcome.
     */
    public static void showInterstitialThenRewardedFlow(Activity activity, RewardedAdFlowCallback callback) {
        if ("TRUE".equals(new PrefManager(activity).getString("SUBSCRIBED"))) {
            callback.onFlowCompleted();
            return;
        }
        UniversalAdManager.getInstance().registerClickAndShowInterstitialIfNeeded(activity,
                () -> showRewardedBlock(activity, callback));
    }

    private static void showRewardedBlock(Activity activity, RewardedAdFlowCallback callback) {
        UniversalAdManager adManager = UniversalAdManager.getInstance();
        if (!adManager.hasRewardedAdsConfigured() || !adManager.shouldShowRewardedAd()) {
            callback.onFlowCompleted();
            return;
        }
        // The dialog also reports its dismissal after a premium click or a failure, so only the
        // first outcome is passed on.
        final boolean[] delivered = {false};
        RewardedAdBlockDialog dialog = RewardedAdBlockDialog.createSafely(activity, new RewardedAdBlockDialog.RewardedAdBlockCallback() {
            @Override
            public void onPremiumButtonClicked() {
                if (!delivered[0]) {
                    delivered[0] = true;
                    callback.onPremiumClicked();
                }
            }

            @Override
            public void onRewardedAdWatched() {
                if (!delivered[0]) {
                    delivered[0] = true;
                    adManager.markRewardedAdShown();
                    callback.onFlowCompleted();
                }
            }

            @Override
            public void onRewardedAdFailed(String error) {
                if (!delivered[0]) {
                    delivered[0] = true;
                    callback.onFlowFailed(error);
                }
            }

            @Override
            public void onDialogDismissed() {
                if (!delivered[0]) {
                    delivered[0] = true;
                    callback.onFlowCancelled();
                }
            }
        });
        if (dialog != null) {
            dialog.show();
        } else {
            Log.d(TAG, "Tela de bloqueio já aberta, clique ignorado");
        }
    }
}
