// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk.IronSource): no ad service and no network;
// interstitials and rewarded videos show a full-screen placeholder on the activity last given to init/onResume,
// banners a placeholder view, and the listeners are called back on the main looper.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import standin.AdPlaceholder;

public class IronSource {

    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO, BANNER }

    private static final String NAME = "IronSource";

    private static String appKey;
    private static Activity activity;
    private static boolean interstitialReady;
    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;

    /** The error the next interstitial load fails with, as the network's "no fill" (null: it fills). */
    public static String nextLoadError;

    /**
     * The id is dropped. The real SDK keeps it as the user id, for example for rewarded-video
     * server callbacks.
     */
    public static void setUserId(String userId) {
    }

    /**
     * No ad service is contacted. Only a non-null key matters afterwards: it makes loads succeed
     * and rewarded videos available.
     */
    public static void init(Context context, String key, AD_UNIT... adUnits) {
        appKey = key;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        // rewarded videos are fetched by the SDK itself once it has started
        AdPlaceholder.post(() -> {
            if (rewardedVideoListener != null) {
                rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
            }
        });
    }

    /**
     * Besides lifecycle bookkeeping, these two calls choose the activity that the full-screen
     * placeholders appear on. After onPause of the current activity, every show fails until the
     * next onResume.
     */
    public static void onResume(Activity resumed) {
        activity = resumed;
    }

    public static void onPause(Activity paused) {
        if (activity == paused) {
            activity = null;
        }
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void loadInterstitial() {
        String error = nextLoadError;
        nextLoadError = null;
        AdPlaceholder.post(() -> {
            if (appKey == null || error != null) {
                if (interstitialListener != null) {
                    interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(error != null ? error : "SDK not initialized"));
                }
                return;
            }
            // The flag stays set until an interstitial is actually shown, so one load allows
            // exactly one show, however long ago the load happened.
            interstitialReady = true;
            if (interstitialListener != null) {
                interstitialListener.onInterstitialAdReady();
            }
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial() {
        showInterstitial(null);
    }

    public static void showInterstitial(String placementName) {
        InterstitialListener listener = interstitialListener;
        if (!interstitialReady || !AdPlaceholder.showFullScreen(activity, NAME, () -> {
            if (listener != null) {
                listener.onInterstitialAdOpened();
                listener.onInterstitialAdShowSucceeded();
            }
        }, () -> {
            if (listener != null) {
                listener.onInterstitialAdClosed();
            }
        })) {
            AdPlaceholder.post(() -> {
                if (listener != null) {
                    listener.onInterstitialAdShowFailed(new IronSourceError("No interstitial to show or no resumed activity"));
                }
            });
            return;
        }
        interstitialReady = false;
    }

    public static boolean isRewardedVideoAvailable() {
        // Availability here only means that init was called with a key. The real SDK reports it
        // from ad inventory it has fetched.
        return appKey != null;
    }

    public static void showRewardedVideo(String placementName) {
        RewardedVideoListener listener = rewardedVideoListener;
        boolean shown = appKey != null && AdPlaceholder.showFullScreen(activity, NAME, () -> {
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoAdStarted();
            }
        }, () -> {
            if (listener != null) {
                listener.onRewardedVideoAdEnded();
                // The reward is sent every time the placeholder closes, with a new Placement
                // object. The real SDK rewards according to the network and passes the configured
                // placement.
                listener.onRewardedVideoAdRewarded(new Placement());
                listener.onRewardedVideoAdClosed();
            }
        });
        if (!shown) {
            AdPlaceholder.post(() -> {
                if (listener != null) {
                    listener.onRewardedVideoAdShowFailed(new IronSourceError("No video to show or no resumed activity"));
                }
            });
        }
    }

    public static IronSourceBannerLayout createBanner(Activity bannerActivity, ISBannerSize size) {
        return new IronSourceBannerLayout(bannerActivity);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        loadBanner(banner, null);
    }

    public static void loadBanner(IronSourceBannerLayout banner, String placementName) {
        // The load succeeds whenever init was called with a key, and the result is delivered on
        // the main looper.
        AdPlaceholder.post(() -> banner.loaded(appKey != null));
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        // Only the listener is cleared. The view stays in its parent, whereas the real SDK
        // destroys the banner view.
        banner.setBannerListener(null);
    }
}
