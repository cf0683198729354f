/*
 * Declares what an ad network adapter must provide. It covers initialization with an app id,
 * loading and showing interstitial and rewarded ads by placement id with readiness checks, and
 * loading banners into a container view. Load results go to AdLoadCallback, show results go to
 * AdShowCallback, and activity lifecycle and teardown hooks complete the contract.
 */
package com.jalteren.meudorama.Utils.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public interface AdProvider {
    void initialize(Context context, String appId);
    void loadInterstitial(String placementId, AdLoadCallback callback);
    void showInterstitial(Activity activity, String placementId, AdShowCallback callback);
    boolean isInterstitialReady(String placementId);
    void loadRewardedVideo(String placementId, AdLoadCallback callback);
    void showRewardedVideo(Activity activity, String placementId, AdShowCallback callback);
    boolean isRewardedVideoReady(String placementId);
    void loadBanner(String placementId, ViewGroup container, AdLoadCallback callback);
    String getProviderName();
    void onResume(Activity activity);
    void onPause(Activity activity);
    void destroy();
}
