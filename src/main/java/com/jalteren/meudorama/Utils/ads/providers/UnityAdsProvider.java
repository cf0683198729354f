/*
 * Adapts the Unity Ads SDK to the AdProvider contract for interstitial, rewarded and banner ads,
 * and logs each step through UniversalAdsLogger. initialize starts the SDK asynchronously. Only
 * its success listener sets isInitialized and preloads the default interstitial and rewarded
 * placements, and every load, show and banner call fails at once through its callback until that
 * happens. Load listeners record which placement succeeded, and the readiness checks compare
 * against that record. A completed show clears the flag and reloads the same placement. Banner
 * loading keeps one BannerView plus the pending callback and container in fields that its listener
 * reads when the SDK answers.
 */
package com.jalteren.meudorama.Utils.ads.providers;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalteren.meudorama.Utils.UniversalAdsLogger;
import com.jalteren.meudorama.Utils.ads.AdLoadCallback;
import com.jalteren.meudorama.Utils.ads.AdProvider;
import com.jalteren.meudorama.Utils.ads.AdShowCallback;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

/**
 * Each ad kind is held in a single field that later requests overwrite, so one instance tracks at
 * most one loaded interstitial placement, one loaded rewarded placement and one live banner at a
 * time.
 */
public class UnityAdsProvider implements AdProvider {

    /**
     * Label passed as the provider name to every log and analytics call, and returned by
     * getProviderName.
     */
    private static final String PROVIDER_NAME = "Unity Ads";

    private Context context;
    /**
     * initialize copies the appId argument here so the asynchronous init listener can log it.
     */
    private String gameId;
    /**
     * Set only by the initialization listener on success. Cleared by a reported failure, a thrown
     * exception or destroy, and checked first by every public ad call.
     */
    private boolean isInitialized = false;
    /**
     * Passed to UnityAds.initialize as its test-mode flag; no other method reads it.
     */
    private boolean testMode = false;

    // Placement IDs padrão
    private String interstitialPlacementId = "Interstitial_Android";
    /**
     * Used when a rewarded load, show or readiness check gets a null or empty id; setPlacementIds
     * can replace it.
     */
    private String rewardedPlacementId = "Rewarded_Android";
    /**
     * Default banner placement, used by loadBanner when adUnitId is null or empty.
     */
    private String bannerPlacementId = "Banner_Android";

    // Início da última requisição, para medir o tempo de carregamento
    private long adRequestStartTime = 0;

    // States
    private boolean interstitialLoaded = false;
    // The placements whose interstitial and rewarded loads last succeeded.
    private String loadedInterstitialPlacementId;
    private String loadedRewardedPlacementId;
    /**
     * True between a successful rewarded load and either a failed load or a completed show;
     * readiness also requires loadedRewardedPlacementId to match.
     */
    private boolean rewardedLoaded = false;
    /**
     * The single live banner: loadBanner destroys the previous one before creating another, and
     * destroy releases it.
     */
    private BannerView currentBannerView;

    // Callback e container do banner (usados no onBannerLoaded)
    private AdLoadCallback currentBannerLoadCallback;
    /**
     * The banner listener reads this field, rather than capturing the container, when the load
     * finishes, so it always targets the container of the latest loadBanner call.
     */
    private ViewGroup currentBannerContainer;

    /**
     * The method returns before the SDK answers, so ad calls made before the success listener runs
     * fail with "Unity Ads not initialized".
     */
    @Override
    public void initialize(Context context, String appId) {
        // Keeps the application context, while the SDK call below receives the caller's original
        // context.
        this.context = context.getApplicationContext();
        this.gameId = appId; // No Unity Ads, appId é o gameId
        // Captured before the SDK call so the success listener can report init time in
        // milliseconds; a start at 1000 and completion at 1850 logs 850.
        long initStartTime = System.currentTimeMillis();

        // Logged with false before the outcome is known; the listener logs again with true on
        // success or false on failure.
        UniversalAdsLogger.logProviderInit(PROVIDER_NAME, appId, false);

        try {
            UnityAds.initialize(context, gameId, testMode, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    // Must be set before preloadAds so that the not-initialized guards in the load
                    // methods let the preload through.
                    isInitialized = true;
                    long initDuration = System.currentTimeMillis() - initStartTime;
                    UniversalAdsLogger.logProviderInit(PROVIDER_NAME, gameId, true);
                    UniversalAdsLogger.logAnalyticsEvent("provider_init_success", PROVIDER_NAME, "initialization", String.valueOf(initDuration));

                    // Pré-carrega anúncios
                    preloadAds();
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    // Failure leaves isInitialized false, so every later load or show reports
                    // "Unity Ads not initialized" until initialize runs again and succeeds.
                    isInitialized = false;
                    UniversalAdsLogger.logError("Unity Ads initialization", "Init failed: " + error.toString() + " - " + message, null);
                    UniversalAdsLogger.logProviderInit(PROVIDER_NAME, gameId, false);
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown synchronously by UnityAds.initialize, as distinct from
            // failures the SDK reports through the listener.
            isInitialized = false;
            UniversalAdsLogger.logError("Unity Ads initialization", e.getMessage(), e);
            UniversalAdsLogger.logProviderInit(PROVIDER_NAME, appId, false);
        }
    }

    /**
     * Loads whatever the default interstitial and rewarded placements are at that moment, with
     * null callbacks, so the results only update the loaded flags and the logs.
     */
    private void preloadAds() {
        // Pré-carrega interstitial e rewarded
        loadInterstitial(interstitialPlacementId, null);
        loadRewardedVideo(rewardedPlacementId, null);
    }

    /**
     * The callback hears the outcome through the SDK listener, except for the not-initialized
     * guard and synchronous exceptions, which report failure before the method returns.
     */
    @Override
    public void loadInterstitial(String adUnitId, AdLoadCallback callback) {
        if (!isInitialized) {
            if (callback != null) callback.onAdLoadFailed("Unity Ads not initialized");
            return;
        }

        // A null or empty id falls back to the default. Unlike the show path, the id is neither
        // validated nor trimmed here, so " video" is requested exactly as given.
        String placementId = (adUnitId != null && !adUnitId.isEmpty()) ? adUnitId : interstitialPlacementId;
        // Shared with rewarded and banner requests, so any load started later of any type moves
        // the start time that this pending listener subtracts.
        adRequestStartTime = System.currentTimeMillis();
        UniversalAdsLogger.logAdRequest(PROVIDER_NAME, "interstitial", placementId);

        try {
            // The listener captures the callback argument, so each request notifies its own caller
            // even when loads overlap.
            UnityAds.load(placementId, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    long adLoadTime = System.currentTimeMillis() - adRequestStartTime;
                    interstitialLoaded = true;
                    // Stores the id the SDK reports back, which isInterstitialReady compares with
                    // the requested id; loading a second placement replaces the first.
                    loadedInterstitialPlacementId = placementId;
                    UniversalAdsLogger.logAdLoaded(PROVIDER_NAME, "interstitial", adLoadTime);
                    UniversalAdsLogger.logAnalyticsEvent("ad_loaded", PROVIDER_NAME, "interstitial", String.valueOf(adLoadTime));

                    if (callback != null) callback.onAdLoaded();
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    String errorMsg = "Load failed: " + error.toString() + " - " + message;
                    // A failed load clears the flag whichever placement was loaded before, so
                    // isInterstitialReady returns false for every placement until a later load
                    // succeeds.
                    interstitialLoaded = false;
                    UniversalAdsLogger.logAdLoadFailed(PROVIDER_NAME, "interstitial", errorMsg);
                    UniversalAdsLogger.logAnalyticsEvent("ad_load_failed", PROVIDER_NAME, "interstitial", errorMsg);

                    if (callback != null) callback.onAdLoadFailed(errorMsg);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while starting the load land here; SDK-reported failures go
            // through onUnityAdsFailedToLoad.
            UniversalAdsLogger.logError("Load interstitial", e.getMessage(), e);
            if (callback != null) callback.onAdLoadFailed(e.getMessage());
        }
    }

    /**
     * Shows without consulting interstitialLoaded; whether an ad is actually available is left to
     * the SDK, whose refusal arrives in onUnityAdsShowFailure.
     */
    @Override
    public void showInterstitial(Activity activity, String adUnitId, AdShowCallback callback) {
        if (!isInitialized) {
            if (callback != null) callback.onAdShowFailed("Unity Ads not initialized");
            return;
        }

        // Valida o placement_id vindo do waterfall
        String placementId;

        // A waterfall id that passes isValidUnityPlacementId is used trimmed, and an invalid or
        // missing one falls back to the default. For example, "video " becomes "video", while
        // "inter stitial" fails the character pattern and yields interstitialPlacementId.
        if (adUnitId != null && !adUnitId.isEmpty()) {
            // Verifica se o placement_id do waterfall é válido para Unity
            if (isValidUnityPlacementId(adUnitId)) {
                placementId = adUnitId.trim(); // Usa placement_id do waterfall
                UniversalAdsLogger.logUserAction("unity_placement_validation", "\u2705 Usando placement_id do waterfall: " + placementId);
            } else {
                // Se não é válido, usa o padrão
                placementId = interstitialPlacementId;
                UniversalAdsLogger.logUserAction("unity_placement_validation", "\u26a0\ufe0f Placement_id do waterfall '" + adUnitId + "' não é válido para Unity Ads. Usando padrão: " + placementId);
            }
        } else {
            // Se não tem placement_id, usa o padrão
            placementId = interstitialPlacementId;
            UniversalAdsLogger.logUserAction("unity_placement_validation", "\ud83d\udccb Usando placement_id padrão: " + placementId);
        }

        try {
            // Variável local para usar no callback
            String finalPlacementId = placementId;
            UnityAds.show(activity, placementId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowStart(String placementId) {
                    UniversalAdsLogger.logAdShown(PROVIDER_NAME, "interstitial");
                    UniversalAdsLogger.logAnalyticsEvent("ad_shown", PROVIDER_NAME, "interstitial", "");

                    if (callback != null) callback.onAdShown();
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                    UniversalAdsLogger.logAdClicked(PROVIDER_NAME, "interstitial");
                    UniversalAdsLogger.logAnalyticsEvent("ad_clicked", PROVIDER_NAME, "interstitial", "");

                    if (callback != null) callback.onAdClicked();
                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    // Completion in any state, skipped or completed, consumes the ad.
                    interstitialLoaded = false; // Anúncio consumido
                    UniversalAdsLogger.logAdClosed(PROVIDER_NAME, "interstitial");
                    UniversalAdsLogger.logAnalyticsEvent("ad_closed", PROVIDER_NAME, "interstitial", state.toString());

                    // The caller's onAdClosed runs before the reload is requested. The reload
                    // passes a null callback, so its result only updates the loaded state.
                    if (callback != null) callback.onAdClosed();

                    // Recarrega próximo anúncio com o mesmo placement
                    loadInterstitial(finalPlacementId, null);
                }

                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    String errorMsg = "Show failed: " + error.toString() + " - " + message;
                    UniversalAdsLogger.logError("Show interstitial", errorMsg, null);

                    // A show failure leaves interstitialLoaded unchanged and requests no reload.
                    if (callback != null) callback.onAdShowFailed(errorMsg);
                }
            });

        } catch (Exception e) {
            UniversalAdsLogger.logError("Show interstitial", e.getMessage(), e);
            if (callback != null) callback.onAdShowFailed(e.getMessage());
        }
    }

    /**
     * Mirrors loadInterstitial but writes the rewarded flag and placement, so the two ad kinds
     * track readiness independently while still sharing adRequestStartTime.
     */
    @Override
    public void loadRewardedVideo(String adUnitId, AdLoadCallback callback) {
        if (!isInitialized) {
            if (callback != null) callback.onAdLoadFailed("Unity Ads not initialized");
            return;
        }

        String placementId =  (adUnitId != null && !adUnitId.isEmpty()) ? adUnitId : rewardedPlacementId;
        adRequestStartTime = System.currentTimeMillis();
        UniversalAdsLogger.logAdRequest(PROVIDER_NAME, "rewarded", placementId);

        try {
            UnityAds.load(placementId, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    long adLoadTime = System.currentTimeMillis() - adRequestStartTime;
                    rewardedLoaded = true;
                    loadedRewardedPlacementId = placementId;
                    UniversalAdsLogger.logAdLoaded(PROVIDER_NAME, "rewarded", adLoadTime);
                    UniversalAdsLogger.logAnalyticsEvent("ad_loaded", PROVIDER_NAME, "rewarded", String.valueOf(adLoadTime));

                    if (callback != null) callback.onAdLoaded();
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    String errorMsg = "Load failed: " + error.toString() + " - " + message;
                    // As with interstitials, any failed rewarded load also clears readiness for
                    // the rewarded placement that was loaded before.
                    rewardedLoaded = false;
                    UniversalAdsLogger.logAdLoadFailed(PROVIDER_NAME, "rewarded", errorMsg);
                    UniversalAdsLogger.logAnalyticsEvent("ad_load_failed", PROVIDER_NAME, "rewarded", errorMsg);

                    if (callback != null) callback.onAdLoadFailed(errorMsg);
                }
            });
        } catch (Exception e) {
            UniversalAdsLogger.logError("Load rewarded", e.getMessage(), e);
            if (callback != null) callback.onAdLoadFailed(e.getMessage());
        }
    }

    /**
     * Uses the same placement selection as showInterstitial, with rewardedPlacementId as the
     * fallback, and adds a reward step on completion.
     */
    @Override
    public void showRewardedVideo(Activity activity, String adUnitId, AdShowCallback callback) {
        if (!isInitialized) {
            if (callback != null) callback.onAdShowFailed("Unity Ads not initialized");
            return;
        }

        // Valida o placement_id vindo do waterfall
        String placementId;

        if (adUnitId != null && !adUnitId.isEmpty()) {
            // Verifica se o placement_id do waterfall é válido para Unity
            if (isValidUnityPlacementId(adUnitId)) {
                placementId = adUnitId.trim(); // Usa placement_id do waterfall
                UniversalAdsLogger.logUserAction("unity_placement_validation", "\u2705 Usando placement_id do waterfall: " + placementId);
            } else {
                // Se não é válido, usa o padrão
                placementId = rewardedPlacementId;
                UniversalAdsLogger.logUserAction("unity_placement_validation", "\u26a0\ufe0f Placement_id do waterfall '" + adUnitId + "' não é válido para Unity Ads. Usando padrão: " + placementId);
            }
        } else {
            // Se não tem placement_id, usa o padrão
            placementId = rewardedPlacementId;
            UniversalAdsLogger.logUserAction("unity_placement_validation", "\ud83d\udccb Usando placement_id padrão: " + placementId);
        }

        try {
            // Variável local para usar no callback
            String finalPlacementId = placementId;
            UnityAds.show(activity, placementId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowStart(String placementId) {
                    UniversalAdsLogger.logAdShown(PROVIDER_NAME, "rewarded");
                    UniversalAdsLogger.logAnalyticsEvent("ad_shown", PROVIDER_NAME, "rewarded", "");

                    if (callback != null) callback.onAdShown();
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                    UniversalAdsLogger.logAdClicked(PROVIDER_NAME, "rewarded");
                    UniversalAdsLogger.logAnalyticsEvent("ad_clicked", PROVIDER_NAME, "rewarded", "");

                    if (callback != null) callback.onAdClicked();
                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    // onAdRewarded fires only for the COMPLETED state and always before
                    // onAdClosed, so a skipped video produces onAdClosed alone. The reload
                    // afterwards uses the placement just shown.
                    rewardedLoaded = false; // Anúncio consumido
                    UniversalAdsLogger.logAdClosed(PROVIDER_NAME, "rewarded");
                    UniversalAdsLogger.logAnalyticsEvent("ad_closed", PROVIDER_NAME, "rewarded", state.toString());

                    // Se completou, dá a recompensa
                    if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                        UniversalAdsLogger.logAnalyticsEvent("ad_rewarded", PROVIDER_NAME, "rewarded", "reward_given");
                        if (callback != null) callback.onAdRewarded();
                    }

                    if (callback != null) callback.onAdClosed();

                    // Recarrega próximo anúncio com o mesmo placement
                    loadRewardedVideo(finalPlacementId, null);
                }

                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    // Failure keeps rewardedLoaded as it was and neither rewards nor reloads.
                    String errorMsg = "Show failed: " + error.toString() + " - " + message;
                    UniversalAdsLogger.logError("Show rewarded", errorMsg, null);

                    if (callback != null) callback.onAdShowFailed(errorMsg);
                }
            });

        } catch (Exception e) {
            UniversalAdsLogger.logError("Show rewarded", e.getMessage(), e);
            if (callback != null) callback.onAdShowFailed(e.getMessage());
        }
    }

    /**
     * Replaces any existing banner with a new 320x50 BannerView for the container and starts its
     * load. The listener then places the view into the container and notifies the saved callback
     * once.
     */
    @Override
    public void loadBanner(String adUnitId, ViewGroup container, AdLoadCallback callback) {
        if (!isInitialized) {
            UniversalAdsLogger.logAdLoadFailed(PROVIDER_NAME, "banner", "Unity Ads not initialized");
            if (callback != null) callback.onAdLoadFailed("Unity Ads not initialized");
            return;
        }

        // Checked before the fields are overwritten, so a null container leaves any previous
        // banner and pending callback in place.
        if (container == null) {
            UniversalAdsLogger.logAdLoadFailed(PROVIDER_NAME, "banner", "Container is null");
            if (callback != null) callback.onAdLoadFailed("Container is null");
            return;
        }

        // Unlike the show paths, the banner id is not passed through isValidUnityPlacementId.
        String placementId = (adUnitId != null && !adUnitId.isEmpty()) ? adUnitId : bannerPlacementId;
        UniversalAdsLogger.logAdRequest(PROVIDER_NAME, "banner", placementId);
        UniversalAdsLogger.logUserAction("banner_load_start", "Loading Unity banner with placement: " + placementId);

        // Salva callback e container para usar no onBannerLoaded
        currentBannerLoadCallback = callback;
        currentBannerContainer = container;
        // Reset here so the banner's load time counts from this call, unless an interstitial or
        // rewarded load starts before the banner answers.
        adRequestStartTime = System.currentTimeMillis();

        try {
            // Destroi banner anterior se existir
            if (currentBannerView != null) {
                // A failed destroy is logged and does not stop the new banner; currentBannerView
                // then stays set until the new view replaces it.
                try {
                    currentBannerView.destroy();
                    currentBannerView = null;
                    UniversalAdsLogger.logUserAction("banner_destroyed", "Previous Unity banner destroyed");
                } catch (Exception e) {
                    UniversalAdsLogger.logError("Destroy previous banner", e.getMessage(), e);
                }
            }

            // Limpa container
            container.removeAllViews();

            // Cria o BannerView com o contexto do container (precisa ser uma Activity)
            currentBannerView = new BannerView((Activity) container.getContext(), placementId, new UnityBannerSize(320, 50));

            // Configura listener
            currentBannerView.setListener(new BannerView.IListener() {
                @Override
                public void onBannerLoaded(BannerView bannerView) {
                    // Runs when the SDK delivers the banner: it logs the load time, attaches the
                    // view, then calls the pending callback.
                    long adLoadTime = System.currentTimeMillis() - adRequestStartTime;
                    UniversalAdsLogger.logAdLoaded(PROVIDER_NAME, "banner", adLoadTime);
                    UniversalAdsLogger.logAnalyticsEvent("ad_loaded", PROVIDER_NAME, "banner", String.valueOf(adLoadTime));

                    // Adiciona ao container diretamente
                    if (currentBannerContainer != null && bannerView != null) {
                        // Attaching is wrapped so that a view error is only logged; the callback
                        // below still reports onAdLoaded even if adding the view failed.
                        try {
                            // Remove do parent anterior se houver
                            if (bannerView.getParent() != null) {
                                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                            }

                            // Remove todas as views existentes do container
                            currentBannerContainer.removeAllViews();

                            // Adiciona a view ao container
                            currentBannerContainer.addView(bannerView);

                            // Ajusta layout params baseado no tipo de container
                            if (bannerView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                // addView without explicit params gives the child the container's
                                // default layout params type, so this branch follows the container
                                // class. LinearLayout children get centered gravity, and
                                // RelativeLayout children get CENTER_IN_PARENT.
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bannerView.getLayoutParams();
                                params.gravity = android.view.Gravity.CENTER;
                                bannerView.setLayoutParams(params);
                            } else if (bannerView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerView.getLayoutParams();
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                bannerView.setLayoutParams(params);
                            } else {
                                // Fallback para outros tipos de container
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                );
                                // Any other container gets new LinearLayout params that fill the
                                // width and wrap the height.
                                params.gravity = android.view.Gravity.CENTER;
                                bannerView.setLayoutParams(params);
                            }

                            UniversalAdsLogger.logAdShown(PROVIDER_NAME, "banner");
                            UniversalAdsLogger.logAnalyticsEvent("ad_shown", PROVIDER_NAME, "banner", "");
                            UniversalAdsLogger.logUserAction("banner_added_to_container", "Unity banner successfully added to ViewGroup");

                        } catch (Exception e) {
                            UniversalAdsLogger.logError("Add banner to container", e.getMessage(), e);
                        }
                    }

                    // Notifica callback apenas uma vez
                    if (currentBannerLoadCallback != null) {
                        // Clearing the field after the first notification means a repeated
                        // onBannerLoaded or a later failure for the same request does not call the
                        // callback again.
                        currentBannerLoadCallback.onAdLoaded();
                        currentBannerLoadCallback = null; // Evita duplicação
                    }
                }

                @Override
                public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
                    // The banner view is neither removed nor destroyed on failure; it stays in
                    // currentBannerView until the next loadBanner or destroy.
                    String errorMsg = "Banner load failed: " + errorInfo.errorMessage;
                    UniversalAdsLogger.logAdLoadFailed(PROVIDER_NAME, "banner", errorMsg);
                    UniversalAdsLogger.logAnalyticsEvent("ad_load_failed", PROVIDER_NAME, "banner", errorMsg);

                    if (currentBannerLoadCallback != null) {
                        currentBannerLoadCallback.onAdLoadFailed(errorMsg);
                        currentBannerLoadCallback = null; // Evita duplicação
                    }
                }

                @Override
                public void onBannerClick(BannerView bannerView) {
                    // Clicks and leaving the app are only logged; no AdLoadCallback method is
                    // called for them.
                    UniversalAdsLogger.logAdClicked(PROVIDER_NAME, "banner");
                    UniversalAdsLogger.logAnalyticsEvent("ad_clicked", PROVIDER_NAME, "banner", "");
                    UniversalAdsLogger.logUserAction("banner_clicked", "Unity banner clicked");
                }

                @Override
                public void onBannerLeftApplication(BannerView bannerView) {
                    // Logged only; the banner and the pending fields stay as they are.
                    UniversalAdsLogger.logAnalyticsEvent("ad_left_application", PROVIDER_NAME, "banner", "");
                    UniversalAdsLogger.logUserAction("banner_left_app", "Unity banner left application");
                }
            });

            // Carrega o banner
            currentBannerView.load();
            UniversalAdsLogger.logUserAction("banner_load_called", "Unity bannerView.load() called");

        } catch (Exception e) {
            // Also catches the ClassCastException thrown when the container's context is not an
            // Activity. It reports through the callback parameter and leaves
            // currentBannerLoadCallback set to that same object.
            String errorMsg = "Banner creation failed: " + e.getMessage();
            UniversalAdsLogger.logError("Load banner", errorMsg, e);
            if (callback != null) callback.onAdLoadFailed(errorMsg);
        }
    }

    /**
     * Answers only from state the load listeners recorded and never asks the SDK. After a
     * successful load of "Interstitial_Android", a null id falls back to that default and returns
     * true, while "video" returns false.
     */
    @Override
    public boolean isInterstitialReady(String adUnitId) {
        if (!isInitialized) return false;

        // The id is not trimmed here, so " video" does not match a loaded "video".
        String placementId = (adUnitId != null && !adUnitId.isEmpty()) ? adUnitId : interstitialPlacementId;
        // Ready only for the placement whose load last succeeded.
        return interstitialLoaded && placementId.equals(loadedInterstitialPlacementId); // Estado interno baseado nos callbacks
    }

    @Override
    public boolean isRewardedVideoReady(String adUnitId) {
        if (!isInitialized) return false;

        // If setPlacementIds changes the rewarded default after a load, a null id compares the new
        // default with the old loaded id and returns false.
        String placementId = (adUnitId != null && !adUnitId.isEmpty()) ? adUnitId : rewardedPlacementId;
        return rewardedLoaded && placementId.equals(loadedRewardedPlacementId); // Estado interno baseado nos callbacks
    }

    /**
     * Left empty: pause and resume change no field here.
     */
    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    /**
     * Because isInitialized becomes false, every later ad call fails its guard until initialize
     * succeeds again. The loaded placement ids remain but cannot make readiness true while the
     * flags are false.
     */
    @Override
    public void destroy() {
        try {
            // Destroi banner se existir
            if (currentBannerView != null) {
                currentBannerView.destroy();
                currentBannerView = null;
                UniversalAdsLogger.logUserAction("banner_destroyed", "Unity banner destroyed");
            }

            // Limpa referências
            currentBannerContainer = null;
            // A banner listener that fires after this point finds no callback to notify and no
            // container to attach to.
            currentBannerLoadCallback = null;

            // Reseta estados
            isInitialized = false;
            interstitialLoaded = false;
            rewardedLoaded = false;

            UniversalAdsLogger.logUserAction("provider_destroyed", "Unity provider destroyed");
        } catch (Exception e) {
            UniversalAdsLogger.logError("Unity destroy", e.getMessage(), e);
        }
    }

    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }

    // MÉTODOS ESPECÍFICOS UNITY ADS

    /**
     * Define placement IDs customizados
     */
    public void setPlacementIds(String interstitialId, String rewardedId, String bannerId) {
        // Null or empty arguments keep the current default, and only the rewarded id also rejects
        // the literal text "null". New defaults affect later requests only and leave an already
        // loaded placement recorded as it is.
        if (interstitialId != null && !interstitialId.isEmpty()) {
            interstitialPlacementId = interstitialId;
        }
        // Só atualiza rewarded ID se não for null/vazio
        if (rewardedId != null && !rewardedId.isEmpty() && !"null".equals(rewardedId)) {
            rewardedPlacementId = rewardedId;
            UniversalAdsLogger.logUserAction("rewarded_id_updated", "\u2705 Rewarded ID configurado: " + rewardedId);
        } else {
            UniversalAdsLogger.logUserAction("rewarded_id_kept_default", "\u26a0\ufe0f Rewarded ID null/empty - mantendo padrão: " + rewardedPlacementId);
        }
        if (bannerId != null && !bannerId.isEmpty()) {
            bannerPlacementId = bannerId;
        }
        // Logs the three defaults after all updates; setPlacementIds(null, "r1", "") leaves the
        // interstitial and banner defaults unchanged and logs Rewarded: r1.
        UniversalAdsLogger.logUserAction("placement_ids_updated",
                "Interstitial: " + interstitialPlacementId +
                        ", Rewarded: " + rewardedPlacementId +
                        ", Banner: " + bannerPlacementId);
    }
    
    /**
     * Verifica se um placement_id é válido para Unity Ads
     */
    private boolean isValidUnityPlacementId(String placementId) {
        // Null, blank and the literal "null" are invalid, which sends both show methods to their
        // defaults.
        if (placementId == null || placementId.trim().isEmpty() || placementId.equals("null")) {
            return false;
        }
        
        // Remove espaços
        String trimmedId = placementId.trim();
        
        // Se tem caracteres especiais inválidos, é inválido
        if (!trimmedId.matches("^[a-zA-Z0-9_-]+$")) {
            // The pattern allows only letters, digits, underscore and hyphen; "Rewarded Android"
            // fails on its space and "rewarded.v2" fails on its dot.
            UniversalAdsLogger.logUserAction("unity_placement_validation", "\u274c Placement ID '" + placementId + "' contém caracteres inválidos");
            return false;
        }
        
        // Aceita qualquer placement ID em formato válido,
        // mas verifica primeiro alguns padrões conhecidos
        String[] knownPatterns = {
            "Interstitial_Android", "Rewarded_Android", "Banner_Android",
            "video", "rewardedVideo", "banner", "interstitial"
        };
        
        // Known ids and unknown well-formed ids both return true; the loop only decides whether
        // the unknown-id warning is logged.
        for (String pattern : knownPatterns) {
            if (pattern.equals(trimmedId)) {
                return true;
            }
        }
        
        // Se não é um padrão conhecido, tenta mesmo assim
        UniversalAdsLogger.logUserAction("unity_placement_validation", "\u26a0\ufe0f Placement ID '" + placementId + "' não está na lista de IDs conhecidos. Tentando usar mesmo assim.");
        return true;
    }

    /**
     * Configura modo de teste
     */
    public void setTestMode(boolean testMode) {
        // Changing the flag after initialize does not restart the SDK; the new value applies the
        // next time initialize is called.
        this.testMode = testMode;
        UniversalAdsLogger.logUserAction("test_mode_changed", "Test mode: " + testMode);
    }
}
