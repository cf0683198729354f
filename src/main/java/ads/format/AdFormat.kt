package ads.format

/**
 * Represents the type of ad.
 */
enum class AdFormat(val label: String) {

    /**
     * The ad is an app open ad.
     */
    APP_OPEN("app open"),

    /**
     * The ad is a banner ad.
     */
    BANNER("banner"),

    /**
     * The ad is an interstitial ad.
     */
    INTERSTITIAL("interstitial"),

    /**
     * The ad is a native ad.
     */
    NATIVE("native"),

    /**
     * The ad is a rewarded ad.
     */
    REWARDED("rewarded");

}
