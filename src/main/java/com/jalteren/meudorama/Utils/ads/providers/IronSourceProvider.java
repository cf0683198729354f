/*
 * Adapts the IronSource mediation SDK to the app's AdProvider interface for interstitial, rewarded
 * video and banner ads. initialize starts the SDK, registers one interstitial listener and one
 * rewarded-video listener on the SDK, and then preloads both full-screen formats. Until initialize
 * has succeeded, each load, show and ready method either returns early or reports failure. Each
 * format keeps one pending load callback and one show callback in fields, so a new request
 * replaces an earlier one; the listeners fire these callbacks and null them once the outcome is
 * known. All formats share one start timestamp for load-time logging, and destroy clears every
 * callback and the initialized flag.
 */
package com.jalteren.meudorama.Utils.ads.providers;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalteren.meudorama.Utils.UniversalAdsLogger;
import com.jalteren.meudorama.Utils.ads.AdLoadCallback;
import com.jalteren.meudorama.Utils.ads.AdProvider;
import com.jalteren.meudorama.Utils.ads.AdShowCallback;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSourceProvider implements AdProvider {
    
    /**
     * Passed as the provider tag to every UniversalAdsLogger call that takes one.
     */
    private static final String PROVIDER_NAME = "IronSource";
    
    /**
     * Set from getApplicationContext in initialize, so it holds the application context and not
     * the caller's Activity.
     */
    private Context context;
    private String appKey;
    /**
     * Read by every load, show, ready and lifecycle method. It is set only after SDK init and
     * listener setup finish, and it is cleared on init failure and by destroy.
     */
    private boolean isInitialized = false;
    
    // Banner variables
    private IronSourceBannerLayout currentBanner;
    /**
     * The container that the next loaded banner is placed into. The banner listener reads this
     * field when the load completes, so the most recent loadBanner call decides where the banner
     * goes.
     */
    private ViewGroup currentBannerContainer;
    /**
     * The pending banner load callback. It is nulled after its first outcome, so it fires at most
     * once.
     */
    private AdLoadCallback currentBannerLoadCallback;
    
    // Interstitial and Rewarded variables
    private AdLoadCallback currentInterstitialLoadCallback;
    /**
     * Show callbacks stay set while the ad is open, so later opened, clicked and rewarded events
     * still reach them. They are nulled on close or on show failure.
     */
    private AdShowCallback currentInterstitialShowCallback;
    /**
     * The pending rewarded load callback. Only the availability listener resolves it.
     */
    private AdLoadCallback currentRewardedLoadCallback;
    private AdShowCallback currentRewardedShowCallback;
    
    // Analytics variables
    private long adRequestStartTime = 0;
    
    @Override
    public void initialize(Context context, String appKey) {
        // Only the application context is stored. The parameter itself still decides which init
        // path is taken below.
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        
        long startTime = System.currentTimeMillis();
        // Logged as not-yet-initialized here, and again as true on success or false on failure, so
        // each call leaves a start entry and an outcome entry.
        UniversalAdsLogger.logProviderInit(PROVIDER_NAME, appKey, false);
        
        // Any exception from the SDK calls below goes to the catch block and leaves the provider
        // uninitialized.
        try {
            // Configurar UserId
            IronSource.setUserId("user_" + System.currentTimeMillis());
            
            // Inicializar IronSource com todos os formatos de anúncio
            if (context instanceof Activity) {
                // With an Activity, the SDK is given all three ad units up front; without one, the
                // two-argument overload is called with the plain context.
                IronSource.init((Activity) context, appKey, 
                    IronSource.AD_UNIT.INTERSTITIAL, 
                    IronSource.AD_UNIT.REWARDED_VIDEO, 
                    IronSource.AD_UNIT.BANNER);
            } else {
                // Fallback para quando não temos Activity
                IronSource.init(context, appKey);
            }
            
            // Configurar listeners
            setupInterstitialListener();
            // Listeners are registered before the flag is set and before preloading, so events
            // from the preload requests already have handlers.
            setupRewardedVideoListener();
            setupBannerListener();
            
            // This must be true before preloadAds runs, because loadInterstitial and
            // loadRewardedVideo return early while it is false.
            isInitialized = true;
            
            // Measured from startTime, which was taken before setUserId, so the value covers user
            // ID setup, SDK init and listener registration.
            long initTime = System.currentTimeMillis() - startTime;
            UniversalAdsLogger.logProviderInit(PROVIDER_NAME, appKey, true);
            UniversalAdsLogger.logAnalyticsEvent("provider_init_success", PROVIDER_NAME, "initialization", String.valueOf(initTime));
            
            // Pré-carregar anúncios
            preloadAds();
            
        } catch (Exception e) {
            // Reset explicitly so that a re-initialization that fails after an earlier success
            // leaves the provider disabled.
            isInitialized = false;
            UniversalAdsLogger.logError("IronSource initialization", e.getMessage(), e);
            UniversalAdsLogger.logProviderInit(PROVIDER_NAME, appKey, false);
        }
    }
    
    // Método para pré-carregar anúncios
    private void preloadAds() {
        // Pré-carregar interstitial
        loadInterstitial("", null);
        
        // Pré-carregar rewarded video
        loadRewardedVideo("", null);
    }
    
    private void setupInterstitialListener() {
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
                // Elapsed time since the latest request of any format, because adRequestStartTime
                // is shared. For example, an interstitial request at 1000 ms, then a banner
                // request at 1500 ms, then interstitial ready at 2000 ms logs 500.
                long loadTime = System.currentTimeMillis() - adRequestStartTime;
                UniversalAdsLogger.logAdLoaded(PROVIDER_NAME, "interstitial", loadTime);
                UniversalAdsLogger.logAnalyticsEvent("ad_loaded", PROVIDER_NAME, "interstitial", String.valueOf(loadTime));
                // The null check is needed because the preload and the auto-reload pass null
                // callbacks. Nulling the field afterwards makes the callback fire at most once per
                // request.
                if (currentInterstitialLoadCallback != null) {
                    currentInterstitialLoadCallback.onAdLoaded();
                    currentInterstitialLoadCallback = null;
                }
            }
            
            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                // The SDK error may be null, so a fixed message keeps the callback argument
                // non-null.
                String error = ironSourceError != null ? ironSourceError.getErrorMessage() : "Unknown error";
                UniversalAdsLogger.logAdLoadFailed(PROVIDER_NAME, "interstitial", error);
                UniversalAdsLogger.logAnalyticsEvent("ad_load_failed", PROVIDER_NAME, "interstitial", error);
                if (currentInterstitialLoadCallback != null) {
                    currentInterstitialLoadCallback.onAdLoadFailed(error);
                    currentInterstitialLoadCallback = null;
                }
            }
            
            @Override
            public void onInterstitialAdOpened() {
                UniversalAdsLogger.logAdShown(PROVIDER_NAME, "interstitial");
                UniversalAdsLogger.logAnalyticsEvent("ad_shown", PROVIDER_NAME, "interstitial", "");
                // The callback is kept after opening, so the later click and close events reach
                // the same caller.
                if (currentInterstitialShowCallback != null) {
                    currentInterstitialShowCallback.onAdShown();
                }
            }
            
            @Override
            public void onInterstitialAdClosed() {
                UniversalAdsLogger.logUserAction("ironsource_ad_closed", "Interstitial ad closed");
                // The reload after this block passes a null callback, which also overwrites any
                // interstitial load callback still pending.
                if (currentInterstitialShowCallback != null) {
                    currentInterstitialShowCallback.onAdClosed();
                    currentInterstitialShowCallback = null;
                }
                // Recarregar automaticamente após fechar
                loadInterstitial("", null);
            }
            
            // Left empty because onInterstitialAdOpened already reports the ad as shown.
            @Override
            public void onInterstitialAdShowSucceeded() {
            }
            
            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                // Uses a fallback message when the SDK gives no error object, matching the
                // load-failure handler.
                String error = ironSourceError != null ? ironSourceError.getErrorMessage() : "Show failed";
                UniversalAdsLogger.logError("Show interstitial", error, null);
                if (currentInterstitialShowCallback != null) {
                    currentInterstitialShowCallback.onAdShowFailed(error);
                    currentInterstitialShowCallback = null;
                }
            }
            
            @Override
            public void onInterstitialAdClicked() {
                // Not cleared here, so a later close or show failure still reaches the same
                // callback.
                if (currentInterstitialShowCallback != null) {
                    currentInterstitialShowCallback.onAdClicked();
                }
            }
        });
    }
    
    private void setupRewardedVideoListener() {
        IronSource.setRewardedVideoListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdOpened() {
                // Rewarded events go only to the callback, with no logging, unlike the
                // interstitial path.
                if (currentRewardedShowCallback != null) {
                    currentRewardedShowCallback.onAdShown();
                }
            }
            
            @Override
            public void onRewardedVideoAdClosed() {
                if (currentRewardedShowCallback != null) {
                    currentRewardedShowCallback.onAdClosed();
                    // Clearing on close ends the show, so a later show call must register its own
                    // callback.
                    currentRewardedShowCallback = null;
                }
            }
            
            @Override
            public void onRewardedVideoAvailabilityChanged(boolean available) {
                // Availability changes, not load calls, resolve rewarded loads. True reports
                // loaded and false reports failure, and either way the pending callback is dropped
                // so it fires once. With nothing pending, the event is ignored.
                if (available) {
                    if (currentRewardedLoadCallback != null) {
                        currentRewardedLoadCallback.onAdLoaded();
                        currentRewardedLoadCallback = null;
                    }
                } else if (currentRewardedLoadCallback != null) {
                    currentRewardedLoadCallback.onAdLoadFailed("Rewarded video not available");
                    currentRewardedLoadCallback = null;
                }
            }
            
            // Start and end events are not used; opened, rewarded and closed drive the show
            // callback instead.
            @Override
            public void onRewardedVideoAdStarted() {
            }
            
            @Override
            public void onRewardedVideoAdEnded() {
            }
            
            @Override
            public void onRewardedVideoAdRewarded(Placement placement) {
                // The reward is reported without reading the placement. The callback stays set so
                // that the close event that follows still reaches it.
                if (currentRewardedShowCallback != null) {
                    currentRewardedShowCallback.onAdRewarded();
                }
            }
            
            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
                // Same fallback pattern as the interstitial show failure, logged under a rewarded
                // label.
                String error = ironSourceError != null ? ironSourceError.getErrorMessage() : "Show failed";
                UniversalAdsLogger.logError("Show rewarded", error, null);
                if (currentRewardedShowCallback != null) {
                    currentRewardedShowCallback.onAdShowFailed(error);
                    currentRewardedShowCallback = null;
                }
            }
            
            @Override
            public void onRewardedVideoAdClicked(Placement placement) {
                if (currentRewardedShowCallback != null) {
                    currentRewardedShowCallback.onAdClicked();
                }
            }
        });
    }
    
    @Override
    public void loadInterstitial(String adUnitId, AdLoadCallback callback) {
        // Fails synchronously, with one message for both log and callback, before initialize
        // succeeds or after destroy.
        if (!isInitialized) {
            UniversalAdsLogger.logAdLoadFailed(PROVIDER_NAME, "interstitial", "IronSource not initialized");
            if (callback != null) callback.onAdLoadFailed("IronSource not initialized");
            return;
        }
        
        UniversalAdsLogger.logAdRequest(PROVIDER_NAME, "interstitial", adUnitId);
        // Overwrites any pending interstitial load callback, so only the latest caller learns the
        // outcome.
        currentInterstitialLoadCallback = callback;
        // Resets the timestamp shared with the rewarded and banner paths. The ready handler and
        // the banner-loaded handler both subtract from it.
        adRequestStartTime = System.currentTimeMillis();
        
        try {
            // The outcome arrives through the interstitial listener, not as a return value.
            IronSource.loadInterstitial();
        } catch (Exception e) {
            UniversalAdsLogger.logError("Load interstitial", e.getMessage(), e);
            // A synchronous exception is reported straight to this caller.
            if (callback != null) callback.onAdLoadFailed(e.getMessage());
        }
    }
    
    @Override
    public void showInterstitial(Activity activity, String adUnitId, AdShowCallback callback) {
        // Read once, so the logged value and the decision agree. The check itself also writes a
        // log entry.
        boolean ready = isInterstitialReady(adUnitId);
        UniversalAdsLogger.logUserAction("ironsource_show_attempt", 
            "Show interstitial - Initialized: " + isInitialized + ", Ready: " + ready + ", PlacementId: " + adUnitId);
        
        if (isInitialized && ready) {
            // Set before the show call, so listener events raised during it find the callback.
            currentInterstitialShowCallback = callback;
            
            try {
                // adUnitId is passed to the SDK as the placement name.
                IronSource.showInterstitial(adUnitId);
                UniversalAdsLogger.logUserAction("ironsource_show_called", "IronSource.showInterstitial() called");
            } catch (Exception e) {
                UniversalAdsLogger.logError("Show interstitial", e.getMessage(), e);
                if (callback != null) callback.onAdShowFailed(e.getMessage());
            }
        } else {
            // Not-initialized takes precedence: when both checks fail, the message is "IronSource
            // not initialized".
            String error = !isInitialized ? "IronSource not initialized" : "IronSource not ready";
            UniversalAdsLogger.logAdShowFailed(PROVIDER_NAME, "interstitial", error);
            if (callback != null) callback.onAdShowFailed(error);
        }
    }
    
    @Override
    public void loadRewardedVideo(String adUnitId, AdLoadCallback callback) {
        // Unlike the interstitial and banner paths, this early return writes nothing to the log.
        if (!isInitialized) {
            if (callback != null) callback.onAdLoadFailed("IronSource not initialized");
            return;
        }
        
        // Sem chamada de carregamento; um vídeo já disponível resolve o callback agora, senão
        // ele é resolvido em onRewardedVideoAvailabilityChanged
        if (IronSource.isRewardedVideoAvailable()) {
            if (callback != null) callback.onAdLoaded();
            return;
        }
        // Waits for the availability listener. It replaces any rewarded load callback already
        // pending.
        currentRewardedLoadCallback = callback;
        // Resets the shared timestamp, so a pending interstitial or banner load time is then
        // measured from this moment.
        adRequestStartTime = System.currentTimeMillis();
    }
    
    @Override
    public void showRewardedVideo(Activity activity, String adUnitId, AdShowCallback callback) {
        // Every failure, including the not-initialized case, reports the same "IronSource not
        // ready" message.
        if (isInitialized && isRewardedVideoReady(adUnitId)) {
            currentRewardedShowCallback = callback;
            // Results come back through the rewarded listener registered in initialize.
            IronSource.showRewardedVideo(adUnitId);
        } else {
            if (callback != null) callback.onAdShowFailed("IronSource not ready");
        }
    }
    
    @Override
    public void loadBanner(String adUnitId, ViewGroup container, AdLoadCallback callback) {
        // Checked before any state is touched, so a rejected call leaves the current banner in
        // place.
        if (!isInitialized) {
            UniversalAdsLogger.logAdLoadFailed(PROVIDER_NAME, "banner", "IronSource not initialized");
            if (callback != null) callback.onAdLoadFailed("IronSource not initialized");
            return;
        }
        
        // A null container also fails before the previous banner is destroyed.
        if (container == null) {
            UniversalAdsLogger.logAdLoadFailed(PROVIDER_NAME, "banner", "Container is null");
            if (callback != null) callback.onAdLoadFailed("Container is null");
            return;
        }
        
        UniversalAdsLogger.logAdRequest(PROVIDER_NAME, "banner", adUnitId);
        UniversalAdsLogger.logUserAction("banner_load_start", "Loading IronSource banner with placement: " + adUnitId);
        
        // Configurar callback e container
        currentBannerLoadCallback = callback;
        // The container is stored before getCurrentActivity runs, because that method may take the
        // Activity from this container's context.
        currentBannerContainer = container;
        // Shared with the other formats; onBannerAdLoaded subtracts from it.
        adRequestStartTime = System.currentTimeMillis();
        
        try {
            // Destruir banner anterior se existir
            if (currentBanner != null) {
                // Only one banner is kept. The previous one is destroyed before the new one is
                // created, even if creation then fails.
                IronSource.destroyBanner(currentBanner);
                currentBanner = null;
            }
            
            // Criar novo banner
            Activity activity = getCurrentActivity();
            // With no Activity from either source the load fails, and no banner remains after the
            // destroy above.
            if (activity == null) {
                String error = "No activity available for banner creation";
                UniversalAdsLogger.logAdLoadFailed(PROVIDER_NAME, "banner", error);
                if (callback != null) callback.onAdLoadFailed(error);
                return;
            }
            
            // Requests the SDK's standard BANNER size; the layout code below assumes nothing about
            // its dimensions.
            currentBanner = IronSource.createBanner(activity, ISBannerSize.BANNER);
            
            if (currentBanner == null) {
                String error = "Failed to create IronSource banner layout";
                UniversalAdsLogger.logAdLoadFailed(PROVIDER_NAME, "banner", error);
                if (callback != null) callback.onAdLoadFailed(error);
                return;
            }
            
            // Configurar listener do banner
            currentBanner.setBannerListener(new BannerListener() {
                @Override
                public void onBannerAdLoaded() {
                    long loadTime = System.currentTimeMillis() - adRequestStartTime;
                    UniversalAdsLogger.logAdLoaded(PROVIDER_NAME, "banner", loadTime);
                    
                    // Adicionar banner ao container
                    if (currentBanner != null && currentBannerContainer != null) {
                        try {
                            // A View can have only one parent, and addView throws if the banner is
                            // still attached elsewhere.
                            if (currentBanner.getParent() != null) {
                                ((ViewGroup) currentBanner.getParent()).removeView(currentBanner);
                            }
                            
                            // Clears whatever the container showed before, so it holds only this
                            // banner.
                            currentBannerContainer.removeAllViews();
                            currentBannerContainer.addView(currentBanner);
                            
                            // Centralizar banner no container
                            if (currentBanner.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                // After addView the banner carries layout params created by the
                                // container, so their type reveals the container's layout class.
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currentBanner.getLayoutParams();
                                params.gravity = android.view.Gravity.CENTER;
                                currentBanner.setLayoutParams(params);
                            } else if (currentBanner.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentBanner.getLayoutParams();
                                // RelativeLayout centers through a rule rather than gravity.
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                currentBanner.setLayoutParams(params);
                            } else if (currentBanner.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                                // Gravidade para FrameLayout; outros layouts mantêm os parâmetros do próprio container
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, 
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                // The FrameLayout params are replaced with fresh ones: full width,
                                // wrapped height and centered. Any other params type is left
                                // unchanged.
                                params.gravity = android.view.Gravity.CENTER;
                                currentBanner.setLayoutParams(params);
                            }
                            
                            UniversalAdsLogger.logUserAction("banner_added_to_container", "Banner successfully added to ViewGroup");
                            
                        } catch (Exception e) {
                            // A failure to attach the banner is only logged; the callback below
                            // still reports the banner as loaded.
                            UniversalAdsLogger.logError("Add banner to container", e.getMessage(), e);
                        }
                    }
                    
                    // Fires once per load; later reloads of the same banner find the field null.
                    if (currentBannerLoadCallback != null) {
                        currentBannerLoadCallback.onAdLoaded();
                        currentBannerLoadCallback = null;
                    }
                }
                
                @Override
                public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
                    // Falls back to a fixed message when the SDK supplies no error object.
                    String error = ironSourceError != null ? ironSourceError.getErrorMessage() : "Banner load failed";
                    UniversalAdsLogger.logAdLoadFailed(PROVIDER_NAME, "banner", error);
                    if (currentBannerLoadCallback != null) {
                        currentBannerLoadCallback.onAdLoadFailed(error);
                        currentBannerLoadCallback = null;
                    }
                }
                
                @Override
                public void onBannerAdClicked() {
                    // Banner click and screen events are logged only; no AdLoadCallback method
                    // exists for them.
                    UniversalAdsLogger.logUserAction("banner_clicked", "IronSource banner clicked");
                }
                
                @Override
                public void onBannerAdScreenPresented() {
                    UniversalAdsLogger.logUserAction("banner_screen_presented", "IronSource banner screen presented");
                }
                
                @Override
                public void onBannerAdScreenDismissed() {
                    UniversalAdsLogger.logUserAction("banner_screen_dismissed", "IronSource banner screen dismissed");
                }
                
                @Override
                public void onBannerAdLeftApplication() {
                    UniversalAdsLogger.logUserAction("banner_left_app", "IronSource banner left application");
                }
            });
            
            // Carregar banner
            if (adUnitId != null && !adUnitId.isEmpty()) {
                // A non-empty adUnitId is passed as the placement. Null or empty uses the overload
                // without a placement.
                IronSource.loadBanner(currentBanner, adUnitId);
                UniversalAdsLogger.logUserAction("banner_load_called", "IronSource.loadBanner() called with placement: " + adUnitId);
            } else {
                IronSource.loadBanner(currentBanner);
                UniversalAdsLogger.logUserAction("banner_load_called", "IronSource.loadBanner() called without placement");
            }
            
        } catch (Exception e) {
            // Also covers exceptions from destroyBanner and createBanner above.
            UniversalAdsLogger.logError("Load banner", e.getMessage(), e);
            if (callback != null) callback.onAdLoadFailed(e.getMessage());
        }
    }
    
    // Método helper para obter a Activity atual
    private Activity getCurrentActivity() {
        // Once initialize has run, context holds the application context, so the container's
        // context below is what normally supplies the Activity.
        if (context instanceof Activity) {
            return (Activity) context;
        }
        // Tentar obter activity do container se possível
        if (currentBannerContainer != null && currentBannerContainer.getContext() instanceof Activity) {
            // Relies on loadBanner having stored the container before calling this method.
            return (Activity) currentBannerContainer.getContext();
        }
        // Fallback - pode retornar null
        return null;
    }
    
    @Override
    public boolean isInterstitialReady(String adUnitId) {
        // The placement argument is not consulted; readiness comes from the SDK as a whole.
        boolean result = isInitialized && IronSource.isInterstitialReady();
        // Writes an entry on every call, including each call made from showInterstitial.
        UniversalAdsLogger.logUserAction("ironsource_ready_check", 
            "Interstitial ready check - Initialized: " + isInitialized + ", SDK ready: " + IronSource.isInterstitialReady() + ", Result: " + result);
        return result;
    }
    
    @Override
    public boolean isRewardedVideoReady(String adUnitId) {
        // Like the interstitial check, this ignores adUnitId.
        return isInitialized && IronSource.isRewardedVideoAvailable();
    }
    
    @Override
    public void onPause(Activity activity) {
        // Forwarded only after a successful initialize, so lifecycle calls before then do nothing.
        if (isInitialized) {
            IronSource.onPause(activity);
        }
    }
    
    @Override
    public void onResume(Activity activity) {
        if (isInitialized) {
            // Same gate as onPause.
            IronSource.onResume(activity);
        }
    }
    
    @Override
    public void destroy() {
        if (currentBanner != null) {
            try {
                // Destroy errors are logged and not rethrown, so the cleanup below always runs.
                IronSource.destroyBanner(currentBanner);
                UniversalAdsLogger.logUserAction("banner_destroyed", "IronSource banner destroyed");
            } catch (Exception e) {
                UniversalAdsLogger.logError("Destroy banner", e.getMessage(), e);
            }
            // Nulled even when destroyBanner threw.
            currentBanner = null;
        }
        
        // Limpar callbacks
        currentBannerContainer = null;
        currentBannerLoadCallback = null;
        currentInterstitialLoadCallback = null;
        currentInterstitialShowCallback = null;
        currentRewardedLoadCallback = null;
        currentRewardedShowCallback = null;
        // After this, load and show requests fail fast until initialize runs again. The SDK
        // listeners stay registered, and their later events find every callback null.
        isInitialized = false;
        
        UniversalAdsLogger.logUserAction("provider_destroyed", "IronSource provider destroyed");
    }
    
    private void setupBannerListener() {
        // O listener de banner é configurado em loadBanner()
    }
    
    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }
}
