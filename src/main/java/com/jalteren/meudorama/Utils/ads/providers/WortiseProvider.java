/*
 * Adapts the Wortise SDK to the app's AdProvider interface. initialize() stores the application
 * context and app ID, then calls WortiseSdk.initialize and sets the flag that every ad path
 * checks. Interstitial and rewarded ads are loaded and shown in a single step: a show call builds
 * a fresh ad, posts a 15-second timeout on a main-looper Handler, loads the ad and shows it from
 * the loaded event, passing later events to the AdShowCallback. A show made before the flag is set
 * polls every 500 ms, up to five times, and then fails; a banner load fails at once instead. Each
 * format uses the ID it was passed when that ID is valid, and otherwise the default set by
 * configureAdUnitIds.
 */
package com.jalteren.meudorama.Utils.ads.providers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalteren.meudorama.Utils.UniversalAdsLogger;
import com.jalteren.meudorama.Utils.ads.AdLoadCallback;
import com.jalteren.meudorama.Utils.ads.AdProvider;
import com.jalteren.meudorama.Utils.ads.AdShowCallback;
import com.wortise.ads.AdError;
import com.wortise.ads.WortiseSdk;
import com.wortise.ads.banner.BannerAd;
import com.wortise.ads.interstitial.InterstitialAd;
import com.wortise.ads.rewarded.RewardedAd;
import com.wortise.ads.rewarded.models.Reward;

/**
 * Wortise SDK Provider for Universal Ads System
 */
public class WortiseProvider implements AdProvider {

    private static final String PROVIDER_NAME = "Wortise";
    /**
     * How long a show waits for the SDK's loaded or failed event before reporting onAdShowFailed;
     * it applies to interstitial and rewarded shows, and banners have no timeout.
     */
    private static final int AD_LOAD_TIMEOUT_MS = 15000;

    /**
     * Latest ad of each format, replaced on each new show or banner load; destroy() releases all
     * three and nulls them.
     */
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    private BannerAd bannerAd;

    /**
     * Set by each show path to the activity it was given, and cleared by destroy().
     */
    private Activity currentActivity;

    /**
     * Per-format defaults from configureAdUnitIds, used whenever the ID passed to a show or banner
     * call fails isValidAdUnitId.
     */
    private String interstitialAdUnitId;
    private String rewardedAdUnitId;
    private String bannerAdUnitId;

    /**
     * Set true only after WortiseSdk.initialize returns without throwing, and reset to false by
     * destroy(); every show and banner call checks it first.
     */
    private boolean isInitialized = false;
    /**
     * Bound to the main looper, so timeouts, retry ticks and the work they start all run on the
     * main thread.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * The runnable that cancelTimeout() removes; each show path sets it when it posts its timeout,
     * and it is cleared once cancelled.
     */
    private Runnable currentTimeoutRunnable;

    private Context context = null;
    private String appId = null;

    @Override
    public void initialize(Context context, String appId) {
        UniversalAdsLogger.logUserAction("wortise_initialize_called", "🎯 WortiseProvider.initialize() called!");

        // Keeps the application context rather than the caller's, so the provider holds no
        // Activity-scoped context.
        this.context = context.getApplicationContext();
        this.appId = appId;
        // Logs only the first eight characters and always appends "...", even to shorter IDs:
        // "abc" logs as "abc...". A null ID logs as NULL.
        UniversalAdsLogger.logUserAction("wortise_init_params",
            "App ID: " + (appId != null ? appId.substring(0, Math.min(8, appId.length())) + "..." : "NULL"));

        initializeSDK();
    }

    private void initializeSDK() {
        UniversalAdsLogger.logUserAction("wortise_init_start", "🚀 Starting Wortise SDK initialization...");

        // If either check fails, the method returns with isInitialized still false, so later shows
        // poll and then fail, and banner loads fail at once.
        if (context == null) {
            UniversalAdsLogger.logUserAction("wortise_init_failed", "❌ Context is null");
            return;
        }

        // The literal text "null" counts as missing, the same rule isValidAdUnitId applies to ad
        // unit IDs.
        if (appId == null || appId.trim().isEmpty() || appId.equals("null")) {
            UniversalAdsLogger.logUserAction("wortise_init_failed", "❌ App ID is null or empty");
            return;
        }

        try {
            WortiseSdk.initialize(context, appId);
            isInitialized = true;
            UniversalAdsLogger.logUserAction("wortise_init_success", "✅ Wortise SDK initialized successfully!");
        } catch (Exception e) {
            UniversalAdsLogger.logUserAction("wortise_init_error", "❌ Error initializing Wortise SDK: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stores the per-format defaults without validating them. The log cuts only IDs longer than
     * eight characters, so an ID of exactly eight is shown whole.
     */
    public void configureAdUnitIds(String interstitialAdUnitId, String rewardedAdUnitId, String bannerAdUnitId) {
        this.interstitialAdUnitId = interstitialAdUnitId;
        this.rewardedAdUnitId = rewardedAdUnitId;
        this.bannerAdUnitId = bannerAdUnitId;

        UniversalAdsLogger.logUserAction("wortise_ids_configured",
            "🎯 Ad Unit IDs configured - " +
            "Interstitial: " + (interstitialAdUnitId != null && interstitialAdUnitId.length() > 8 ?
                interstitialAdUnitId.substring(0, 8) + "..." : interstitialAdUnitId) + ", " +
            "Rewarded: " + (rewardedAdUnitId != null && rewardedAdUnitId.length() > 8 ?
                rewardedAdUnitId.substring(0, 8) + "..." : rewardedAdUnitId) + ", " +
            "Banner: " + (bannerAdUnitId != null && bannerAdUnitId.length() > 8 ?
                bannerAdUnitId.substring(0, 8) + "..." : bannerAdUnitId));
    }

    private boolean isSdkInitialized() {
        return isInitialized;
    }

    private boolean isValidAdUnitId(String adUnitId) {
        // Rejects null, blank and the literal string "null"; for example "  " and "null" both make
        // the caller fall back to the configured default.
        return adUnitId != null && !adUnitId.trim().isEmpty() && !adUnitId.equals("null");
    }

    /**
     * Removes the stored runnable from the handler and clears the slot; does nothing when no
     * timeout is stored.
     */
    private void cancelTimeout() {
        if (currentTimeoutRunnable != null) {
            timeoutHandler.removeCallbacks(currentTimeoutRunnable);
            currentTimeoutRunnable = null;
        }
    }

    /**
     * Common exit for show failures: it logs, cancels the stored timeout so that timeout cannot
     * raise a second failure, and then tells the caller if a callback was given.
     */
    private void failShowCallback(AdShowCallback callback, String message) {
        UniversalAdsLogger.logUserAction("wortise_show_failed", message);
        cancelTimeout();
        if (callback != null) {
            callback.onAdShowFailed(message);
        }
    }

    // ==================== INTERSTITIAL METHODS ====================

    @Override
    public void loadInterstitial(String adUnitId, AdLoadCallback callback) {
        // Preloading is not supported: the callback is always failed and nothing is fetched.
        // Interstitials are loaded and shown in one step by showInterstitial.
        if (callback != null) {
            callback.onAdLoadFailed("Use showInterstitial directly.");
        }
    }

    @Override
    public void showInterstitial(Activity activity, String adUnitId, AdShowCallback callback) {
        // A show made before initialization finishes is deferred through polling rather than
        // failed at once.
        if (!isSdkInitialized()) {
            retryShowInterstitialWhenReady(activity, adUnitId, callback, 0);
            return;
        }
        showInterstitialInternal(activity, adUnitId, callback);
    }

    /**
     * Polls the init flag every 500 ms. Starting from retryCount 0, the checks run at about 500,
     * 1000, 1500, 2000 and 2500 ms. If the flag is still false after the fifth, the call with
     * retryCount 5 fails the callback about 2.5 s after the show. The flag only changes if
     * initialize() succeeds in the meantime.
     */
    private void retryShowInterstitialWhenReady(Activity activity, String adUnitId, AdShowCallback callback, int retryCount) {
        final int MAX_RETRIES = 5;
        final int RETRY_DELAY = 500;

        if (retryCount >= MAX_RETRIES) {
            failShowCallback(callback, "Wortise SDK not initialized after " + MAX_RETRIES + " retries.");
            return;
        }

        timeoutHandler.postDelayed(() -> {
            if (isSdkInitialized()) {
                showInterstitialInternal(activity, adUnitId, callback);
            } else {
                retryShowInterstitialWhenReady(activity, adUnitId, callback, retryCount + 1);
            }
        }, RETRY_DELAY);
    }

    /**
     * Builds, loads and shows a new interstitial for each call. Every failure ends in
     * failShowCallback, and shown, clicked and dismissed events are passed on as they arrive.
     */
    private void showInterstitialInternal(Activity activity, String adUnitId, AdShowCallback callback) {
        if (activity == null) {
            failShowCallback(callback, "Activity is null.");
            return;
        }

        this.currentActivity = activity;
        // A valid passed ID wins, else the configured default is used. For example, adUnitId
        // "null" with no default configured fails with "Invalid Interstitial Ad Unit ID: null".
        String finalAdUnitId = isValidAdUnitId(adUnitId) ? adUnitId : interstitialAdUnitId;

        if (!isValidAdUnitId(finalAdUnitId)) {
            failShowCallback(callback, "Invalid Interstitial Ad Unit ID: " + finalAdUnitId);
            return;
        }

        // Logged IDs are cut to their first twelve characters when they are longer.
        UniversalAdsLogger.logUserAction("wortise_interstitial_create",
            "Creating interstitial with AdUnitId: " + (finalAdUnitId.length() > 12 ? finalAdUnitId.substring(0, 12) + "..." : finalAdUnitId));

        // A new InterstitialAd replaces any earlier one held in interstitialAd, which is destroyed.
        try {
            if (interstitialAd != null) interstitialAd.destroy();
            // Create InterstitialAd using the Activity as context
            interstitialAd = new InterstitialAd(activity, finalAdUnitId);

            // Started before loadAd() so that a load which never calls back still ends in
            // onAdShowFailed after AD_LOAD_TIMEOUT_MS. Once it has fired, this load's later
            // events are dropped.
            final boolean[] timedOut = {false};
            // The one-element array gives the lambda and the listener a shared mutable flag.
            // Storing the runnable in currentTimeoutRunnable lets failShowCallback and destroy()
            // cancel it too.
            final Runnable timeout = currentTimeoutRunnable = () -> {
                timedOut[0] = true;
                failShowCallback(callback, "Ad load timeout");
            };
            timeoutHandler.postDelayed(timeout, AD_LOAD_TIMEOUT_MS);

            interstitialAd.setListener(new InterstitialAd.Listener() {
                @Override
                public void onInterstitialLoaded(InterstitialAd ad) {
                    if (timedOut[0]) return;
                    // This show's timeout is cancelled first, so a slow show cannot be reported as
                    // a load timeout.
                    timeoutHandler.removeCallbacks(timeout);
                    UniversalAdsLogger.logUserAction("wortise_interstitial_loaded", "Loaded successfully");

                    // Show right away, but only if the ad is available
                    if (interstitialAd != null && interstitialAd.isAvailable()) {
                        // This branch reports nothing itself; the caller hears of success only
                        // through onInterstitialShown.
                        interstitialAd.showAd();
                    } else {
                        failShowCallback(callback, "Ad loaded but not available");
                    }
                }

                @Override
                public void onInterstitialFailed(InterstitialAd ad, AdError error) {
                    if (timedOut[0]) return;
                    timeoutHandler.removeCallbacks(timeout);
                    // Reports the error's name(), and "Unknown error" when the SDK passes a null
                    // error.
                    String errorMsg = error != null ? error.name() : "Unknown error";
                    UniversalAdsLogger.logUserAction("wortise_interstitial_failed", "Failed: " + errorMsg);
                    failShowCallback(callback, "Failed: " + errorMsg);
                }

                // Shown, clicked and dismissed events are not checked against timedOut, so they
                // are forwarded whenever the SDK sends them.
                @Override
                public void onInterstitialShown(InterstitialAd ad) {
                    UniversalAdsLogger.logUserAction("wortise_interstitial_shown", "Shown");
                    if (callback != null) {
                        callback.onAdShown();
                    }
                }

                @Override
                public void onInterstitialClicked(InterstitialAd ad) {
                    UniversalAdsLogger.logUserAction("wortise_interstitial_clicked", "Clicked");
                    if (callback != null) {
                        callback.onAdClicked();
                    }
                }

                @Override
                public void onInterstitialDismissed(InterstitialAd ad) {
                    UniversalAdsLogger.logUserAction("wortise_interstitial_dismissed", "Dismissed");
                    if (callback != null) {
                        callback.onAdClosed();
                    }
                }
            });

            // Starts the load; its outcome arrives through the listener above or through the
            // timeout.
            interstitialAd.loadAd();

        } catch (Exception e) {
            // Clears the timeout that was posted before the throw, so the caller is failed here
            // only and not again 15 s later.
            cancelTimeout();
            UniversalAdsLogger.logUserAction("wortise_interstitial_exception", "Exception: " + e.getMessage());
            e.printStackTrace();
            failShowCallback(callback, "Exception: " + e.getMessage());
        }
    }

    @Override
    public boolean isInterstitialReady(String adUnitId) {
        // adUnitId is ignored; readiness is that of the last interstitial a show created.
        return interstitialAd != null && interstitialAd.isAvailable();
    }

    // ==================== REWARDED METHODS ====================

    @Override
    public void loadRewardedVideo(String adUnitId, AdLoadCallback callback) {
        // As with interstitials, preloading always fails; callers must use showRewardedVideo.
        if (callback != null) {
            callback.onAdLoadFailed("Use showRewardedVideo directly.");
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, String adUnitId, AdShowCallback callback) {
        if (!isSdkInitialized()) {
            retryShowRewardedWhenReady(activity, adUnitId, callback, 0);
            return;
        }
        showRewardedInternal(activity, adUnitId, callback);
    }

    /**
     * Same 500 ms, five-check polling as the interstitial retry, ending in the same failure
     * message about 2.5 s after the show.
     */
    private void retryShowRewardedWhenReady(Activity activity, String adUnitId, AdShowCallback callback, int retryCount) {
        final int MAX_RETRIES = 5;
        final int RETRY_DELAY = 500;

        if (retryCount >= MAX_RETRIES) {
            failShowCallback(callback, "Wortise SDK not initialized after " + MAX_RETRIES + " retries.");
            return;
        }

        timeoutHandler.postDelayed(() -> {
            if (isSdkInitialized()) {
                showRewardedInternal(activity, adUnitId, callback);
            } else {
                retryShowRewardedWhenReady(activity, adUnitId, callback, retryCount + 1);
            }
        }, RETRY_DELAY);
    }

    /**
     * Follows showInterstitialInternal for a rewarded ad, and adds onRewardedCompleted, which
     * reports the reward to the caller.
     */
    private void showRewardedInternal(Activity activity, String adUnitId, AdShowCallback callback) {
        if (activity == null) {
            failShowCallback(callback, "Activity is null.");
            return;
        }

        this.currentActivity = activity;
        // Falls back to the rewarded default from configureAdUnitIds when the passed ID is
        // invalid.
        String finalAdUnitId = isValidAdUnitId(adUnitId) ? adUnitId : rewardedAdUnitId;

        if (!isValidAdUnitId(finalAdUnitId)) {
            failShowCallback(callback, "Invalid Rewarded Ad Unit ID: " + finalAdUnitId);
            return;
        }

        UniversalAdsLogger.logUserAction("wortise_rewarded_create",
            "Creating rewarded with AdUnitId: " + (finalAdUnitId.length() > 12 ? finalAdUnitId.substring(0, 12) + "..." : finalAdUnitId));

        try {
            if (rewardedAd != null) rewardedAd.destroy();
            // Create RewardedAd - using Activity as context
            rewardedAd = new RewardedAd(activity, finalAdUnitId);

            // Shares currentTimeoutRunnable with the interstitial path. Starting one replaces the
            // reference to the other's timeout; each load still cancels its own.
            final boolean[] timedOut = {false};
            final Runnable timeout = currentTimeoutRunnable = () -> {
                timedOut[0] = true;
                // Uses a different message from the interstitial timeout, so the logs show which
                // format timed out.
                failShowCallback(callback, "Rewarded ad load timeout");
            };
            timeoutHandler.postDelayed(timeout, AD_LOAD_TIMEOUT_MS);

            rewardedAd.setListener(new RewardedAd.Listener() {
                @Override
                public void onRewardedLoaded(RewardedAd ad) {
                    // Late results after the timeout are dropped, and this load's timeout is
                    // cancelled by reference, as on the interstitial path.
                    if (timedOut[0]) return;
                    timeoutHandler.removeCallbacks(timeout);
                    UniversalAdsLogger.logUserAction("wortise_rewarded_loaded", "Loaded successfully");

                    // Show right away, but only if the ad is available
                    if (rewardedAd != null && rewardedAd.isAvailable()) {
                        rewardedAd.showAd();
                    } else {
                        failShowCallback(callback, "Rewarded loaded but not available");
                    }
                }

                @Override
                public void onRewardedFailed(RewardedAd ad, AdError error) {
                    if (timedOut[0]) return;
                    timeoutHandler.removeCallbacks(timeout);
                    String errorMsg = error != null ? error.name() : "Unknown error";
                    UniversalAdsLogger.logUserAction("wortise_rewarded_failed", "Failed: " + errorMsg);
                    failShowCallback(callback, "Failed: " + errorMsg);
                }

                @Override
                public void onRewardedShown(RewardedAd ad) {
                    UniversalAdsLogger.logUserAction("wortise_rewarded_shown", "Shown");
                    if (callback != null) {
                        callback.onAdShown();
                    }
                }

                @Override
                public void onRewardedClicked(RewardedAd ad) {
                    UniversalAdsLogger.logUserAction("wortise_rewarded_clicked", "Clicked");
                    if (callback != null) {
                        callback.onAdClicked();
                    }
                }

                @Override
                public void onRewardedCompleted(RewardedAd ad, Reward reward) {
                    UniversalAdsLogger.logUserAction("wortise_rewarded_completed",
                        "Completed - Reward: " + (reward != null ? reward.getLabel() + " x" + reward.getAmount() : "null"));
                    if (callback != null) {
                        callback.onAdRewarded();
                    }
                }

                @Override
                public void onRewardedDismissed(RewardedAd ad) {
                    UniversalAdsLogger.logUserAction("wortise_rewarded_dismissed", "Dismissed");
                    if (callback != null) {
                        callback.onAdClosed();
                    }
                }
            });

            rewardedAd.loadAd();

        } catch (Exception e) {
            // Cancels the timeout posted before the throw, so the caller gets only the failure
            // below.
            cancelTimeout();
            UniversalAdsLogger.logUserAction("wortise_rewarded_exception", "Exception: " + e.getMessage());
            e.printStackTrace();
            failShowCallback(callback, "Exception: " + e.getMessage());
        }
    }

    @Override
    public boolean isRewardedVideoReady(String adUnitId) {
        // adUnitId is ignored, as in isInterstitialReady.
        return rewardedAd != null && rewardedAd.isAvailable();
    }

    // ==================== BANNER METHODS ====================

    @Override
    public void loadBanner(String adUnitId, ViewGroup container, AdLoadCallback callback) {
        // Unlike the show paths, a banner load does not wait for initialization; it fails at once.
        if (!isSdkInitialized()) {
            UniversalAdsLogger.logUserAction("wortise_banner_sdk_not_ready", "SDK not initialized");
            if (callback != null) {
                callback.onAdLoadFailed("Wortise SDK not initialized");
            }
            return;
        }

        if (container == null) {
            if (callback != null) callback.onAdLoadFailed("Container is null");
            return;
        }

        // Uses the passed ID if valid, else the banner default.
        String finalAdUnitId = isValidAdUnitId(adUnitId) ? adUnitId : bannerAdUnitId;

        if (!isValidAdUnitId(finalAdUnitId)) {
            if (callback != null) callback.onAdLoadFailed("Invalid Banner Ad Unit ID: " + finalAdUnitId);
            return;
        }

        try {
            // Get context from container
            Context containerContext = container.getContext();

            // Destroy previous banner if exists
            if (bannerAd != null) {
                // Only one banner is held: loading another destroys the previous one, even if it
                // sits in a different container.
                bannerAd.destroy();
                bannerAd = null;
            }

            // Create BannerAd using the container context
            bannerAd = new BannerAd(containerContext);
            bannerAd.setAdUnitId(finalAdUnitId);

            // Set layout params - 50dp high, centered
            float density = containerContext.getResources().getDisplayMetrics().density;
            // Converts 50 dp to pixels and truncates: density 2.0 gives 100 px, and density 2.625
            // gives 131.
            int heightPx = (int) (50 * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightPx
            );
            // Centered gravity on LinearLayout parameters takes effect when the container is a
            // LinearLayout.
            params.gravity = Gravity.CENTER;
            bannerAd.setLayoutParams(params);

            // Set listener
            bannerAd.setListener(new BannerAd.Listener() {
                @Override
                public void onBannerLoaded(BannerAd ad) {
                    UniversalAdsLogger.logUserAction("wortise_banner_loaded", "Loaded successfully");
                    try {
                        // The container is emptied and the banner added only on load, so a failed
                        // load leaves the container's existing views in place.
                        container.removeAllViews();
                        container.addView(bannerAd);
                        if (callback != null) {
                            callback.onAdLoaded();
                        }
                    } catch (Exception e) {
                        // A failure to attach the view is reported as a load failure, even though
                        // the load itself was logged as successful.
                        if (callback != null) {
                            callback.onAdLoadFailed("Failed to add banner: " + e.getMessage());
                        }
                    }
                }

                @Override
                public void onBannerFailed(BannerAd ad, AdError error) {
                    // No timeout covers banners; the caller hears of a failure only if the SDK
                    // reports one.
                    String errorMsg = error != null ? error.name() : "Unknown error";
                    UniversalAdsLogger.logUserAction("wortise_banner_failed", "Failed: " + errorMsg);
                    if (callback != null) {
                        callback.onAdLoadFailed("Banner failed: " + errorMsg);
                    }
                }

                @Override
                public void onBannerClicked(BannerAd ad) {
                    UniversalAdsLogger.logUserAction("wortise_banner_clicked", "Clicked");
                    if (callback != null) {
                        callback.onAdClicked();
                    }
                }
            });

            // The result arrives through onBannerLoaded or onBannerFailed.
            bannerAd.loadAd();

        } catch (Exception e) {
            // Exceptions while building or loading the banner are reported as load failures.
            UniversalAdsLogger.logUserAction("wortise_banner_exception", "Exception: " + e.getMessage());
            e.printStackTrace();
            if (callback != null) {
                callback.onAdLoadFailed("Exception: " + e.getMessage());
            }
        }
    }

    // ==================== LIFECYCLE METHODS ====================

    @Override
    public void onPause(Activity activity) {
    }

    /**
     * Both lifecycle hooks do nothing; held ads are released only by destroy().
     */
    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void destroy() {
        // Done first so that no pending timeout or init retry can call back into a caller after
        // teardown.
        cancelTimeout();
        // A null token removes every runnable and message posted to this handler, including retry
        // ticks and timeouts no longer stored in currentTimeoutRunnable.
        timeoutHandler.removeCallbacksAndMessages(null);

        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }

        // With the flag reset, later shows poll and then fail, and banner loads fail, until
        // initialize() runs again.
        isInitialized = false;
        currentActivity = null;
        UniversalAdsLogger.logUserAction("wortise_destroyed", "Wortise provider destroyed");
    }

    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }
}
