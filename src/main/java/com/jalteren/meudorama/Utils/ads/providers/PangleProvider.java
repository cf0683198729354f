/*
 * Adapts the Pangle SDK to the AdProvider interface that a waterfall drives. initialize stores the
 * application context and app ID and starts PAGSdk.init, whose asynchronous success callback sets
 * isInitialized and schedules a delayed interstitial preload. Per-format placement IDs start empty
 * and are filled by configurePangleIds or by any non-empty placement ID the waterfall passes to
 * the load methods, which overwrite the stored ID. Loaded ads are cached in fields, and the
 * waterfall show methods attach listeners that forward events to an AdShowCallback. On dismissal
 * those listeners clear the cache and post a reload 1.5 seconds later on the main looper, and a
 * show with nothing cached triggers one load followed by a show.
 */
package com.jalteren.meudorama.Utils.ads.providers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;
import com.jalteren.meudorama.Utils.UniversalAdsLogger;
import com.jalteren.meudorama.Utils.ads.AdLoadCallback;
import com.jalteren.meudorama.Utils.ads.AdProvider;
import com.jalteren.meudorama.Utils.ads.AdShowCallback;

/**
 * PangleProvider - Implementação específica para Pangle (ByteDance)
 *
 * Recebe IDs específicos por formato (interstitial, rewarded, banner)
 * e delega os callbacks nativos para o waterfall.
 */
public class PangleProvider implements AdProvider {

    private static final String TAG = "PangleProvider";

    // IDs específicos da API
    private String pangleAppId;
    /**
     * An empty string means the format has no placement: every load path checks isEmpty and fails
     * instead of sending a request. These fields are overwritten by configurePangleIds and by any
     * non-empty placement ID passed in by the waterfall, so the stored value is always the last
     * one used.
     */
    private String pangleInterstitialId;
    private String pangleRewardedId;
    private String pangleBannerId;

    // Contexto e inicialização
    private Context context;
    /**
     * Becomes true only in the SDK's success callback, which arrives asynchronously after
     * initialize returns; until then every load request fails through its callback. destroy sets
     * it back to false.
     */
    private boolean isInitialized = false;

    /**
     * A non-null field is what the isLoaded and isReady methods report as ready. The interstitial
     * and rewarded fields are cleared by their dismiss listeners and by destroy; a new successful
     * load replaces whatever was cached.
     */
    private PAGInterstitialAd interstitialAd;
    private PAGRewardedAd rewardedAd;
    /**
     * Destroyed before each new banner request, and again in the load listener if an overlapping
     * request delivers a different ad object.
     */
    private PAGBannerAd bannerAd;

    // Full Screen callback
    private AdLoadCallback currentInterstitialCallback;

    // Banner callback e container
    private ViewGroup currentBannerContainer;
    /**
     * The banner load listener reads this field rather than the argument it was created with, and
     * nulls it after one delivery, so each stored callback hears at most one result.
     */
    private AdLoadCallback currentBannerLoadCallback;

    // Analytics e estratégias
    private long adRequestStartTime = 0;
    /**
     * Set in onAdShowed and cleared on dismissal or on a show exception; while it is true, a
     * waterfall showInterstitial call fails immediately with "Another interstitial is already
     * showing".
     */
    private boolean isInterstitialShowing = false;

    /**
     * Inicialização do SDK Pangle recebendo App ID específico
     */
    @Override
    public void initialize(Context context, String appId) {
        // Keeping the application context means the provider holds no reference to the caller's
        // Activity beyond the call.
        this.context = context.getApplicationContext();
        this.pangleAppId = appId;

        // IDs por placement são configurados depois
        this.pangleInterstitialId = "";
        // Each initialize call resets all three placement IDs to empty, so IDs from an earlier
        // configurePangleIds call are lost; IDs must be configured after initialize for them to
        // take effect.
        this.pangleRewardedId = "";
        this.pangleBannerId = "";

        // Log de inicialização
        UniversalAdsLogger.logProviderInit("Pangle", "App ID: " + this.pangleAppId, false);

        // Inicializar Pangle diretamente
        initializeSDK();
    }

    /**
     * Inicialização do SDK Pangle
     */
    private void initializeSDK() {
        // Only a completed success blocks re-entry; a second initialize that arrives before the
        // first success callback starts PAGSdk.init again.
        if (isInitialized) {
            return; // Já inicializado
        }

        try {
            // Configuração Pangle específica
            PAGConfig.Builder configBuilder = new PAGConfig.Builder();
            // Turns on the SDK's own debug logging in addition to the logging this class does.
            configBuilder.appId(pangleAppId).debugLog(true);

            // Inicializar SDK Pangle
            PAGSdk.init(context, configBuilder.build(), new PAGSdk.PAGInitCallback() {
                @Override
                public void success() {
                    // The failure branch below leaves this flag false, so after an init failure
                    // the provider rejects every load until initialize is called again.
                    isInitialized = true;
                    UniversalAdsLogger.logProviderInit("Pangle", "✅ SDK DIRETO inicializado - App ID: " + pangleAppId,
                            true);
                    Log.d(TAG, "✅ Pangle SDK DIRETO inicializado - App ID: " + pangleAppId);

                    // Pré-carregar ads após inicialização
                    preloadAds();
                }

                @Override
                public void fail(int code, String msg) {
                    // No retry is scheduled here; the failure is only logged.
                    UniversalAdsLogger.logAdLoadFailed("Pangle", "INIT", "Code: " + code + ", " + msg);
                    Log.e(TAG, "❌ Pangle SDK init failed: " + code + " - " + msg);
                }
            });

        } catch (Exception e) {
            // Synchronous errors from building the config or from PAGSdk.init are logged only;
            // initialize has no callback to report them to.
            UniversalAdsLogger.logAdLoadFailed("Pangle", "INIT", e.getMessage());
            Log.e(TAG, "❌ Exception initializing Pangle SDK", e);
        }
    }

    /**
     * Carregar Interstitial usando ID específico da API
     */
    public void loadInterstitial() {
        // Reuses the callback last registered through loadInterstitial(String, AdLoadCallback).
        // The preload and the after-dismiss reload both come through here, so the waterfall's
        // callback can be notified again by these background loads; before any waterfall load, the
        // callback is null and results are only logged.
        loadInterstitial(currentInterstitialCallback);
    }

    public void loadInterstitial(AdLoadCallback callback) {
        // Both conditions report the same message, so the caller cannot tell an uninitialized SDK
        // from a missing interstitial ID.
        if (!isInitialized || pangleInterstitialId.isEmpty()) {
            UniversalAdsLogger.logAdLoadFailed("Pangle", "INTERSTITIAL", "SDK not initialized or ID empty");
            if (callback != null)
                callback.onAdLoadFailed("SDK not initialized or ID empty");
            return;
        }

        try {
            PAGInterstitialRequest request = new PAGInterstitialRequest();

            // The request is asynchronous: the listener fires later, and the callback is not
            // called before this method returns except on the early-return and exception paths.
            PAGInterstitialAd.loadAd(pangleInterstitialId, request, new PAGInterstitialAdLoadListener() {
                @Override
                public void onAdLoaded(PAGInterstitialAd ad) {
                    // A successful load replaces any cached interstitial without checking the
                    // previous one.
                    interstitialAd = ad;
                    // The load time is logged as 0 because, unlike the banner path, no request
                    // start time is recorded for interstitials.
                    UniversalAdsLogger.logAdLoaded("Pangle", "INTERSTITIAL", 0);
                    Log.d(TAG, "✅ Interstitial loaded - ID: " + pangleInterstitialId);
                    if (callback != null)
                        callback.onAdLoaded();
                }

                @Override
                public void onError(int code, String msg) {
                    String error = "Code: " + code + ", " + msg;
                    UniversalAdsLogger.logAdLoadFailed("Pangle", "INTERSTITIAL", error);
                    Log.e(TAG, "❌ Interstitial load failed: " + error);
                    if (callback != null)
                        callback.onAdLoadFailed(error);
                }
            });
        } catch (Exception e) {
            // Synchronous errors thrown while creating or sending the request reach the caller
            // through the same callback as asynchronous load errors.
            UniversalAdsLogger.logAdLoadFailed("Pangle", "INTERSTITIAL", e.getMessage());
            Log.e(TAG, "❌ Exception loading interstitial", e);
            if (callback != null)
                callback.onAdLoadFailed(e.getMessage());
        }
    }

    /**
     * Mostrar Interstitial
     */
    public void showInterstitial() {
        // Shows only when the stored context is an Activity; otherwise it logs "Ad not loaded"
        // even if an ad is cached. No interaction listener is attached here, so the cache and the
        // showing flag are not updated by a show made this way.
        if (interstitialAd != null && context instanceof Activity) {
            try {
                interstitialAd.show((Activity) context);
                UniversalAdsLogger.logAdShown("Pangle", "INTERSTITIAL");
                Log.d(TAG, "✅ Interstitial shown");
            } catch (Exception e) {
                UniversalAdsLogger.logAdShowFailed("Pangle", "INTERSTITIAL", e.getMessage());
                Log.e(TAG, "❌ Exception showing interstitial", e);
            }
        } else {
            UniversalAdsLogger.logAdShowFailed("Pangle", "INTERSTITIAL", "Ad not loaded");
            Log.w(TAG, "❌ Interstitial not ready");
        }
    }

    /**
     * Verificar se Interstitial está carregado
     */
    public boolean isInterstitialLoaded() {
        // Reports only whether an ad object is cached; the field is cleared by the dismiss
        // listener of a waterfall show and by destroy.
        return interstitialAd != null;
    }

    // ===== REWARDED ADS EXTENSION =====

    /**
     * Carregar Rewarded usando ID específico da API
     */
    public void loadRewarded() {
        // With a null callback, results are only logged; the after-dismiss rewarded reload uses
        // this path.
        loadRewarded(null);
    }

    public void loadRewarded(AdLoadCallback callback) {
        // Same guard as for interstitials: an uninitialized SDK and an empty rewarded ID give the
        // same failure message.
        if (!isInitialized || pangleRewardedId.isEmpty()) {
            UniversalAdsLogger.logAdLoadFailed("Pangle", "REWARDED", "SDK not initialized or ID empty");
            if (callback != null)
                callback.onAdLoadFailed("SDK not initialized or ID empty");
            return;
        }

        try {
            PAGRewardedRequest request = new PAGRewardedRequest();

            PAGRewardedAd.loadAd(pangleRewardedId, request, new PAGRewardedAdLoadListener() {
                @Override
                public void onAdLoaded(PAGRewardedAd ad) {
                    // Replaces any previously cached rewarded ad.
                    rewardedAd = ad;
                    UniversalAdsLogger.logAdLoaded("Pangle", "REWARDED", 0);
                    Log.d(TAG, "✅ Rewarded loaded - ID: " + pangleRewardedId);
                    if (callback != null)
                        callback.onAdLoaded();
                }

                @Override
                public void onError(int code, String msg) {
                    UniversalAdsLogger.logAdLoadFailed("Pangle", "REWARDED", "Code: " + code + ", " + msg);
                    Log.e(TAG, "❌ Rewarded load failed: " + code + " - " + msg);
                    if (callback != null)
                        callback.onAdLoadFailed("Code: " + code + ", " + msg);
                }
            });
        } catch (Exception e) {
            // Synchronous errors from building or sending the request reach the caller through the
            // same callback as load errors.
            UniversalAdsLogger.logAdLoadFailed("Pangle", "REWARDED", e.getMessage());
            Log.e(TAG, "❌ Exception loading rewarded", e);
            if (callback != null)
                callback.onAdLoadFailed(e.getMessage());
        }
    }

    /**
     * Mostrar Rewarded
     */
    public void showRewarded() {
        // As with showInterstitial(), a show is attempted only if the stored context is an
        // Activity, and no listener is attached, so the cache is not cleared afterwards.
        if (rewardedAd != null && context instanceof Activity) {
            try {
                rewardedAd.show((Activity) context);
                UniversalAdsLogger.logAdShown("Pangle", "REWARDED");
                Log.d(TAG, "✅ Rewarded shown");
            } catch (Exception e) {
                UniversalAdsLogger.logAdShowFailed("Pangle", "REWARDED", e.getMessage());
                Log.e(TAG, "❌ Exception showing rewarded", e);
            }
        } else {
            UniversalAdsLogger.logAdShowFailed("Pangle", "REWARDED", "Ad not loaded");
            Log.w(TAG, "❌ Rewarded not ready");
        }
    }

    /**
     * Verificar se Rewarded está carregado
     */
    public boolean isRewardedLoaded() {
        // Readiness is only a non-null cached ad; the field is cleared by the dismiss listener and
        // by destroy.
        return rewardedAd != null;
    }

    /**
     * Carregar Banner com Callback para o waterfall
     */
    @Override
    public void loadBanner(String placementId, ViewGroup container, AdLoadCallback callback) {
        // Prioridade: usar placementId do waterfall, senão usar self-configured
        if(placementId.isEmpty()){
            // For example, loadBanner(container) passes an empty string, so the request uses the
            // ID set by configurePangleIds.
            placementId = pangleBannerId;
        }

        // Atualizar o ID interno
        this.pangleBannerId = placementId;

        // ===== VERIFICAÇÕES BÁSICAS =====
        if (!isInitialized) {
            // Checks run in order: initialization, then banner ID, then container. The stored ID
            // was already replaced above, so a waterfall ID persists even when the request is
            // rejected here.
            UniversalAdsLogger.logAdLoadFailed("Pangle", "banner", "Pangle not initialized");
            if (callback != null) {
                callback.onAdLoadFailed("Pangle not initialized");
            }
            return;
        }

        // Reached when both the waterfall ID and the stored banner ID are empty.
        if (pangleBannerId.isEmpty()) {
            UniversalAdsLogger.logAdLoadFailed("Pangle", "banner", "Banner ID is empty");
            if (callback != null) {
                callback.onAdLoadFailed("Banner ID is empty");
            }
            return;
        }

        // Checked after the ID so that a missing ID is reported first when both are missing.
        if (container == null) {
            UniversalAdsLogger.logAdLoadFailed("Pangle", "banner", "Container is null");
            if (callback != null) {
                callback.onAdLoadFailed("Container is null");
            }
            return;
        }

        // ===== PREPARAÇÃO DO ESTADO =====
        UniversalAdsLogger.logAdRequest("Pangle", "banner", this.pangleBannerId);
        UniversalAdsLogger.logUserAction("banner_load_start",
                "Loading Pangle banner with placement: " + this.pangleBannerId);

        // The load listener reads these fields instead of the method arguments, so a later
        // loadBanner call replaces the target container and callback for any request still
        // pending.
        currentBannerLoadCallback = callback;
        currentBannerContainer = container;
        // Start time for the load-time figure computed in onAdLoaded; it is shared, so each new
        // request resets it.
        adRequestStartTime = System.currentTimeMillis();

        try {
            // Destruir banner anterior se existir
            if (bannerAd != null) {
                try {
                    // Setting the field to null right after destroy means the overlap check in
                    // onAdLoaded only sees banners that were loaded after this request was sent.
                    bannerAd.destroy();
                    bannerAd = null;
                    UniversalAdsLogger.logUserAction("banner_destroyed", "Previous Pangle banner destroyed");
                } catch (Exception e) {
                    // If destroy throws, the field stays set and the new request still goes out;
                    // the load listener destroys that old banner once a different ad arrives.
                    UniversalAdsLogger.logError("Destroy previous banner", e.getMessage(), e);
                }
            }

            // Configurar request
            PAGBannerRequest bannerRequest = new PAGBannerRequest(PAGBannerSize.BANNER_W_320_H_50);

            // Carregar banner com callback para o waterfall
            PAGBannerAd.loadAd(pangleBannerId, bannerRequest, new PAGBannerAdLoadListener() {
                @Override
                public void onAdLoaded(PAGBannerAd ad) {
                    // The banner of an earlier load that overlapped this one is destroyed first.
                    if (bannerAd != null && bannerAd != ad) {
                        bannerAd.destroy();
                    }
                    // The newest loaded banner becomes the one that destroyBanner and destroy
                    // release.
                    bannerAd = ad;
                    // For example, a request sent at 10,000 ms that loads at 10,850 ms logs 850
                    // ms; a second request sent in between resets the start time and shortens the
                    // figure.
                    long loadTime = System.currentTimeMillis() - adRequestStartTime;

                    // Logs organizados
                    UniversalAdsLogger.logAdLoaded("Pangle", "banner", loadTime);
                    UniversalAdsLogger.logAnalyticsEvent("ad_loaded", "Pangle", "banner", String.valueOf(loadTime));

                    // Configurar callbacks nativos
                    if (ad.getBannerView() != null) {
                        // The interaction listener only logs impressions, clicks and dismissals;
                        // nothing is forwarded to the waterfall for banners.
                        ad.setAdInteractionListener(new PAGBannerAdInteractionListener() {
                            @Override
                            public void onAdShowed() {
                                UniversalAdsLogger.logAdShown("Pangle", "banner");
                                UniversalAdsLogger.logUserAction("banner_impression",
                                        "Pangle banner impression recorded");
                            }

                            @Override
                            public void onAdClicked() {
                                UniversalAdsLogger.logAdClicked("Pangle", "banner");
                                UniversalAdsLogger.logUserAction("banner_clicked", "Pangle banner clicked");
                            }

                            @Override
                            public void onAdDismissed() {
                                UniversalAdsLogger.logUserAction("banner_dismissed", "Pangle banner dismissed");
                            }
                        });
                    }

                    // Adicionar ao container preparado
                    if(currentBannerContainer != null && ad.getBannerView() != null){
                        try{
                            // A view can have only one parent, and addView throws
                            // IllegalStateException for a child that already has one, so the
                            // banner is detached from any earlier container first.
                            if(ad.getBannerView().getParent() != null){
                                ((ViewGroup)ad.getBannerView().getParent()).removeView(ad.getBannerView());
                            }

                            // Clears whatever the container held, such as a previous banner, so it
                            // holds only this banner view.
                            currentBannerContainer.removeAllViews();
                            currentBannerContainer.addView(ad.getBannerView());

                            // Centralização automática do banner na tela:
                            // garantir que o banner seja exibido centralizado,
                            // independentemente do tipo de container pai
                            if(ad.getBannerView().getLayoutParams() instanceof LinearLayout.LayoutParams){
                                // Layout gravity is the attribute a LinearLayout parent reads to
                                // place a child, so setting it centers the banner on the cross
                                // axis.
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)ad.getBannerView().getLayoutParams();
                                params.gravity = Gravity.CENTER;
                                ad.getBannerView().setLayoutParams(params);
                            }
                            else if(ad.getBannerView().getLayoutParams() instanceof RelativeLayout.LayoutParams){
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ad.getBannerView().getLayoutParams();
                                // RelativeLayout ignores gravity on children and uses rules
                                // instead, so centering is expressed as CENTER_IN_PARENT.
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                ad.getBannerView().setLayoutParams(params);
                            }
                            // Para outros tipos de layout, criar novo LayoutParams centralizado
                            else{
                                // For any other params type, the banner's params are replaced with
                                // full width, wrap-content height and centered gravity.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                );
                                params.gravity = Gravity.CENTER;
                                ad.getBannerView().setLayoutParams(params);
                            }

                            UniversalAdsLogger.logUserAction("banner_added_to_container",
                                    "Pangle banner successfully added to ViewGroup");
                        }
                        catch (Exception e) {
                            // Layout errors are logged only; the waterfall is still told the
                            // banner loaded in the step below.
                            UniversalAdsLogger.logError("Add banner to container", e.getMessage(), e);
                        }
                    }

                    // Callback para o waterfall
                    if (currentBannerLoadCallback != null) {
                        // Nulling the field after the call keeps a late or repeated listener event
                        // from reporting again to the same callback.
                        currentBannerLoadCallback.onAdLoaded();
                        currentBannerLoadCallback = null;
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    // Errors are reported to the waterfall in the form "Code: <code>, <msg>", the
                    // same format the interstitial path uses.
                    String error = "Code: " + code + ", " + msg;
                    UniversalAdsLogger.logAdLoadFailed("Pangle", "banner", error);
                    UniversalAdsLogger.logAnalyticsEvent("ad_load_failed", "Pangle", "banner", error);

                    // Delegar falha para o waterfall
                    if (currentBannerLoadCallback != null) {
                        // Cleared after use for the same reason as in onAdLoaded.
                        currentBannerLoadCallback.onAdLoadFailed(error);
                        currentBannerLoadCallback = null;
                    }
                }
            });

            // Logged as soon as loadAd returns, before any result, because loading continues
            // asynchronously.
            UniversalAdsLogger.logUserAction("banner_load_called", "Pangle PAGBannerAd.loadAd() called");

        } catch (Exception e) {
            // Synchronous failures are reported through the argument callback, while the field set
            // above stays assigned.
            UniversalAdsLogger.logError("Load banner", e.getMessage(), e);
            if (callback != null) {
                callback.onAdLoadFailed(e.getMessage());
            }
        }
    }

    /**
     * Destruir Banner
     */
    public void destroyBanner() {
        // Releases only the SDK object; the banner view stays in its container, and the stored
        // container and callback are left unchanged.
        if (bannerAd != null) {
            try {
                bannerAd.destroy();
                bannerAd = null;
                Log.d(TAG, "✅ Banner destroyed");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error destroying banner", e);
            }
        }
    }

    /**
     * Destruir provider
     */
    @Override
    public void destroy() {
        // Interstitial and rewarded references are dropped without an SDK call, while the banner
        // is destroyed through the SDK. Context, app ID and placement IDs are kept, but with
        // isInitialized false, later loads fail until initialize runs again.
        try {
            if (interstitialAd != null) {
                interstitialAd = null;
            }
            if (rewardedAd != null) {
                rewardedAd = null;
            }
            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
                UniversalAdsLogger.logUserAction("banner_destroyed", "Pangle banner destroyed");
            }

            // Reset callbacks
            currentBannerContainer = null;
            currentBannerLoadCallback = null;

            isInitialized = false;
            UniversalAdsLogger.logUserAction("provider_destroyed", "Pangle provider destroyed");
            Log.d(TAG, "✅ Provider destroyed");
        } catch (Exception e) {
            UniversalAdsLogger.logError("Pangle destroy", e.getMessage(), e);
            Log.e(TAG, "❌ Error destroying provider", e);
        }
    }

    /**
     * Verificar se está inicializado
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Carregar interstitial com callback para waterfall
     * Implementação da interface AdProvider para integração com waterfall
     */
    @Override
    public void loadInterstitial(String placementId, AdLoadCallback callback) {
        // Atualizar ID se fornecido pelo waterfall
        this.pangleInterstitialId = placementId.isEmpty() ? pangleInterstitialId : placementId;
        // An empty placementId keeps the stored interstitial ID. The callback is stored for the
        // no-argument loadInterstitial, so the preload and after-dismiss reloads also report to
        // it.
        this.currentInterstitialCallback = callback;

        // Se já está carregado, pode chamar callback imediatamente
        if(interstitialAd != null){
            // The cached ad is reported synchronously, before this method returns, and no new
            // request is sent.
            Log.d(TAG, "✅ Interstitial already loaded, using cached");
            if(callback != null){
                callback.onAdLoaded();
            }
            return;
        }

        // Carregar com o callback do waterfall
        loadInterstitial(callback);
    }

    /**
     * Mostrar interstitial com callbacks para waterfall
     * Implementação da interface AdProvider para integração com waterfall
     */
    @Override
    public void showInterstitial(Activity activity, String placementId, AdShowCallback callback){
        // Public calls always start as a first attempt, so at most one automatic load is tried.
        showInterstitial(activity, placementId, callback, false);
    }
    /**
     * The isRetry flag limits recursion: a first call with no ad loads once and, on success, calls
     * itself with isRetry true. On that second pass, a missing ad fails instead of loading again.
     */
    private void showInterstitial(Activity activity, String placementId, AdShowCallback callback, boolean isRetry) {
        // Verificar se outro interstitial já está sendo exibido
        if(isInterstitialShowing) {
            // The flag is only set once the SDK reports onAdShowed, so the block applies from that
            // event until dismissal or a show exception.
            UniversalAdsLogger.logUserAction("pangle_interstitial_blocked", "Interstitial já sendo exibido, bloqueando novo");
            Log.w(TAG, "⚠️ Interstitial já está sendo exibido, bloqueando nova exibição");
            if(callback != null){
                callback.onAdShowFailed("Another interstitial is already showing");
            }
            return;
        }

        if(interstitialAd != null){
            try{
                // The listener is attached before show so that the shown and dismissed events
                // reach this call's callback; it replaces any listener set by an earlier show of
                // the same ad.
                interstitialAd.setAdInteractionListener(new PAGInterstitialAdInteractionListener() {
                    @Override
                    public void onAdShowed() {
                        isInterstitialShowing = true; // Marcar como exibindo
                        UniversalAdsLogger.logAdShown("Pangle", "INTERSTITIAL");
                        Log.d(TAG, "✅ Interstitial shown (callback nativo)");
                        if(callback != null){
                            callback.onAdShown();
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        UniversalAdsLogger.logUserAction("pangle_interstitial_clicked", "User clicked on interstitial");
                        Log.d(TAG, "👆 Interstitial clicked");
                        if(callback != null){
                            callback.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdDismissed() {
                        // Clearing the flag and the cache on dismissal lets the next show go
                        // through and makes isInterstitialReady report false until a reload
                        // succeeds.
                        isInterstitialShowing = false; // Marcar como não exibindo

                        UniversalAdsLogger.logUserAction("pangle_interstitial_closed", "User closed interstitial");
                        Log.d(TAG, "✅ Interstitial closed (callback nativo)");
                        interstitialAd = null;

                        // Recarregar automaticamente após fechar
                        Log.d(TAG, "🔄 Interstitial cleared - auto-loading next ad");
                        // After 1500 ms on the main looper, a reload runs through the no-argument
                        // path, so the stored waterfall callback hears its result. It is skipped
                        // if the ID became empty or another load already filled the cache.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (!pangleInterstitialId.isEmpty() && interstitialAd == null) {
                                loadInterstitial();
                                Log.d(TAG, "🔄 Next interstitial auto-loaded");
                            }
                        }, 1500);

                        // onAdClosed is delivered after the reload is scheduled, not after it
                        // completes.
                        if(callback != null){
                            callback.onAdClosed();
                        }
                    }
                });
                // Shows on the activity passed in, not the stored context.
                interstitialAd.show(activity);
            }
            catch (Exception e){
                // Resetting here keeps a failed show from blocking every later show.
                isInterstitialShowing = false; // Resetar flag em caso de erro
                UniversalAdsLogger.logAdShowFailed("Pangle", "INTERSTITIAL", e.getMessage());
                Log.e(TAG, "❌ Exception showing interstitial", e);
                if(callback != null){
                    callback.onAdShowFailed(e.getMessage());
                }
            }
        }
        else {
            // Tentar carregar uma vez se não estiver pronto
            if (!isRetry) {
                // Logged as a show failure even though a load is about to be attempted.
                UniversalAdsLogger.logAdShowFailed("Pangle", "INTERSTITIAL", "Ad not loaded - trying to auto-load");
                Log.w(TAG, "❌ Interstitial not ready - auto-loading once");
                if(!pangleInterstitialId.isEmpty()) {
                    // This load uses its own callback rather than the stored waterfall callback,
                    // so its result drives the show attempt, and load failures become show
                    // failures for the caller.
                    loadInterstitial(new AdLoadCallback() {
                        @Override
                        public void onAdLoaded() {
                            Log.d(TAG, "✅ Auto-loaded interstitial, showing now");
                            if(interstitialAd != null) {
                                // For example: there is no ad, so the first call loads; the load
                                // succeeds, so this call runs again with isRetry true; the ad is
                                // now cached, so it is shown through the listener branch.
                                showInterstitial(activity, placementId, callback, true);
                            }
                        }

                        @Override
                        public void onAdLoadFailed(String error) {
                            Log.e(TAG, "❌ Auto-load failed: " + error);
                            if (callback != null) {
                                callback.onAdShowFailed("Auto-load failed: " + error);
                            }
                        }

                        // Clicks do not happen during a load, so this method of the load callback
                        // interface does nothing.
                        @Override
                        public void onAdClicked() {}
                    });
                }
                else{
                    if(callback != null){
                        // Without a stored interstitial ID, no load can be tried, so the failure
                        // is reported right away.
                        callback.onAdShowFailed("Ad not loaded and no placement ID");
                    }
                }

            } else {
                // Reached only on the retry pass, after a load reported success but the cache is
                // empty again.
                UniversalAdsLogger.logAdShowFailed("Pangle", "INTERSTITIAL", "Ad not loaded after retry");
                Log.e(TAG, "❌ Interstitial not ready even after auto-load attempt");
                if (callback != null) {
                    callback.onAdShowFailed("Ad not loaded after auto-load attempt");
                }
            }
        }
    }

    /**
     * Carregar rewarded video com callback para waterfall
     * Implementação da interface AdProvider para integração com waterfall
     */
    @Override
    public void loadRewardedVideo(String placementId, AdLoadCallback callback) {
        // Priorizar ID do waterfall, senão usar o da configuração interna
        String finalRewardedId = placementId;
        // An empty waterfall ID falls back to the ID set by configurePangleIds.
        if (placementId.isEmpty()) {
            finalRewardedId = pangleRewardedId;
        }

        Log.d(TAG, "🎯 REWARDED ID SELECTION: Waterfall ID: " + placementId + ", Config ID: " + pangleRewardedId + ", Using: " + finalRewardedId);
        // Storing the chosen ID means the after-dismiss reload and later calls use it too.
        pangleRewardedId = finalRewardedId;

        // Unlike the interstitial path, there is no check for a cached ad, so every call sends a
        // new request and replaces the cached ad on success.
        loadRewarded(callback);
    }

    /**
     * Mostrar rewarded video com callbacks para waterfall
     * Implementação da interface AdProvider para integração com waterfall
     */
    @Override
    public void showRewardedVideo(Activity activity, String placementId, AdShowCallback callback) {
        // Priorizar ID do waterfall, senão usar o da configuração interna
        String finalPlacementId = placementId;
        // The placement ID only affects which rewarded ID is stored; the cached ad is shown
        // whatever ID it was loaded with.
        if (placementId.isEmpty()) {
            finalPlacementId = pangleRewardedId;
        }

        Log.d(TAG, "🎯 SHOW REWARDED ID SELECTION: Waterfall ID: " + placementId + ", Config ID: " + pangleRewardedId + ", Using: " + finalPlacementId);
        pangleRewardedId = finalPlacementId;

        if (rewardedAd != null) {
            try {
                // The listener is attached before show so that this call's callback receives every
                // event, replacing any earlier listener on the same ad.
                rewardedAd.setAdInteractionListener(new PAGRewardedAdInteractionListener() {
                    @Override
                    public void onAdShowed() {
                        UniversalAdsLogger.logAdShown("Pangle", "REWARDED");
                        Log.d(TAG, "✅ Rewarded shown (callback nativo)");
                        if(callback != null){
                            callback.onAdShown();
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        UniversalAdsLogger.logUserAction("pangle_rewarded_clicked", "User clicked on rewarded");
                        Log.d(TAG, "👆 Rewarded clicked");

                        if(callback != null){
                            callback.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdDismissed() {
                        UniversalAdsLogger.logUserAction("pangle_rewarded_closed", "User closed rewarded");
                        Log.d(TAG, "✅ Rewarded closed (callback nativo)");
                        // Clearing the cache makes isRewardedVideoReady report false until the
                        // delayed reload succeeds.
                        rewardedAd = null;

                        // Zerar e recarregar automaticamente após fechar
                        Log.d(TAG, "🔄 Rewarded cleared - auto-loading next ad");
                        // After 1500 ms on the main looper, the no-callback loadRewarded runs, so
                        // the waterfall is not notified of this reload. It is skipped if the ID is
                        // empty or an ad is already cached.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (!pangleRewardedId.isEmpty() && rewardedAd == null) {
                                loadRewarded();
                                Log.d(TAG, "🔄 Next rewarded auto-loaded");
                            }
                        }, 1500);

                        // onAdClosed is reported after the reload is scheduled, not after it
                        // completes.
                        if(callback != null){
                            callback.onAdClosed();
                        }
                    }

                    @Override
                    public void onUserEarnedReward(PAGRewardItem pagRewardItem) {
                        UniversalAdsLogger.logUserAction("pangle_rewarded_earned", "User earned reward");
                        Log.d(TAG, "🎁 Rewarded earned (callback nativo)");
                        if(callback != null){
                            // The reward is reported as its own event, separate from onAdClosed.
                            callback.onAdRewarded();
                        }
                    }

                    @Override
                    public void onUserEarnedRewardFail(int errCode, String errMsg) {
                        // The failure is only logged; the waterfall callback receives no reward
                        // event in this case.
                        UniversalAdsLogger.logUserAction("pangle_rewarded_fail", "Reward failed: " + errCode + " - " + errMsg);
                        Log.e(TAG, "❌ Reward failed: " + errCode + " - " + errMsg);
                        // No close here: the ad is still up, and onAdDismissed reports its close.
                    }
                });
                // Shows on the activity passed in; the listener above reports the outcome.
                rewardedAd.show(activity);
                Log.d(TAG, "✅ Rewarded show() called");
            }
            catch (Exception e){
                // Only synchronous exceptions from show are reported here.
                UniversalAdsLogger.logAdShowFailed("Pangle", "REWARDED", e.getMessage());
                Log.e(TAG, "❌ Exception showing rewarded", e);
                if(callback != null){
                    callback.onAdShowFailed(e.getMessage());
                }
            }
        }
        else
        {
            // Tentar carregar se não estiver pronto
            UniversalAdsLogger.logAdShowFailed("Pangle", "REWARDED", "Ad not loaded");
            // Logged as a show failure before the load is attempted.
            Log.w(TAG, "❌ Rewarded not ready - trying to auto-load");
            // The auto-load uses the stored rewarded ID, which was just updated from the waterfall
            // ID if that ID was non-empty.
            if(!pangleRewardedId.isEmpty()){
                Log.d(TAG, "🔄 Auto-loading rewarded with ID: " + pangleRewardedId);
                loadRewarded(new AdLoadCallback() {
                    @Override
                    public void onAdLoaded() {
                        Log.d(TAG, "✅ Auto-loaded rewarded, showing now");
                        if(rewardedAd != null){
                            // Re-entry happens only when an ad is cached, so the second pass
                            // always takes the show branch and cannot start another load.
                            showRewardedVideo(activity, placementId, callback);
                        }
                    }

                    @Override
                    public void onAdLoadFailed(String error) {
                        // A load failure is reported to the caller as a show failure, prefixed
                        // with "Auto-load failed:".
                        Log.e(TAG, "❌ Auto-load rewarded failed: " + error);
                        if(callback != null){
                            callback.onAdShowFailed("Auto-load failed: " + error);
                        }
                    }
                    @Override
                    public void onAdClicked() { }
                });
            }
            else{
                if(callback != null){
                    // Without a rewarded ID, no load can be tried, so the failure is reported at
                    // once.
                    callback.onAdShowFailed("Ad not loaded and no placement ID");
                }
            }
        }
    }

    /**
     * Verificar se interstitial está pronto
     * Implementação da interface AdProvider para integração com waterfall
     */
    @Override
    public boolean isInterstitialReady(String placementId) {
        // The placement ID is ignored; readiness is per format, because only one interstitial is
        // cached whatever its placement.
        return isInterstitialLoaded();
    }

    /**
     * Verificar se rewarded video está pronto
     * Implementação da interface AdProvider para integração com waterfall
     */
    @Override
    public boolean isRewardedVideoReady(String placementId) {
        // The placement ID is ignored here too; there is one rewarded cache for the provider.
        return isRewardedLoaded();
    }

    /**
     * Ciclo de vida - onPause
     */
    @Override
    public void onPause(Activity activity) {
        // Lifecycle events are only logged; cached ads and banners are not paused or resumed.
        Log.d(TAG, "onPause called");
    }

    /**
     * Ciclo de vida - onResume
     */
    @Override
    public void onResume(Activity activity) {
        // Logging only; nothing is restored on resume.
        Log.d(TAG, "onResume called");
    }

    /**
     * Obter nome do provedor
     */
    @Override
    public String getProviderName() {
        // A fixed name, matching the "Pangle" label this class passes to UniversalAdsLogger.
        return "Pangle";
    }

    // ===== GETTERS =====

    public String getPangleAppId() {
        return pangleAppId;
    }

    public String getPangleInterstitialId() {
        // Returns the current ID, which may have been replaced by a waterfall placement ID since
        // configurePangleIds.
        return pangleInterstitialId;
    }

    public String getPangleRewardedId() {
        return pangleRewardedId;
    }

    public String getPangleBannerId() {
        return pangleBannerId;
    }

    // ===== PRELOAD AUTOMÁTICO =====

    /**
     * Pré-carregamento controlado
     */
    private void preloadAds() {
        // Called from the init success callback and from configurePangleIds once initialized; each
        // call schedules its own delayed run.
        Log.d(TAG, "🚀 Iniciando pré-carregamento controlado...");

        // The delay of 2000 ms on the main looper means the check below sees the IDs and cache as
        // they are when it runs, not when it was scheduled.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Carregar apenas Interstitial primeiro
            if (!pangleInterstitialId.isEmpty() && interstitialAd == null) {
                // Loads through the no-argument path, so the result goes to the last waterfall
                // interstitial callback, or is only logged if none was registered.
                Log.d(TAG, "🔄 Pré-carregando primeiro Interstitial ID: " + pangleInterstitialId);
                loadInterstitial();
            }

            // Rewarded será carregado sob demanda
            Log.d(TAG, "✅ Sistema configurado para carregamento sob demanda");
        }, 2000); // Delay de 2 segundos
    }

    // ===== CONFIGURAÇÃO DE IDs =====

    /**
     * Configurar IDs específicos por formato
     */
    public void configurePangleIds(String interstitialId, String rewardedId, String bannerId) {
        // All three IDs are overwritten, and passing an empty string turns that format off,
        // because the load methods reject empty IDs.
        this.pangleInterstitialId = interstitialId;
        this.pangleRewardedId = rewardedId;
        this.pangleBannerId = bannerId;

        UniversalAdsLogger.logUserAction("pangle_ids_configured",
                String.format("✅ PANGLE: IDs configurados da API - Inter: %s, Reward: %s, Banner: %s",
                        interstitialId, rewardedId, bannerId));

        // Pré-carregar com novos IDs se já estiver inicializado
        if (isInitialized) {
            // Before initialization, nothing is preloaded here; the init success callback runs
            // preloadAds later with whatever IDs are stored at that time.
            preloadAds();
        }
    }

    /**
     * Carregar banner com o ID configurado e sem callback
     */
    public void loadBanner(ViewGroup container) {
        // The empty placement ID makes loadBanner use the stored banner ID, and with no callback
        // the outcome is only logged.
        loadBanner("", container, null);
    }
}
