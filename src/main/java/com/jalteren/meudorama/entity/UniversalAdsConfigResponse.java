/*
 * Holds a remote ad configuration read by Gson: global switches and timing numbers, optional
 * per-format waterfalls, one block of identifiers per ad network, and metadata including an error
 * string. The class has getters and no setters, so its values come from deserialization.
 * isVersion3 tells whether the waterfall lists are present. Each WaterfallEntry names a provider
 * and carries its own timing, weight and ids, and getRandomDelaySeconds picks a delay within that
 * entry's bounds. The network blocks share one shape of string ids, except the Appodeal block,
 * which pairs an app key with per-format switches.
 */
package com.jalteren.meudorama.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Universal Ads Configuration Response
 *
 * Holds the global ad settings, the waterfalls and the configuration of each ad provider.
 */
public class UniversalAdsConfigResponse {

    // Core configuration fields
    @SerializedName("enabled")
    private boolean enabled;

    /**
     * Provider names are kept as plain strings exactly as received; nothing here checks them
     * against the network blocks below.
     */
    @SerializedName("primary_ad_provider")
    private String primaryAdProvider;

    @SerializedName("fallback_ad_provider")
    private String fallbackAdProvider;

    /**
     * Primitive booleans and ints in this class read false or 0 when their key is missing from the
     * JSON.
     */
    @SerializedName("auto_fallback_enabled")
    private boolean autoFallbackEnabled;

    /**
     * This number is passed through unchanged; this class does not convert it or fix its unit.
     */
    @SerializedName("ad_loading_timeout")
    private int adLoadingTimeout;

    @SerializedName("click_count")
    private int clickCount;

    @SerializedName("ad_cycle_enabled")
    private boolean adCycleEnabled;

    // Waterfall configuration for v3.0
    @SerializedName("waterfalls")
    private Waterfalls waterfalls;

    // All provider configurations
    @SerializedName("ironsource")
    private IronSourceConfig ironSource;

    /**
     * Each network block is null when its key is absent, so callers must check before reading ids
     * from it.
     */
    @SerializedName("unity")
    private UnityConfig unity;

    @SerializedName("startio")
    private StartIoConfig startIo;

    @SerializedName("pangle")
    private PangleConfig pangle;

    @SerializedName("appodeal")
    private AppodealConfig appodeal;

    @SerializedName("wortise")
    private WortiseConfig wortise;

    @SerializedName("applovin")
    private AppLovinConfig appLovin;

    // Metadata
    @SerializedName("timestamp")
    private String timestamp;

    /**
     * isVersion3 compares this as text, so only the exact string "3.0" matches.
     */
    @SerializedName("version")
    private String version;

    /**
     * This is stored alongside the other fields; nothing here clears or ignores them when it is
     * set.
     */
    @SerializedName("error")
    private String error;

    // ==================== GETTERS ====================

    public boolean isEnabled() {
        return enabled;
    }

    public String getPrimaryAdProvider() {
        return primaryAdProvider;
    }

    public String getFallbackAdProvider() {
        return fallbackAdProvider;
    }

    public boolean isAutoFallbackEnabled() {
        return autoFallbackEnabled;
    }

    public int getAdLoadingTimeout() {
        return adLoadingTimeout;
    }

    public int getClickCount() {
        return clickCount;
    }

    public boolean isAdCycleEnabled() {
        return adCycleEnabled;
    }

    public Waterfalls getWaterfalls() {
        return waterfalls;
    }

    public IronSourceConfig getIronSource() {
        return ironSource;
    }

    public UnityConfig getUnity() {
        return unity;
    }

    public StartIoConfig getStartIo() {
        return startIo;
    }

    public PangleConfig getPangle() {
        return pangle;
    }

    public AppodealConfig getAppodeal() {
        return appodeal;
    }

    public WortiseConfig getWortise() {
        return wortise;
    }

    public AppLovinConfig getAppLovin() {
        return appLovin;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return version;
    }

    public String getError() {
        return error;
    }

    /**
     * Check if this response is from version 3.0 with waterfalls
     */
    public boolean isVersion3() {
        // Both conditions must hold. For example, version "3.0" without a waterfalls key gives
        // false, and "3.0.0" with waterfalls also gives false. The lists inside may still be null
        // or empty.
        return "3.0".equals(version) && waterfalls != null;
    }

    // ==================== INNER CLASSES ====================

    /**
     * Waterfall configuration for version 3.0
     */
    public static class Waterfalls {
        /**
         * Each list is null when its key is missing. Entries keep the JSON array order, because
         * nothing here sorts them.
         */
        @SerializedName("interstitial")
        private List<WaterfallEntry> interstitial;

        @SerializedName("rewarded")
        private List<WaterfallEntry> rewarded;

        @SerializedName("banner")
        private List<WaterfallEntry> banner;

        public List<WaterfallEntry> getInterstitial() {
            return interstitial;
        }

        public List<WaterfallEntry> getRewarded() {
            return rewarded;
        }

        public List<WaterfallEntry> getBanner() {
            return banner;
        }
    }

    /**
     * Individual entry in a waterfall
     */
    public static class WaterfallEntry {
        /**
         * The position is stored as received; this class neither sorts entries by it nor rejects
         * duplicates.
         */
        @SerializedName("position")
        private int position;

        @SerializedName("provider")
        private String provider;

        @SerializedName("min_delay_seconds")
        private int minDelaySeconds;

        /**
         * This is the upper bound for getRandomDelaySeconds; if it is not above the minimum, the
         * minimum alone is used.
         */
        @SerializedName("max_delay_seconds")
        private int maxDelaySeconds;

        @SerializedName("click_count")
        private int clickCount;

        /**
         * The weight is held as sent, with no normalization across the entries of a list.
         */
        @SerializedName("priority_weight")
        private int priorityWeight;

        @SerializedName("retry_on_failure")
        private boolean retryOnFailure;

        /**
         * These ids belong to the entry itself, separately from the network blocks, and may be
         * null.
         */
        @SerializedName("app_id")
        private String appId;

        @SerializedName("placement_id")
        private String placementId;

        /**
         * Gson binds this field through the "is_enabled" key, so the field name does not affect
         * parsing; a missing key gives false.
         */
        @SerializedName("is_enabled")
        private boolean isEnabled;

        // ========== GETTERS ==========

        public String getProvider() {
            return provider;
        }

        public int getPosition() {
            return position;
        }

        public int getMinDelaySeconds() {
            return minDelaySeconds;
        }

        public int getMaxDelaySeconds() {
            return maxDelaySeconds;
        }

        public int getClickCount() {
            return clickCount;
        }

        public int getPriorityWeight() {
            return priorityWeight;
        }

        public boolean isRetryOnFailure() {
            return retryOnFailure;
        }

        public String getAppId() {
            return appId;
        }

        public String getPlacementId() {
            return placementId;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        /**
         * Get a random delay between minDelaySeconds and maxDelaySeconds
         *
         * @return Random delay in seconds
         */
        public int getRandomDelaySeconds() {
            // These locals shadow the fields, and their values come through the getters.
            int minDelaySeconds = getMinDelaySeconds();
            int maxDelaySeconds = getMaxDelaySeconds();
            // Equal or inverted bounds skip the random draw; for example, min 10 and max 3 returns
            // 10.
            if (minDelaySeconds >= maxDelaySeconds) {
                return minDelaySeconds;
            }
            int range = maxDelaySeconds - minDelaySeconds;
            // Adding 1 makes the upper bound reachable. With min 5 and max 10, the range is 5,
            // Math.random()*6 falls in [0,6) and truncates to 0..5, giving 5..10 inclusive.
            return minDelaySeconds + (int)(Math.random() * (range + 1));
        }
    }

    /**
     * Identifies this network by an app key plus one id per ad format; each id is null when
     * absent.
     */
    public static class IronSourceConfig {
        @SerializedName("app_key")
        private String appKey;

        @SerializedName("interstitial_id")
        private String interstitialId;

        @SerializedName("rewarded_id")
        private String rewardedId;

        @SerializedName("banner_id")
        private String bannerId;

        public String getAppKey() {
            return appKey;
        }

        public String getInterstitialId() {
            return interstitialId;
        }

        public String getRewardedId() {
            return rewardedId;
        }

        public String getBannerId() {
            return bannerId;
        }
    }

    /**
     * This block has the same per-format layout, but its top identifier comes from "game_id".
     */
    public static class UnityConfig {
        @SerializedName("game_id")
        private String gameId;

        @SerializedName("interstitial_id")
        private String interstitialId;

        @SerializedName("rewarded_id")
        private String rewardedId;

        @SerializedName("banner_id")
        private String bannerId;

        public String getGameId() {
            return gameId;
        }

        public String getInterstitialId() {
            return interstitialId;
        }

        public String getRewardedId() {
            return rewardedId;
        }

        public String getBannerId() {
            return bannerId;
        }
    }

    /**
     * This block has the same per-format layout, with the top identifier read from "app_id".
     */
    public static class StartIoConfig {
        @SerializedName("app_id")
        private String appId;

        @SerializedName("interstitial_id")
        private String interstitialId;

        @SerializedName("rewarded_id")
        private String rewardedId;

        @SerializedName("banner_id")
        private String bannerId;

        public String getAppId() {
            return appId;
        }

        public String getInterstitialId() {
            return interstitialId;
        }

        public String getRewardedId() {
            return rewardedId;
        }

        public String getBannerId() {
            return bannerId;
        }
    }

    /**
     * This block has the same layout as the others, keyed by "app_id" and one id per format.
     */
    public static class PangleConfig {
        @SerializedName("app_id")
        private String appId;

        @SerializedName("interstitial_id")
        private String interstitialId;

        @SerializedName("rewarded_id")
        private String rewardedId;

        @SerializedName("banner_id")
        private String bannerId;

        public String getAppId() {
            return appId;
        }

        public String getInterstitialId() {
            return interstitialId;
        }

        public String getRewardedId() {
            return rewardedId;
        }

        public String getBannerId() {
            return bannerId;
        }
    }

    /**
     * Unlike the other blocks, this one carries no per-format ids: only an app key and three
     * switches, each false when absent.
     */
    public static class AppodealConfig {
        @SerializedName("app_key")
        private String appKey;

        @SerializedName("interstitial_enabled")
        private boolean interstitialEnabled;

        @SerializedName("rewarded_enabled")
        private boolean rewardedEnabled;

        @SerializedName("banner_enabled")
        private boolean bannerEnabled;

        public String getAppKey() {
            return appKey;
        }

        public boolean isInterstitialEnabled() {
            return interstitialEnabled;
        }

        public boolean isRewardedEnabled() {
            return rewardedEnabled;
        }

        public boolean isBannerEnabled() {
            return bannerEnabled;
        }
    }

    /**
     * This block has the same per-format layout again, keyed by "app_id".
     */
    public static class WortiseConfig {
        @SerializedName("app_id")
        private String appId;

        @SerializedName("interstitial_id")
        private String interstitialId;

        @SerializedName("rewarded_id")
        private String rewardedId;

        @SerializedName("banner_id")
        private String bannerId;

        public String getAppId() {
            return appId;
        }

        public String getInterstitialId() {
            return interstitialId;
        }

        public String getRewardedId() {
            return rewardedId;
        }

        public String getBannerId() {
            return bannerId;
        }
    }

    // AppLovin configuration
    public static class AppLovinConfig {
        /**
         * The top identifier here comes from "sdk_key" rather than an app id or key.
         */
        @SerializedName("sdk_key")
        private String sdkKey;

        @SerializedName("interstitial_id")
        private String interstitialId;

        @SerializedName("rewarded_id")
        private String rewardedId;

        @SerializedName("banner_id")
        private String bannerId;

        public String getSdkKey() {
            return sdkKey;
        }

        public String getInterstitialId() {
            return interstitialId;
        }

        public String getRewardedId() {
            return rewardedId;
        }

        public String getBannerId() {
            return bannerId;
        }
    }
}
