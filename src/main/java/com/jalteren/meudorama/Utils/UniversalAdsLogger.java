/*
 * Writes one Android log line per ad-system event, all under the tag held in TAG, with the level
 * set by severity: debug for routine request, load, show, click and close events, info for
 * start-up, configuration and provider set-up, warning for load, show and waterfall failures, and
 * error for caught exceptions. Each method only concatenates its arguments into a fixed message,
 * so a null argument prints as "null", and no state is kept between calls.
 */
package com.jalteren.meudorama.Utils;

import android.util.Log;

import java.util.Arrays;

/**
 * Logcat lines of the universal ad system (manager, waterfall, providers), all under one tag.
 * Callers mask keys themselves; nothing here throws.
 */
public class UniversalAdsLogger {

    private static final String TAG = "UniversalAds";

    public static void logUserAction(String action, String details) {
        Log.d(TAG, action + ": " + details);
    }

    public static void logError(String where, String message, Exception e) {
        // Passing the exception as the last argument makes logcat print its stack trace after the
        // message.
        Log.e(TAG, "❌ " + where + ": " + message, e);
    }

    public static void logSystemInit(String systemName) {
        Log.i(TAG, "🚀 Init: " + systemName);
    }

    public static void logConfigurationLoaded(String source, int providerCount) {
        Log.i(TAG, "⚙️ Config from " + source + " - providers: " + providerCount);
    }

    public static void logWaterfallStart(String[] providers, String adType) {
        // Arrays.toString lists providers in array order, e.g. {"A", "B"} prints as "[A, B]".
        Log.d(TAG, "🌊 Waterfall " + adType + ": " + Arrays.toString(providers));
    }

    public static void logWaterfallNext(String fromProvider, String toProvider, int nextIndex) {
        // Example: logWaterfallNext("A", "B", 2) prints "🌊 A -> B (#2)".
        Log.d(TAG, "🌊 " + fromProvider + " -> " + toProvider + " (#" + nextIndex + ")");
    }

    public static void logWaterfallFailed(String adType, int index) {
        Log.w(TAG, "🌊 Waterfall " + adType + " failed at #" + index);
    }

    public static void logProviderInit(String provider, String info, boolean success) {
        // The success flag only picks the check or cross mark; the level stays info either way.
        Log.i(TAG, (success ? "✅ " : "❌ ") + provider + " init: " + info);
    }

    public static void logAdRequest(String provider, String adType, String placementId) {
        Log.d(TAG, provider + " " + adType + " request: " + placementId);
    }

    /**
     * loadMs is printed as given; the caller measures it.
     */
    public static void logAdLoaded(String provider, String adType, long loadMs) {
        Log.d(TAG, provider + " " + adType + " loaded in " + loadMs + "ms");
    }

    public static void logAdLoadFailed(String provider, String adType, String error) {
        Log.w(TAG, provider + " " + adType + " load failed: " + error);
    }

    public static void logAdShown(String provider, String adType) {
        Log.d(TAG, provider + " " + adType + " shown");
    }

    public static void logAdShowFailed(String provider, String adType, String error) {
        Log.w(TAG, provider + " " + adType + " show failed: " + error);
    }

    public static void logAdClicked(String provider, String adType) {
        Log.d(TAG, provider + " " + adType + " clicked");
    }

    public static void logAdClosed(String provider, String adType) {
        Log.d(TAG, provider + " " + adType + " closed");
    }

    public static void logAnalyticsEvent(String event, String provider, String adType, String value) {
        // The value goes last, after the event, provider and ad type.
        Log.d(TAG, "📊 " + event + " " + provider + " " + adType + ": " + value);
    }
}
