/*
 * Wraps the AppLovin MAX SDK behind the AdProvider interface. initialize stores the application
 * context and SDK key and starts asynchronous SDK setup, and its completion listener sets
 * isInitialized. Interstitial and rewarded show requests first check readiness through
 * isSdkInitialized. If the SDK is not ready, they poll every 500 ms on the main-thread handler, up
 * to five times. Once ready, they create the ad object, arm a 10-second load timeout and load; the
 * load listener shows the ad as soon as it arrives and reports through AdShowCallback. Closing an
 * ad starts a preload for the same unit ID, and banners load straight into a caller's container.
 * Interstitial and rewarded shows share one timeout slot, currentTimeoutRunnable.
 */
package com.jalteren.meudorama.Utils.ads.providers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.jalteren.meudorama.Utils.UniversalAdsLogger;
import com.jalteren.meudorama.Utils.ads.AdLoadCallback;
import com.jalteren.meudorama.Utils.ads.AdProvider;
import com.jalteren.meudorama.Utils.ads.AdShowCallback;

/**
 * AppLovinProvider - inicializa o SDK AppLovin MAX com a SDK Key recebida
 * e carrega/exibe interstitial, rewarded e banner com os Ad Unit IDs configurados.
 */
public class AppLovinProvider implements AdProvider {
    /**
     * Returned unchanged by getProviderName.
     */
    private static final String PROVIDER_NAME = "AppLovin";
    /**
     * Delay in milliseconds after which a pending interstitial or rewarded load is reported as
     * failed; a load listener removes it on the first load result, so it never covers the display
     * phase.
     */
    private static final int AD_LOAD_TIMEOUT_MS = 10000; // 10 segundos
    /**
     * Application context stored by the two-argument constructor or by initialize. It stays null
     * after the no-argument constructor, and initializeSDK returns early while it is null.
     */
    private Context context = null;
    /**
     * Activity from the most recent interstitial or rewarded show. The preload methods need it to
     * build the next ad, and destroy clears it, after which they return without loading.
     */
    private Activity currentActivity;
    /**
     * Interstitial currently held: each show destroys and replaces it, and a successful preload
     * swaps in the preloaded instance. isInterstitialReady reads it.
     */
    private MaxInterstitialAd interstitialAd;
    /**
     * Rewarded instance from the latest show or successful preload; destroy releases it.
     */
    private MaxRewardedAd rewardedAd;
    /**
     * At most one banner view is held; loadBanner destroys the previous one before creating
     * another.
     */
    private MaxAdView bannerAd;
    /**
     * Starts false and is only ever set to true, either by the SDK initialization listener or by
     * the sync in isSdkInitialized; no shown code resets it.
     */
    private boolean isInitialized = false;
    /**
     * Key passed to the SDK builder. It is accepted only when non-null, non-blank and not the
     * literal text null.
     */
    private String sdkKey = null; // 🔧 SDK Key da API
    
    // 🎯 Ad Unit IDs dinâmicos configurados pela API
    private String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * These defaults, and the interstitial one declared just above, are exactly the placeholders
     * isValidAdUnitId rejects. Until configureAdUnitIds supplies real IDs, any show or banner
     * request without an explicit unit ID fails with an invalid-ID error.
     */
    private String rewardedAdUnitId = "YOUR_REWARDED_AD_UNIT_ID";
    private String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    /**
     * Bound to the main looper, so retry checks, timeouts and everything they trigger run on the
     * main thread whichever thread made the request.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Timeout armed by the most recent show. cancelTimeout and failShowCallback remove whatever
     * runnable is here at that moment, and each new show overwrites it.
     */
    private Runnable currentTimeoutRunnable;
    
    /**
     * Construtor padrão - inicialização adiada até initialize() ser chamado
     */
    public AppLovinProvider() {
        // Inicializa com valores nulos - será configurado via initialize()
        this.context = null;
        // Without a context, isInitialized stays false. Show calls therefore enter the retry path
        // and fail after five polls unless initialize is called in the meantime.
        this.sdkKey = null;
    }
    
    /**
     * Construtor com parâmetros - inicializa o SDK imediatamente
     */
    public AppLovinProvider(Context context, String sdkKey) {
        // Only the application context is kept, so holding the provider does not hold the caller's
        // activity. A null context throws a NullPointerException here.
        this.context = context.getApplicationContext();
        this.sdkKey = sdkKey;
        // Only up to the first 8 characters of the key reach the log; Math.min keeps substring in
        // range, so a 5-character key is logged whole followed by "...".
        UniversalAdsLogger.logUserAction("applovin_provider_created", "AppLovin provider created with SDK Key: " + (sdkKey != null ? sdkKey.substring(0, Math.min(8, sdkKey.length())) + "..." : "NULL"));
        
        // Auto-inicializar se temos SDK Key válida
        initializeSDK();
    }

    /**
     * Each call overwrites context and key and runs initializeSDK again, so calling it twice
     * requests SDK initialization twice.
     */
    @Override
    public void initialize(Context context, String sdkKey) {
        UniversalAdsLogger.logUserAction("applovin_initialize_method_called", "🔥 AppLovinProvider.initialize() method called!");
        // Define o contexto e SDK Key recebidos da API
        this.context = context.getApplicationContext();
        this.sdkKey = sdkKey;
        // The key is logged truncated to 8 characters in the same way as in the constructor.
        UniversalAdsLogger.logUserAction("applovin_initialize_called", "Initialize called with SDK Key: " + (sdkKey != null ? sdkKey.substring(0, Math.min(8, sdkKey.length())) + "..." : "NULL") + ", Context: " + (context != null ? context.getClass().getSimpleName() : "NULL"));
        
        // Inicializa o SDK imediatamente
        initializeSDK();
    }
    
    /**
     * Builds an initialization configuration from the stored key and hands it to the SDK
     * singleton. The result arrives asynchronously, so isInitialized is still false when this
     * method returns. Every failure is logged and swallowed, and none reaches the caller.
     */
    private void initializeSDK() {
        UniversalAdsLogger.logUserAction("applovin_init_start", "🚀 Starting AppLovin SDK initialization...");
        
        // The no-argument constructor leaves context null, and this guard stops the SDK calls
        // below from running without it.
        if (context == null) {
            UniversalAdsLogger.logUserAction("applovin_init_failed", "❌ Context is null");
            return;
        }
        
        UniversalAdsLogger.logUserAction("applovin_context_check", "✅ Context available: " + context.getClass().getSimpleName());
        
        try {
            // 🔧 Verifica se SDK Key está disponível
            String finalSdkKey = sdkKey;
            UniversalAdsLogger.logUserAction("applovin_sdk_key_check", "SDK Key check - Value: " + (finalSdkKey != null ? finalSdkKey.substring(0, Math.min(8, finalSdkKey.length())) + "..." : "NULL") + ", Length: " + (finalSdkKey != null ? finalSdkKey.length() : 0) + ", Empty: " + (finalSdkKey != null ? finalSdkKey.trim().isEmpty() : "N/A") + ", Equals null string: " + (finalSdkKey != null ? finalSdkKey.equals("null") : "N/A"));
            
            // A blank key such as "   " or the literal text null is treated like a missing key.
            // Nothing is initialized and only a log entry records it, so show requests end in the
            // five-retry failure.
            if (finalSdkKey != null && !finalSdkKey.trim().isEmpty() && !finalSdkKey.equals("null")) {
                // Usa SDK Key recebida da API
                UniversalAdsLogger.logUserAction("applovin_api_key_received", "🎯 SDK Key da API disponível: " + finalSdkKey.substring(0, Math.min(8, finalSdkKey.length())) + "...");
                
                UniversalAdsLogger.logUserAction("applovin_creating_config", "Creating initialization configuration...");
                // Already an application context, but the same value is passed to both the builder
                // and getInstance, so configuration and instance share one context.
                Context applicationContext = context.getApplicationContext();
                // Mediation provider "max" selects MAX mediation for this SDK instance.
                AppLovinSdkInitializationConfiguration initConfig = 
                    AppLovinSdkInitializationConfiguration.builder(finalSdkKey, applicationContext)
                        .setMediationProvider("max")
                        .build();
                
                UniversalAdsLogger.logUserAction("applovin_init_config_created", "✅ Initialization config created successfully");
                
                try {
                    UniversalAdsLogger.logUserAction("applovin_getting_instance", "Getting SDK instance...");
                    AppLovinSdk sdk = AppLovinSdk.getInstance(applicationContext);
                    UniversalAdsLogger.logUserAction("applovin_instance_obtained", "✅ SDK instance obtained: " + (sdk != null ? "SUCCESS" : "NULL"));
                    
                    if (sdk != null) {
                        UniversalAdsLogger.logUserAction("applovin_calling_initialize", "Calling initialize() method...");
                        // initialize returns immediately; the listener below runs later and is the
                        // normal place where isInitialized becomes true. Show requests made before
                        // then rely on the 500 ms polling.
                        sdk.initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
                            @Override
                            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                                UniversalAdsLogger.logUserAction("applovin_init_success", "✅ AppLovin SDK 13.3.1 inicializado com SDK Key da API! Country: " + configuration.getCountryCode());
                                // From here on, isSdkInitialized also needs the SDK instance
                                // itself to report initialized before it returns true.
                                isInitialized = true;
                                UniversalAdsLogger.logUserAction("applovin_ready_for_config", "SDK ready - waiting for Ad Unit IDs from UniversalAdManager");
                            }
                        });
                        UniversalAdsLogger.logUserAction("applovin_init_called", "✅ SDK.initialize() called successfully");
                    } else {
                        UniversalAdsLogger.logUserAction("applovin_instance_null", "❌ SDK instance is null!");
                    }
                } catch (Exception sdkException) {
                    // An exception from getInstance or initialize is logged here, and the outer
                    // code continues to its final log line as if setup had been requested.
                    UniversalAdsLogger.logUserAction("applovin_init_exception", "❌ Exception during SDK initialization: " + sdkException.getMessage());
                    sdkException.printStackTrace();
                }
                
                UniversalAdsLogger.logUserAction("applovin_dynamic_config", "🎉 AppLovin agora funciona 100% com dados do painel - SDK 13.3.1!");
            } else {
                UniversalAdsLogger.logUserAction("applovin_no_api_key", "❌ Nenhum SDK Key fornecido pela API! Configure no painel.");
            }
        } catch (Exception e) {
            UniversalAdsLogger.logUserAction("applovin_init_error", "Erro durante inicialização: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 🎯 Configura os Ad Unit IDs recebidos da API
     */
    public void configureAdUnitIds(String interstitialId, String rewardedId, String bannerId) {
        // Stores the three IDs without validation, so null or blank values are accepted here. They
        // are checked only later by isValidAdUnitId, when a request has no explicit ID and falls
        // back to these fields. They are read at request time, so calling this before or after SDK
        // setup has the same effect.
        this.interstitialAdUnitId = interstitialId;
        this.rewardedAdUnitId = rewardedId;
        this.bannerAdUnitId = bannerId;
        
        // Each ID is logged truncated to 8 characters, with NULL for a null value, along with the
        // current initialization flag.
        UniversalAdsLogger.logUserAction("applovin_ids_configured", "🎯 Ad Unit IDs configured - Interstitial: " + (interstitialId != null ? interstitialId.substring(0, Math.min(8, interstitialId.length())) + "..." : "NULL") + ", Rewarded: " + (rewardedId != null ? rewardedId.substring(0, Math.min(8, rewardedId.length())) + "..." : "NULL") + ", Banner: " + (bannerId != null ? bannerId.substring(0, Math.min(8, bannerId.length())) + "..." : "NULL") + " | SDK Initialized: " + isInitialized);
    }

    // Verifica a flag interna e o estado da instância do SDK
    private boolean isSdkInitialized() {
        // Returns true only when both the internal flag and the SDK instance's own isInitialized
        // are true. The one exception is the case where the SDK instance already reports
        // initialized but the flag is still false: the flag is then set and true is returned.
        // Every call may log.
        boolean flagInitialized = isInitialized;
        
        // Verifica também se a instância do SDK está pronta
        boolean sdkInstanceReady = false;
        try {
            // Any exception here, including from a null context, leaves sdkInstanceReady false, so
            // the check simply reports not ready.
            AppLovinSdk sdk = AppLovinSdk.getInstance(context);
            if (sdk != null) {
                sdkInstanceReady = sdk.isInitialized();
                UniversalAdsLogger.logUserAction("applovin_sdk_instance_check", "SDK instance exists, isInitialized: " + sdkInstanceReady);
            } else {
                UniversalAdsLogger.logUserAction("applovin_sdk_instance_null", "SDK instance is null!");
            }
        } catch (Exception e) {
            UniversalAdsLogger.logUserAction("applovin_sdk_check_error", "Error checking SDK instance: " + e.getMessage());
        }
        
        // Usa ambas as verificações
        boolean result = flagInitialized && sdkInstanceReady;
        
        // Reached for any false combination. For example, a true flag with an uninitialized
        // instance returns false after logging, while a false flag with an initialized instance
        // takes the sync branch.
        if (!result) {
            UniversalAdsLogger.logUserAction("applovin_sdk_check", "SDK Check - Internal flag: " + flagInitialized + ", SDK instance initialized: " + sdkInstanceReady + ", Context: " + (context != null ? "OK" : "NULL"));
            
            // Se SDK instance está inicializado mas flag não, sincroniza
            if (sdkInstanceReady && !flagInitialized) {
                // Setting the flag here means later checks pass on the first test without taking
                // this branch again.
                isInitialized = true;
                UniversalAdsLogger.logUserAction("applovin_sdk_sync", "Synced internal flag with SDK instance state");
                return true;
            }
        }
        
        return result;
    }

    /**
     * Rejects null, blank and all three placeholder strings for every ad type. For example,
     * "YOUR_BANNER_AD_UNIT_ID" is refused even for an interstitial, while " abc " would pass
     * because only the trimmed emptiness is tested.
     */
    private boolean isValidAdUnitId(String adUnitId) {
        return adUnitId != null && 
               !adUnitId.trim().isEmpty() &&
               !"YOUR_INTERSTITIAL_AD_UNIT_ID".equals(adUnitId) &&
               !"YOUR_REWARDED_AD_UNIT_ID".equals(adUnitId) &&
               !"YOUR_BANNER_AD_UNIT_ID".equals(adUnitId);
    }

    /**
     * Central failure path for show requests: it logs, removes the pending timeout and reports
     * onAdShowFailed. A null callback gets only the log and the cancellation.
     */
    private void failShowCallback(AdShowCallback callback, String message) {
        UniversalAdsLogger.logUserAction("applovin_show_failed", message);
        cancelTimeout();
        if (callback != null) {
            callback.onAdShowFailed(message);
        }
    }
    
    /**
     * Safe to call repeatedly. After the first call the field is null and later calls do nothing.
     */
    private void cancelTimeout() {
        if (currentTimeoutRunnable != null) {
            timeoutHandler.removeCallbacks(currentTimeoutRunnable);
            currentTimeoutRunnable = null;
        }
    }

    /**
     * Always fails at once. Callers have to use showInterstitial, which loads and shows in one
     * step.
     */
    @Override
    public void loadInterstitial(String placementId, AdLoadCallback callback) {
        // Pré-carregamento explícito não suportado; o anúncio é carregado ao exibir
        if (callback != null) callback.onAdLoadFailed("Explicit pre-loading not supported in this version.");
    }

    @Override
    public void showInterstitial(Activity activity, String placementId, AdShowCallback callback) {
        // Delegates to the four-argument overload with appId set to null.
        showInterstitial(activity, null, placementId, callback);
    }

    // --- INTERSTITIAL (cria, carrega e exibe) ---

    /**
     * Sistema de retry para interstitial - aguarda até 2500ms (5 tentativas)
     */
    private void retryShowInterstitialWhenReady(final Activity activity, final String appId, final String placementId, final AdShowCallback callback, final int retryCount) {
        // Counts start at 0, and each call posts one check 500 ms ahead. If checks at 500, 1000,
        // 1500, 2000 and 2500 ms (counts 0 to 4) all see the SDK not ready, the call with count 5
        // fails immediately. That makes about 2500 ms of waiting in total.
        if (retryCount >= 5) { // 5 retries * 500ms = 2500ms total
            failShowCallback(callback, "AppLovin SDK not initialized after 5 retries.");
            return;
        }
        
        UniversalAdsLogger.logUserAction("applovin_retry_attempt", "Retry attempt " + (retryCount + 1) + "/5 - waiting for SDK initialization");
        
        // Each check runs on the main thread. These posted checks are not stored in
        // currentTimeoutRunnable, so cancelTimeout does not remove them.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isSdkInitialized()) {
                    UniversalAdsLogger.logUserAction("applovin_retry_success", "SDK initialized after " + (retryCount + 1) + " retries, proceeding with ad show");
                    showInterstitialInternal(activity, appId, placementId, callback);
                } else {
                    retryShowInterstitialWhenReady(activity, appId, placementId, callback, retryCount + 1);
                }
            }
        }, 500); // Verifica a cada 500ms
    }

    /**
     * If the SDK is already ready, the ad is created and loaded synchronously in this call.
     * Otherwise the work moves to the main-thread polling above.
     */
    public void showInterstitial(Activity activity, String appId, String placementId, AdShowCallback callback) {
        if (!isSdkInitialized()) {
            retryShowInterstitialWhenReady(activity, appId, placementId, callback, 0);
            return;
        }
        showInterstitialInternal(activity, appId, placementId, callback);
    }

    /**
     * Método interno que efetivamente mostra o interstitial (após SDK estar initialized)
     * 
     * Carrega o anúncio primeiro e só mostra quando estiver pronto.
     */
    private void showInterstitialInternal(Activity activity, String appId, String placementId, AdShowCallback callback) {
        // failShowCallback also removes any timeout left over from an earlier show at this point.
        if (activity == null) {
            failShowCallback(callback, "Activity is null.");
            return;
        }

        // Armazena referência da atividade
        this.currentActivity = activity;

        // 🎯 Usa o placement ID recebido, senão o ID configurado
        String adUnitIdToUse;
        // A non-blank placementId wins and is trimmed, so " abc " becomes "abc". A null or
        // whitespace-only value falls back to the configured interstitialAdUnitId.
        if (placementId != null && !placementId.trim().isEmpty()) {
            adUnitIdToUse = placementId.trim();
        } else {
            adUnitIdToUse = interstitialAdUnitId; // Fallback para ID configurado
        }

        // Placeholder or empty IDs are refused before any SDK object is created.
        if (!isValidAdUnitId(adUnitIdToUse)) {
            failShowCallback(callback, "Invalid Ad Unit ID: " + adUnitIdToUse);
            return;
        }

        // Sempre cria uma nova instância
        UniversalAdsLogger.logUserAction("applovin_interstitial_create", 
            "Creating new interstitial instance with AdUnitId: " + 
            (adUnitIdToUse != null ? adUnitIdToUse.substring(0, Math.min(12, adUnitIdToUse.length())) + "..." : "NULL"));
        
        try {
            // A new instance is created on every show; whatever interstitialAd held before is
            // destroyed first.
            if (interstitialAd != null) interstitialAd.destroy();
            // Any ad already held is destroyed, even a ready one left by loadNextInterstitial, so
            // every show performs a fresh load.
            interstitialAd = new MaxInterstitialAd(adUnitIdToUse, activity);
            
            // Cria timeout para evitar carregamento infinito
            // Once it has fired, the caller has its failure and this load's later events are dropped.
            final boolean[] timedOut = {false};
            // The runnable is kept both locally and in the field. The listener removes exactly
            // this show's timeout through the local, even if a later show has replaced the field.
            // The one-element array lets the anonymous classes change the flag.
            final Runnable timeout = currentTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // The flag is set before the failure is reported, so a late onAdLoaded or
                    // onAdLoadFailed for this load returns early instead of showing the ad or
                    // reporting a second result.
                    timedOut[0] = true;
                    UniversalAdsLogger.logUserAction("applovin_load_timeout", "Ad load timeout after 10 seconds");
                    failShowCallback(callback, "Ad load timeout");
                }
            };
            // The 10-second window starts here, just before the listener is attached and loading
            // begins.
            timeoutHandler.postDelayed(timeout, AD_LOAD_TIMEOUT_MS);
            
            interstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    // A load that finishes after the timeout is ignored, so the caller never sees
                    // onAdShown after already receiving "Ad load timeout".
                    if (timedOut[0]) return;
                    // Cancel this show's own timeout first, so it cannot report a failure for an
                    // ad that did load.
                    timeoutHandler.removeCallbacks(timeout);
                    UniversalAdsLogger.logUserAction("applovin_interstitial_loaded", 
                        "Interstitial ad loaded successfully - AdUnitId: " + 
                        ad.getAdUnitId() + ", Network: " + 
                        ad.getNetworkName() + ", Revenue: " + 
                        ad.getRevenue());
                    
                    // Agora mostra o anúncio imediatamente após carregar
                    if (interstitialAd != null && interstitialAd.isReady()) {
                        UniversalAdsLogger.logUserAction("applovin_showing_ad", "Showing loaded ad");
                        // Display happens immediately on load. The result arrives later through
                        // onAdDisplayed or onAdDisplayFailed.
                        interstitialAd.showAd();
                    } else {
                        UniversalAdsLogger.logUserAction("applovin_interstitial_not_ready", 
                            "Ad loaded but not ready to show - isReady: " + 
                            (interstitialAd != null ? interstitialAd.isReady() : "null"));
                        // This reports directly rather than through failShowCallback, so
                        // currentTimeoutRunnable is not touched here; this show's own timeout was
                        // already removed above.
                        if (callback != null) callback.onAdShowFailed("Ad loaded but not ready");
                    }
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    UniversalAdsLogger.logUserAction("applovin_interstitial_displayed", 
                        "Interstitial ad displayed - Network: " + ad.getNetworkName());
                    // Fires once the ad is on screen, and onAdClosed follows later from
                    // onAdHidden.
                    if (callback != null) callback.onAdShown();
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    UniversalAdsLogger.logUserAction("applovin_interstitial_hidden", 
                        "Interstitial ad closed, preparing next ad");
                    
                    // The caller is told about the close before the preload starts. The preload
                    // uses the same unit ID this show resolved, including a trimmed placementId.
                    if (callback != null) callback.onAdClosed();
                    
                    // Carrega o próximo anúncio em background
                    loadNextInterstitial(adUnitIdToUse);
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    // Clicks are only logged; AdShowCallback.onAdClicked is not called for
                    // interstitials.
                    UniversalAdsLogger.logUserAction("applovin_interstitial_clicked", 
                        "Interstitial ad clicked - Network: " + ad.getNetworkName());
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    // A failure arriving after the timeout fired is dropped, because the caller
                    // already received "Ad load timeout".
                    if (timedOut[0]) return;
                    // Cancels this show's timeout so only this load failure is reported, not a
                    // later timeout as well.
                    timeoutHandler.removeCallbacks(timeout);
                    UniversalAdsLogger.logUserAction("applovin_interstitial_load_failed", 
                        "Failed to load interstitial - AdUnitId: " + adUnitId + 
                        ", Error: " + error.getMessage() + 
                        ", Code: " + error.getCode() + 
                        ", Mediated Network Error Code: " + error.getMediatedNetworkErrorCode() + 
                        ", Mediated Network Error Message: " + error.getMediatedNetworkErrorMessage());
                    // The caller receives the SDK error message and numeric code in the form "Load
                    // failed: <message> (Code: <code>)".
                    if (callback != null) callback.onAdShowFailed("Load failed: " + error.getMessage() + " (Code: " + error.getCode() + ")");
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    UniversalAdsLogger.logUserAction("applovin_interstitial_display_failed", 
                        "Failed to display interstitial - Error: " + error.getMessage() + 
                        ", Code: " + error.getCode() + 
                        ", Mediated Network Error: " + error.getMediatedNetworkErrorMessage());
                    // Display failures can only follow a load, by which point this show's timeout
                    // has been removed, so reporting directly cannot be followed by a timeout
                    // failure.
                    if (callback != null) callback.onAdShowFailed("Display failed: " + error.getMessage() + " (Code: " + error.getCode() + ")");
                }
            });

            // CARREGAR o anúncio (não mostrar ainda)
            // Ele será mostrado automaticamente no onAdLoaded
            UniversalAdsLogger.logUserAction("applovin_interstitial_load", 
                "Loading interstitial ad for immediate show - AdUnitId: " + adUnitIdToUse + 
                ", Activity: " + activity.getClass().getSimpleName());
            
            // Loading is asynchronous. Every result comes back through the listener above, guarded
            // by the timeout.
            interstitialAd.loadAd();
            
        } catch (Exception e) {
            // An exception during creation, listener setup or loadAd lands here after the timeout
            // may already be armed. Removing it prevents a second failure report 10 seconds later.
            cancelTimeout();
            UniversalAdsLogger.logUserAction("applovin_create_exception", 
                "Exception creating interstitial ad: " + e.getMessage());
            e.printStackTrace();
            failShowCallback(callback, "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Pré-carrega o próximo interstitial em background
     */
    private void loadNextInterstitial(final String adUnitId) {
        // The preload needs the activity remembered by the last show; after destroy, or if no show
        // has happened, it only logs and returns.
        if (currentActivity == null) {
            UniversalAdsLogger.logUserAction("applovin_next_load_no_activity", 
                "Cannot preload next ad - no activity reference");
            return;
        }
        
        try {
            // Built separately from interstitialAd, so the ad that just closed is not disturbed
            // while the new one loads.
            final MaxInterstitialAd nextAd = new MaxInterstitialAd(adUnitId, currentActivity);
            nextAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    UniversalAdsLogger.logUserAction("applovin_next_interstitial_loaded", 
                        "Next interstitial preloaded successfully - Network: " + ad.getNetworkName());
                    // Substitui o anterior pelo novo pré-carregado
                    if (interstitialAd != null) interstitialAd.destroy();
                    // Only a successful preload replaces the held ad, after the old one is
                    // destroyed. From then on isInterstitialReady can return true.
                    interstitialAd = nextAd;
                }
                
                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    // On failure interstitialAd keeps the instance that was just shown, so
                    // readiness checks keep depending on that object.
                    UniversalAdsLogger.logUserAction("applovin_next_interstitial_failed", 
                        "Failed to preload next interstitial: " + error.getMessage());
                }
                
                // Display-related events are empty because this listener only handles the preload;
                // a later show replaces the whole object and installs its own listener.
                @Override
                public void onAdDisplayed(MaxAd ad) {}
                
                @Override
                public void onAdHidden(MaxAd ad) {}
                
                @Override
                public void onAdClicked(MaxAd ad) {}
                
                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {}
            });
            
            // Carrega em background
            nextAd.loadAd();
            
        } catch (Exception e) {
            // Preload exceptions are only logged, never reported to any callback.
            UniversalAdsLogger.logUserAction("applovin_next_load_exception", 
                "Exception while loading next ad: " + e.getMessage());
        }
    }

    @Override
    public boolean isInterstitialReady(String placementId) {
        // True only when the SDK passes isSdkInitialized and the held interstitial reports ready,
        // which in practice means a preload has succeeded. The log line calls isSdkInitialized a
        // second time.
        boolean adReady = isSdkInitialized() && interstitialAd != null && interstitialAd.isReady();
        UniversalAdsLogger.logUserAction("applovin_interstitial_ready_check", 
            "SDK ready: " + isSdkInitialized() + ", Ad ready: " + adReady);
        return adReady;
    }

    // ----------------- Rewarded ------------------

    @Override
    public void loadRewardedVideo(String placementId, AdLoadCallback callback) {
        // Sem pré-carregamento explícito; showRewardedVideo carrega e exibe
        if (callback != null) callback.onAdLoadFailed("Use showRewardedVideo directly - loads and shows automatically.");
    }

    /**
     * Mirrors showInterstitial: ready means an immediate synchronous load, and not ready means
     * polling every 500 ms.
     */
    @Override
    public void showRewardedVideo(Activity activity, String placementId, AdShowCallback callback) {
        if (!isSdkInitialized()) {
            retryShowRewardedWhenReady(activity, placementId, callback, 0);
            return;
        }
        showRewardedInternal(activity, placementId, callback);
    }

    private void retryShowRewardedWhenReady(final Activity activity, final String placementId, final AdShowCallback callback, final int retryCount) {
        // Same schedule as the interstitial retry: five checks 500 ms apart, then a failure at
        // count 5.
        if (retryCount >= 5) { // 5 retries * 500ms = 2500ms total
            failShowCallback(callback, "AppLovin SDK not initialized after 5 retries.");
            return;
        }
        
        UniversalAdsLogger.logUserAction("applovin_rewarded_retry", "Retry attempt " + (retryCount + 1) + "/5 - waiting for SDK initialization");
        
        // Runs on the main thread through the main-looper handler.
        timeoutHandler.postDelayed(() -> {
            if (isSdkInitialized()) {
                showRewardedInternal(activity, placementId, callback);
            } else {
                retryShowRewardedWhenReady(activity, placementId, callback, retryCount + 1);
            }
        }, 500);
    }

    /**
     * Shares currentTimeoutRunnable and currentActivity with the interstitial path, so whichever
     * show started last owns those fields.
     */
    private void showRewardedInternal(Activity activity, String placementId, AdShowCallback callback) {
        if (activity == null) {
            failShowCallback(callback, "Activity is null.");
            return;
        }
        
        // Remembered so loadNextRewarded can build the next ad after this one closes.
        this.currentActivity = activity;
        
        // 🎯 Usa o placement ID recebido, senão o ID configurado
        String adUnitIdToUse;
        // Same rule as for interstitials: a trimmed non-blank placementId, otherwise the
        // configured rewardedAdUnitId.
        if (placementId != null && !placementId.trim().isEmpty()) {
            adUnitIdToUse = placementId.trim();
        } else {
            adUnitIdToUse = rewardedAdUnitId; // Fallback para ID configurado
        }
        
        if (!isValidAdUnitId(adUnitIdToUse)) {
            failShowCallback(callback, "Invalid Rewarded Ad Unit ID: " + adUnitIdToUse);
            return;
        }
        
        // The length test keeps substring in range; an ID of 12 characters or fewer is logged
        // whole without "...".
        UniversalAdsLogger.logUserAction("applovin_rewarded_create", "Creating rewarded ad with AdUnitId: " + (adUnitIdToUse.length() > 12 ? adUnitIdToUse.substring(0, 12) + "..." : adUnitIdToUse));
        
        try {
            // The instance comes from MaxRewardedAd.getInstance for this unit ID and activity
            // rather than being constructed directly, and setListener below installs this show's
            // listener on it.
            rewardedAd = MaxRewardedAd.getInstance(adUnitIdToUse, activity);

            // Cria timeout para evitar carregamento infinito
            // Once it has fired, the caller has its failure and this load's later events are dropped.
            final boolean[] timedOut = {false};
            // Same timeout scheme as the interstitial path: the local reference lets the listener
            // remove exactly this show's runnable, and the flag silences late events.
            final Runnable timeout = currentTimeoutRunnable = () -> {
                timedOut[0] = true;
                UniversalAdsLogger.logUserAction("applovin_rewarded_timeout", "Rewarded ad load timeout");
                failShowCallback(callback, "Rewarded ad load timeout");
            };
            timeoutHandler.postDelayed(timeout, AD_LOAD_TIMEOUT_MS);

            rewardedAd.setListener(new MaxRewardedAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    // A load that completes after the timeout is ignored, so the ad is never shown
                    // after the caller was already told it failed.
                    if (timedOut[0]) return;
                    // Cancels this show's timeout before deciding whether to show, so it cannot
                    // fire after a successful load.
                    timeoutHandler.removeCallbacks(timeout);
                    UniversalAdsLogger.logUserAction("applovin_rewarded_loaded", "Rewarded ad loaded - Network: " + ad.getNetworkName() + ", Revenue: " + ad.getRevenue());
                    // Shows right away; the reward and close then arrive through onUserRewarded
                    // and onAdHidden.
                    if (rewardedAd != null && rewardedAd.isReady()) {
                        rewardedAd.showAd();
                    } else {
                        // Unlike the interstitial path, this goes through failShowCallback and so
                        // also clears whatever currentTimeoutRunnable holds.
                        failShowCallback(callback, "Rewarded loaded but not ready");
                    }
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    if (timedOut[0]) return;
                    timeoutHandler.removeCallbacks(timeout);
                    UniversalAdsLogger.logUserAction("applovin_rewarded_load_failed", "Rewarded load failed - Error: " + error.getMessage() + ", Code: " + error.getCode());
                    // The caller receives only the SDK message here, without the numeric code that
                    // the interstitial path appends.
                    failShowCallback(callback, "Load failed: " + error.getMessage());
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    UniversalAdsLogger.logUserAction("applovin_rewarded_displayed", "Rewarded ad displayed - Network: " + ad.getNetworkName());
                    if (callback != null) callback.onAdShown();
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    UniversalAdsLogger.logUserAction("applovin_rewarded_display_failed", "Rewarded display failed - Error: " + error.getMessage());
                    // Display failure after a successful load is reported through
                    // failShowCallback, which also clears currentTimeoutRunnable.
                    failShowCallback(callback, "Display failed: " + error.getMessage());
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    UniversalAdsLogger.logUserAction("applovin_rewarded_hidden", "Rewarded ad closed");
                    // The caller learns of the close first, and the preload for the same resolved
                    // unit ID starts afterwards.
                    if (callback != null) callback.onAdClosed();
                    // Preload próximo
                    loadNextRewarded(adUnitIdToUse);
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    UniversalAdsLogger.logUserAction("applovin_rewarded_clicked", "Rewarded ad clicked");
                    // Rewarded clicks are forwarded to the callback, unlike interstitial clicks.
                    if (callback != null) callback.onAdClicked();
                }

                @Override
                public void onUserRewarded(MaxAd ad, MaxReward reward) {
                    UniversalAdsLogger.logUserAction("applovin_rewarded_completed", "User rewarded - Label: " + reward.getLabel() + ", Amount: " + reward.getAmount());
                    // Reported separately from onAdClosed; the order of reward and close follows
                    // whatever order the SDK delivers them in.
                    if (callback != null) callback.onAdRewarded();
                }
            });

            UniversalAdsLogger.logUserAction("applovin_rewarded_load", "Loading rewarded ad - AdUnitId: " + adUnitIdToUse);
            rewardedAd.loadAd();

        } catch (Exception e) {
            cancelTimeout();
            UniversalAdsLogger.logUserAction("applovin_rewarded_exception", "Exception: " + e.getMessage());
            e.printStackTrace();
            failShowCallback(callback, "Exception: " + e.getMessage());
        }
    }

    /**
     * Returns without a log entry when no activity is remembered, unlike the interstitial preload.
     */
    private void loadNextRewarded(String adUnitId) {
        if (currentActivity == null) return;
        try {
            // Obtained through getInstance for the same unit ID and remembered activity, then
            // given a listener that only records preload results.
            final MaxRewardedAd nextAd = MaxRewardedAd.getInstance(adUnitId, currentActivity);
            nextAd.setListener(new MaxRewardedAdListener() {
                @Override public void onAdLoaded(MaxAd ad) {
                    UniversalAdsLogger.logUserAction("applovin_next_rewarded_loaded", "Next rewarded preloaded - Network: " + ad.getNetworkName());
                    // The field is repointed only after a successful load, and nothing is
                    // destroyed here. The next show obtains its instance through getInstance
                    // again.
                    rewardedAd = nextAd;
                }
                @Override public void onAdLoadFailed(String adUnitId, MaxError error) {
                    // A preload failure is only logged, and rewardedAd keeps its previous
                    // reference.
                    UniversalAdsLogger.logUserAction("applovin_next_rewarded_failed", "Failed to preload next rewarded: " + error.getMessage());
                }
                @Override public void onAdDisplayed(MaxAd ad) {}
                @Override public void onAdHidden(MaxAd ad) {}
                @Override public void onAdClicked(MaxAd ad) {}
                @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) {}
                @Override public void onUserRewarded(MaxAd ad, MaxReward reward) {}
            });
            nextAd.loadAd();
        } catch (Exception e) {
            UniversalAdsLogger.logUserAction("applovin_next_rewarded_exception", "Exception preloading next rewarded: " + e.getMessage());
        }
    }

    /**
     * Always false, so callers that wait for readiness never see a rewarded ad as ready.
     * showRewardedVideo loads and shows in one step.
     */
    @Override
    public boolean isRewardedVideoReady(String adUnitId) {
        // Sempre false: showRewardedVideo faz o carregamento
        return false;
    }
    
    // ----------------- Banner ------------------
    @Override
    public void loadBanner(String adUnitId, ViewGroup container, AdLoadCallback callback) {
        // Unlike the show methods, banners do not poll: an SDK that is not yet ready fails the
        // request at once.
        if (!isSdkInitialized()) {
            UniversalAdsLogger.logUserAction("applovin_banner_sdk_not_ready", "SDK not initialized, cannot load banner");
            if (callback != null) callback.onAdLoadFailed("AppLovin SDK not initialized");
            return;
        }
        
        if (container == null) {
            UniversalAdsLogger.logUserAction("applovin_banner_no_container", "Container is null, cannot load banner");
            if (callback != null) callback.onAdLoadFailed("Container is null");
            return;
        }
        
        // 🎯 Usa o Ad Unit ID recebido, senão o ID configurado
        String adUnitIdToUse;
        // A trimmed non-blank argument wins; otherwise the configured bannerAdUnitId is used and
        // must pass the placeholder check below.
        if (adUnitId != null && !adUnitId.trim().isEmpty()) {
            adUnitIdToUse = adUnitId.trim();
        } else {
            adUnitIdToUse = bannerAdUnitId; // Fallback para ID configurado
        }
        
        // Verifica se é um AdUnit ID válido (não placeholder)
        if (!isValidAdUnitId(adUnitIdToUse)) {
            UniversalAdsLogger.logUserAction("applovin_banner_invalid_id", "Invalid Banner Ad Unit ID: " + adUnitIdToUse);
            if (callback != null) callback.onAdLoadFailed("Invalid Banner Ad Unit ID: " + adUnitIdToUse);
            return;
        }
        
        try {
            // The banner is built with the container's own context, not the stored application
            // context.
            Context ctx = container.getContext();
            
            // Remove banner anterior se existir
            if (bannerAd != null) {
                // Only one banner is kept. The old view is destroyed before the new one exists,
                // even if the new load later fails.
                bannerAd.destroy();
                bannerAd = null;
            }
            
            bannerAd = new MaxAdView(adUnitIdToUse, ctx);
            
            // Largura total, altura de 50dp
            int heightDp = 50;
            // Converts 50 dp to pixels with truncation. At density 2.0 this gives 100 px; at 2.625
            // it gives 131.25, stored as 131.
            int heightPx = (int) (heightDp * ctx.getResources().getDisplayMetrics().density);
            
            // Full width and the computed height; gravity is set on LinearLayout parameters.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightPx
            );
            params.gravity = Gravity.CENTER;
            bannerAd.setLayoutParams(params);
            
            bannerAd.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    UniversalAdsLogger.logUserAction("applovin_banner_loaded", "Banner ad loaded successfully - Network: " + ad.getNetworkName() + ", Revenue: " + ad.getRevenue());
                    
                    try {
                        // The container is cleared only once an ad has loaded, so a failed load
                        // leaves its existing content in place.
                        container.removeAllViews(); // Remove qualquer view anterior
                        container.addView(bannerAd);
                        if (callback != null) callback.onAdLoaded();
                    } catch (Exception e) {
                        UniversalAdsLogger.logUserAction("applovin_banner_add_failed", "Failed to add banner to container: " + e.getMessage());
                        // Adding the view can fail, for example if the container rejects it; the
                        // caller then gets a load failure even though the SDK reported success.
                        if (callback != null) callback.onAdLoadFailed("Failed to add banner to container: " + e.getMessage());
                    }
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    UniversalAdsLogger.logUserAction("applovin_banner_load_failed", "Banner ad load failed - Error: " + error.getMessage() + ", Code: " + error.getCode());
                    // The caller receives the SDK message only, without the error code that is
                    // logged.
                    if (callback != null) callback.onAdLoadFailed("Banner load failed: " + error.getMessage());
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    UniversalAdsLogger.logUserAction("applovin_banner_displayed", "Banner ad displayed - Network: " + ad.getNetworkName());
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    UniversalAdsLogger.logUserAction("applovin_banner_hidden", "Banner ad hidden");
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    UniversalAdsLogger.logUserAction("applovin_banner_clicked", "Banner ad clicked - Network: " + ad.getNetworkName());
                    // Banner clicks are forwarded to the load callback.
                    if (callback != null) callback.onAdClicked();
                }

                @Override
                public void onAdExpanded(MaxAd ad) {
                    UniversalAdsLogger.logUserAction("applovin_banner_expanded", "Banner ad expanded");
                }

                @Override
                public void onAdCollapsed(MaxAd ad) {
                    UniversalAdsLogger.logUserAction("applovin_banner_collapsed", "Banner ad collapsed");
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    // The failure is only logged.
                    UniversalAdsLogger.logUserAction("applovin_banner_display_failed", "Banner ad display failed - Error: " + error.getMessage());
                    // Não chama o callback aqui
                }
            });
            
            UniversalAdsLogger.logUserAction("applovin_banner_load_start", "Starting banner ad load - AdUnitId: " + (adUnitIdToUse.length() > 12 ? adUnitIdToUse.substring(0, 12) + "..." : adUnitIdToUse));
            // Load results arrive through the listener above; there is no timeout for banners.
            bannerAd.loadAd();
            
        } catch (Exception e) {
            UniversalAdsLogger.logUserAction("applovin_banner_exception", "Exception loading banner: " + e.getMessage());
            e.printStackTrace();
            if (callback != null) callback.onAdLoadFailed("Exception: " + e.getMessage());
        }
    }

    // ----------- Lifecycle / Cleanup ------------
    @Override
    public void onPause(Activity activity) {
        // Only the banner is affected; held interstitial and rewarded objects and any pending
        // timeouts are left as they are.
        UniversalAdsLogger.logUserAction("applovin_pause", "Provider paused");
        if (bannerAd != null) {
            try {
                // Stops refresh requests while the host is paused, and onResume restarts them.
                bannerAd.stopAutoRefresh();
                UniversalAdsLogger.logUserAction("applovin_banner_paused", "Banner auto-refresh stopped");
            } catch (Exception e) {
                UniversalAdsLogger.logUserAction("applovin_banner_pause_error", "Error pausing banner: " + e.getMessage());
            }
        }
    }

    @Override
    public void onResume(Activity activity) {
        UniversalAdsLogger.logUserAction("applovin_resume", "Provider resumed");
        if (bannerAd != null) {
            try {
                // Counterpart of onPause; with no banner held this only logs.
                bannerAd.startAutoRefresh();
                UniversalAdsLogger.logUserAction("applovin_banner_resumed", "Banner auto-refresh started");
            } catch (Exception e) {
                UniversalAdsLogger.logUserAction("applovin_banner_resume_error", "Error resuming banner: " + e.getMessage());
            }
        }
    }

    @Override
    public void destroy() {
        // Releases all three held ad objects and nulls their fields inside one try, so an
        // exception is only logged. isInitialized and the configured IDs are kept, so later
        // requests can still create new ads.
        try {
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
        } catch (Exception e) {
            UniversalAdsLogger.logUserAction("applovin_destroy_exception", "Exception during destroy: " + e.getMessage());
        }
        // Cleared even if a destroy call threw, so later preloads return early instead of building
        // ads for a finished activity.
        currentActivity = null;
        UniversalAdsLogger.logUserAction("applovin_destroyed", "AppLovin provider resources released.");
    }

    @Override
    public String getProviderName() {
        // Constant name "AppLovin", independent of initialization state.
        return PROVIDER_NAME;
    }
}
