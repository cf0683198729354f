/*
 * Loads a remote ad configuration, turns it into JSON, builds an AdConfiguration from it and
 * creates a provider object for each network the configuration allows. Interstitial, rewarded and
 * banner requests then go through either the v3 WaterfallManager or the nested
 * LegacyWaterfallManager. The legacy manager tries providers in primary, then fallback, then
 * remaining order. A single shared instance holds the provider map and configuration, while the
 * click counter, last-shown timestamps and cooldown lengths are static fields shared by every
 * call. initialize(Context) finishes asynchronously, and every show or load entry point does
 * nothing useful until it has set isInitialized. When the ad cycle flag is on, the provider that
 * last succeeded is saved in private SharedPreferences, and the next v3 waterfall for that ad type
 * is rotated to start after it.
 */
package com.jalteren.meudorama.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.Utils.ads.AdConfiguration;
import com.jalteren.meudorama.Utils.ads.AdLoadCallback;
import com.jalteren.meudorama.Utils.ads.AdProvider;
import com.jalteren.meudorama.Utils.ads.AdShowCallback;
import com.jalteren.meudorama.Utils.ads.WaterfallManager;
import com.jalteren.meudorama.Utils.ads.providers.AppLovinProvider;
import com.jalteren.meudorama.Utils.ads.providers.IronSourceProvider;
import com.jalteren.meudorama.Utils.ads.providers.PangleProvider;
import com.jalteren.meudorama.Utils.ads.providers.UnityAdsProvider;
import com.jalteren.meudorama.Utils.ads.providers.WortiseProvider;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.UniversalAdsConfigResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Singleton facade over all ad networks. Callers obtain it with getInstance(), call initialize
 * once, and then use the click, rewarded and banner methods. The Activity lifecycle methods pass
 * onResume and onPause through to every created provider.
 */
public class UniversalAdManager {
    /**
     * Starting cooldown for both interstitials and rewarded ads, in milliseconds. It is also
     * restored whenever the waterfall configuration gives no first entry to read max_delay_seconds
     * from.
     */
    private static final long DEFAULT_COOLDOWN_MS = 15000; // 15 segundos padrão
    
    /**
     * Created lazily by getInstance(); the private constructor keeps other classes from making a
     * second one.
     */
    private static UniversalAdManager instance;
    /**
     * Keyed by the lowercase names used in initializeProviders ("ironsource", "unity", "pangle",
     * "applovin", "wortise"). v3 waterfall callbacks look providers up by the entry's provider
     * string, so a waterfall entry only reaches a provider when its name matches one of these keys
     * exactly.
     */
    private Map<String, AdProvider> providers;
    /**
     * Replaced on every call to initialize(Context, JSONObject). Most methods read it without a
     * null check once isInitialized is true, which only happens after it has been assigned.
     */
    private AdConfiguration configuration;
    /**
     * Set to true only at the end of a successful initialize(Context, JSONObject), and reset to
     * false when that method throws.
     */
    private boolean isInitialized = false;
    /**
     * Holds the raw context briefly in initialize(Context), then the application context after the
     * two-argument overload runs. getConfiguredClickCount uses it for preference reads.
     */
    private Context context;
    
    // Legacy waterfall manager (for backward compatibility)
    private LegacyWaterfallManager legacyWaterfallManager;
    
    // New v3.0 waterfall manager
    private WaterfallManager waterfallManagerV3;
    
    /**
     * Static, so the count survives across callers and reinitialisation. It goes back to 0 when
     * the click threshold is reached or when resetClickCounter is called.
     */
    private static int clickCount = 0;
    /**
     * A value of 0 means no interstitial has been recorded yet, and the click flow uses that to
     * skip the cooldown check. onAdShown callbacks and forceShowInterstitial overwrite it with the
     * current epoch milliseconds.
     */
    private static long lastInterstitialShownTime = 0; // Timestamp da última vez que um intersticial foi mostrado
    /**
     * Recomputed by updateCooldownFromConfig each time an interstitial is shown. Before the first
     * shown ad it stays at the 15000 ms default.
     */
    private static long currentCooldownMs = DEFAULT_COOLDOWN_MS; // Cooldown atual baseado na configuração
    /**
     * Rewarded counterpart of lastInterstitialShownTime. It is written only by
     * markRewardedAdShown, and shouldShowRewardedAd treats 0 as "never shown".
     */
    private static long lastRewardedShownTime = 0; // Timestamp da última vez que um rewarded foi mostrado
    /**
     * Recomputed by updateRewardedCooldownFromConfig inside markRewardedAdShown.
     */
    private static long currentRewardedCooldownMs = DEFAULT_COOLDOWN_MS; // Cooldown atual para rewarded baseado na configuração
    /**
     * Remains null until initialize(Context, JSONObject) runs. The cycle getters and setters check
     * for null, so they return null or do nothing before initialisation.
     */
    private SharedPreferences adCyclePrefs;
    /**
     * Name of the private preferences file that stores the last successful provider for each ad
     * type.
     */
    private static final String PREF_AD_CYCLE = "ad_cycle_prefs";
    private static final String KEY_LAST_INTERSTITIAL_PROVIDER = "last_interstitial_provider";
    private static final String KEY_LAST_REWARDED_PROVIDER = "last_rewarded_provider";

    /**
     * The provider map is created once here and then only added to by initializeProviders.
     * Repeated initialisation therefore replaces entries under the same keys and does not clear
     * keys that are no longer configured.
     */
    private UniversalAdManager() {
        this.providers = new HashMap<>();
    }
    
    /**
     * Lazily creates the single instance on first use. Later calls return the same object, with
     * its configuration and providers.
     */
    public static UniversalAdManager getInstance() {
        if (instance == null) {
            instance = new UniversalAdManager();
        }
        return instance;
    }

    /**
     * Carrega a configuração da API Universal Ads
     */
    public void initialize(Context context) {
        // Kept so the instance has a context even if the network call is still pending; the
        // two-argument overload later replaces it with the application context. The method returns
        // as soon as the request is queued, so isInitialized remains false until one of the
        // callbacks below finishes initialisation.
        this.context = context;
        
        // Any exception thrown while building or queuing the request falls through to
        // initializeFallback. The app still ends up with a configuration, which in that case has
        // ads disabled.
        try {
            UniversalAdsLogger.logUserAction("api_call_start", "Iniciando chamada para API Universal Ads");
            Call<UniversalAdsConfigResponse> call = apiClient.getClient().create(apiRest.class).getUniversalAdsConfig();
            UniversalAdsLogger.logUserAction("api_call_created", "Chamada criada, aguardando resposta...");
            // Retrofit runs the request in the background and calls exactly one of onResponse or
            // onFailure. Every path in both callbacks ends in either initialize(context,
            // configJson) or initializeFallback(context).
            call.enqueue(new Callback<UniversalAdsConfigResponse>() {
                @Override
                public void onResponse(Call<UniversalAdsConfigResponse> call, Response<UniversalAdsConfigResponse> response) {
                    UniversalAdsLogger.logUserAction("api_response_received", "Resposta recebida - Code: " + response.code() + ", Success: " + response.isSuccessful());
                    
                    // A response counts as usable only when the HTTP status is successful and the
                    // body parsed to a non-null object. A 2xx response with an empty body takes
                    // the else branch and disables ads.
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            // Convert UniversalAdsConfigResponse to JSONObject for initialize method
                            UniversalAdsConfigResponse apiResponse = response.body();
                            // The response object is turned back into JSON because the
                            // two-argument initialize accepts only a JSONObject, and
                            // AdConfiguration.fromApiResponse reads from that shape.
                            JSONObject configJson = convertConfigToJson(apiResponse);
                            UniversalAdsLogger.logUserAction("api_config_converted", "Config converted to JSON - Enabled: " + apiResponse.isEnabled());
                            initialize(context, configJson);
                        } catch (Exception e) {
                            UniversalAdsLogger.logError("Config conversion", "Failed to convert config: " + e.getMessage(), e);
                            // Conversion errors, such as a JSON put failing, are not retried. The
                            // system is initialised with the disabled fallback configuration
                            // instead.
                            initializeFallback(context);
                        }
                    } else {
                        // Non-2xx responses and null bodies are handled the same way. The status
                        // code is logged, then the fallback with ads disabled is used.
                        String errorMsg = "Response code: " + response.code();
                        UniversalAdsLogger.logError("API Error", "Failed to load config - " + errorMsg, null);
                        initializeFallback(context);
                    }
                }

                @Override
                public void onFailure(Call<UniversalAdsConfigResponse> call, Throwable t) {
                    // Network-level failures, such as no connectivity or a timeout, also end in
                    // the disabled fallback configuration.
                    UniversalAdsLogger.logError("API Failure", "Failed to connect to Universal Ads API: " + t.getMessage(), (Exception) t);
                    initializeFallback(context);
                }
            });
        } catch (Exception e) {
            UniversalAdsLogger.logError("API Exception", "Exception calling Universal Ads API: " + e.getMessage(), e);
            initializeFallback(context);
        }
    }
    
    /**
     * Convert UniversalAdsConfigResponse to JSONObject
     */
    JSONObject convertConfigToJson(UniversalAdsConfigResponse response) throws Exception {
        // Flattens the response into the snake_case keys that AdConfiguration.fromApiResponse
        // consumes. Each provider block is added only when the response has that provider. A
        // missing provider therefore produces no key at all, rather than an object with null
        // fields.
        JSONObject json = new JSONObject();
        json.put("enabled", response.isEnabled());
        json.put("primary_ad_provider", response.getPrimaryAdProvider());
        json.put("fallback_ad_provider", response.getFallbackAdProvider());
        json.put("auto_fallback_enabled", response.isAutoFallbackEnabled());
        json.put("ad_loading_timeout", response.getAdLoadingTimeout());
        json.put("click_count", response.getClickCount());
        json.put("ad_cycle_enabled", response.isAdCycleEnabled());
        // Logs only whether the ad cycle flag arrived from the API; later the flag is read back
        // through configuration.isAdCycleEnabled().
        UniversalAdsLogger.logUserAction("ad_cycle_conversion", "Ad Cycle enabled from API: " + response.isAdCycleEnabled());
        
        // Add provider configurations
        if (response.getIronSource() != null) {
            // The app_key field is copied unchanged. initializeProviders may later overwrite the
            // parsed value with an app id found in the waterfalls.
            JSONObject ironsource = new JSONObject();
            ironsource.put("app_key", response.getIronSource().getAppKey());
            ironsource.put("interstitial_id", response.getIronSource().getInterstitialId());
            ironsource.put("rewarded_id", response.getIronSource().getRewardedId());
            ironsource.put("banner_id", response.getIronSource().getBannerId());
            json.put("ironsource", ironsource);
        }
        
        if (response.getUnity() != null) {
            // The Unity block stores the game id under "game_id". initializeProviders later reads
            // it back through getAppKey() on the parsed provider config.
            JSONObject unity = new JSONObject();
            unity.put("game_id", response.getUnity().getGameId());
            unity.put("interstitial_id", response.getUnity().getInterstitialId());
            unity.put("rewarded_id", response.getUnity().getRewardedId());
            unity.put("banner_id", response.getUnity().getBannerId());
            json.put("unity", unity);
        }
        
        if (response.getPangle() != null) {
            // Pangle ids are copied for each ad type. PangleProvider later receives the app id at
            // initialisation and the three ids via configurePangleIds.
            JSONObject pangle = new JSONObject();
            pangle.put("app_id", response.getPangle().getAppId());
            pangle.put("interstitial_id", response.getPangle().getInterstitialId());
            pangle.put("rewarded_id", response.getPangle().getRewardedId());
            pangle.put("banner_id", response.getPangle().getBannerId());
            json.put("pangle", pangle);
            // The log masks the app id: it prints "***" when one is present and "EMPTY" when it is
            // null or empty, never the value itself.
            UniversalAdsLogger.logUserAction("pangle_conversion_success", "Pangle config converted - AppID: " + (response.getPangle().getAppId() != null && !response.getPangle().getAppId().isEmpty() ? "***" : "EMPTY"));
        } else {
            UniversalAdsLogger.logUserAction("pangle_conversion_null", "Pangle config is null in response");
        }
        
        if (response.getAppodeal() != null) {
            // Unlike the other providers, the appodeal block carries per-type enabled flags
            // instead of per-type ids.
            JSONObject appodeal = new JSONObject();
            appodeal.put("app_key", response.getAppodeal().getAppKey());
            appodeal.put("interstitial_enabled", response.getAppodeal().isInterstitialEnabled());
            appodeal.put("rewarded_enabled", response.getAppodeal().isRewardedEnabled());
            appodeal.put("banner_enabled", response.getAppodeal().isBannerEnabled());
            json.put("appodeal", appodeal);
        }
        
        if (response.getWortise() != null) {
            // Wortise ids follow the same app id plus three ad-unit id layout as Pangle and
            // AppLovin.
            JSONObject wortise = new JSONObject();
            wortise.put("app_id", response.getWortise().getAppId());
            wortise.put("interstitial_id", response.getWortise().getInterstitialId());
            wortise.put("rewarded_id", response.getWortise().getRewardedId());
            wortise.put("banner_id", response.getWortise().getBannerId());
            json.put("wortise", wortise);
        }
        
        if (response.getAppLovin() != null) {
            JSONObject applovin = new JSONObject();
            // AppLovin uses "sdk_key" instead of an app id. It is masked in the log below in the
            // same way as the Pangle app id.
            applovin.put("sdk_key", response.getAppLovin().getSdkKey());
            applovin.put("interstitial_id", response.getAppLovin().getInterstitialId());
            applovin.put("rewarded_id", response.getAppLovin().getRewardedId());
            applovin.put("banner_id", response.getAppLovin().getBannerId());
            json.put("applovin", applovin);
            UniversalAdsLogger.logUserAction("applovin_conversion_success", "AppLovin config converted - SDK Key: " + (response.getAppLovin().getSdkKey() != null && !response.getAppLovin().getSdkKey().isEmpty() ? "***" : "EMPTY"));
        } else {
            UniversalAdsLogger.logUserAction("applovin_conversion_null", "AppLovin config is null in response");
        }
        
        // Add v3.0 specific fields
        json.put("version", response.getVersion() != null ? response.getVersion() : "2.0");
        // The version defaults to the string "2.0" when the API sends none. Waterfalls are
        // attached only when the response reports itself as version 3 and actually contains a
        // waterfalls object, so older responses never get a waterfalls key.
        if (response.isVersion3() && response.getWaterfalls() != null) {
            json.put("waterfalls", convertWaterfallsToJson(response.getWaterfalls()));
            // The log suffix lists the ad types present as letters. For example, interstitial and
            // rewarded waterfalls without a banner one log "IR".
            UniversalAdsLogger.logUserAction("waterfalls_converted", "v3.0 waterfalls converted to JSON - Types: " + 
                (response.getWaterfalls().getInterstitial() != null ? "I" : "") +
                (response.getWaterfalls().getRewarded() != null ? "R" : "") +
                (response.getWaterfalls().getBanner() != null ? "B" : ""));
        }
        
        return json;
    }
    
    /**
     * Convert waterfall configuration to JSON
     */
    private JSONObject convertWaterfallsToJson(UniversalAdsConfigResponse.Waterfalls waterfalls) throws Exception {
        // Each ad type key is written only when its list is non-null. A null list is therefore
        // left out, while an empty list becomes an empty JSON array.
        JSONObject waterfallsJson = new JSONObject();
        
        if (waterfalls.getInterstitial() != null) {
            waterfallsJson.put("interstitial", convertWaterfallList(waterfalls.getInterstitial()));
        }
        
        if (waterfalls.getRewarded() != null) {
            waterfallsJson.put("rewarded", convertWaterfallList(waterfalls.getRewarded()));
        }
        
        if (waterfalls.getBanner() != null) {
            waterfallsJson.put("banner", convertWaterfallList(waterfalls.getBanner()));
        }
        
        return waterfallsJson;
    }
    
    /**
     * Convert waterfall list to JSON array
     */
    private JSONArray convertWaterfallList(List<UniversalAdsConfigResponse.WaterfallEntry> entries) throws Exception {
        // One JSON object per entry, kept in the API order. Disabled entries are not filtered out;
        // their is_enabled value is copied so that later code can decide.
        JSONArray array = new JSONArray();
        
        for (UniversalAdsConfigResponse.WaterfallEntry entry : entries) {
            // Every field of the entry is copied, including app_id and placement_id. The v3
            // waterfall hands these back in onProviderAttempt, and extractAppKeyFromWaterfall
            // reads app_id.
            JSONObject entryJson = new JSONObject();
            entryJson.put("provider", entry.getProvider());
            entryJson.put("position", entry.getPosition());
            entryJson.put("min_delay_seconds", entry.getMinDelaySeconds());
            entryJson.put("max_delay_seconds", entry.getMaxDelaySeconds());
            entryJson.put("click_count", entry.getClickCount());
            entryJson.put("priority_weight", entry.getPriorityWeight());
            entryJson.put("retry_on_failure", entry.isRetryOnFailure());
            entryJson.put("app_id", entry.getAppId());
            entryJson.put("placement_id", entry.getPlacementId());
            entryJson.put("is_enabled", entry.isEnabled());
            array.put(entryJson);
        }
        
        return array;
    }
    
    /**
     * Initialize with fallback configuration (disabled system)
     */
    private void initializeFallback(Context context) {
        // Builds the smallest possible configuration, {"enabled": false}, and sends it through the
        // normal two-argument initialize. Unless building it throws, the manager ends up
        // initialised with ads disabled, and the click flow falls into its legacy branch.
        try {
            JSONObject fallbackConfig = new JSONObject();
            fallbackConfig.put("enabled", false);
            initialize(context, fallbackConfig);
        } catch (Exception e) {
            // If even the fallback cannot be built, isInitialized keeps its previous value, and
            // show calls before that take their not-initialised branches.
            UniversalAdsLogger.logError("Fallback Config", "Failed to create fallback config", e);
        }
    }

    /**
     * Inicializa o sistema de ads com configuração da API
     */
    public void initialize(Context context, JSONObject remoteConfig) {
        // The application context is stored instead of whatever the caller passed, so the
        // long-lived singleton does not keep a reference to an Activity.
        this.context = context.getApplicationContext();
        // The preferences are opened on every initialisation; the cycle helpers depend on this
        // field being set.
        this.adCyclePrefs = this.context.getSharedPreferences(PREF_AD_CYCLE, Context.MODE_PRIVATE);
        
        try {
            // Create configuration from JSON
            UniversalAdsLogger.logUserAction("config_creation_start", "Creating AdConfiguration from API response");
            // Every later step depends on this object. An exception from parsing jumps to the
            // catch block and leaves isInitialized false.
            this.configuration = AdConfiguration.fromApiResponse(remoteConfig);
            UniversalAdsLogger.logUserAction("config_created", "Configuration created - Enabled: " + (configuration != null ? configuration.isUniversalAdsEnabled() : "NULL") + 
                ", Primary: " + (configuration != null ? configuration.getPrimaryProvider() : "NULL") +
                ", Providers in config: " + (configuration != null ? configuration.getProviderConfigs().size() : 0));
            
            // Log details of each provider config
            if (configuration != null && configuration.getProviderConfigs() != null) {
                // Diagnostic loop only: it logs each parsed provider's enabled and valid flags
                // with its key masked, and changes nothing.
                for (String providerName : configuration.getProviderConfigs().keySet()) {
                    AdConfiguration.ProviderConfig config = configuration.getProviderConfig(providerName);
                    UniversalAdsLogger.logUserAction("config_provider_detail", 
                        "Provider: " + providerName + 
                        ", Enabled: " + (config != null ? config.isEnabled() : "NULL") +
                        ", Valid: " + (config != null ? config.isValid() : "NULL") +
                        ", AppKey: " + (config != null && config.getAppKey() != null ? 
                            (config.getAppKey().isEmpty() ? "EMPTY" : "***") : "NULL"));
                }
            }
            
            UniversalAdsLogger.logSystemInit("Universal Ad System");
            // The enabled-provider count comes from the configuration, not from the providers map.
            // It can differ from the number of providers actually created, because
            // initializeProviders may force some of them on.
            UniversalAdsLogger.logConfigurationLoaded("API Response", configuration.getEnabledProviderCount());
            
            // Initialize providers
            initializeProviders();
            
            // Initialize appropriate waterfall manager
            if (configuration.isVersion3()) {
                // Exactly one manager is created on each call, chosen by the configuration
                // version. The show and load methods choose between them the same way: the version
                // check first for v3, otherwise a null check on the legacy manager.
                waterfallManagerV3 = new WaterfallManager(context);
                UniversalAdsLogger.logUserAction("waterfall_v3_init", "Initialized v3.0 waterfall manager");
            } else {
                // The legacy manager receives the same providers map object, so it sees exactly
                // the providers that initializeProviders has just registered.
                legacyWaterfallManager = new LegacyWaterfallManager(providers, configuration);
                UniversalAdsLogger.logUserAction("waterfall_legacy_init", "Initialized legacy waterfall manager");
            }
            
            // Set only after providers and the waterfall manager exist, so any caller that sees
            // true can use both.
            this.isInitialized = true;
            UniversalAdsLogger.logUserAction("system_initialized", "Enabled providers: " + configuration.getEnabledProviderCount());
        } catch (Exception e) {
            UniversalAdsLogger.logError("System initialization", e.getMessage(), e);
            // On failure the flag is cleared. The public entry points then run their
            // not-initialised branches, failing callbacks or running callbackAfterAd straight
            // away.
            this.isInitialized = false;
        }
    }

    private void initializeProviders() {
        // Each network is handled in the same order of steps. Start with
        // configuration.isProviderEnabled. If the provider is disabled but named as primary and
        // has a usable key, turn it on anyway. Then create the provider, initialise it with the
        // key and, where supported, give it per-ad-type ids before registering it under its
        // lowercase key. The primary-provider strings compared below differ in case and spelling
        // for each network ("Ironsource", "Unity Ads", "applovin" and so on), and the equals
        // checks are case-sensitive.
        UniversalAdsLogger.logUserAction("provider_init_start", "Starting provider initialization");
        
        // Initialize IronSource
        AdConfiguration.ProviderConfig ironSourceConfig = configuration.getProviderConfig("ironsource");
        // getAppKey().isEmpty() is only reached when the config object is non-null. The log prints
        // "***" instead of the key.
        UniversalAdsLogger.logUserAction("ironsource_check", "Config exists: " + (ironSourceConfig != null) + 
            ", Enabled: " + (ironSourceConfig != null ? ironSourceConfig.isEnabled() : "N/A") +
            ", Valid: " + (ironSourceConfig != null ? ironSourceConfig.isValid() : "N/A") +
            ", AppKey: " + (ironSourceConfig != null ? (ironSourceConfig.getAppKey().isEmpty() ? "EMPTY" : "***") : "N/A"));
        
        // The starting decision comes solely from the parsed configuration. The two blocks below
        // can only change it from false to true.
        boolean shouldInitIronSource = configuration.isProviderEnabled("ironsource");
        UniversalAdsLogger.logUserAction("ironsource_init_decision", "Initial decision to init IronSource: " + shouldInitIronSource);
        
        // FALLBACK: Se ironsource é o provedor primário mas não está na lista de providers habilitados,
        // verificar se tem appKey nos waterfalls e habilitar automaticamente
        if (!shouldInitIronSource && "Ironsource".equals(configuration.getPrimaryProvider()) && ironSourceConfig != null) {
            // First override: the primary provider string must be exactly "Ironsource". The key is
            // then taken from the first non-empty app_id of an "ironsource" entry across the v3
            // waterfalls. extractAppKeyFromWaterfall returns null for non-v3 configurations, so
            // this override never fires for them.
            UniversalAdsLogger.logUserAction("ironsource_fallback_attempt", "Attempting fallback - Primary provider is Ironsource but not enabled");
            String appKeyFromWaterfall = extractAppKeyFromWaterfall("ironsource");
            UniversalAdsLogger.logUserAction("ironsource_fallback_result", "Waterfall AppKey found: " + (appKeyFromWaterfall != null && !appKeyFromWaterfall.trim().isEmpty()));
            
            // Whitespace-only keys are rejected here by trim(), although
            // extractAppKeyFromWaterfall itself only rejects null and empty strings.
            if (appKeyFromWaterfall != null && !appKeyFromWaterfall.trim().isEmpty()) {
                // Atualizar a configuração com o appKey encontrado
                ironSourceConfig.setAppKey(appKeyFromWaterfall);
                // This writes into the shared configuration object, so later reads of the
                // ironsource config, including the hasInterstitialAdsConfigured checks, see the
                // forced values.
                ironSourceConfig.setEnabled(true); // Forçar habilitação
                shouldInitIronSource = true;
                UniversalAdsLogger.logUserAction("ironsource_fallback", "Enabling IronSource via fallback - AppKey from waterfall: ***");
            }
        }
        
        // DETECÇÃO AGRESSIVA: Se ironsource está no waterfall de interstitial, force a inicialização
        if (!shouldInitIronSource && ironSourceConfig != null) {
            // Second override, used when the first did not apply: only v3 configurations are
            // scanned. A match is looked for in the interstitial list and then in the banner list.
            // A provider listed only in the rewarded waterfall is therefore not found here, even
            // though extractAppKeyFromWaterfall would read an app id from the rewarded list.
            boolean foundInWaterfall = false;
            
            // Verificar se ironsource está no waterfall de interstitial
            if (configuration.isVersion3()) {
                List<UniversalAdsConfigResponse.WaterfallEntry> interstitialWaterfall = configuration.getInterstitialWaterfall();
                List<UniversalAdsConfigResponse.WaterfallEntry> bannerWaterfall = configuration.getBannerWaterfall();
                
                // Verificar interstitial waterfall
                if (interstitialWaterfall != null) {
                    for (UniversalAdsConfigResponse.WaterfallEntry entry : interstitialWaterfall) {
                        if ("ironsource".equals(entry.getProvider())) {
                            foundInWaterfall = true;
                            break;
                        }
                    }
                }
                
                // Verificar banner waterfall se não encontrou no interstitial
                if (!foundInWaterfall && bannerWaterfall != null) {
                    for (UniversalAdsConfigResponse.WaterfallEntry entry : bannerWaterfall) {
                        if ("ironsource".equals(entry.getProvider())) {
                            foundInWaterfall = true;
                            break;
                        }
                    }
                }
            }
            
            UniversalAdsLogger.logUserAction("ironsource_waterfall_check", "IronSource found in waterfall: " + foundInWaterfall);
            
            // Finding the provider in a waterfall is not enough on its own; a non-empty app_id
            // must also be present. Otherwise the provider stays off and the reason is logged.
            if (foundInWaterfall) {
                String appKeyFromWaterfall = extractAppKeyFromWaterfall("ironsource");
                if (appKeyFromWaterfall != null && !appKeyFromWaterfall.trim().isEmpty()) {
                    ironSourceConfig.setAppKey(appKeyFromWaterfall);
                    ironSourceConfig.setEnabled(true);
                    shouldInitIronSource = true;
                    UniversalAdsLogger.logUserAction("ironsource_force_init", "FORCING IronSource initialization - Found in waterfall with AppKey: ***");
                } else {
                    UniversalAdsLogger.logUserAction("ironsource_force_failed", "Cannot force init - No AppKey found in waterfall");
                }
            }
        }
        
        UniversalAdsLogger.logUserAction("ironsource_final_decision", "Final decision to init IronSource: " + shouldInitIronSource + ", AppKey available: " + (ironSourceConfig != null && !ironSourceConfig.getAppKey().isEmpty()));
        
        // When the provider is created it receives only the app key. Unlike the other networks
        // here, no per-ad-type ids are set on it, so v3 shows pass their placementId per call.
        if (shouldInitIronSource) {
            UniversalAdsLogger.logUserAction("ironsource_creating_provider", "Creating IronSourceProvider with AppKey: ***");
            IronSourceProvider ironSourceProvider = new IronSourceProvider();
            // Initialisation is started before the provider is put in the map. From then on, any
            // waterfall that names "ironsource" can reach this object.
            ironSourceProvider.initialize(context, ironSourceConfig.getAppKey());
            providers.put("ironsource", ironSourceProvider);
            UniversalAdsLogger.logUserAction("ironsource_initialized", "IronSource provider added to waterfall");
        } else {
            UniversalAdsLogger.logUserAction("ironsource_not_initialized", "IronSource NOT initialized - Config: " + (ironSourceConfig != null) + 
                ", Enabled: " + (ironSourceConfig != null ? ironSourceConfig.isEnabled() : "N/A") +
                ", AppKey empty: " + (ironSourceConfig != null ? ironSourceConfig.getAppKey().isEmpty() : "N/A"));
        }
        
        // Initialize Unity Ads
        AdConfiguration.ProviderConfig unityConfig = configuration.getProviderConfig("unity");
        UniversalAdsLogger.logUserAction("unity_check", "Config exists: " + (unityConfig != null) + 
            ", Enabled: " + (unityConfig != null ? unityConfig.isEnabled() : "N/A") +
            ", Valid: " + (unityConfig != null ? unityConfig.isValid() : "N/A") +
            ", GameID: " + (unityConfig != null ? (unityConfig.getAppKey().isEmpty() ? "EMPTY" : "***") : "N/A"));
        
        // Unity follows the same pattern, without the waterfall-based overrides. Its key is the
        // game id stored in the parsed config.
        boolean shouldInitUnity = configuration.isProviderEnabled("unity");
        
        // FALLBACK: Se unity é o provedor primário mas não está na lista de providers habilitados
        if (!shouldInitUnity && "Unity Ads".equals(configuration.getPrimaryProvider()) && unityConfig != null) {
            String gameId = unityConfig.getAppKey();
            // The fallback needs a game id that is non-null, not just whitespace and not the
            // literal text "null". That text is treated as a missing value.
            if (gameId != null && !gameId.trim().isEmpty() && !gameId.equals("null")) {
                UniversalAdsLogger.logUserAction("unity_fallback", "Enabling Unity via fallback - GameID detected");
                shouldInitUnity = true;
            }
        }
        
        // The provider is initialised with the game id first, and then receives the three
        // placement ids from the remote config.
        if (shouldInitUnity) {
            UnityAdsProvider unityProvider = new UnityAdsProvider();
            unityProvider.initialize(context, unityConfig.getAppKey());
            
            // Set placement IDs from remote config
            unityProvider.setPlacementIds(
                unityConfig.getInterstitialId(),
                unityConfig.getRewardedId(),
                unityConfig.getBannerId()
            );
            
            providers.put("unity", unityProvider);
            UniversalAdsLogger.logUserAction("unity_initialized", "Unity provider added to waterfall");
        }
        
        // Start.io: apenas verificação e log (nenhum provider é criado)
        AdConfiguration.ProviderConfig startioConfig = configuration.getProviderConfig("startio");
        // Only logging happens for Start.io. The enable decision below is computed, but no
        // provider object is created or registered under "startio" in this method. A v3 waterfall
        // entry for it therefore gets "Provider not available".
        UniversalAdsLogger.logUserAction("startio_check", "Config exists: " + (startioConfig != null) + 
            ", Enabled: " + (startioConfig != null ? startioConfig.isEnabled() : "N/A") +
            ", Valid: " + (startioConfig != null ? startioConfig.isValid() : "N/A") +
            ", AppID: " + (startioConfig != null ? (startioConfig.getAppKey().isEmpty() ? "EMPTY" : "***") : "N/A"));
        
        // The fallback branch below only logs when an app id is present; shouldInitStartIO is
        // never read afterwards.
        boolean shouldInitStartIO = configuration.isProviderEnabled("startio");
        
        // FALLBACK: Se startio é o provedor primário mas não está na lista de providers habilitados
        if (!shouldInitStartIO && "Start.io".equals(configuration.getPrimaryProvider()) && startioConfig != null) {
            String appId = startioConfig.getAppKey();
            if (appId != null && !appId.trim().isEmpty() && !appId.equals("null")) {
                UniversalAdsLogger.logUserAction("startio_fallback", "Enabling Start.io via fallback - AppID detected");
            }
        }
        
        // Initialize Pangle
        AdConfiguration.ProviderConfig pangleConfig = configuration.getProviderConfig("pangle");
        UniversalAdsLogger.logUserAction("pangle_check", "Config exists: " + (pangleConfig != null) + 
            ", Enabled: " + (pangleConfig != null ? pangleConfig.isEnabled() : "N/A") +
            ", Valid: " + (pangleConfig != null ? pangleConfig.isValid() : "N/A") +
            ", AppID: " + (pangleConfig != null ? (pangleConfig.getAppKey().isEmpty() ? "EMPTY" : "***") : "N/A"));
        
        // Pangle's fallback needs the primary provider to be exactly "Pangle" and an app id that
        // passes the same null, blank and "null" checks as Unity.
        boolean shouldInitPangle = configuration.isProviderEnabled("pangle");
        
        // FALLBACK: Se pangle é o provedor primário mas não está na lista de providers habilitados
        if (!shouldInitPangle && "Pangle".equals(configuration.getPrimaryProvider()) && pangleConfig != null) {
            String appId = pangleConfig.getAppKey();
            if (appId != null && !appId.trim().isEmpty() && !appId.equals("null")) {
                UniversalAdsLogger.logUserAction("pangle_fallback", "Enabling Pangle via fallback - AppID detected");
                shouldInitPangle = true;
            }
        }
        
        // The Pangle provider is initialised with the app id, then receives its three ad-type ids
        // via configurePangleIds before being registered.
        if (shouldInitPangle) {
            PangleProvider pangleProvider = new PangleProvider();
            pangleProvider.initialize(context, pangleConfig.getAppKey());
            
            // Configurar IDs específicos por tipo de anúncio
            pangleProvider.configurePangleIds(
                pangleConfig.getInterstitialId(),
                pangleConfig.getRewardedId(),
                pangleConfig.getBannerId()
            );
            
            providers.put("pangle", pangleProvider);
            UniversalAdsLogger.logUserAction("pangle_initialized", "Pangle provider added - IDs: " + 
                String.format("App: %s, Inter: %s, Reward: %s, Banner: %s", 
                    pangleConfig.getAppKey(),
                    pangleConfig.getInterstitialId(),
                    pangleConfig.getRewardedId(),
                    pangleConfig.getBannerId()));
        }
        
        // Initialize AppLovin
        AdConfiguration.ProviderConfig applovinConfig = configuration.getProviderConfig("applovin");
        UniversalAdsLogger.logUserAction("applovin_check", "Config exists: " + (applovinConfig != null) + 
            ", Enabled: " + (applovinConfig != null ? applovinConfig.isEnabled() : "N/A") +
            ", Valid: " + (applovinConfig != null ? applovinConfig.isValid() : "N/A") +
            ", SDK Key: " + (applovinConfig != null ? (applovinConfig.getAppKey().isEmpty() ? "EMPTY" : "***") : "N/A"));
        
        // Here the primary-provider comparison uses the lowercase "applovin", so a capitalised
        // primary value would not trigger this fallback.
        boolean shouldInitAppLovin = configuration.isProviderEnabled("applovin");
        
        // FALLBACK: Se applovin é o provedor primário mas não está na lista de providers habilitados
        if (!shouldInitAppLovin && "applovin".equals(configuration.getPrimaryProvider()) && applovinConfig != null) {
            String sdkKey = applovinConfig.getAppKey();
            if (sdkKey != null && !sdkKey.trim().isEmpty() && !sdkKey.equals("null")) {
                UniversalAdsLogger.logUserAction("applovin_fallback", "Enabling AppLovin via fallback - SDK Key detected");
                shouldInitAppLovin = true;
            }
        }
        
        // Apart from the usual initialisation, the AppLovin provider receives ad-unit ids through
        // configureAdUnitIds. The v3 interstitial path also gives it the entry's appId on each
        // show.
        if (shouldInitAppLovin) {
            UniversalAdsLogger.logUserAction("applovin_init_start", "Creating AppLovinProvider with SDK Key: ***");
            AppLovinProvider applovinProvider = new AppLovinProvider();
            applovinProvider.initialize(context, applovinConfig.getAppKey());
            
            // Configurar IDs específicos por tipo de anúncio
            applovinProvider.configureAdUnitIds(
                applovinConfig.getInterstitialId(),
                applovinConfig.getRewardedId(),
                applovinConfig.getBannerId()
            );
            
            providers.put("applovin", applovinProvider);
            // A SDK Key não é registrada em log
            UniversalAdsLogger.logUserAction("applovin_initialized", "AppLovin provider added - IDs: " + 
                String.format("SDK: %s, Inter: %s, Reward: %s, Banner: %s", 
                    "***",
                    applovinConfig.getInterstitialId(),
                    applovinConfig.getRewardedId(),
                    applovinConfig.getBannerId()));
        }
        
        // Inicializar Wortise com suporte a ad unit IDs específicos
        AdConfiguration.ProviderConfig wortiseConfig = configuration.getProviderConfig("wortise");
        UniversalAdsLogger.logUserAction("wortise_check", "Config exists: " + (wortiseConfig != null) + 
            ", Enabled: " + (wortiseConfig != null ? wortiseConfig.isEnabled() : "N/A") +
            ", Valid: " + (wortiseConfig != null ? wortiseConfig.isValid() : "N/A") +
            ", App ID: " + (wortiseConfig != null ? (wortiseConfig.getAppKey().isEmpty() ? "EMPTY" : "***") : "N/A"));
        
        // Wortise also compares the primary provider in lowercase ("wortise"), and it uses the
        // same key checks as the other fallbacks.
        boolean shouldInitWortise = configuration.isProviderEnabled("wortise");
        
        // FALLBACK: Se wortise é o provedor primário mas não está na lista de providers habilitados
        if (!shouldInitWortise && "wortise".equals(configuration.getPrimaryProvider()) && wortiseConfig != null) {
            String wortiseAppId = wortiseConfig.getAppKey();
            if (wortiseAppId != null && !wortiseAppId.trim().isEmpty() && !wortiseAppId.equals("null")) {
                UniversalAdsLogger.logUserAction("wortise_fallback", "Enabling Wortise via fallback - App ID detected");
                shouldInitWortise = true;
            }
        }
        
        // The provider is created, initialised with the app id and then given ad-unit ids, like
        // AppLovin.
        if (shouldInitWortise) {
            UniversalAdsLogger.logUserAction("wortise_init_start", "Creating WortiseProvider with App ID: ***");
            WortiseProvider wortiseProvider = new WortiseProvider();
            wortiseProvider.initialize(context, wortiseConfig.getAppKey());
            
            // Configurar IDs específicos por tipo de anúncio
            wortiseProvider.configureAdUnitIds(
                wortiseConfig.getInterstitialId(),
                wortiseConfig.getRewardedId(),
                wortiseConfig.getBannerId()
            );
            
            providers.put("wortise", wortiseProvider);
            UniversalAdsLogger.logUserAction("wortise_initialized", "Wortise provider added - IDs: " + 
                String.format("App: %s, Inter: %s, Reward: %s, Banner: %s", 
                    wortiseConfig.getAppKey(),
                    wortiseConfig.getInterstitialId(),
                    wortiseConfig.getRewardedId(),
                    wortiseConfig.getBannerId()));
        }
        
        // The final count is the size of the providers map, so it includes any providers
        // registered by earlier initialisations.
        UniversalAdsLogger.logUserAction("provider_init_complete", "Providers initialized: " + providers.size() + " total - " + providers.keySet().toString());
    }

    /**
     * Registra um click e mostra interstitial se necessário
     * @return true se um anúncio foi mostrado
     */
    public boolean registerClickAndShowInterstitialIfNeeded(Activity activity) {
        // Convenience overload with no continuation. Nothing runs after the ad, and the return
        // value is the only signal.
        return registerClickAndShowInterstitialIfNeeded(activity, null);
    }
    
    /**
     * Register interstitial click and show ad if frequency is reached
     */
    public boolean registerClickAndShowInterstitialIfNeeded(Activity activity, Runnable callbackAfterAd) {
        // Each early exit in this method runs callbackAfterAd before returning false, so a caller
        // that waits on the callback to navigate still moves on when no ad is attempted.
        if (!isInitialized) {
            UniversalAdsLogger.logError("Register click", "System not initialized", null);
            if (callbackAfterAd != null) {
                callbackAfterAd.run();
            }
            return false;
        }
        
        try {
            // A user counts as subscribed only when the "SUBSCRIBED" preference equals "TRUE"
            // exactly. Any error while reading it is treated as not subscribed. Subscribed users
            // return before clickCount is incremented, so their clicks are never counted.
            PrefManager prefManager = new PrefManager(activity);
            boolean isSubscribed = false;
            try {
                String value = prefManager.getString("SUBSCRIBED");
                isSubscribed = value != null && value.equals("TRUE");
            } catch (Exception e) {
                // Default to not subscribed if there's an issue
            }
            
            if (isSubscribed) {
                UniversalAdsLogger.logUserAction("click_registered", "Premium user - no ads");
                if (callbackAfterAd != null) {
                    callbackAfterAd.run();
                }
                return false;
            }
            
            int clicksNeededToShowAd;
            
            // The threshold source depends on the mode. With universal ads enabled it comes from
            // the remote configuration. Otherwise the "ADMIN_INTERSTITIAL_CLICKS" preference is
            // read as an int, then as a string if the int read throws, and 1 is used when both
            // fail.
            try {
                if (configuration != null && configuration.isUniversalAdsEnabled()) {
                    // Sistema Universal Ads - usar configuração da API
                    clicksNeededToShowAd = configuration.getUniversalAdsClickCount();
                    UniversalAdsLogger.logUserAction("GetClickConfig", "Universal Ads System - clicks from config: " + clicksNeededToShowAd);
                } else {
                    // Sistema Legacy - usar configuração do PrefManager
                    clicksNeededToShowAd = 1; // Default
                    try {
                        // Tentar ler como int primeiro
                        clicksNeededToShowAd = prefManager.getInt("ADMIN_INTERSTITIAL_CLICKS");
                        UniversalAdsLogger.logUserAction("GetClickConfig", "Legacy System - clicks from preferences: " + clicksNeededToShowAd);
                    } catch (Exception e) {
                        // Se falhar, tentar ler como String
                        try {
                            String clicksStr = prefManager.getString("ADMIN_INTERSTITIAL_CLICKS");
                            if (clicksStr != null && !clicksStr.isEmpty()) {
                                // parseInt throws on a non-numeric value such as "abc". The inner
                                // catch then keeps the default of 1 and logs it.
                                clicksNeededToShowAd = Integer.parseInt(clicksStr);
                                UniversalAdsLogger.logUserAction("GetClickConfig", "Legacy System - clicks parsed from string: " + clicksNeededToShowAd);
                            }
                        } catch (Exception e2) {
                            UniversalAdsLogger.logUserAction("GetClickConfig", "Failed to read legacy clicks config, using default: " + clicksNeededToShowAd);
                        }
                    }
                }
            } catch (Exception configError) {
                UniversalAdsLogger.logError("GetClickConfig", "Error getting click configuration: " + configError.getMessage(), configError);
                // Any unexpected error in choosing the threshold falls back to showing on every
                // click.
                clicksNeededToShowAd = 1;
            }
            
            // The counter is incremented only after the subscription check and before the
            // comparison, so the first counted click makes it 1.
            clickCount++;
            
            // Log do progresso de clicks (funciona para ambos os sistemas)
            String systemType = (configuration != null && configuration.isUniversalAdsEnabled()) ? "Universal System" : "Legacy System";
            UniversalAdsLogger.logUserAction("click_registered", systemType + " - Click " + clickCount + "/" + clicksNeededToShowAd);
            
            // Example with a threshold of 3: clicks 1 and 2 fall to the else branch and return
            // false, and click 3 enters this branch. Since clickCount is at least 1 here, a
            // threshold of 0 or less sends every click into this branch.
            if (clickCount >= clicksNeededToShowAd) {
                // The counter resets before the cooldown check. A click blocked by an active
                // cooldown still uses up the cycle; with a threshold of 3, the next chance comes
                // three clicks later.
                clickCount = 0;
                
                // Example: with a 15000 ms cooldown and an interstitial shown 9000 ms ago,
                // timeSinceLastAd is 9000, which is less than 15000, so the ad is blocked with 6.0
                // s remaining. If the last timestamp is 0, the check is skipped.
                long currentTime = System.currentTimeMillis();
                long timeSinceLastAd = currentTime - lastInterstitialShownTime;
                
                // PROTEÇÃO DE COOLDOWN: Verificar se o tempo mínimo já passou
                // Primeira vez sempre permite (lastInterstitialShownTime = 0)
                if (lastInterstitialShownTime != 0 && timeSinceLastAd < currentCooldownMs) {
                    double secondsUntilNext = (currentCooldownMs - timeSinceLastAd) / 1000.0;
                    double secondsLastShown = timeSinceLastAd / 1000.0;
                    double secondsTotal = currentCooldownMs / 1000.0;
                    
                    UniversalAdsLogger.logUserAction("interstitial_cooldown_blocked", 
                        String.format("🔒 COOLDOWN ATIVO - Bloqueado por %.1fs | Último anúncio há %.1fs | Próximo em %.1fs | Cooldown configurado: %.1fs", 
                        secondsTotal, secondsLastShown, secondsUntilNext, currentCooldownMs / 1000.0));
                    
                    android.util.Log.w("UniversalAdManager", String.format(
                        "🔒 COOLDOWN PROTECTION: Anúncio bloqueado! Último há %.1fs, restam %.1fs para próximo anúncio (cooldown: %.1fs)", 
                        secondsLastShown, secondsUntilNext, currentCooldownMs / 1000.0));
                    
                    if (callbackAfterAd != null) {
                        callbackAfterAd.run();
                    }
                    return false;
                }
                
                // Log quando for primeiro anúncio (passa direto)
                if (lastInterstitialShownTime == 0) {
                    UniversalAdsLogger.logUserAction("interstitial_cooldown_ok", "✅ INTERSTITIAL COOLDOWN OK - Primeiro anúncio intersticial (nunca exibido antes)");
                }
                
                // A return value of true means a waterfall was started, not that an ad appeared.
                // The outcome, and the run of callbackAfterAd, arrive later through the waterfall
                // callbacks.
                return showInterstitialWithWaterfall(activity, callbackAfterAd);
            } else {
                if (callbackAfterAd != null) {
                    callbackAfterAd.run();
                }
                return false;
            }
            
        } catch (Exception e) {
            UniversalAdsLogger.logError("Register click", e.getMessage(), e);
            if (callbackAfterAd != null) {
                callbackAfterAd.run();
            }
            return false;
        }
    }


    /**
     * Force show interstitial ignoring click frequency
     */
    public boolean forceShowInterstitial(Activity activity) {
        // The click counter and the cooldown check are both skipped. Without initialisation it
        // returns false at once.
        if (!isInitialized) {
            return false;
        }
        
        // The timestamp is recorded when the request is made, so the cooldown starts even if no
        // provider manages to show an ad. A later onAdShown overwrites it with the real show time.
        UniversalAdsLogger.logUserAction("force_show_interstitial", "Manual trigger - ignoring cooldown");
        
        // Registra o horário do anúncio manual
        lastInterstitialShownTime = System.currentTimeMillis();
        
        // No continuation is passed, so nothing runs after the ad closes or the waterfall fails.
        return showInterstitialWithWaterfall(activity);
    }
    
    /**
     * Verifica se está no período de cooldown
     */
    public boolean isInCooldownPeriod() {
        // Before any interstitial, lastInterstitialShownTime is 0, so the difference is the
        // current epoch time in milliseconds. That is far larger than any cooldown in seconds, so
        // the result is false.
        long currentTime = System.currentTimeMillis();
        long timeSinceLastAd = currentTime - lastInterstitialShownTime;
        return timeSinceLastAd < currentCooldownMs;
    }
    
    /**
     * Retorna quantos segundos restam para o próximo anúncio poder ser mostrado
     */
    public int getCooldownRemainingSeconds() {
        // Returns 0 outside the cooldown, so callers can show the number directly.
        if (!isInCooldownPeriod()) {
            return 0;
        }
        
        long currentTime = System.currentTimeMillis();
        long timeSinceLastAd = currentTime - lastInterstitialShownTime;
        long remainingTime = currentCooldownMs - timeSinceLastAd;
        
        // The result is rounded up. For example, with a 15000 ms cooldown and 4200 ms elapsed,
        // 10800 ms remain and ceil(10.8) gives 11 seconds.
        return (int) Math.ceil(remainingTime / 1000.0);
    }
    
    /**
     * Verifica se está no período de cooldown para rewarded ads
     */
    public boolean isInRewardedCooldownPeriod() {
        // Same calculation as isInCooldownPeriod, but with the rewarded timestamp and cooldown. It
        // is false before the first rewarded ad.
        long currentTime = System.currentTimeMillis();
        long timeSinceLastAd = currentTime - lastRewardedShownTime;
        return timeSinceLastAd < currentRewardedCooldownMs;
    }
    
    /**
     * Retorna quantos segundos restam para o próximo rewarded ad poder ser mostrado
     */
    public int getRewardedCooldownRemainingSeconds() {
        if (!isInRewardedCooldownPeriod()) {
            return 0;
        }
        
        long currentTime = System.currentTimeMillis();
        long timeSinceLastAd = currentTime - lastRewardedShownTime;
        long remainingTime = currentRewardedCooldownMs - timeSinceLastAd;
        
        // Rounded up in the same way. For example, 2001 ms remaining gives 3 seconds.
        return (int) Math.ceil(remainingTime / 1000.0);
    }
    
    /**
     * Extrai o cooldown (max_delay_seconds) da configuração do waterfall e atualiza currentCooldownMs
     */
    private void updateCooldownFromConfig() {
        try {
            // Only v3 configurations can change the cooldown. Legacy configurations always reach
            // the default branch below, so their cooldown stays at 15000 ms.
            if (configuration != null && configuration.isVersion3()) {
                // Buscar no waterfall de interstitial
                List<UniversalAdsConfigResponse.WaterfallEntry> interstitialWaterfall = configuration.getInterstitialWaterfall();
                if (interstitialWaterfall != null && !interstitialWaterfall.isEmpty()) {
                    // Only the first entry of the interstitial waterfall matters, whichever
                    // provider actually showed the ad. min_delay_seconds is only logged.
                    UniversalAdsConfigResponse.WaterfallEntry firstEntry = interstitialWaterfall.get(0);
                    // The value is multiplied by 1000L as a long, so large second counts cannot
                    // overflow int. For example, 30 becomes 30000 ms. A value of 0 gives a zero
                    // cooldown, and the less-than check then never blocks.
                    int maxDelaySeconds = firstEntry.getMaxDelaySeconds();
                    int minDelaySeconds = firstEntry.getMinDelaySeconds();
                    
                    UniversalAdsLogger.logUserAction("cooldown_config_found", 
                        String.format("🔍 Configuração encontrada - Min: %ds, Max: %ds, Cooldown aplicado: %ds", 
                        minDelaySeconds, maxDelaySeconds, maxDelaySeconds));
                    
                    // Atualizar cooldown usado na proteção (converter para ms)
                    currentCooldownMs = maxDelaySeconds * 1000L;
                    return;
                }
            }
            
            // Fallback para cooldown padrão (15 segundos)
            UniversalAdsLogger.logUserAction("cooldown_config_fallback", 
                String.format("🔄 Usando cooldown padrão: %.1fs (configuração não encontrada)", DEFAULT_COOLDOWN_MS / 1000.0));
            // Reached when the configuration is missing, not v3, or has an empty interstitial
            // waterfall.
            currentCooldownMs = DEFAULT_COOLDOWN_MS;
        } catch (Exception e) {
            UniversalAdsLogger.logError("Cooldown config", "Erro ao atualizar cooldown: " + e.getMessage(), e);
            // Fallback seguro
            currentCooldownMs = DEFAULT_COOLDOWN_MS;
        }
    }
    
    /**
     * Extrai o cooldown (max_delay_seconds) da configuração do waterfall rewarded e atualiza currentRewardedCooldownMs
     */
    private void updateRewardedCooldownFromConfig() {
        try {
            UniversalAdsLogger.logUserAction("rewarded_cooldown_update_start", 
                String.format("🔍 INICIANDO UPDATE - Config null: %s, v3.0: %s", 
                configuration == null, configuration != null && configuration.isVersion3()));
            
            // Same rule as the interstitial version: the first rewarded waterfall entry's
            // max_delay_seconds, converted to milliseconds, or 15000 ms when the list is absent.
            if (configuration != null && configuration.isVersion3()) {
                // Buscar no waterfall de rewarded
                List<UniversalAdsConfigResponse.WaterfallEntry> rewardedWaterfall = configuration.getRewardedWaterfall();
                
                UniversalAdsLogger.logUserAction("rewarded_cooldown_waterfall_check", 
                    String.format("🔍 WATERFALL - Entries null: %s, Empty: %s, Size: %d", 
                    rewardedWaterfall == null, rewardedWaterfall != null && rewardedWaterfall.isEmpty(),
                    rewardedWaterfall != null ? rewardedWaterfall.size() : 0));
                
                if (rewardedWaterfall != null && !rewardedWaterfall.isEmpty()) {
                    UniversalAdsConfigResponse.WaterfallEntry firstEntry = rewardedWaterfall.get(0);
                    int maxDelaySeconds = firstEntry.getMaxDelaySeconds();
                    int minDelaySeconds = firstEntry.getMinDelaySeconds();
                    
                    UniversalAdsLogger.logUserAction("rewarded_cooldown_config_found", 
                        String.format("🔍 REWARDED - Configuração encontrada - Min: %ds, Max: %ds, Cooldown aplicado: %ds", 
                        minDelaySeconds, maxDelaySeconds, maxDelaySeconds));
                    
                    // Atualizar cooldown usado na proteção (converter para ms)
                    currentRewardedCooldownMs = maxDelaySeconds * 1000L;
                    return;
                }
            }
            
            // Fallback para cooldown padrão (15 segundos)
            UniversalAdsLogger.logUserAction("rewarded_cooldown_config_fallback", 
                String.format("🔄 REWARDED - Usando cooldown padrão: %.1fs (configuração não encontrada)", DEFAULT_COOLDOWN_MS / 1000.0));
            currentRewardedCooldownMs = DEFAULT_COOLDOWN_MS;
        } catch (Exception e) {
            UniversalAdsLogger.logError("Rewarded cooldown config", "Erro ao atualizar cooldown do rewarded: " + e.getMessage(), e);
            // Fallback seguro
            currentRewardedCooldownMs = DEFAULT_COOLDOWN_MS;
        }
    }
    
    /**
     * Show interstitial using available waterfall system (v3 or legacy)
     */
    private boolean showInterstitialWithWaterfall(Activity activity) {
        // Overload used by forceShowInterstitial, with no continuation.
        return showInterstitialWithWaterfall(activity, null);
    }
    
    /**
     * Show interstitial using available waterfall system with callback after ad
     */
    private boolean showInterstitialWithWaterfall(Activity activity, Runnable callbackAfterAd) {
        // The v3 manager is used only when the configuration is v3 and the manager exists.
        // Everything else goes to the legacy path, which returns false when its manager was never
        // created.
        if (configuration.isVersion3() && waterfallManagerV3 != null) {
            return showInterstitialWithWaterfallV3(activity, callbackAfterAd);
        } else {
            return showInterstitialWithWaterfallLegacy(activity, callbackAfterAd);
        }
    }
    
    /**
     * Show interstitial using v3.0 waterfall system
     */
    private boolean showInterstitialWithWaterfallV3(Activity activity, Runnable callbackAfterAd) {
        // When the activity is gone or there is no v3 manager, this method returns false without
        // running callbackAfterAd.
        if (!isActivityValid(activity) || waterfallManagerV3 == null) {
            return false;
        }
        
        // Verificar se o ciclo de anúncios está habilitado
        boolean isAdCycleEnabled = isAdCycleEnabled();
        UniversalAdsLogger.logUserAction("ad_cycle_check", "Ciclo de anúncios habilitado: " + isAdCycleEnabled + 
            " | Config null: " + (configuration == null) + 
            " | Config.isAdCycleEnabled: " + (configuration != null ? configuration.isAdCycleEnabled() : "N/A"));
        
        // Aplicar ciclo de anúncios se habilitado
        List<UniversalAdsConfigResponse.WaterfallEntry> interstitialWaterfall;
        // With the cycle on, the list is rotated to start after the last successful provider.
        // Otherwise the configured order is used as is.
        if (isAdCycleEnabled) {
            interstitialWaterfall = getReorderedWaterfallForCycle("interstitial");
            UniversalAdsLogger.logUserAction("ad_cycle_interstitial_active", "Ciclo de anúncios ATIVO para intersticial");
        } else {
            interstitialWaterfall = configuration.getInterstitialWaterfall();
        }
        
        // An empty or missing waterfall is treated as ads being off. The continuation runs at once
        // so the app flow is not held up.
        if (interstitialWaterfall == null || interstitialWaterfall.isEmpty()) {
            UniversalAdsLogger.logUserAction("waterfall_v3_empty", "No interstitial waterfall entries found");
            // Se não há anúncios, executar callback para continuar o app normalmente
            if (callbackAfterAd != null) {
                UniversalAdsLogger.logUserAction("waterfall_v3_empty_callback", "Executing callback - no ads available (ads disabled)");
                callbackAfterAd.run();
            }
            return false;
        }
        
        UniversalAdsLogger.logUserAction("waterfall_v3_start", "Starting v3.0 interstitial waterfall with " + interstitialWaterfall.size() + " providers" + 
            (isAdCycleEnabled() ? " (CICLO ATIVO)" : ""));
        
        // Configurar waterfall manager para preservar ordem se ciclo habilitado
        if (isAdCycleEnabled()) {
            // This class only ever switches the flag on, and never back off.
            waterfallManagerV3.setPreserveOrder(true);
        }
        
        // The manager calls onProviderAttempt for each entry it tries. Every branch there reports
        // back through onProviderResult: show success, show failure, or a missing provider. That
        // report lets the manager move on to the next entry or finish. The ad loading timeout from
        // the configuration is passed as the manager's time limit.
        waterfallManagerV3.startWaterfall(interstitialWaterfall, WaterfallManager.AdType.INTERSTITIAL, new WaterfallManager.WaterfallCallback() {
            @Override
            public void onProviderAttempt(String provider, int position, String appId, String placementId) {
                UniversalAdsLogger.logUserAction("waterfall_v3_attempt", "Attempting " + provider + " at position " + position + " with appId: " + appId + " placementId: " + placementId);
                
                // The entry's provider string is looked up directly in the providers map. Names
                // that were never registered, such as "startio", are reported as failed attempts
                // straight away.
                AdProvider adProvider = providers.get(provider);
                if (adProvider != null) {
                    AdShowCallback showCallback = new AdShowCallback() {
                        // The order here matters: the show time and cooldown are recorded before
                        // success is reported, so the cooldown protects later clicks even if the
                        // manager's callbacks run synchronously.
                        @Override
                        public void onAdShown() {
                            // Marcar quando o anúncio FOI MOSTRADO
                            lastInterstitialShownTime = System.currentTimeMillis();
                            // Atualizar cooldown baseado na configuração do painel
                            updateCooldownFromConfig();
                            UniversalAdsLogger.logUserAction("cooldown_applied", String.format("🔒 Cooldown aplicado: %.1fs baseado na configuração do painel", currentCooldownMs / 1000.0));
                            waterfallManagerV3.onProviderResult(true, null);
                        }
                        
                        @Override
                        public void onAdShowFailed(String error) {
                            // Show failures go back to the manager so it can try the next entry.
                            // The caller's continuation is not run here.
                            waterfallManagerV3.onProviderResult(false, error);
                        }
                        
                        @Override
                        public void onAdClosed() {
                            if (callbackAfterAd != null) {
                                callbackAfterAd.run();
                            }
                        }
                        
                        @Override
                        public void onAdClicked() {
                            // Do nothing for interstitials
                        }
                        
                        @Override
                        public void onAdRewarded() {
                            // Do nothing for interstitials
                        }
                    };
                    
                    // Special handling for AppLovin with ad unit IDs
                    if ("applovin".equals(provider) && adProvider instanceof AppLovinProvider) {
                        // AppLovin is the only provider that also receives the entry's appId with
                        // the placement id. Every other provider gets just the placementId.
                        AppLovinProvider appLovinProvider = (AppLovinProvider) adProvider;
                        appLovinProvider.showInterstitial(activity, appId, placementId, showCallback);
                    } else {
                        // Standard interstitial showing for other providers
                        adProvider.showInterstitial(activity, placementId, showCallback);
                    }
                } else {
                    // A missing provider counts as a failed attempt, so the waterfall keeps going.
                    waterfallManagerV3.onProviderResult(false, "Provider not available");
                }
            }
            
            @Override
            public void onProviderSuccess(String provider, int position) {
                // The provider is saved as the last one used only when the cycle is on. The next
                // cycled request then starts with the entry after it.
                UniversalAdsLogger.logUserAction("waterfall_v3_success", "Successfully showed ad from " + provider);
                
                // Salvar provedor executado para o ciclo
                if (isAdCycleEnabled()) {
                    setLastInterstitialProvider(provider);
                    UniversalAdsLogger.logUserAction("ad_cycle_interstitial_updated", "Ciclo de anúncios: Provedor intersticial atualizado para " + provider);
                }
            }
            
            @Override
            public void onProviderFailure(String provider, int position, String error) {
                UniversalAdsLogger.logUserAction("waterfall_v3_failure", "Provider " + provider + " failed: " + error);
            }
            
            @Override
            public void onWaterfallComplete(boolean success) {
                UniversalAdsLogger.logUserAction("waterfall_v3_complete", "Waterfall completed - Success: " + success);
                // On an unsuccessful completion no ad was shown, so no onAdClosed will come. The
                // continuation runs here instead.
                if (!success && callbackAfterAd != null) {
                    UniversalAdsLogger.logUserAction("waterfall_v3_callback_executed", "Executing callback after waterfall failure");
                    callbackAfterAd.run();
                }
            }
            
            @Override
            public void onWaterfallTimeout() {
                // A timeout also releases the continuation, so the app flow goes on even when no
                // provider answers in time.
                UniversalAdsLogger.logUserAction("waterfall_v3_timeout", "Waterfall timed out");
                if (callbackAfterAd != null) {
                    UniversalAdsLogger.logUserAction("waterfall_v3_timeout_callback", "Executing callback after waterfall timeout");
                    callbackAfterAd.run();
                }
            }
        }, configuration.getAdLoadingTimeout());
        
        // Returns true as soon as the waterfall has been started, without waiting for a result.
        return true;
    }
    
    /**
     * Show interstitial using legacy waterfall system
     */
    private boolean showInterstitialWithWaterfallLegacy(Activity activity, Runnable callbackAfterAd) {
        // Without a legacy manager the method returns false, and callbackAfterAd is not run on
        // this path.
        if (legacyWaterfallManager == null) {
            UniversalAdsLogger.logError("Show interstitial", "Legacy waterfall manager not initialized", null);
            return false;
        }
        
        // Legacy callbacks mirror the v3 ones: onAdShown records the show time and refreshes the
        // cooldown (which is 15000 ms for legacy configurations), and the continuation runs when
        // the ad closes or when every provider fails.
        legacyWaterfallManager.showInterstitialWithWaterfall(activity, new AdShowCallback() {
            @Override
            public void onAdShown() {
                // Marcar quando o anúncio FOI MOSTRADO
                lastInterstitialShownTime = System.currentTimeMillis();
                // Atualizar cooldown baseado na configuração do painel
                updateCooldownFromConfig();
                UniversalAdsLogger.logUserAction("cooldown_applied", String.format("🔒 Cooldown aplicado: %.1fs baseado na configuração do painel (sistema legado)", currentCooldownMs / 1000.0));
                UniversalAdsLogger.logUserAction("interstitial_shown", "Waterfall success - cooldown activated");
            }
            
            @Override
            public void onAdShowFailed(String error) {
                // The continuation runs after a total failure only while the activity is still
                // valid. For a finishing or destroyed activity it is dropped.
                UniversalAdsLogger.logError("Show interstitial", "All providers failed: " + error, null);
                // If all ads failed, execute callback anyway
                if (callbackAfterAd != null && isActivityValid(activity)) {
                    callbackAfterAd.run();
                }
            }
            
            @Override
            public void onAdClosed() {
                // Closing runs the continuation under the same activity validity rule. When the
                // activity is gone, an error is logged and the continuation is skipped.
                UniversalAdsLogger.logUserAction("interstitial_closed", "User closed ad");
                // Execute callback after ad is closed
                if (callbackAfterAd != null && isActivityValid(activity)) {
                    callbackAfterAd.run();
                } else if (callbackAfterAd != null) {
                    UniversalAdsLogger.logError("Ad Callback", "Activity not valid when trying to execute callback", null);
                }
            }
            
            @Override
            public void onAdClicked() {
                UniversalAdsLogger.logUserAction("interstitial_clicked", "User clicked ad");
            }
            
            @Override
            public void onAdRewarded() {
                // Do nothing for interstitials
            }
        });
        
        // As with v3, true means the waterfall was started, not that an ad was shown.
        return true;
    }
    
    /**
     * Mostra video premiado usando o sistema de waterfall
     */
    public void showRewardedVideoWithWaterfall(Activity activity, AdShowCallback callback) {
        // The rewarded cooldown is not checked here; callers use shouldShowRewardedAd() for that.
        // Every branch that cannot start a waterfall reports onAdShowFailed, so the caller always
        // gets a failure signal in that case.
        if (!isInitialized) {
            if (callback != null) {
                callback.onAdShowFailed("System not initialized");
            }
            return;
        }
        
        // Show rewarded video using available waterfall system
        if (configuration.isVersion3() && waterfallManagerV3 != null) {
            // The v3 path records the rewarded show time itself through markRewardedAdShown in its
            // onAdShown callback.
            showRewardedVideoWithWaterfallV3(activity, callback);
        } else if (legacyWaterfallManager != null) {
            UniversalAdsLogger.logUserAction("show_rewarded", "User requested rewarded video");
            // The legacy rewarded path passes the caller's callback straight through. Nothing on
            // this path calls markRewardedAdShown.
            legacyWaterfallManager.showRewardedVideoWithWaterfall(activity, callback);
        } else {
            if (callback != null) {
                callback.onAdShowFailed("No waterfall manager available");
            }
        }
    }
    
    /**
     * Show rewarded video using v3.0 waterfall system
     */
    private void showRewardedVideoWithWaterfallV3(Activity activity, AdShowCallback callback) {
        // Unlike the interstitial version, an invalid activity or a missing manager is reported to
        // the caller as a failure.
        if (!isActivityValid(activity) || waterfallManagerV3 == null) {
            if (callback != null) {
                callback.onAdShowFailed("Activity not valid or waterfall not initialized");
            }
            return;
        }
        
        // Aplicar ciclo de anúncios se habilitado
        List<UniversalAdsConfigResponse.WaterfallEntry> rewardedWaterfall;
        // The rewarded list is rotated with its own stored last provider, kept separately from the
        // interstitial one.
        if (isAdCycleEnabled()) {
            rewardedWaterfall = getReorderedWaterfallForCycle("rewarded");
            UniversalAdsLogger.logUserAction("ad_cycle_rewarded_active", "Ciclo de anúncios ATIVO para rewarded");
        } else {
            rewardedWaterfall = configuration.getRewardedWaterfall();
        }
        
        // An empty rewarded waterfall is reported as a failure, not silently skipped as with
        // interstitials.
        if (rewardedWaterfall == null || rewardedWaterfall.isEmpty()) {
            UniversalAdsLogger.logUserAction("waterfall_v3_empty", "No rewarded waterfall entries found");
            if (callback != null) {
                callback.onAdShowFailed("No waterfall entries available");
            }
            return;
        }
        
        UniversalAdsLogger.logUserAction("waterfall_v3_start", "Starting v3.0 rewarded waterfall with " + rewardedWaterfall.size() + " providers" + 
            (isAdCycleEnabled() ? " (CICLO ATIVO)" : ""));
        
        // Configurar waterfall manager para preservar ordem se ciclo habilitado
        if (isAdCycleEnabled()) {
            waterfallManagerV3.setPreserveOrder(true);
        }
        
        // Each provider callback is wrapped so that show success and failure first go to the
        // waterfall manager. Only user-visible events (shown, closed, clicked, rewarded) are
        // forwarded to the caller.
        waterfallManagerV3.startWaterfall(rewardedWaterfall, WaterfallManager.AdType.REWARDED, new WaterfallManager.WaterfallCallback() {
            @Override
            public void onProviderAttempt(String provider, int position, String appId, String placementId) {
                UniversalAdsLogger.logUserAction("waterfall_v3_attempt", "Attempting rewarded " + provider + " at position " + position + " with appId: " + appId + " placementId: " + placementId);
                
                AdProvider adProvider = providers.get(provider);
                if (adProvider != null) {
                    AdShowCallback showCallback = new AdShowCallback() {
                        @Override
                        public void onAdShown() {
                            // Marcar quando o anúncio rewarded FOI MOSTRADO para proteção do cooldown
                            markRewardedAdShown();
                            waterfallManagerV3.onProviderResult(true, null);
                            if (callback != null) callback.onAdShown();
                        }
                        
                        @Override
                        public void onAdShowFailed(String error) {
                            waterfallManagerV3.onProviderResult(false, error);
                        }
                        
                        @Override
                        public void onAdClosed() {
                            if (callback != null) callback.onAdClosed();
                        }
                        
                        @Override
                        public void onAdClicked() {
                            if (callback != null) callback.onAdClicked();
                        }
                        
                        @Override
                        public void onAdRewarded() {
                            if (callback != null) callback.onAdRewarded();
                        }
                    };
                    
                    // Every rewarded provider, AppLovin included, receives only the entry's
                    // placementId; the appId is not passed for rewarded.
                    adProvider.showRewardedVideo(activity, placementId, showCallback);
                } else {
                    waterfallManagerV3.onProviderResult(false, "Provider not available");
                }
            }
            
            @Override
            public void onProviderSuccess(String provider, int position) {
                UniversalAdsLogger.logUserAction("waterfall_v3_success", "Successfully showed rewarded ad from " + provider);
                
                // Salvar provedor executado para o ciclo
                if (isAdCycleEnabled()) {
                    // This stores the last rewarded provider that succeeded, and the next cycled
                    // rewarded request starts after it.
                    setLastRewardedProvider(provider);
                    UniversalAdsLogger.logUserAction("ad_cycle_rewarded_updated", "Ciclo de anúncios: Provedor rewarded atualizado para " + provider);
                }
            }
            
            @Override
            public void onProviderFailure(String provider, int position, String error) {
                UniversalAdsLogger.logUserAction("waterfall_v3_failure", "Rewarded provider " + provider + " failed: " + error);
            }
            
            @Override
            public void onWaterfallComplete(boolean success) {
                UniversalAdsLogger.logUserAction("waterfall_v3_complete", "Rewarded waterfall completed - Success: " + success);
                // A failed completion or a timeout becomes a single onAdShowFailed for the caller,
                // with a fixed message.
                if (!success && callback != null) {
                    callback.onAdShowFailed("All providers failed");
                }
            }
            
            @Override
            public void onWaterfallTimeout() {
                UniversalAdsLogger.logUserAction("waterfall_v3_timeout", "Rewarded waterfall timed out");
                if (callback != null) {
                    callback.onAdShowFailed("Waterfall timeout");
                }
            }
        }, configuration.getAdLoadingTimeout());
    }
    
    /**
     * Verifica se qualquer provider tem intersticial pronto
     */
    public boolean isInterstitialAvailable() {
        // Each registered provider is asked with an empty placement id, and the first ready one
        // ends the loop. With no providers, the result is false.
        if (!isInitialized) return false;
        
        for (AdProvider provider : providers.values()) {
            if (provider.isInterstitialReady("")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Verifica se qualquer provider tem video premiado pronto
     */
    public boolean isRewardedVideoAvailable() {
        // Rewarded counterpart: true when any provider reports a rewarded video ready for the
        // empty placement id.
        if (!isInitialized) return false;
        
        for (AdProvider provider : providers.values()) {
            if (provider.isRewardedVideoReady("")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Verifica se existe algum provedor com IDs de rewarded ads configurados
     * Esta verificação é apenas para saber se a inicialização está correta,
     * não para verificar se o ad está pronto
     */
    public boolean hasRewardedAdsConfigured() {
        // This checks only the configuration, not whether an ad has loaded. It fails when the
        // system has not been initialised, when no configuration exists, or when universal ads are
        // disabled.
        if (!isInitialized || configuration == null) {
            UniversalAdsLogger.logUserAction("rewarded_config_check", "❌ Sistema não inicializado ou sem configuração");
            return false;
        }
        
        // Verificar se o sistema está habilitado
        if (!configuration.isUniversalAdsEnabled()) {
            UniversalAdsLogger.logUserAction("rewarded_config_check", "❌ Sistema Universal Ads está DESABILITADO (enabled: false)");
            return false;
        }
        
        // Para sistema v3 (waterfalls)
        if (configuration.isVersion3()) {
            // For v3, a non-empty rewarded waterfall is enough. Each entry's is_enabled flag and
            // whether its provider was created are not checked.
            List<UniversalAdsConfigResponse.WaterfallEntry> rewardedWaterfall = configuration.getRewardedWaterfall();
            if (rewardedWaterfall != null && !rewardedWaterfall.isEmpty()) {
                UniversalAdsLogger.logUserAction("rewarded_config_check", "✅ Sistema v3.0: Waterfall de rewarded tem " + rewardedWaterfall.size() + " entradas");
                return true;
            } else {
                UniversalAdsLogger.logUserAction("rewarded_config_check", "❌ Sistema v3.0: Waterfall de rewarded está VAZIO");
                return false;
            }
        }
        
        // Para sistema legado - ler diretamente das configurações dos providers
        boolean hasConfiguredProviders = false;
        // For legacy configurations, any provider whose rewarded id is non-empty, not just
        // whitespace and not the text "null" qualifies, even when that provider is disabled. Only
        // "appodeal" must also be enabled. For example, a disabled pangle config with a real
        // rewarded id still makes the result true.
        for (Map.Entry<String, AdConfiguration.ProviderConfig> entry : configuration.getProviderConfigs().entrySet()) {
            String providerName = entry.getKey();
            AdConfiguration.ProviderConfig config = entry.getValue();
            
            String rewardedId = config.getRewardedId();
            boolean hasValidId = rewardedId != null && !rewardedId.trim().isEmpty() && !rewardedId.equals("null");
            
            // Appodeal exige provider habilitado além de um ID válido
            if ("appodeal".equals(providerName)) {
                boolean providerEnabled = config.isEnabled();
                if (hasValidId && providerEnabled) {
                    hasConfiguredProviders = true;
                    UniversalAdsLogger.logUserAction("rewarded_config_check", "✅ Appodeal: provedor habilitado com ID: " + rewardedId);
                } else {
                    UniversalAdsLogger.logUserAction("rewarded_config_check", "❌ Appodeal: provider_enabled=" + providerEnabled + ", rewarded_id=" + rewardedId);
                }
            } else {
                // Lógica padrão para outros provedores: verificar apenas o ID
                if (hasValidId) {
                    hasConfiguredProviders = true;
                    UniversalAdsLogger.logUserAction("rewarded_config_check", "✅ " + providerName + ": rewarded ID válido: " + rewardedId);
                } else {
                    UniversalAdsLogger.logUserAction("rewarded_config_check", "❌ " + providerName + ": rewarded ID inválido ou vazio: " + rewardedId);
                }
            }
        }
        
        if (hasConfiguredProviders) {
            UniversalAdsLogger.logUserAction("rewarded_config_check", "✅ Pelo menos um provedor tem rewarded ads configurado");
        } else {
            UniversalAdsLogger.logUserAction("rewarded_config_check", "❌ NENHUM provedor tem rewarded ads configurado corretamente");
        }
        
        return hasConfiguredProviders;
    }
    
    /**
     * Verifica se existe algum provedor com IDs de interstitial ads configurados
     * Esta verificação é apenas para saber se a inicialização está correta,
     * não para verificar se o ad está pronto
     */
    public boolean hasInterstitialAdsConfigured() {
        // Interstitial counterpart of hasRewardedAdsConfigured, with the same early exits and the
        // same v3 rule.
        if (!isInitialized || configuration == null) {
            UniversalAdsLogger.logUserAction("interstitial_config_check", "❌ Sistema não inicializado ou sem configuração");
            return false;
        }
        
        // Verificar se o sistema está habilitado
        if (!configuration.isUniversalAdsEnabled()) {
            UniversalAdsLogger.logUserAction("interstitial_config_check", "❌ Sistema Universal Ads está DESABILITADO (enabled: false)");
            return false;
        }
        
        // Para sistema v3 (waterfalls)
        if (configuration.isVersion3()) {
            List<UniversalAdsConfigResponse.WaterfallEntry> interstitialWaterfall = configuration.getInterstitialWaterfall();
            if (interstitialWaterfall != null && !interstitialWaterfall.isEmpty()) {
                UniversalAdsLogger.logUserAction("interstitial_config_check", "✅ Sistema v3.0: Waterfall de interstitial tem " + interstitialWaterfall.size() + " entradas");
                return true;
            } else {
                UniversalAdsLogger.logUserAction("interstitial_config_check", "❌ Sistema v3.0: Waterfall de interstitial está VAZIO");
                return false;
            }
        }
        
        // Para sistema legado - ler diretamente das configurações dos providers
        boolean hasConfiguredProviders = false;
        // Same legacy rule as the rewarded check, applied to interstitial ids: a valid id is
        // enough for most providers, and "appodeal" must also be enabled.
        for (Map.Entry<String, AdConfiguration.ProviderConfig> entry : configuration.getProviderConfigs().entrySet()) {
            String providerName = entry.getKey();
            AdConfiguration.ProviderConfig config = entry.getValue();
            
            String interstitialId = config.getInterstitialId();
            boolean hasValidId = interstitialId != null && !interstitialId.trim().isEmpty() && !interstitialId.equals("null");
            
            // Appodeal exige provider habilitado além de um ID válido
            if ("appodeal".equals(providerName)) {
                boolean providerEnabled = config.isEnabled();
                if (hasValidId && providerEnabled) {
                    hasConfiguredProviders = true;
                    UniversalAdsLogger.logUserAction("interstitial_config_check", "✅ Appodeal: provedor habilitado com ID: " + interstitialId);
                } else {
                    UniversalAdsLogger.logUserAction("interstitial_config_check", "❌ Appodeal: provider_enabled=" + providerEnabled + ", interstitial_id=" + interstitialId);
                }
            } else {
                // Lógica padrão para outros provedores: verificar apenas o ID
                if (hasValidId) {
                    hasConfiguredProviders = true;
                    UniversalAdsLogger.logUserAction("interstitial_config_check", "✅ " + providerName + ": interstitial ID válido: " + interstitialId);
                } else {
                    UniversalAdsLogger.logUserAction("interstitial_config_check", "❌ " + providerName + ": interstitial ID inválido ou vazio: " + interstitialId);
                }
            }
        }
        
        if (hasConfiguredProviders) {
            UniversalAdsLogger.logUserAction("interstitial_config_check", "✅ Pelo menos um provedor tem interstitial ads configurado");
        } else {
            UniversalAdsLogger.logUserAction("interstitial_config_check", "❌ NENHUM provedor tem interstitial ads configurado corretamente");
        }
        
        return hasConfiguredProviders;
    }
    
    /**
     * Métodos do ciclo de vida da Activity
     */
    public void onResume(Activity activity) {
        // Forwards onResume to every created provider. Each call has its own try block, so an
        // exception from one provider is logged and does not stop the others.
        if (!isInitialized) return;
        
        for (AdProvider provider : providers.values()) {
            try {
                provider.onResume(activity);
            } catch (Exception e) {
                UniversalAdsLogger.logError("onResume", provider.getProviderName() + ": " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Same per-provider isolation as onResume.
     */
    public void onPause(Activity activity) {
        if (!isInitialized) return;
        
        for (AdProvider provider : providers.values()) {
            try {
                provider.onPause(activity);
            } catch (Exception e) {
                UniversalAdsLogger.logError("onPause", provider.getProviderName() + ": " + e.getMessage(), e);
            }
        }
    }
    
    
    /**
     * Obtém informações sobre o estado do sistema
     */
    public String getSystemStats() {
        // The readiness shown for each provider is the interstitial readiness for the empty
        // placement id; rewarded readiness is not included.
        if (!isInitialized) {
            return "Sistema não inicializado";
        }
        
        StringBuilder stats = new StringBuilder();
        stats.append("Universal Ads System Status:\n");
        stats.append("- Initialized: ").append(isInitialized).append("\n");
        stats.append("- Configuration: ").append(configuration != null ? configuration.toString() : "null").append("\n");
        stats.append("- Providers: ").append(providers.size()).append("\n");
        
        for (AdProvider provider : providers.values()) {
            stats.append("  - ").append(provider.getProviderName())
                 .append(": Ready=").append(provider.isInterstitialReady("")).append("\n");
        }
        
        return stats.toString();
    }
    
    /**
     * Retorna a configuração atual de click count
     */
    public int getConfiguredClickCount() {
        // In universal mode this returns the configured count. Otherwise it reads only the int
        // preference, without the string fallback used by the click flow. Before any
        // initialisation has stored a context, it returns 1.
        if (configuration != null && configuration.isUniversalAdsEnabled()) {
            return configuration.getUniversalAdsClickCount();
        }
        // Legacy: the preference the click flow reads
        return context != null ? new PrefManager(context).getInt("ADMIN_INTERSTITIAL_CLICKS") : 1;
    }
    
    /**
     * Verifica se pode mostrar rewarded ad (proteção de cooldown)
     */
    public boolean shouldShowRewardedAd() {
        // A pure check: it never updates the timestamp. Callers must make sure markRewardedAdShown
        // runs after an actual show, which the v3 rewarded path does itself.
        long currentTime = System.currentTimeMillis();
        long timeSinceLastAd = currentTime - lastRewardedShownTime;
        
        // Primeira vez sempre permite (lastRewardedShownTime = 0)
        if (lastRewardedShownTime == 0) {
            UniversalAdsLogger.logUserAction("rewarded_cooldown_ok", "✅ REWARDED COOLDOWN OK - Primeiro anúncio rewarded (nunca exibido antes)");
            return true;
        }
        
        // Verificar se o tempo mínimo já passou
        if (timeSinceLastAd < currentRewardedCooldownMs) {
            double secondsUntilNext = (currentRewardedCooldownMs - timeSinceLastAd) / 1000.0;
            double secondsLastShown = timeSinceLastAd / 1000.0;
            double secondsTotal = currentRewardedCooldownMs / 1000.0;
            
            UniversalAdsLogger.logUserAction("rewarded_cooldown_blocked", 
                String.format("🔒 REWARDED COOLDOWN ATIVO - Bloqueado por %.1fs | Último rewarded há %.1fs | Próximo em %.1fs | Cooldown configurado: %.1fs", 
                secondsTotal, secondsLastShown, secondsUntilNext, currentRewardedCooldownMs / 1000.0));
            
            android.util.Log.w("UniversalAdManager", String.format(
                "🔒 REWARDED COOLDOWN PROTECTION: Anúncio bloqueado! Último rewarded há %.1fs, restam %.1fs para próximo anúncio (cooldown: %.1fs)", 
                secondsLastShown, secondsUntilNext, currentRewardedCooldownMs / 1000.0));
            
            return false;
        }
        
        UniversalAdsLogger.logUserAction("rewarded_cooldown_ok", 
            String.format("✅ REWARDED COOLDOWN OK - Pode mostrar anúncio | Último rewarded há %.1fs (cooldown: %.1fs)", 
            timeSinceLastAd / 1000.0, currentRewardedCooldownMs / 1000.0));
        
        return true;
    }
    
    /**
     * Marca que um rewarded ad foi mostrado com sucesso
     * IMPORTANTE: Chamar SEMPRE que um anúncio rewarded for mostrado
     */
    public void markRewardedAdShown() {
        // Recording the time first and then recomputing the cooldown means the new cooldown length
        // applies from this show onwards.
        lastRewardedShownTime = System.currentTimeMillis();
        
        // Atualizar cooldown baseado na configuração
        updateRewardedCooldownFromConfig();
        
        UniversalAdsLogger.logUserAction("rewarded_cooldown_applied", 
            String.format("🔒 REWARDED COOLDOWN aplicado: %.1fs baseado na configuração do painel", 
            currentRewardedCooldownMs / 1000.0));
        
        UniversalAdsLogger.logUserAction("rewarded_cooldown_debug", 
            String.format("🔍 DEBUG COOLDOWN - Timestamp: %d, Cooldown: %.1fs, Config v3: %s", 
            lastRewardedShownTime, currentRewardedCooldownMs / 1000.0, 
            configuration != null && configuration.isVersion3() ? "true" : "false"));
    }
    
    /**
     * Retorna informação sobre o progresso atual de clicks
     */
    public String getClickProgress() {
        // The result has the form count/threshold (mode). For example, after two clicks towards a
        // universal threshold of 3 it is "2/3 (Universal)".
        int clicks = getConfiguredClickCount();
        String systemType = (configuration != null && configuration.isUniversalAdsEnabled()) ? "Universal" : "Legacy";
        return clickCount + "/" + clicks + " (" + systemType + ")";
    }
    
    /**
     * Reseta o contador de clicks
     */
    public void resetClickCounter() {
        // Only the click counter is cleared. Cooldown timestamps and the ad cycle state are left
        // alone.
        clickCount = 0;
        UniversalAdsLogger.logUserAction("click_counter_reset", "Counter reset to 0");
    }
    
    // ===== MÉTODOS PARA CICLO DE ANÚNCIOS =====
    
    /**
     * Verifica se o ciclo de anúncios está habilitado
     */
    public boolean isAdCycleEnabled() {
        // False before any configuration exists, so the cycle logic stays inactive until
        // initialisation.
        return configuration != null && configuration.isAdCycleEnabled();
    }
    
    /**
     * Obtém o último provedor intersticial usado
     */
    private String getLastInterstitialProvider() {
        // Returns null when the preferences are not open yet or nothing has been saved, and the
        // rotation then keeps the original order.
        if (adCyclePrefs == null) return null;
        return adCyclePrefs.getString(KEY_LAST_INTERSTITIAL_PROVIDER, null);
    }
    
    /**
     * Define o último provedor intersticial usado
     */
    private void setLastInterstitialProvider(String provider) {
        if (adCyclePrefs == null) return;
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next request already sees the new provider.
        adCyclePrefs.edit().putString(KEY_LAST_INTERSTITIAL_PROVIDER, provider).apply();
        UniversalAdsLogger.logUserAction("ad_cycle_interstitial_saved", "Último provedor intersticial salvo: " + provider);
    }
    
    /**
     * Obtém o último provedor rewarded usado
     */
    private String getLastRewardedProvider() {
        if (adCyclePrefs == null) return null;
        return adCyclePrefs.getString(KEY_LAST_REWARDED_PROVIDER, null);
    }
    
    /**
     * Define o último provedor rewarded usado
     */
    private void setLastRewardedProvider(String provider) {
        if (adCyclePrefs == null) return;
        adCyclePrefs.edit().putString(KEY_LAST_REWARDED_PROVIDER, provider).apply();
        UniversalAdsLogger.logUserAction("ad_cycle_rewarded_saved", "Último provedor rewarded salvo: " + provider);
    }
    
    /**
     * Reordena o waterfall para implementar o ciclo de anúncios
     */
    private List<UniversalAdsConfigResponse.WaterfallEntry> getReorderedWaterfallForCycle(String adType) {
        // Rotates the configured list so it starts just after the last successful provider of the
        // same ad type. For the first use, an unknown last provider or an empty list, the
        // configured list is returned unchanged.
        List<UniversalAdsConfigResponse.WaterfallEntry> originalWaterfall = null;
        String lastUsedProvider = null;
        
        // Obter waterfall e último provedor baseado no tipo
        if ("interstitial".equals(adType)) {
            originalWaterfall = configuration.getInterstitialWaterfall();
            lastUsedProvider = getLastInterstitialProvider();
        } else if ("rewarded".equals(adType)) {
            originalWaterfall = configuration.getRewardedWaterfall();
            lastUsedProvider = getLastRewardedProvider();
        } else {
            // Only "interstitial" and "rewarded" are supported. Any other type gives null, which
            // the callers treat like an empty waterfall.
            return null; // Tipo inválido
        }
        
        if (originalWaterfall == null || originalWaterfall.isEmpty()) {
            return originalWaterfall;
        }
        
        // Se não há provedor anterior, usar ordem original
        if (lastUsedProvider == null || lastUsedProvider.isEmpty()) {
            UniversalAdsLogger.logUserAction("ad_cycle_first_use", "Ciclo de anúncios: Primeiro uso para " + adType + ", usando ordem original");
            return originalWaterfall;
        }
        
        // Encontrar posição do último provedor usado
        int lastProviderIndex = -1;
        // The first entry whose provider equals the stored name wins. If a provider appears twice,
        // later entries do not affect the rotation.
        for (int i = 0; i < originalWaterfall.size(); i++) {
            if (originalWaterfall.get(i).getProvider().equals(lastUsedProvider)) {
                lastProviderIndex = i;
                break;
            }
        }
        
        // A stored provider that is no longer in the list, for example after a config change,
        // falls back to the configured order.
        if (lastProviderIndex == -1) {
            // Provedor anterior não encontrado na lista, usar ordem original
            UniversalAdsLogger.logUserAction("ad_cycle_provider_not_found", "Ciclo de anúncios: Provedor " + lastUsedProvider + " não encontrado, usando ordem original");
            return originalWaterfall;
        }
        
        // Reordenar: começar do próximo provedor após o último usado (lógica de ciclo)
        int nextProviderIndex = (lastProviderIndex + 1) % originalWaterfall.size();
        
        // Example: with [a, b, c] and last = b at index 1, the next index is 2 and the result is
        // [c, a, b]. With last = c, (2 + 1) % 3 = 0 and the configured order comes back, so the
        // rotation wraps around.
        List<UniversalAdsConfigResponse.WaterfallEntry> reorderedWaterfall = new ArrayList<>();
        
        // Adicionar do próximo índice até o final
        for (int i = nextProviderIndex; i < originalWaterfall.size(); i++) {
            reorderedWaterfall.add(originalWaterfall.get(i));
        }
        
        // Adicionar do início até o índice atual
        for (int i = 0; i < nextProviderIndex; i++) {
            reorderedWaterfall.add(originalWaterfall.get(i));
        }
        
        // Log da nova ordem
        StringBuilder order = new StringBuilder();
        for (UniversalAdsConfigResponse.WaterfallEntry entry : reorderedWaterfall) {
            if (order.length() > 0) order.append(" -> ");
            order.append(entry.getProvider());
        }
        UniversalAdsLogger.logUserAction("ad_cycle_reordered", 
            "Ciclo de anúncios (" + adType + "): Último=" + lastUsedProvider + 
            ", Próximo=" + reorderedWaterfall.get(0).getProvider() + 
            ", Ordem: " + order.toString());
        
        // A new list is returned; the configuration's own list is never reordered.
        return reorderedWaterfall;
    }
    
    /**
     * Reseta o ciclo de anúncios
     */
    public void resetAdCycle() {
        // Clears both stored providers, so the next cycled requests start from the configured
        // order. Before initialisation it does nothing.
        if (adCyclePrefs != null) {
            adCyclePrefs.edit()
                .remove(KEY_LAST_INTERSTITIAL_PROVIDER)
                .remove(KEY_LAST_REWARDED_PROVIDER)
                .apply();
            UniversalAdsLogger.logUserAction("ad_cycle_reset", "Ciclo de anúncios resetado");
        }
    }
    
    /**
     * Retorna informações sobre o estado atual do ciclo
     */
    public String getAdCycleInfo() {
        // When the cycle is on, a provider that has never been stored shows as "Nenhum" in the
        // summary.
        if (!isAdCycleEnabled()) {
            return "Ciclo de Anúncios: DESABILITADO";
        }
        
        String lastInterstitial = getLastInterstitialProvider();
        String lastRewarded = getLastRewardedProvider();
        
        return String.format("Ciclo de Anúncios: HABILITADO\n" +
            "- Último Intersticial: %s\n" +
            "- Último Rewarded: %s",
            lastInterstitial != null ? lastInterstitial : "Nenhum",
            lastRewarded != null ? lastRewarded : "Nenhum");
    }
    
    /**
     * Método para testar a configuração de clicks sem mostrar anúncios
     * Útil para verificar se o sistema está lendo a configuração corretamente
     */
    public String testClickConfiguration() {
        // The "configured clicks" line always shows the universal click count from the
        // configuration, even in legacy mode. The progress line, however, uses
        // getConfiguredClickCount, which reads the legacy preference in that mode.
        StringBuilder result = new StringBuilder();
        result.append("🧪 TESTE DE CONFIGURAÇÃO DE CLICKS\n");
        result.append("=====================================\n");
        
        if (configuration == null) {
            result.append("❌ Configuração não inicializada\n");
            return result.toString();
        }
        
        result.append("✅ Sistema: ").append(configuration.isUniversalAdsEnabled() ? "Universal Ads" : "Legacy").append("\n");
        result.append("🎯 Clicks configurados: ").append(configuration.getUniversalAdsClickCount()).append("\n");
        result.append("📊 Click atual: ").append(clickCount).append("\n");
        result.append("🏁 Progresso: ").append(getClickProgress()).append("\n");
        result.append("⚙️ Timeout: ").append(configuration.getAdLoadingTimeout()).append("ms\n");
        result.append("📱 Provedor primário: ").append(configuration.getPrimaryProvider()).append("\n");
        result.append("🔄 Fallback: ").append(configuration.getFallbackProvider()).append("\n");
        result.append("🔧 Auto fallback: ").append(configuration.isAutoFallbackEnabled() ? "Sim" : "Não").append("\n");
        
        return result.toString();
    }
    
    /**
     * Simula cliques registrando-os pelo fluxo normal e relata o resultado de cada um
     */
    public String simulateClicks(Activity activity, int numberOfClicks) {
        // Runs the real click flow, so it can show real ads and changes the shared static counter.
        // A count of zero or less returns only the header.
        StringBuilder result = new StringBuilder();
        result.append("🎮 SIMULAÇÃO DE CLICKS\n");
        result.append("======================\n");
        
        for (int i = 1; i <= numberOfClicks; i++) {
            // Without a continuation, true means a waterfall was started. Clicks blocked by the
            // cooldown or below the threshold are reported with the current progress text.
            boolean willShowAd = registerClickAndShowInterstitialIfNeeded(activity);
            result.append("Click ").append(i).append(": ");
            if (willShowAd) {
                result.append("🎬 Anúncio exibido!\n");
            } else {
                result.append("👆 Click registrado (").append(getClickProgress()).append(")\n");
            }
        }
        
        return result.toString();
    }
    
    // Callback de carregamento de banner
    public interface BannerLoadCallback {
        /**
         * Banner results reach callers through these three methods. The v3 path calls
         * onBannerLoadFailed once for an empty waterfall, a failed run or a timeout.
         */
        void onBannerLoaded();
        void onBannerLoadFailed(String error);
        void onBannerClicked();
    }
    
    /**
     * Verifica se uma Activity é válida para operações de anúncios
     */
    private static boolean isActivityValid(Activity activity) {
        // An activity is usable only when it is non-null and neither finishing nor destroyed. The
        // v3 paths check this before starting, and the legacy interstitial callbacks check it
        // before running the continuation.
        if (activity == null) return false;
        if (activity.isFinishing()) return false;
        if (activity.isDestroyed()) return false;
        return true;
    }
    
    /**
     * Carrega e mostra banner usando o sistema de waterfall
     */
    public void loadAndShowBanner(Activity activity, ViewGroup container, BannerLoadCallback callback) {
        // Each branch that cannot start a load reports onBannerLoadFailed, so a caller with a
        // callback always hears about the failure.
        if (!isInitialized) {
            UniversalAdsLogger.logError("Load banner", "System not initialized", null);
            if (callback != null) callback.onBannerLoadFailed("System not initialized");
            return;
        }
        
        // Load banner using available waterfall system
        if (configuration.isVersion3() && waterfallManagerV3 != null) {
            loadAndShowBannerV3(activity, container, callback);
        } else if (legacyWaterfallManager != null) {
            UniversalAdsLogger.logUserAction("load_banner", "Banner requested via UniversalAdManager (legacy)");
            legacyWaterfallManager.loadBannerWithWaterfall(activity, container, callback);
        } else {
            UniversalAdsLogger.logError("Load banner", "No waterfall manager available", null);
            if (callback != null) callback.onBannerLoadFailed("No waterfall manager available");
        }
    }
    
    /**
     * Load and show banner using v3.0 waterfall system
     */
    private void loadAndShowBannerV3(Activity activity, ViewGroup container, BannerLoadCallback callback) {
        // Banners have no ad cycle: the configured banner order is always used as is.
        if (!isActivityValid(activity) || waterfallManagerV3 == null) {
            if (callback != null) {
                callback.onBannerLoadFailed("Activity not valid or waterfall not initialized");
            }
            return;
        }
        
        List<UniversalAdsConfigResponse.WaterfallEntry> bannerWaterfall = configuration.getBannerWaterfall();
        
        if (bannerWaterfall == null || bannerWaterfall.isEmpty()) {
            UniversalAdsLogger.logUserAction("waterfall_v3_empty", "No banner waterfall entries found");
            if (callback != null) {
                callback.onBannerLoadFailed("No waterfall entries available");
            }
            return;
        }
        
        UniversalAdsLogger.logUserAction("waterfall_v3_start", "Starting v3.0 banner waterfall with " + bannerWaterfall.size() + " providers");
        
        // The banner waterfall uses a fixed 60000 ms timeout instead of the configured ad loading
        // timeout.
        waterfallManagerV3.startWaterfall(bannerWaterfall, WaterfallManager.AdType.BANNER, new WaterfallManager.WaterfallCallback() {
            @Override
            public void onProviderAttempt(String provider, int position, String appId, String placementId) {
                UniversalAdsLogger.logUserAction("waterfall_v3_attempt", "Attempting banner " + provider + " at position " + position + " with appId: " + appId + " placementId: " + placementId);
                
                AdProvider adProvider = providers.get(provider);
                if (adProvider != null) {
                    // A banner counts as successful when it loads, not when it is shown. The
                    // caller hears onBannerLoaded only after the manager has been told of the
                    // success.
                    AdLoadCallback loadCallback = new AdLoadCallback() {
                        @Override
                        public void onAdLoaded() {
                            waterfallManagerV3.onProviderResult(true, null);
                            if (callback != null) callback.onBannerLoaded();
                        }
                        
                        @Override
                        public void onAdLoadFailed(String error) {
                            waterfallManagerV3.onProviderResult(false, error);
                        }
                        
                        @Override
                        public void onAdClicked() {
                            if (callback != null) callback.onBannerClicked();
                        }
                    };
                    
                    // The provider places the banner in the given container; the activity itself
                    // is not passed to loadBanner.
                    adProvider.loadBanner(placementId, container, loadCallback);
                } else {
                    waterfallManagerV3.onProviderResult(false, "Provider not available");
                }
            }
            
            @Override
            public void onProviderSuccess(String provider, int position) {
                UniversalAdsLogger.logUserAction("waterfall_v3_success", "Successfully loaded banner from " + provider);
            }
            
            @Override
            public void onProviderFailure(String provider, int position, String error) {
                UniversalAdsLogger.logUserAction("waterfall_v3_failure", "Banner provider " + provider + " failed: " + error);
            }
            
            @Override
            public void onWaterfallComplete(boolean success) {
                UniversalAdsLogger.logUserAction("waterfall_v3_complete", "Banner waterfall completed - Success: " + success);
                if (!success && callback != null) {
                    callback.onBannerLoadFailed("All providers failed");
                }
            }
            
            @Override
            public void onWaterfallTimeout() {
                UniversalAdsLogger.logUserAction("waterfall_v3_timeout", "Banner waterfall timed out");
                if (callback != null) {
                    callback.onBannerLoadFailed("Waterfall timeout");
                }
            }
        }, 60000); // 60 segundos timeout para banners
    }
    
    /**
     * Carrega e mostra banner simples (sem callback detalhado)
     */
    public void loadAndShowBanner(Activity activity, ViewGroup container) {
        loadAndShowBanner(activity, container, null);
    }
    
    /**
     * Extrai appId/appKey de um provedor específico baseado na configuração do waterfall
     * Este método é usado como fallback quando um provedor não está na lista de "providers" 
     * mas está presente na configuração "waterfalls"
     */
    private String extractAppKeyFromWaterfall(String providerName) {
        // Scans the v3 waterfalls in a fixed order — interstitial, rewarded, then banner — and
        // returns the app_id of the first entry for the named provider that has a non-empty
        // app_id. Non-v3 configurations, no match or any exception give null.
        if (configuration == null || !configuration.isVersion3()) {
            return null;
        }
        
        try {
            // Verificar em cada tipo de waterfall (interstitial, rewarded, banner)
            // Para ironsource, o appId no waterfall pode ser usado como appKey
            
            // Verificar interstitial waterfall
            List<UniversalAdsConfigResponse.WaterfallEntry> interstitialWaterfall = configuration.getInterstitialWaterfall();
            if (interstitialWaterfall != null) {
                for (UniversalAdsConfigResponse.WaterfallEntry entry : interstitialWaterfall) {
                    if (providerName.equals(entry.getProvider()) && entry.getAppId() != null && !entry.getAppId().isEmpty()) {
                        return entry.getAppId();
                    }
                }
            }
            
            // Verificar rewarded waterfall
            List<UniversalAdsConfigResponse.WaterfallEntry> rewardedWaterfall = configuration.getRewardedWaterfall();
            if (rewardedWaterfall != null) {
                for (UniversalAdsConfigResponse.WaterfallEntry entry : rewardedWaterfall) {
                    if (providerName.equals(entry.getProvider()) && entry.getAppId() != null && !entry.getAppId().isEmpty()) {
                        return entry.getAppId();
                    }
                }
            }
            
            // Verificar banner waterfall
            List<UniversalAdsConfigResponse.WaterfallEntry> bannerWaterfall = configuration.getBannerWaterfall();
            if (bannerWaterfall != null) {
                for (UniversalAdsConfigResponse.WaterfallEntry entry : bannerWaterfall) {
                    if (providerName.equals(entry.getProvider()) && entry.getAppId() != null && !entry.getAppId().isEmpty()) {
                        return entry.getAppId();
                    }
                }
            }
            
        } catch (Exception e) {
            UniversalAdsLogger.logError("Extract app key from waterfall", e.getMessage(), e);
        }
        
        return null;
    }
    
    /**
     * Classe interna legacy para compatibility
     */
    private static class LegacyWaterfallManager {
        /**
         * Both fields point to the outer manager's objects and are never reassigned.
         */
        private Map<String, AdProvider> providers;
        private AdConfiguration configuration;
        
        public LegacyWaterfallManager(Map<String, AdProvider> providers, AdConfiguration configuration) {
            this.providers = providers;
            this.configuration = configuration;
        }
        
        public void showInterstitialWithWaterfall(Activity activity, AdShowCallback finalCallback) {
            // The order is rebuilt on every request, so providers added to the shared map later
            // are included.
            List<String> waterfall = buildWaterfall();
            if (waterfall.isEmpty()) {
                UniversalAdsLogger.logWaterfallFailed("interstitial", 0);
                if (finalCallback != null) {
                    finalCallback.onAdShowFailed("No providers available");
                }
                return;
            }
            
            UniversalAdsLogger.logWaterfallStart(waterfall.toArray(new String[0]), "interstitial");
            // The recursion starts at index 0 and advances one provider at a time until one shows
            // or the list runs out.
            showInterstitialRecursive(activity, waterfall, 0, finalCallback);
        }
        
        public void showRewardedVideoWithWaterfall(Activity activity, AdShowCallback finalCallback) {
            List<String> waterfall = buildWaterfall();
            if (waterfall.isEmpty()) {
                UniversalAdsLogger.logWaterfallFailed("rewarded", 0);
                if (finalCallback != null) {
                    finalCallback.onAdShowFailed("No providers available");
                }
                return;
            }
            
            UniversalAdsLogger.logWaterfallStart(waterfall.toArray(new String[0]), "rewarded");
            showRewardedRecursive(activity, waterfall, 0, finalCallback);
        }
        
        /**
         * Providers that are missing or not ready are skipped synchronously by recursing right
         * away. A provider that starts a show and then fails moves on from its callback. At most
         * one step per list entry is taken before the final failure is reported.
         */
        private void showInterstitialRecursive(Activity activity, List<String> waterfall, int currentIndex, AdShowCallback finalCallback) {
            if (currentIndex >= waterfall.size()) {
                UniversalAdsLogger.logWaterfallFailed("interstitial", currentIndex);
                if (finalCallback != null) {
                    finalCallback.onAdShowFailed("All providers in waterfall failed");
                }
                return;
            }
            
            String providerName = waterfall.get(currentIndex);
            AdProvider provider = providers.get(providerName);
            
            // Readiness is checked with an empty placement id, matching the empty id passed to
            // showInterstitial below.
            if (provider == null || !provider.isInterstitialReady("")) {
                if (currentIndex + 1 < waterfall.size()) {
                    UniversalAdsLogger.logWaterfallNext(providerName, waterfall.get(currentIndex + 1), currentIndex + 1);
                }
                showInterstitialRecursive(activity, waterfall, currentIndex + 1, finalCallback);
                return;
            }
            
            // Shown, closed and clicked events are forwarded to the final callback. A show failure
            // instead continues with the next provider, and the caller hears only the final
            // failure.
            provider.showInterstitial(activity, "", new AdShowCallback() {
                @Override
                public void onAdShown() {
                    if (finalCallback != null) {
                        finalCallback.onAdShown();
                    }
                }
                
                @Override
                public void onAdShowFailed(String error) {
                    if (currentIndex + 1 < waterfall.size()) {
                        UniversalAdsLogger.logWaterfallNext(providerName, waterfall.get(currentIndex + 1), currentIndex + 1);
                    }
                    showInterstitialRecursive(activity, waterfall, currentIndex + 1, finalCallback);
                }
                
                @Override
                public void onAdClosed() {
                    if (finalCallback != null) {
                        finalCallback.onAdClosed();
                    }
                }
                
                @Override
                public void onAdClicked() {
                    if (finalCallback != null) {
                        finalCallback.onAdClicked();
                    }
                }
                
                @Override
                public void onAdRewarded() {
                    // Do nothing for interstitials
                }
            });
        }
        
        private void showRewardedRecursive(Activity activity, List<String> waterfall, int currentIndex, AdShowCallback finalCallback) {
            if (currentIndex >= waterfall.size()) {
                UniversalAdsLogger.logWaterfallFailed("rewarded", currentIndex);
                if (finalCallback != null) {
                    finalCallback.onAdShowFailed("All providers in waterfall failed");
                }
                return;
            }
            
            String providerName = waterfall.get(currentIndex);
            AdProvider provider = providers.get(providerName);
            
            if (provider == null || !provider.isRewardedVideoReady("")) {
                if (currentIndex + 1 < waterfall.size()) {
                    UniversalAdsLogger.logWaterfallNext(providerName, waterfall.get(currentIndex + 1), currentIndex + 1);
                }
                showRewardedRecursive(activity, waterfall, currentIndex + 1, finalCallback);
                return;
            }
            
            // Here the caller's callback is handed straight to the provider. Whatever the provider
            // reports, including a failure, goes directly to the caller, and the waterfall stops
            // at this provider.
            provider.showRewardedVideo(activity, "", finalCallback);
        }
        
        /**
         * Example: with primary "pangle", fallback "unity" and providers {pangle, unity, wortise},
         * the order is [pangle, unity, wortise]. A primary or fallback that is not an exact key in
         * the map is skipped here and can only appear through the loop, in the map's unspecified
         * HashMap order.
         */
        private List<String> buildWaterfall() {
            List<String> waterfall = new ArrayList<>();
            
            String primaryProvider = configuration.getPrimaryProvider();
            if (primaryProvider != null && !primaryProvider.isEmpty() && providers.containsKey(primaryProvider)) {
                waterfall.add(primaryProvider);
            }
            
            String fallbackProvider = configuration.getFallbackProvider();
            if (fallbackProvider != null && !fallbackProvider.isEmpty() && providers.containsKey(fallbackProvider) 
                && !fallbackProvider.equals(primaryProvider)) {
                waterfall.add(fallbackProvider);
            }
            
            // This adds every remaining registered provider once, so the list always contains each
            // key in the map exactly once.
            for (String providerName : providers.keySet()) {
                if (!waterfall.contains(providerName)) {
                    waterfall.add(providerName);
                }
            }
            
            return waterfall;
        }
        
        /**
         * Carrega banner usando estratégia de waterfall
         */
        public void loadBannerWithWaterfall(Activity activity, ViewGroup container, BannerLoadCallback finalCallback) {
            // Banner counterpart of the interstitial entry point. An empty provider map gives an
            // immediate onBannerLoadFailed.
            List<String> waterfall = buildBannerWaterfall();
            if (waterfall.isEmpty()) {
                UniversalAdsLogger.logWaterfallFailed("banner", 0);
                if (finalCallback != null) {
                    finalCallback.onBannerLoadFailed("No providers available");
                }
                return;
            }
            
            UniversalAdsLogger.logWaterfallStart(waterfall.toArray(new String[0]), "banner");
            loadBannerRecursive(activity, container, waterfall, 0, finalCallback);
        }
        
        /**
         * Constrói waterfall específico para banners
         */
        private List<String> buildBannerWaterfall() {
            // Built with the same primary, fallback, then remaining rule as buildWaterfall, plus
            // logging of each choice.
            List<String> waterfall = new ArrayList<>();
            
            // Priorizar provedor primário
            String primaryProvider = configuration.getPrimaryProvider();
            if (primaryProvider != null && !primaryProvider.isEmpty() && providers.containsKey(primaryProvider)) {
                waterfall.add(primaryProvider);
                UniversalAdsLogger.logUserAction("banner_waterfall_primary", "Primary provider for banners: " + primaryProvider);
            }
            
            // Adicionar provedor de fallback
            String fallbackProvider = configuration.getFallbackProvider();
            if (fallbackProvider != null && !fallbackProvider.isEmpty() && providers.containsKey(fallbackProvider) 
                && !fallbackProvider.equals(primaryProvider)) {
                waterfall.add(fallbackProvider);
                UniversalAdsLogger.logUserAction("banner_waterfall_fallback", "Fallback provider for banners: " + fallbackProvider);
            }
            
            // Adicionar outros provedores disponíveis
            for (String providerName : providers.keySet()) {
                if (!waterfall.contains(providerName)) {
                    waterfall.add(providerName);
                }
            }
            
            UniversalAdsLogger.logUserAction("banner_waterfall_built", "Banner waterfall: " + waterfall.toString());
            return waterfall;
        }
        
        /**
         * Carrega banner recursivamente usando waterfall
         */
        private void loadBannerRecursive(Activity activity, ViewGroup container, List<String> waterfall, int currentIndex, BannerLoadCallback finalCallback) {
            // Reaching the end of the list means every provider either was missing or reported a
            // load failure.
            if (currentIndex >= waterfall.size()) {
                UniversalAdsLogger.logWaterfallFailed("banner", currentIndex);
                if (finalCallback != null) {
                    finalCallback.onBannerLoadFailed("All providers in waterfall failed");
                }
                return;
            }
            
            String providerName = waterfall.get(currentIndex);
            AdProvider provider = providers.get(providerName);
            
            // Banners skip only missing providers. No readiness check happens before loading,
            // unlike the interstitial and rewarded paths.
            if (provider == null) {
                if (currentIndex + 1 < waterfall.size()) {
                    UniversalAdsLogger.logWaterfallNext(providerName, waterfall.get(currentIndex + 1), currentIndex + 1);
                }
                loadBannerRecursive(activity, container, waterfall, currentIndex + 1, finalCallback);
                return;
            }
            
            // Tentar carregar banner com o provedor atual
            provider.loadBanner("", container, new AdLoadCallback() {
                @Override
                public void onAdLoaded() {
                    UniversalAdsLogger.logUserAction("banner_loaded", "Banner loaded successfully with " + providerName);
                    if (finalCallback != null) {
                        finalCallback.onBannerLoaded();
                    }
                }
                
                @Override
                public void onAdLoadFailed(String error) {
                    UniversalAdsLogger.logError("Banner load", providerName + " failed: " + error, null);
                    if (currentIndex + 1 < waterfall.size()) {
                        UniversalAdsLogger.logWaterfallNext(providerName, waterfall.get(currentIndex + 1), currentIndex + 1);
                    }
                    loadBannerRecursive(activity, container, waterfall, currentIndex + 1, finalCallback);
                }
                
                @Override
                public void onAdClicked() {
                    UniversalAdsLogger.logUserAction("banner_clicked", "Banner clicked with " + providerName);
                    if (finalCallback != null) {
                        finalCallback.onBannerClicked();
                    }
                }
            });
        }
    }
}
