// Stand-in for the Unity Ads SDK: initialises at once, loads placements once initialised and shows a full-screen
// placeholder; listeners are called back on the main looper. No network.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

import standin.AdPlaceholder;

public class UnityAds {

    public enum UnityAdsInitializationError {}

    public enum UnityAdsLoadError { INITIALIZE_FAILED }

    public enum UnityAdsShowError { NO_CONNECTION }

    public enum UnityAdsShowCompletionState { COMPLETED }

    private static boolean initialized;

    /**
     * Here gameId and testMode are ignored and initialisation always completes on the next
     * main-looper turn, unlike the real Unity Ads SDK, which initialises for that game id over the
     * network.
     */
    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        AdPlaceholder.post(() -> {
            initialized = true;
            if (listener != null) {
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        AdPlaceholder.post(() -> {
            if (initialized) {
                listener.onUnityAdsAdLoaded(placementId);
            } else {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized");
            }
        });
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
        if (!AdPlaceholder.showFullScreen(activity, "Unity Ads",
                () -> listener.onUnityAdsShowStart(placementId),
                () -> listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED))) {
            AdPlaceholder.post(() -> listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NO_CONNECTION,
                    "No activity to show the ad on"));
        }
    }
}
