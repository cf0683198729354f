/*
 * Builds an ad setup object from a JSON config response. fromApiResponse reads the top-level flags
 * and a version string. When the version is exactly "3.0", it copies the per-type waterfall arrays
 * into lists of SimpleWaterfallEntry. It then turns each known provider block into a
 * ProviderConfig stored in a map by name. Parsing never throws: each step catches its own
 * exceptions, so a bad field leaves the remaining values at the constructor defaults. Callers then
 * ask for waterfalls by ad type and for provider state by name.
 */
package com.jalteren.meudorama.Utils.ads;

import com.jalteren.meudorama.entity.UniversalAdsConfigResponse;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuração centralizada para o sistema Universal Ads
 * Suporta configuração da API v3.0 com waterfall de múltiplos provedores
 */
public class AdConfiguration {

    /**
     * Master switch read from the "enabled" key; it stays false unless the response sets it.
     */
    private boolean universalAdsEnabled;
    /**
     * Defaults to the "ironsource" key string when the response gives no primary provider.
     */
    private String primaryProvider;
    /**
     * An empty string means no fallback provider was supplied.
     */
    private String fallbackProvider;
    private boolean autoFallbackEnabled;
    /**
     * Read from "ad_loading_timeout" with a default of 10000; the unit is left to the code that
     * consumes it.
     */
    private int adLoadingTimeout;
    /**
     * Top-level click count from "click_count", default 1; each waterfall entry also carries its
     * own click count.
     */
    private int universalAdsClickCount;
    private boolean adCycleEnabled;
    // Mapa para armazenar configurações de cada provedor
    private Map<String, ProviderConfig> providerConfigs;
    /**
     * Only the exact text "3.0" turns on waterfall parsing; any other value, including a missing
     * key, takes the legacy path.
     */
    private String apiVersion; // "2.0" ou "3.0"

    // Propriedades para configuração do waterfall da API v3.0
    private Map<String, List<UniversalAdsConfigResponse.WaterfallEntry>> waterfalls;

    /**
     * Verifica se esta é uma configuração v3.0
     */
    public boolean isVersion3() {
        // Exact string match, so "3" or "3.00" are not treated as version 3.
        return "3.0".equals(apiVersion);
    }

    /**
     * These defaults match the fallbacks used in fromApiResponse, so a config whose parsing fails
     * early looks the same as one built here. Both maps start empty and non-null, so the getters
     * never see a null map.
     */
    public AdConfiguration() {
        this.universalAdsEnabled = false;
        this.primaryProvider = "ironsource";
        this.fallbackProvider = "";
        this.autoFallbackEnabled = true;
        this.adLoadingTimeout = 10000;
        this.universalAdsClickCount = 1; // Default: 1 clique para mostrar anúncio
        this.adCycleEnabled = false; // Default: Ciclo de Anúncios desativado
        this.apiVersion = "2.0"; // Default version
        this.providerConfigs = new HashMap<>();
        this.waterfalls = new HashMap<>();
    }

    /**
     * Obtém o waterfall de interstitial ads
     */
    public List<UniversalAdsConfigResponse.WaterfallEntry> getInterstitialWaterfall() {
        // Returns null when no interstitial array was parsed (legacy version, missing key or a
        // parse error), but an empty list when the array exists with no usable entries; callers
        // must handle both cases.
        return waterfalls.get("interstitial");
    }

    /**
     * Obtém o waterfall de rewarded ads
     */
    public List<UniversalAdsConfigResponse.WaterfallEntry> getRewardedWaterfall() {
        // Same null-versus-empty rule as the interstitial getter.
        return waterfalls.get("rewarded");
    }

    /**
     * Obtém o waterfall de banner ads
     */
    public List<UniversalAdsConfigResponse.WaterfallEntry> getBannerWaterfall() {
        // Same null-versus-empty rule as the interstitial getter.
        return waterfalls.get("banner");
    }

    /**
     * Obtém todos os waterfalls
     */
    public Map<String, List<UniversalAdsConfigResponse.WaterfallEntry>> getWaterfalls() {
        // Hands out the live map, so changes made by the caller alter this configuration; the keys
        // are the three type names used by parseWaterfalls.
        return waterfalls;
    }

    /** Cria configuração a partir da resposta da API */
    public static AdConfiguration fromApiResponse(JSONObject apiResponse) {
        // Starts from defaults, so every field the response lacks, or that comes after a failure,
        // keeps its default value.
        AdConfiguration config = new AdConfiguration();

        // Log da entrada da API para debug
        try {
            // The logger is found by class name through reflection, and its static method is
            // invoked with a null target. If the class or method is absent, the exception is
            // swallowed and parsing goes on.
            Class<?> loggerClass = Class.forName("com.jalteren.meudorama.Utils.UniversalAdsLogger");
            Method logMethod = loggerClass.getMethod("logUserAction", String.class, String.class);
            String jsonPreview = "JSON Keys: "
                    + apiResponse.keys().toString()
                    + ", Contains unity: "
                    + apiResponse.has("unity")
                    + ", Contains ironsource: "
                    + apiResponse.has("ironsource")
                    + ", Contains waterfalls: "
                    + apiResponse.has("waterfalls")
                    + ", Version: "
                    + apiResponse.optString("version", "unknown");
            logMethod.invoke(null, "fromapi_input_debug", jsonPreview);
            logMethod.invoke(null, "api_response_raw", "Full API Response: " + apiResponse.toString());
        } catch (Exception e) {
            // Ignorar erro de logging
        }

        // From here on, any exception jumps to the outer catch. Fields not yet read keep their
        // defaults and provider configs added so far stay in the map. For example, a null response
        // fails on the first optString, and the returned object equals a fresh default one.
        try {
            config.apiVersion = apiResponse.optString("version", "2.0");
            // Campos básicos do universal_ads
            config.universalAdsEnabled = apiResponse.optBoolean("enabled", false);
            config.primaryProvider = apiResponse.optString("primary_ad_provider", "ironsource");
            config.fallbackProvider = apiResponse.optString("fallback_ad_provider", "");
            config.autoFallbackEnabled = apiResponse.optBoolean("auto_fallback_enabled", true);
            config.adLoadingTimeout = apiResponse.optInt("ad_loading_timeout", 10000);
            // Stored as read: zero or negative counts are not rejected here.
            config.universalAdsClickCount = apiResponse.optInt("click_count", 1);
            // Ativa/desativa o ciclo de anúncios
            config.adCycleEnabled = apiResponse.optBoolean("ad_cycle_enabled", false);
            // The raw value is logged as text beside the parsed flag, with NOT_FOUND when the key
            // is missing, so what was sent can be compared with what was stored.
            logUserAction(
                    "ad_cycle_config_parsed",
                    "Ciclo de Anúncios configurado: "
                            + config.adCycleEnabled
                            + " | Valor na API: "
                            + apiResponse.optString("ad_cycle_enabled", "NOT_FOUND"));

            // Parse waterfalls para API v3.0
            if (config.isVersion3()) {
                // Waterfalls are parsed before the provider blocks, but the key lookup further
                // down reads the raw JSON again, so it does not depend on this call succeeding.
                parseWaterfalls(config, apiResponse);
                logUserAction("config_v3_detected", "Processing v3.0 configuration with waterfalls");
            } else {
                logUserAction("config_legacy_detected", "Processing legacy configuration");
            }

            // Configuração do IronSource

            JSONObject ironsource = apiResponse.optJSONObject("ironsource");
            // A provider block that is missing or not a JSON object adds no entry, so
            // getProviderConfig returns null for that name rather than a disabled config.
            if (ironsource != null) {
                ProviderConfig ironsourceConfig = new ProviderConfig("ironsource");
                // Prefers app_key and falls back to the shared appKey spelling only when the first
                // is empty after trimming.
                String appKey = ironsource.optString("app_key", "").trim();
                if (appKey.isEmpty()) {
                    appKey = ironsource.optString("appKey", "").trim(); // Fallback
                }

                // Se app_key estiver vazio e estivermos usando v3.0, tentar app_id dos waterfalls
                if (appKey.isEmpty() && config.isVersion3()) {
                    // Reuses the first non-empty app_id found for this provider in any waterfall,
                    // searched in the order interstitial, then rewarded, then banner.
                    String realAppId = extractAppIdFromWaterfall(apiResponse, "ironsource");
                    if (realAppId != null && !realAppId.isEmpty()) {
                        appKey = realAppId;
                        logUserAction("ironsource_waterfall_fallback", "Using app_id from waterfall as IronSource AppKey: " + "***");
                    }
                }

                ironsourceConfig.setAppKey(appKey);
                ironsourceConfig.setInterstitialId(ironsource.optString("interstitial_id", ""));
                ironsourceConfig.setRewardedId(ironsource.optString("rewarded_id", ""));
                ironsourceConfig.setBannerId(ironsource.optString("banner_id", ""));
                // A key counts only if it is non-empty and not the literal text "null", so a value
                // that reads back as that text is not taken as a key. The same rule is applied in
                // the blocks that follow.
                ironsourceConfig.setEnabled(!appKey.isEmpty() && !appKey.equals("null"));
                config.addProviderConfig(ironsourceConfig);

                // Log da configuração parseada

                try {
                    Class<?> loggerClass = Class.forName("com.jalteren.meudorama.Utils.UniversalAdsLogger");
                    Method logMethod = loggerClass.getMethod("logUserAction", String.class, String.class);
                    String configInfo =
                            "AppKey: '"
                                    + appKey
                                    + "', Length: "
                                    + appKey.length()
                                    + ", Enabled: "
                                    + ironsourceConfig.isEnabled();
                    logMethod.invoke(null, "ironsource_config_parse", configInfo);
                } catch (Exception e) {
                    // Ignorar erro de logging
                }

            }

            // Configuração do Unity
            JSONObject unity = apiResponse.optJSONObject("unity");
            if (unity != null) {
                ProviderConfig unityConfig = new ProviderConfig("unity");
                String gameId = unity.optString("game_id", "").trim();
                if (gameId.isEmpty()) {
                    gameId = unity.optString("appKey", "").trim(); // Fallback
                }
                unityConfig.setAppKey(gameId);
                unityConfig.setInterstitialId(unity.optString("interstitial_id", ""));
                unityConfig.setRewardedId(unity.optString("rewarded_id", ""));
                unityConfig.setBannerId(unity.optString("banner_id", ""));
                // Same enabled rule as above; the three ids are copied even when the block ends up
                // disabled.
                unityConfig.setEnabled(!gameId.isEmpty() && !gameId.equals("null"));
                config.addProviderConfig(unityConfig);

                // Log da configuração parseada
                try {
                    Class<?> loggerClass = Class.forName("com.jalteren.meudorama.Utils.UniversalAdsLogger");
                    Method logMethod = loggerClass.getMethod("logUserAction", String.class, String.class);
                    String configInfo =
                            "GameID: '"
                                    + gameId
                                    + "', Length: "
                                    + gameId.length()
                                    + ", Enabled: "
                                    + unityConfig.isEnabled();
                    logMethod.invoke(null, "unity_config_parse", configInfo);
                } catch (Exception e) {
                    // Ignorar erro de logging
                }
            }

            // Configuração do Start.io
            JSONObject startio = apiResponse.optJSONObject("startio");
            if (startio != null) {
                ProviderConfig startioConfig = new ProviderConfig("startio");
                // Same steps as the blocks above, reading app_id first and appKey second.
                String appId = startio.optString("app_id", "").trim();
                if (appId.isEmpty()) {
                    appId = startio.optString("appKey", "").trim(); // Fallback
                }
                startioConfig.setAppKey(appId);
                startioConfig.setInterstitialId(startio.optString("interstitial_id", ""));
                startioConfig.setRewardedId(startio.optString("rewarded_id", ""));
                startioConfig.setBannerId(startio.optString("banner_id", ""));
                startioConfig.setEnabled(!appId.isEmpty() && !appId.equals("null"));
                config.addProviderConfig(startioConfig);

                // Log da configuração parseada
                try {
                    Class<?> loggerClass = Class.forName("com.jalteren.meudorama.Utils.UniversalAdsLogger");
                    Method logMethod = loggerClass.getMethod("logUserAction", String.class, String.class);
                    String configInfo =
                            "AppID: '"
                                    + appId
                                    + "', Length: "
                                    + appId.length()
                                    + ", Enabled: "
                                    + startioConfig.isEnabled();
                    logMethod.invoke(null, "startio_config_parse", configInfo);
                } catch (Exception e) {
                    // Ignorar erro de logging
                }
            }

            // Configuração do Pangle
            JSONObject pangle = apiResponse.optJSONObject("pangle");
            if (pangle != null) {
                ProviderConfig pangleConfig = new ProviderConfig("pangle");
                // Same steps as the previous block: app_id first, then appKey.
                String appId = pangle.optString("app_id", "").trim();
                if (appId.isEmpty()) {
                    appId = pangle.optString("appKey", "").trim(); // Fallback
                }
                pangleConfig.setAppKey(appId);
                pangleConfig.setInterstitialId(pangle.optString("interstitial_id", ""));
                pangleConfig.setRewardedId(pangle.optString("rewarded_id", ""));
                pangleConfig.setBannerId(pangle.optString("banner_id", ""));
                pangleConfig.setEnabled(!appId.isEmpty() && !appId.equals("null"));
                config.addProviderConfig(pangleConfig);

                // Log da configuração parseada
                try {
                    Class<?> loggerClass = Class.forName("com.jalteren.meudorama.Utils.UniversalAdsLogger");
                    Method logMethod = loggerClass.getMethod("logUserAction", String.class, String.class);
                    String configInfo =
                            "AppID: '"
                                    + appId
                                    + "', Length: "
                                    + appId.length()
                                    + ", Enabled: "
                                    + pangleConfig.isEnabled();
                    logMethod.invoke(null, "pangle_config_parse", configInfo);
                } catch (Exception e) {
                    // Ignorar erro de logging
                }
            }

            // Configuração do Appodeal
            JSONObject appodeal = apiResponse.optJSONObject("appodeal");
            if (appodeal != null) {

                ProviderConfig appodealConfig = new ProviderConfig("appodeal");
                // Unlike the other blocks, the key is not trimmed and no interstitial, rewarded or
                // banner ids are set, so those getters return null for this provider.
                appodealConfig.setAppKey(appodeal.optString("app_key", ""));
                // Enabled needs a non-empty key and at least one of the three per-type flags. For
                // example, key "k" with only banner_enabled true gives enabled, while all three
                // flags false gives disabled even with a key.
                appodealConfig.setEnabled(
                        !appodealConfig.getAppKey().isEmpty()
                                && (appodeal.optBoolean("interstitial_enabled", false)
                                || appodeal.optBoolean("rewarded_enabled", false)
                                || appodeal.optBoolean("banner_enabled", false)));
                config.addProviderConfig(appodealConfig);

            }

            // Configuração do Wortise
            JSONObject wortise = apiResponse.optJSONObject("wortise");
            if (wortise != null) {
                ProviderConfig wortiseConfig = new ProviderConfig("wortise");
                // Only app_id is read here; there is no appKey fallback for this block.
                String appId = wortise.optString("app_id", "").trim();
                wortiseConfig.setAppKey(appId);
                wortiseConfig.setInterstitialId(wortise.optString("interstitial_id", ""));
                wortiseConfig.setRewardedId(wortise.optString("rewarded_id", ""));
                wortiseConfig.setBannerId(wortise.optString("banner_id", ""));
                wortiseConfig.setEnabled(!appId.isEmpty() && !appId.equals("null"));
                config.addProviderConfig(wortiseConfig);

            }

            // Configuração do AppLovin
            JSONObject applovin = apiResponse.optJSONObject("applovin");
            if (applovin != null) {
                ProviderConfig applovinConfig = new ProviderConfig("applovin");
                // Reads sdk_key first, then the shared appKey spelling.
                String sdkKey = applovin.optString("sdk_key", "").trim();
                if (sdkKey.isEmpty()) {
                    sdkKey = applovin.optString("appKey", "").trim(); // Fallback
                }
                applovinConfig.setAppKey(sdkKey);
                applovinConfig.setInterstitialId(applovin.optString("interstitial_id", ""));
                applovinConfig.setRewardedId(applovin.optString("rewarded_id", ""));
                applovinConfig.setBannerId(applovin.optString("banner_id", ""));
                applovinConfig.setEnabled(!sdkKey.isEmpty() && !sdkKey.equals("null"));
                config.addProviderConfig(applovinConfig);

                // Log da configuração parseada
                try {
                    Class<?> loggerClass = Class.forName("com.jalteren.meudorama.Utils.UniversalAdsLogger");
                    Method logMethod = loggerClass.getMethod("logUserAction", String.class, String.class);
                    String configInfo =
                            "SDK Key: '"
                                    + sdkKey
                                    + "', Length: "
                                    + sdkKey.length()
                                    + ", Enabled: "
                                    + applovinConfig.isEnabled();
                    logMethod.invoke(null, "applovin_config_parse", configInfo);
                } catch (Exception e) {
                    // Ignorar erro de logging
                }

            }

        } catch (Exception e) {
            // An error ends parsing of the remaining fields, but the partly filled config is still
            // returned, never null.
            e.printStackTrace();
        }

        return config;
    }

    /** Parse dos waterfalls para API v3.0 */
    private static void parseWaterfalls(AdConfiguration config, JSONObject apiResponse) {
        try {
            // A missing or non-object "waterfalls" entry leaves all three lists null rather than
            // empty.
            JSONObject waterfalls = apiResponse.optJSONObject("waterfalls");
            if (waterfalls == null) {
                return;
            }

            // Parse interstitial waterfall
            parseWaterfallType(config, waterfalls, "interstitial");

            // Parse rewarded waterfall
            parseWaterfallType(config, waterfalls, "rewarded");

            // Parse banner waterfall
            parseWaterfallType(config, waterfalls, "banner");

            // A count of 0 is shown both for a type that was absent and for one whose parse
            // failed.
            logUserAction(
                    "waterfalls_parsed",
                    "Parsed waterfalls - Interstitial: "
                            + (config.waterfalls.get("interstitial") != null
                            ? config.waterfalls.get("interstitial").size()
                            : 0)
                            + ", Rewarded: "
                            + (config.waterfalls.get("rewarded") != null
                            ? config.waterfalls.get("rewarded").size()
                            : 0)
                            + ", Banner: "
                            + (config.waterfalls.get("banner") != null
                            ? config.waterfalls.get("banner").size()
                            : 0));

        } catch (Exception e) {
            logUserAction("waterfall_parse_error", "Error parsing waterfalls: " + e.getMessage());
        }
    }

    /** Parse específico de um tipo de waterfall */
    private static void parseWaterfallType(
            AdConfiguration config, JSONObject waterfalls, String type) {
        try {
            // A type absent from the object is skipped without touching the map, so its getter
            // keeps returning null.
            JSONArray waterfallArray = waterfalls.optJSONArray(type);
            if (waterfallArray == null) {
                return;
            }

            List<UniversalAdsConfigResponse.WaterfallEntry> entries = new ArrayList<>();

            // Entries keep the JSON array order; the position field is stored but not used for
            // sorting here.
            for (int i = 0; i < waterfallArray.length(); i++) {
                // getJSONObject throws if an element is not an object, which abandons the whole
                // type. For example, an array holding one valid entry followed by the number 5
                // stores nothing for that type instead of a one-entry list.
                JSONObject entryJson = waterfallArray.getJSONObject(i);
                UniversalAdsConfigResponse.WaterfallEntry entry = parseWaterfallEntry(entryJson);
                if (entry != null) {
                    entries.add(entry);
                }
            }

            // The list is stored only after the whole array has been read, replacing any earlier
            // list for the same type.
            config.waterfalls.put(type, entries);
            logUserAction("waterfall_type_parsed", "Parsed " + type + " waterfall with " + entries.size() + " entries");

        } catch (Exception e) {
            logUserAction("waterfall_type_error", "Error parsing " + type + " waterfall: " + e.getMessage());
        }
    }

    /**
     * Cria um objeto WaterfallEntry a partir do JSON
     */
    private static UniversalAdsConfigResponse.WaterfallEntry parseWaterfallEntry(JSONObject json) {
        try {
            // Each missing field falls back to a default: empty strings, position and both delays
            // 0, click count 1, priority weight 5, and retry and enabled true. For example, an
            // entry holding only "provider" yields position 0, delays 0-0 and weight 5.
            String provider = json.optString("provider", "");
            int position = json.optInt("position", 0);
            int minDelay = json.optInt("min_delay_seconds", 0);
            int maxDelay = json.optInt("max_delay_seconds", 0);
            int clickCount = json.optInt("click_count", 1);
            int priorityWeight = json.optInt("priority_weight", 5);
            boolean retryOnFailure = json.optBoolean("retry_on_failure", true);
            String appId = json.optString("app_id", "");
            String placementId = json.optString("placement_id", "");
            boolean isEnabled = json.optBoolean("is_enabled", true);

            // Built as the private subclass, because these values can only be set through its
            // constructor.
            UniversalAdsConfigResponse.WaterfallEntry entry = new SimpleWaterfallEntry(
                    provider,
                    position,
                    minDelay,
                    maxDelay,
                    clickCount,
                    priorityWeight,
                    retryOnFailure,
                    appId,
                    placementId,
                    isEnabled);

            // Log de debug da entrada criada
            logUserAction("waterfall_entry_created",
                    "Created entry for provider: " + provider +
                            " at position: " + position +
                            " with delay: " + minDelay + "-" + maxDelay + "s" +
                            " appId: " + appId + " placementId: " + placementId);

            return entry;
        } catch (Exception e) {
            logUserAction("waterfall_entry_error", "Error creating WaterfallEntry: " + e.getMessage());
            // A null result tells parseWaterfallType to skip this element while keeping the
            // others.
            return null;
        }
    }

    /**
     * Shared logging path for the static parsers. It looks up the logger by name on every call and
     * swallows any failure, so logging can never stop parsing.
     */
    private static void logUserAction(String action, String details) {
        try {
            Class<?> loggerClass = Class.forName("com.jalteren.meudorama.Utils.UniversalAdsLogger");
            Method logMethod = loggerClass.getMethod("logUserAction", String.class, String.class);
            logMethod.invoke(null, action, details);
        } catch (Exception ignore) {
            // ignora erros de logging
        }
    }

    /** Adiciona configuração de um provedor */
    public void addProviderConfig(ProviderConfig config) {
        // Keys by getName, so a second config with the same name replaces the first. Each parsed
        // block uses a distinct name, which gives at most one config per provider.
        providerConfigs.put(config.getName(), config);
    }

    /** Obtém configuração de um provedor */
    public ProviderConfig getProviderConfig(String providerName) {
        return providerConfigs.get(providerName);
    }

    /** Verifica se um provedor está habilitado e configurado */
    public boolean isProviderEnabled(String providerName) {
        // The result depends only on the enabled flag; isValid is evaluated just for the log line
        // and does not affect it.
        ProviderConfig config = getProviderConfig(providerName);
        boolean enabled = (config != null && config.isEnabled());

        // Log para debugging
        try {
            Class<?> loggerClass = Class.forName("com.jalteren.meudorama.Utils.UniversalAdsLogger");
            Method logMethod = loggerClass.getMethod("logUserAction", String.class, String.class);
            // The key is masked as *** in this log. getAppKey is called without a null check, so a
            // config with no key set makes this throw inside the try, which only drops the log
            // line.
            String debugInfo =
                    "Provider: "
                            + providerName
                            + ", Config exists: "
                            + (config != null)
                            + ", Config enabled: "
                            + (config != null ? config.isEnabled() : "N/A")
                            + ", Config AppKey: "
                            + (config != null ? (config.getAppKey().isEmpty() ? "EMPTY" : "***") : "N/A")
                            + ", Config valid: "
                            + (config != null ? config.isValid() : "N/A")
                            + ", Result: "
                            + enabled;
            logMethod.invoke(null, "provider_enabled_check", debugInfo);
        } catch (Exception e) {
            // Ignorar erro de logging
        }

        return enabled;
    }

    /** Obtém a quantidade de provedores habilitados */
    public int getEnabledProviderCount() {
        int count = 0;
        // Counts configs with the enabled flag set, without applying the isValid check.
        for (ProviderConfig config : providerConfigs.values()) {
            if (config.isEnabled()) {
                count++;
            }
        }
        return count;
    }

    // Getters and Setters
    public boolean isUniversalAdsEnabled() {
        return universalAdsEnabled;
    }

    public void setUniversalAdsEnabled(boolean universalAdsEnabled) {
        this.universalAdsEnabled = universalAdsEnabled;
    }

    public String getPrimaryProvider() {
        return primaryProvider;
    }

    public void setPrimaryProvider(String primaryProvider) {
        this.primaryProvider = primaryProvider;
    }

    public String getFallbackProvider() {
        return fallbackProvider;
    }

    public void setFallbackProvider(String fallbackProvider) {
        this.fallbackProvider = fallbackProvider;
    }

    public boolean isAutoFallbackEnabled() {
        return autoFallbackEnabled;
    }

    public void setAutoFallbackEnabled(boolean autoFallbackEnabled) {
        this.autoFallbackEnabled = autoFallbackEnabled;
    }

    public int getAdLoadingTimeout() {
        return adLoadingTimeout;
    }

    public void setAdLoadingTimeout(int adLoadingTimeout) {
        this.adLoadingTimeout = adLoadingTimeout;
    }

    public int getUniversalAdsClickCount() {
        return universalAdsClickCount;
    }

    public void setUniversalAdsClickCount(int clickCount) {
        this.universalAdsClickCount = clickCount;
    }

    /**
     * Indica se o Ciclo de Anúncios está ativo.
     */
    public boolean isAdCycleEnabled() {
        return adCycleEnabled;
    }

    public void setAdCycleEnabled(boolean adCycleEnabled) {
        this.adCycleEnabled = adCycleEnabled;
    }

    public Map<String, ProviderConfig> getProviderConfigs() {
        return providerConfigs;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    @Override
    public String toString() {
        // providers counts every stored config, enabled or not, and waterfalls counts the ad types
        // present, not their entries; the ad cycle flag is not included.
        return "AdConfiguration{"
                + "enabled="
                + universalAdsEnabled
                + ", version="
                + apiVersion
                + ", primaryProvider='"
                + primaryProvider
                + '\''
                + ", fallbackProvider='"
                + fallbackProvider
                + '\''
                + ", autoFallback="
                + autoFallbackEnabled
                + ", timeout="
                + adLoadingTimeout
                + ", clickCount="
                + universalAdsClickCount
                + ", providers="
                + providerConfigs.size()
                + ", waterfalls="
                + (waterfalls != null ? waterfalls.size() : 0)
                + '}';
    }

    /**
     * Implementação concreta de WaterfallEntry que expõe apenas os getters necessários para o sistema
     */
    private static class SimpleWaterfallEntry extends UniversalAdsConfigResponse.WaterfallEntry {
        /**
         * All fields are final, so an entry cannot change once parsed.
         */
        private final String provider;
        private final int position;
        private final int minDelaySeconds;
        private final int maxDelaySeconds;
        private final int clickCount;
        private final int priorityWeight;
        private final boolean retryOnFailure;
        private final String appId;
        private final String placementId;
        private final boolean isEnabled;

        /**
         * Argument order must match the call in parseWaterfallEntry; several int parameters sit
         * next to each other, so swapping two of them would still compile.
         */
        SimpleWaterfallEntry(
                String provider,
                int position,
                int minDelaySeconds,
                int maxDelaySeconds,
                int clickCount,
                int priorityWeight,
                boolean retryOnFailure,
                String appId,
                String placementId,
                boolean isEnabled) {
            this.provider = provider;
            this.position = position;
            this.minDelaySeconds = minDelaySeconds;
            this.maxDelaySeconds = maxDelaySeconds;
            this.clickCount = clickCount;
            this.priorityWeight = priorityWeight;
            this.retryOnFailure = retryOnFailure;
            this.appId = appId;
            this.placementId = placementId;
            this.isEnabled = isEnabled;
        }

        @Override
        public String getProvider() {
            return provider;
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public int getMinDelaySeconds() {
            return minDelaySeconds;
        }

        @Override
        public int getMaxDelaySeconds() {
            return maxDelaySeconds;
        }

        @Override
        public int getClickCount() {
            return clickCount;
        }

        @Override
        public int getPriorityWeight() {
            return priorityWeight;
        }

        @Override
        public boolean isRetryOnFailure() {
            return retryOnFailure;
        }

        @Override
        public String getAppId() {
            return appId;
        }

        @Override
        public String getPlacementId() {
            return placementId;
        }

        @Override
        public boolean isEnabled() {
            return isEnabled;
        }
    }

    /** Extrai o app_id dos waterfalls para um provedor específico */
    private static String extractAppIdFromWaterfall(JSONObject apiResponse, String provider) {
        // Scans the raw JSON rather than config.waterfalls, so it works whether or not
        // parseWaterfalls ran or succeeded.
        try {
            JSONObject waterfalls = apiResponse.optJSONObject("waterfalls");
            if (waterfalls == null) {
                return null;
            }

            // Procurar em todos os tipos de waterfall
            String[] waterfallTypes = {"interstitial", "rewarded", "banner"};

            for (String type : waterfallTypes) {
                JSONArray waterfallArray = waterfalls.optJSONArray(type);
                if (waterfallArray == null) {
                    continue;
                }

                for (int i = 0; i < waterfallArray.length(); i++) {
                    JSONObject entry = waterfallArray.optJSONObject(i);
                    // Provider names must match exactly, case included. The entry's is_enabled
                    // flag is not checked, so a disabled entry can still supply the id.
                    if (entry != null && provider.equals(entry.optString("provider", ""))) {
                        String appId = entry.optString("app_id", "");
                        // Entries with an empty app_id are passed over and the scan continues. For
                        // example, an empty interstitial id followed by a rewarded id returns the
                        // rewarded one.
                        if (!appId.isEmpty()) {
                            return appId;
                        }
                    }
                }
            }

        } catch (Exception e) {
            logUserAction("extract_app_id_error", "Error extracting app_id for " + provider + ": " + e.getMessage());
        }

        // Null means nothing usable was found, either because no entry matched or because the
        // search failed.
        return null;
    }

    /** Configuração específica para um provedor de ads */
    public static class ProviderConfig {
        /**
         * Per-provider settings. appKey holds whichever identifier the provider's block supplied:
         * app_key, game_id, app_id or sdk_key.
         */
        private String name;
        private String appKey;
        private String bannerId;
        private String interstitialId;
        private String rewardedId;
        private boolean enabled;

        /**
         * Starts disabled, with the key and all ids null until the setters are called.
         */
        public ProviderConfig(String name) {
            this.name = name;
            this.enabled = false;
        }

        // Getters e Setters
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAppKey() {
            return appKey;
        }

        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        public String getBannerId() {
            return bannerId;
        }

        public void setBannerId(String bannerId) {
            this.bannerId = bannerId;
        }

        public String getInterstitialId() {
            return interstitialId;
        }

        public void setInterstitialId(String interstitialId) {
            this.interstitialId = interstitialId;
        }

        public String getRewardedId() {
            return rewardedId;
        }

        public void setRewardedId(String rewardedId) {
            this.rewardedId = rewardedId;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /** Verifica se o provedor tem configuração mínima válida */
        public boolean isValid() {
            // Stricter than the enabled flag alone: the key must also be non-null and non-blank
            // after trimming. For example, enabled with a key of two spaces is not valid.
            boolean valid =
                    enabled
                            && appKey != null
                            && !appKey.trim().isEmpty();

            try {
                Class<?> loggerClass = Class.forName("com.jalteren.meudorama.Utils.UniversalAdsLogger");
                Method logMethod = loggerClass.getMethod("logUserAction", String.class, String.class);
                String validationInfo =
                        "Provider: "
                                + name
                                + ", Enabled: "
                                + enabled
                                + ", AppKey null: "
                                + (appKey == null)
                                + ", AppKey empty: "
                                + (appKey != null ? appKey.trim().isEmpty() : "N/A")
                                + ", AppKey length: "
                                + (appKey != null ? appKey.length() : 0)
                                + ", Result: "
                                + valid;
                logMethod.invoke(null, "provider_valid_check", validationInfo);
            } catch (Exception e) {
                // Ignorar erro de logging
            }

            return valid;
        }
    }
}
