/*
 * Picks the interstitial ad path at startup and routes later ad calls to it. initialize asks the
 * remote config endpoint through Retrofit. An enabled response hands the config to the
 * UniversalAdManager singleton. A disabled response, an HTTP error, a network failure or a thrown
 * exception instead starts the IronSource SDK directly, using a key read from PrefManager. The
 * routing methods send work to the universal manager only when universalSystemEnabled is true and
 * universalAdManager is non-null, so any call made before the asynchronous response arrives takes
 * the legacy branch. In legacy mode, a per-click listener temporarily replaces the global
 * interstitial listener and reinstalls it after the ad closes or fails to show.
 */
package com.jalteren.meudorama.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.UniversalAdsConfigResponse;
import com.jalteren.meudorama.ui.activities.SplashActivity;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IronSourceManager {
    
    private static final String TAG = "IronSourceManager";

    public static void init(SplashActivity splashActivity, String ironSourceAppKey) {

    }

    // Número de clicks exibido no modo legacy
    private static final int CLICKS_TO_SHOW_AD = 2;
    /**
     * Used only by the legacy reporting methods: testClickConfiguration and getClickProgress print
     * it, and resetClickCounter sets it back to zero.
     */
    private static int clickCount = 0;

    // Universal Ad Manager instances
    private static UniversalAdManager universalAdManager;
    /**
     * Written from the Retrofit callback, the universal init and its fallback. Routing also needs
     * universalAdManager non-null, because the flag is set to true before the singleton is
     * fetched.
     */
    private static boolean universalSystemEnabled = false;

    /**
     * Returns as soon as the request is queued, and the ad system is chosen later in the callback.
     * The given Context is passed through so the legacy init can use the Activity overload when
     * the caller is an Activity.
     */
    public static void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        // Built from the application context and reused by the response and exception branches;
        // onFailure builds its own instance.
        PrefManager pref = new PrefManager(appContext);

        // Log da inicialização principal
        UniversalAdsLogger.logSystemInit("IronSourceManager Universal");

        // Carregar configuração de Universal Ads da API
        loadUniversalAdsConfig(context, pref);
    }

    private static void loadUniversalAdsConfig(Context context, PrefManager pref) {
        try {
            UniversalAdsLogger.logUserAction("api_call_start", "Iniciando chamada para API Universal Ads");

            // An exception from building the client or queuing the call lands in the catch below,
            // which falls back to legacy just like a failed response.
            apiRest api = apiClient.getClient().create(apiRest.class);
            Call<UniversalAdsConfigResponse> configCall = api.getUniversalAdsConfig();

            UniversalAdsLogger.logUserAction("api_call_created", "Chamada criada, aguardando resposta...");

            configCall.enqueue(new Callback<UniversalAdsConfigResponse>() {
                @Override
                public void onResponse(Call<UniversalAdsConfigResponse> call, Response<UniversalAdsConfigResponse> response) {
                    UniversalAdsLogger.logUserAction("api_response_received",
                        "Resposta recebida - Code: " + response.code() + ", Success: " + response.isSuccessful());

                    // A 2xx response with no body takes the error branch too, and then only the
                    // response code is logged.
                    if (response.isSuccessful() && response.body() != null) {
                        // Configuração carregada com sucesso
                        UniversalAdsConfigResponse config = response.body();
                        UniversalAdsLogger.logUserAction("api_config_received",
                            "Universal Ads config loaded - Enabled: " + config.isEnabled() +
                            ", Provider: " + config.getPrimaryAdProvider());

                        // Log das configurações específicas
                        if (config.getIronSource() != null) {
                            UniversalAdsLogger.logUserAction("config_ironsource",
                                "IronSource Config - AppKey: " + maskKey(config.getIronSource().getAppKey()) +
                                ", Interstitial: " + config.getIronSource().getInterstitialId());
                        }
                        if (config.getUnity() != null) {
                            UniversalAdsLogger.logUserAction("config_unity",
                                "Unity Config - GameID: " + maskKey(config.getUnity().getGameId()) +
                                ", Interstitial: " + config.getUnity().getInterstitialId());
                        }

                        // This flag from the server decides the path: true goes to the universal
                        // manager, false starts the IronSource SDK directly.
                        if (config.isEnabled()) {
                            // Sistema Universal habilitado via API
                            universalSystemEnabled = true;
                            UniversalAdsLogger.logUserAction("system_mode", "Universal Ads System ENABLED via API");
                            // Counts the provider sections present, covering only these two. For
                            // example, both present gives 1 + 1 = 2, and only IronSource gives 1 +
                            // 0 = 1.
                            UniversalAdsLogger.logConfigurationLoaded("API Universal Ads",
                                (config.getIronSource() != null ? 1 : 0) + (config.getUnity() != null ? 1 : 0));
                            initializeUniversalSystemFromAPI(context, config);
                        } else {
                            // Voltar para sistema legacy IronSource
                            universalSystemEnabled = false;
                            UniversalAdsLogger.logUserAction("system_mode", "Universal system disabled via API - using legacy");
                            UniversalAdsLogger.logUserAction("fallback_legacy", "Falling back to legacy IronSource system");
                            initializeLegacyIronSource(context, pref);
                        }
                    } else {
                        // Erro na resposta da API
                        String errorInfo = "Response code: " + response.code();
                        if (response.errorBody() != null) {
                            try {
                                // Reading the error body can throw. The catch keeps the log entry
                                // and the legacy fallback below from being skipped.
                                errorInfo += ", Error: " + response.errorBody().string();
                            } catch (Exception e) {
                                errorInfo += ", Error body read failed";
                            }
                        }
                        UniversalAdsLogger.logError("API Error", "Failed to load config - " + errorInfo, null);

                        universalSystemEnabled = false;
                        UniversalAdsLogger.logUserAction("fallback_legacy", "API failed, using legacy system");
                        initializeLegacyIronSource(context, pref);
                    }
                }

                @Override
                public void onFailure(Call<UniversalAdsConfigResponse> call, Throwable t) {
                    UniversalAdsLogger.logError("API Failure", "Failed to connect to Universal Ads API: " + t.getMessage(), (Exception) t);
                    universalSystemEnabled = false;
                    UniversalAdsLogger.logUserAction("fallback_legacy", "API connection failed, using legacy system");
                    initializeLegacyIronSource(context, new PrefManager(context.getApplicationContext()));
                }
            });

        } catch (Exception e) {
            UniversalAdsLogger.logError("API Exception", "Exception calling Universal Ads API: " + e.getMessage(), e);
            universalSystemEnabled = false;
            UniversalAdsLogger.logUserAction("fallback_legacy", "API exception, using legacy system");
            initializeLegacyIronSource(context, pref);
        }
    }

    /**
     * Any exception thrown here falls back to legacy. That covers the status logging, fetching the
     * singleton and initializing it. The fallback clears the flag so routing never reaches a
     * half-initialized manager.
     */
    private static void initializeUniversalSystemFromAPI(Context context, UniversalAdsConfigResponse apiConfig) {
        try {
            UniversalAdsLogger.logSystemInit("Universal Ads System from API");
            UniversalAdsLogger.logUserAction("system_init_start", "Iniciando inicialização do sistema universal");

            // A provider counts as configured when its section exists and its key string is
            // non-empty.
            UniversalAdsLogger.logUserAction("config_loaded_api",
                "Primary: " + apiConfig.getPrimaryAdProvider() +
                ", IronSource configured: " + (apiConfig.getIronSource() != null && !apiConfig.getIronSource().getAppKey().isEmpty()) +
                ", Unity configured: " + (apiConfig.getUnity() != null && !apiConfig.getUnity().getGameId().isEmpty()) +
                ", Start.io configured: " + (apiConfig.getStartIo() != null && !apiConfig.getStartIo().getAppId().isEmpty()) +
                ", Pangle configured: " + (apiConfig.getPangle() != null && !apiConfig.getPangle().getAppId().isEmpty()));

            // Inicializar o UniversalAdManager
            UniversalAdsLogger.logUserAction("universal_manager_init", "Creating UniversalAdManager instance");
            universalAdManager = UniversalAdManager.getInstance();

            UniversalAdsLogger.logUserAction("universal_manager_initialize", "Calling initialize with API config");
            // The manager turns the response object into its own JSON form before initializing
            // with it.
            universalAdManager.initialize(context, universalAdManager.convertConfigToJson(apiConfig));

            universalSystemEnabled = true;
            UniversalAdsLogger.logUserAction("universal_init_api", "Universal Ad System initialized successfully from API");
            UniversalAdsLogger.logUserAction("system_ready", "Sistema Universal Ads pronto para uso!");

        } catch (Exception e) {
            UniversalAdsLogger.logError("Universal system init API", e.getMessage(), e);
            universalSystemEnabled = false;
            UniversalAdsLogger.logUserAction("fallback_after_init_error", "Init failed, falling back to legacy");
            // Fallback para o sistema legacy
            initializeLegacyIronSource(context, new PrefManager(context.getApplicationContext()));
        }
    }

    /**
     * Takes the first non-null, non-empty value in this order: ADMIN_INTERSTITIAL_IRONSOURCE_ID,
     * then ADMIN_IRONSOURCE_APP_ID, then ADMIN_INTERSTITIAL_ADMOB_ID. For example, if the first is
     * empty and the second is set, the second becomes the app key. If all three are empty, the SDK
     * is not initialized and only an error is logged.
     */
    private static void initializeLegacyIronSource(Context context, PrefManager pref) {
        Context appContext = context.getApplicationContext();

        // Tentativa 1: Tentar obter o ID de interstitial específico configurado
        String ironSourceAppKey = pref.getString("ADMIN_INTERSTITIAL_IRONSOURCE_ID");

        // Tentativa 2: Caso não exista, tentar o ID de app se existir
        if (ironSourceAppKey == null || ironSourceAppKey.isEmpty()) {
            ironSourceAppKey = pref.getString("ADMIN_IRONSOURCE_APP_ID");
        }

        // Tentativa 3: Se ainda não tiver ID, usar o ID do AdMob como fallback
        if (ironSourceAppKey == null || ironSourceAppKey.isEmpty()) {
            ironSourceAppKey = pref.getString("ADMIN_INTERSTITIAL_ADMOB_ID");
        }

        android.util.Log.d(TAG, "Tentando inicializar IronSource - Configurações disponíveis:");
        // Each candidate goes through maskKey, so only the first and last four characters of a
        // longer value reach logcat.
        android.util.Log.d(TAG, "ADMIN_INTERSTITIAL_IRONSOURCE_ID: " + maskKey(pref.getString("ADMIN_INTERSTITIAL_IRONSOURCE_ID")));
        android.util.Log.d(TAG, "ADMIN_IRONSOURCE_APP_ID: " + maskKey(pref.getString("ADMIN_IRONSOURCE_APP_ID")));
        android.util.Log.d(TAG, "ADMIN_INTERSTITIAL_ADMOB_ID: " + maskKey(pref.getString("ADMIN_INTERSTITIAL_ADMOB_ID")));

        // Se conseguimos um ID válido, inicializar o IronSource
        if (ironSourceAppKey != null && !ironSourceAppKey.isEmpty()) {
            android.util.Log.d(TAG, "Inicializando IronSource com App Key: " + maskKey(ironSourceAppKey));
            // The user id is built from the current time in milliseconds, so it differs on each
            // run of this method.
            IronSource.setUserId("user_" + System.currentTimeMillis());

            // Inicializar com suporte a todos os formatos de anúncio (interstitial, rewarded e banner)
            if (context instanceof Activity) {
                // With an Activity, the SDK is started with the interstitial, rewarded video and
                // banner units. Otherwise the two-argument overload is used with the application
                // context.
                IronSource.init((Activity) context, ironSourceAppKey,
                                IronSource.AD_UNIT.INTERSTITIAL,
                                IronSource.AD_UNIT.REWARDED_VIDEO,
                                IronSource.AD_UNIT.BANNER);
            } else {
                // Se não for uma Activity, tentar inicializar com apenas o app key
                IronSource.init(appContext, ironSourceAppKey);
            }

            // Runs only after init, so the first load request goes to an initialized SDK.
            configureInterstitialAds();
        } else {
            android.util.Log.e(TAG, "Não foi possível encontrar um ID válido para o IronSource no painel");
        }
    }

    /**
     * Installs the global interstitial listener and starts a load if none is ready. The legacy
     * per-click listener calls it again to restore itself. Reloads happen after a load failure
     * (delayed), after a close and after a show failure (immediate).
     */
    private static void configureInterstitialAds() {
        // Pré-carregar o intersticial se não estiver pronto
        if (!IronSource.isInterstitialReady()) {
            IronSource.loadInterstitial();
        }

        // Configurar callback para receber notificações sobre o estado do anúncio
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
                android.util.Log.d(TAG, "✓ Anúncio intersticial carregado e pronto para exibição");
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                // Another load is scheduled 30000 ms later on the thread that delivered this
                // callback. This repeats on every load failure while this listener is installed.
                android.util.Log.e(TAG, "✗ Falha ao carregar anúncio: " + ironSourceError.getErrorMessage());
                // Tentar carregar novamente após um tempo
                new Handler().postDelayed(() -> IronSource.loadInterstitial(), 30000); // 30 segundos
            }

            @Override
            public void onInterstitialAdOpened() {
                android.util.Log.d(TAG, "Anúncio intersticial aberto");
            }

            @Override
            public void onInterstitialAdClosed() {
                android.util.Log.d(TAG, "Anúncio intersticial fechado");
                // Recarregar um novo anúncio para a próxima exibição
                IronSource.loadInterstitial();
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
                android.util.Log.d(TAG, "Anúncio intersticial mostrado com sucesso");
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                android.util.Log.e(TAG, "Falha ao mostrar anúncio: " + ironSourceError.getErrorMessage());
                // Tentar carregar novamente
                IronSource.loadInterstitial();
            }

            @Override
            public void onInterstitialAdClicked() {
                android.util.Log.d(TAG, "Clique no anúncio intersticial");
            }
        });
    }

    /**
     * Reads ADMIN_INTERSTITIAL_TYPE and matches it case-insensitively: "IronSource" and
     * "IRONSOURCE" both return true, and null returns false. Only the legacy click path checks it.
     */
    public static boolean isIronSourceConfigured(Context context) {
        PrefManager prefManager = new PrefManager(context);
        String interstitialType = prefManager.getString("ADMIN_INTERSTITIAL_TYPE");

        android.util.Log.d(TAG, "Tipo de anúncio intersticial configurado: " + interstitialType);

        // Verificar interstitialType com case-insensitive
        return interstitialType != null && interstitialType.equalsIgnoreCase("ironsource");
    }

    /**
     * Same as the two-argument form, with no follow-up action.
     */
    public static boolean registerClickAndShowInterstitialIfNeeded(Activity activity) {
        return registerClickAndShowInterstitialIfNeeded(activity, null);
    }

    /**
     * Returns true only when an ad was handed to a provider for display. If no ad is shown,
     * afterAdAction runs right away, before returning, so the caller can continue. Any exception
     * is logged, runs the action and returns false.
     */
    public static boolean registerClickAndShowInterstitialIfNeeded(Activity activity, Runnable afterAdAction) {
        try {
            if (universalSystemEnabled && universalAdManager != null) {
                UniversalAdsLogger.logUserAction("click_registered", "Using Universal Ad System");
                return universalAdManager.registerClickAndShowInterstitialIfNeeded(activity, afterAdAction);
            } else {
                // Fallback para o comportamento original (legacy)
                return registerClickAndShowInterstitialLegacy(activity, afterAdAction);
            }
        } catch (Exception e) {
            UniversalAdsLogger.logError("Register click", e.getMessage(), e);
            if (afterAdAction != null) {
                afterAdAction.run();
            }
            return false;
        }
    }

    /**
     * There is no click counting here: each call shows an interstitial when one is ready. When an
     * ad is shown, afterAdAction is not run here but later by the per-click listener.
     */
    private static boolean registerClickAndShowInterstitialLegacy(Activity activity, Runnable afterAdAction) {
        try {
            if (!isIronSourceConfigured(activity)) {
                android.util.Log.d(TAG, "IronSource não está configurado como provedor de anúncios");
                if (afterAdAction != null) {
                    afterAdAction.run();
                }
                return false;
            }

            // Mostrar anúncio a cada click
            if (IronSource.isInterstitialReady()) {
                android.util.Log.d(TAG, "MODO TESTE: Mostrando anúncio em cada clique");

                // Registrar callback para executar ação após anúncio
                if (afterAdAction != null) {
                    // This must come before showInterstitial so that the close or show-failure
                    // event reaches the per-click listener and not the global one.
                    configureLegacyAdCallback(activity, afterAdAction);
                }

                // A new load is requested right after the show so the next click may find an ad
                // ready.
                IronSource.showInterstitial();

                // Recarregar para o próximo click
                IronSource.loadInterstitial();
                return true;
            } else {
                android.util.Log.d(TAG, "MODO TESTE: Anúncio não está pronto");
                // Tentar carregar para o próximo click
                IronSource.loadInterstitial();

                if (afterAdAction != null) {
                    // The ad is not ready, so the action runs now rather than waiting on a load
                    // that may never finish.
                    afterAdAction.run();
                }
                return false;
            }

        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao registrar clique: " + e.getMessage());
            if (afterAdAction != null) {
                afterAdAction.run();
            }
            return false;
        }
    }

    /**
     * This listener replaces the global one from configureInterstitialAds. afterAdAction runs on
     * load failure, show failure or close, and only while the activity is still usable. The global
     * listener is restored in onInterstitialAdClosed and onInterstitialAdShowFailed.
     */
    private static void configureLegacyAdCallback(Activity activity, Runnable afterAdAction) {
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
                android.util.Log.d(TAG, "onInterstitialAdReady - Legacy callback");
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                android.util.Log.e(TAG, "onInterstitialAdLoadFailed - Legacy callback: " + ironSourceError.getErrorMessage());
                // A load failure runs the action but does not reinstall the global listener, so
                // this per-click listener stays until a close or show failure.
                if (afterAdAction != null && isActivityValid(activity)) {
                    afterAdAction.run();
                }
            }

            @Override
            public void onInterstitialAdOpened() {
                android.util.Log.d(TAG, "onInterstitialAdOpened - Legacy callback");
            }

            @Override
            public void onInterstitialAdClosed() {
                android.util.Log.d(TAG, "onInterstitialAdClosed - Legacy callback - Executando ação");
                // The action is skipped once the Activity is finishing or destroyed, so the UI
                // work it likely does isn't run on a dead screen.
                if (afterAdAction != null && isActivityValid(activity)) {
                    afterAdAction.run();
                } else if (afterAdAction != null) {
                    android.util.Log.w(TAG, "Activity não está válida, callback não executado para evitar crash");
                }
                // Recarregar o próximo anúncio
                if (!IronSource.isInterstitialReady()) {
                    // configureInterstitialAds, called next, also loads only when no ad is ready,
                    // so these two checks do not double-load.
                    IronSource.loadInterstitial();
                }

                // Restaurar o listener global
                configureInterstitialAds();
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
                android.util.Log.d(TAG, "onInterstitialAdShowSucceeded - Legacy callback");
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                android.util.Log.e(TAG, "onInterstitialAdShowFailed - Legacy callback: " + ironSourceError.getErrorMessage());
                // No reload is requested here directly; configureInterstitialAds below starts one
                // if no ad is ready.
                if (afterAdAction != null && isActivityValid(activity)) {
                    afterAdAction.run();
                }
                // Restaurar o listener global
                configureInterstitialAds();
            }

            @Override
            public void onInterstitialAdClicked() {
                android.util.Log.d(TAG, "onInterstitialAdClicked - Legacy callback");
            }
        });
    }

    /**
     * Unlike the click path, the legacy branch takes no follow-up action and does not check
     * isIronSourceConfigured.
     */
    public static boolean forceShowInterstitial(Activity activity) {
        if (universalSystemEnabled && universalAdManager != null) {
            return universalAdManager.forceShowInterstitial(activity);
        } else {
            return showInterstitial(activity);
        }
    }

    /**
     * Talks to the IronSource SDK directly whichever system is active. When no ad is ready, it
     * starts a load and returns false.
     */
    public static boolean showInterstitial(Activity activity) {
        try {
            if (IronSource.isInterstitialReady()) {
                android.util.Log.d(TAG, "Exibindo anúncio intersticial");
                IronSource.showInterstitial();
                return true;
            } else {
                android.util.Log.d(TAG, "Anúncio intersticial não está pronto");
                IronSource.loadInterstitial();
                return false;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao exibir anúncio intersticial: " + e.getMessage());
            return false;
        }
    }

    /**
     * Lifecycle events go to the active system. Exceptions are caught only in the legacy branch.
     */
    public static void onResume(Activity activity) {
        if (universalSystemEnabled && universalAdManager != null) {
            universalAdManager.onResume(activity);
        } else {
            try {
                IronSource.onResume(activity);
            } catch (Exception e) {
                android.util.Log.e(TAG, "Erro no onResume: " + e.getMessage());
            }
        }
    }

    /**
     * Mirrors onResume, with the same routing and the same legacy-only catch.
     */
    public static void onPause(Activity activity) {
        if (universalSystemEnabled && universalAdManager != null) {
            universalAdManager.onPause(activity);
        } else {
            try {
                IronSource.onPause(activity);
            } catch (Exception e) {
                android.util.Log.e(TAG, "Erro no onPause: " + e.getMessage());
            }
        }
    }

    /**
     * The legacy summary reports only whether an interstitial is ready right now.
     */
    public static String getSystemStats() {
        if (universalSystemEnabled && universalAdManager != null) {
            return universalAdManager.getSystemStats();
        } else {
            return "Legacy IronSource mode - Interstitial ready: " + IronSource.isInterstitialReady();
        }
    }

    /**
     * The legacy report is built from CLICKS_TO_SHOW_AD and the current clickCount.
     */
    public static String testClickConfiguration() {
        if (universalSystemEnabled && universalAdManager != null) {
            return universalAdManager.testClickConfiguration();
        } else {
            // Fallback para o teste legacy
            return "🧪 TESTE DE CONFIGURAÇÃO DE CLICKS (LEGACY)\n" +
                   "============================================\n" +
                   "✅ Sistema: Legacy IronSource\n" +
                   "🎯 Clicks configurados: " + CLICKS_TO_SHOW_AD + "\n" +
                   "📊 Click atual: " + clickCount + "\n" +
                   "🏁 Progresso: " + clickCount + "/" + CLICKS_TO_SHOW_AD + " (Legacy)\n";
        }
    }

    /**
     * In legacy mode this returns, for example, "0/2 (Legacy)" when clickCount is 0.
     */
    public static String getClickProgress() {
        if (universalSystemEnabled && universalAdManager != null) {
            return universalAdManager.getClickProgress();
        } else {
            return clickCount + "/" + CLICKS_TO_SHOW_AD + " (Legacy)";
        }
    }

    /**
     * Resets whichever counter the active system reports.
     */
    public static void resetClickCounter() {
        if (universalSystemEnabled && universalAdManager != null) {
            universalAdManager.resetClickCounter();
        } else {
            clickCount = 0;
            android.util.Log.d(TAG, "Legacy click counter reset to 0");
        }
    }

    // Utility method to mask sensitive keys in logs
    private static String maskKey(String key) {
        // Null or empty becomes "N/A", and eight characters or fewer become "****". A longer key
        // keeps its first and last four characters: "abcdefghij" becomes "abcd****ghij".
        if (key == null || key.isEmpty()) {
            return "N/A";
        }
        if (key.length() <= 8) {
            return "****";
        }
        return key.substring(0, 4) + "****" + key.substring(key.length() - 4);
    }

    /**
     * Verifica se uma Activity está válida para executar operações UI
     * @param activity Activity a ser verificada
     * @return true se a Activity está válida para operações UI
     */
    private static boolean isActivityValid(Activity activity) {
        // The checks run in order: null, then finishing, then destroyed. Any one of them makes the
        // Activity unusable.
        if (activity == null) return false;
        if (activity.isFinishing()) return false;
        return !activity.isDestroyed();
    }
}
