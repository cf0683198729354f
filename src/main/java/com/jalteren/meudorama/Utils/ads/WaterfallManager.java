/*
 * Runs an ad waterfall. It keeps the enabled entries whose provider is on a fixed list, orders
 * them by position unless preserve-order was set for this run, and offers them one at a time. Each
 * offer goes out through onProviderAttempt, and the caller loads the ad and reports back through
 * onProviderResult. A success ends the run, and a failure moves on to the next entry after that
 * entry's random delay. A global timeout on a main-looper Handler ends the run if no success
 * arrives in time. All progress lives in instance fields that the posted runnables and
 * onProviderResult read and change.
 */
package com.jalteren.meudorama.Utils.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalteren.meudorama.entity.UniversalAdsConfigResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WaterfallManager {
    private static final String TAG = "WaterfallManager";
    
    /**
     * In this class the string value appears only in log messages.
     */
    public enum AdType {
        INTERSTITIAL("interstitial"),
        REWARDED("rewarded"),
        BANNER("banner");
        
        private final String value;
        AdType(String value) {
            this.value = value;
        }
        public String getValue() { return value; }
    }
    
    /**
     * After onProviderAttempt the manager waits for onProviderResult, so an attempt that never
     * reports back stalls the run until the global timeout fires.
     */
    public interface WaterfallCallback {
        void onProviderAttempt(String provider, int position, String appId, String placementId);
        void onProviderSuccess(String provider, int position);
        void onProviderFailure(String provider, int position, String error);
        void onWaterfallComplete(boolean success);
        void onWaterfallTimeout();
    }
    
    private Context context;
    private Handler handler;
    private List<UniversalAdsConfigResponse.WaterfallEntry> currentWaterfall;
    private WaterfallCallback callback;
    /**
     * Index into the filtered and sorted list, not the entry's configured position.
     */
    private int currentProviderIndex;
    /**
     * Cleared by stopWaterfall, so results, delayed attempts and the timeout that arrive after a
     * stop are ignored.
     */
    private boolean isRunning;
    private long startTime;
    private int globalTimeout;
    private boolean hasSuccessfulProvider;
    private Runnable timeoutRunnable;
    /**
     * One-shot flag: startWaterfall reads it through filterAndSortWaterfall and then resets it, so
     * it must be set before each run that needs it.
     */
    private boolean preserveOrder = false; // keep input order when true
    public void setPreserveOrder(boolean preserve) { this.preserveOrder = preserve; }
    
    public WaterfallManager(Context context) {
        // Built once and reused so that removeCallbacks can cancel it by identity. It stops the
        // run before notifying, which keeps later provider results from counting.
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (isRunning) {
                    logWaterfall("Waterfall timeout reached after " + globalTimeout + "ms");
                    stopWaterfall();
                    if (callback != null) callback.onWaterfallTimeout();
                }
            }
        };
        this.context = context;
        // The timeout and delayed attempts run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.currentProviderIndex = 0;
        this.isRunning = false;
        this.hasSuccessfulProvider = false;
        this.globalTimeout = 30000; // Default 30 seconds
    }
    
    public void startWaterfall(List<UniversalAdsConfigResponse.WaterfallEntry> waterfallEntries, AdType adType, WaterfallCallback callback, int globalTimeout) {
        // An empty or null list reports failure at once, without stopping a waterfall that is
        // already running and without clearing preserveOrder.
        if (waterfallEntries == null || waterfallEntries.isEmpty()) {
            logWaterfall("No waterfall entries provided for " + adType.getValue());
            if (callback != null) callback.onWaterfallComplete(false);
            return;
        }
        
        // Stop any existing waterfall
        stopWaterfall();
        
        // Initialize
        this.callback = callback;
        // A value of zero or below falls back to the default, for example 0 becomes 30000 ms.
        this.globalTimeout = globalTimeout > 0 ? globalTimeout : 30000;
        this.currentProviderIndex = 0;
        this.isRunning = true;
        this.hasSuccessfulProvider = false;
        this.startTime = System.currentTimeMillis();
        
        // Filter and sort waterfall
        currentWaterfall = filterAndSortWaterfall(waterfallEntries);
        // Reset preserveOrder for next cycle (honour ad-cycle request only for this run)
        this.preserveOrder = false;
        
        // The timeout is armed before the first attempt. If filtering leaves nothing,
        // executeNextProvider finishes at once with false and the finish removes the timeout
        // again.
        logWaterfall("Starting waterfall for " + adType.getValue() + " with " + currentWaterfall.size() + " providers, timeout: " + this.globalTimeout + "ms");
        
        // Start global timeout
        handler.postDelayed(timeoutRunnable, this.globalTimeout);
        
        // Start processing
        executeNextProvider();
    }
    
    private List<UniversalAdsConfigResponse.WaterfallEntry> filterAndSortWaterfall(List<UniversalAdsConfigResponse.WaterfallEntry> entries) {
        List<UniversalAdsConfigResponse.WaterfallEntry> filtered = new ArrayList<>();
        
        // Filter enabled and supported providers
        for (UniversalAdsConfigResponse.WaterfallEntry entry : entries) {
            // The name check ignores case, so "AppLovin" passes.
            if (entry.isEnabled() && isProviderSupported(entry.getProvider())) {
                filtered.add(entry);
            } else {
                logWaterfall("Skipping provider " + entry.getProvider() + " - Enabled: " + entry.isEnabled() + ", Supported: " + isProviderSupported(entry.getProvider()));
            }
        }
        
        // Sort by position if not preserving input order
        if (!preserveOrder) {
            // Collections.sort is stable, so entries with equal positions keep their input order.
            Collections.sort(filtered, new Comparator<UniversalAdsConfigResponse.WaterfallEntry>() {
                @Override
                public int compare(UniversalAdsConfigResponse.WaterfallEntry o1, UniversalAdsConfigResponse.WaterfallEntry o2) {
                    return Integer.compare(o1.getPosition(), o2.getPosition());
                }
            });
            logWaterfall("Waterfall sorted by position (default order)");
        } else {
            logWaterfall("Waterfall order PRESERVED (ad cycle active)");
        }
        
        return filtered;
    }
    
    private boolean isProviderSupported(String provider) {
        switch (provider.toLowerCase()) {
            case "applovin":
            case "unity":
            case "ironsource":
            case "pangle":
            case "wortise":
            case "debug_test":
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Also ends the run once every entry has failed. In that case the result is false, because a
     * success would already have finished the run.
     */
    private void executeNextProvider() {
        if (!isRunning || currentProviderIndex >= currentWaterfall.size()) {
            finishWaterfall();
            return;
        }
        
        UniversalAdsConfigResponse.WaterfallEntry entry = currentWaterfall.get(currentProviderIndex);
        // The delay is configured in seconds, for example 2 becomes 2000 ms.
        int delayMs = entry.getRandomDelaySeconds() * 1000;
        
        logWaterfall("Scheduling provider " + entry.getProvider() + " (position " + entry.getPosition() + ") with delay: " + delayMs + "ms");
        
        if (delayMs > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isRunning) {
                        attemptCurrentProvider();
                    }
                }
            }, delayMs);
        } else {
            // With no delay, onProviderAttempt runs inside the caller's startWaterfall or
            // onProviderResult call, so the callback re-enters this class while that call is still
            // on the stack.
            attemptCurrentProvider();
        }
    }
    
    /**
     * Only announces the entry. Nothing advances until the caller reports through
     * onProviderResult.
     */
    private void attemptCurrentProvider() {
        if (!isRunning || currentProviderIndex >= currentWaterfall.size()) {
            return;
        }
        
        UniversalAdsConfigResponse.WaterfallEntry entry = currentWaterfall.get(currentProviderIndex);
        
        logWaterfall("Attempting provider " + entry.getProvider() + " at position " + entry.getPosition() + 
                    " with appId: " + entry.getAppId() + " placementId: " + entry.getPlacementId());
        
        if (callback != null) {
            callback.onProviderAttempt(entry.getProvider(), entry.getPosition(), 
                                     entry.getAppId(), entry.getPlacementId());
        }
    }
    
    /**
     * The result applies to the entry at the current index. For example, with three entries a
     * failure at index 0 attempts index 1, and a failure at index 2 pushes the index to 3 and
     * finishes with false.
     */
    public void onProviderResult(boolean success, String errorMessage) {
        if (!isRunning || currentProviderIndex >= currentWaterfall.size()) {
            return;
        }
        
        UniversalAdsConfigResponse.WaterfallEntry entry = currentWaterfall.get(currentProviderIndex);
        
        if (success) {
            logWaterfall("Provider " + entry.getProvider() + " succeeded at position " + entry.getPosition());
            hasSuccessfulProvider = true;
            
            if (callback != null) {
                callback.onProviderSuccess(entry.getProvider(), entry.getPosition());
            }
            
            // The first success ends the run, and the remaining entries are never tried.
            finishWaterfall();
        } else {
            logWaterfall("Provider " + entry.getProvider() + " failed at position " + entry.getPosition() + 
                        ": " + (errorMessage != null ? errorMessage : "Unknown error"));
            
            if (callback != null) {
                callback.onProviderFailure(entry.getProvider(), entry.getPosition(), errorMessage);
            }
            
            // Try next provider
            currentProviderIndex++;
            executeNextProvider();
        }
    }
    
    private void finishWaterfall() {
        // Guards against a second completion event, for example a result arriving after the
        // timeout.
        if (!isRunning) return;
        
        long elapsed = System.currentTimeMillis() - startTime;
        logWaterfall("Waterfall finished - Success: " + hasSuccessfulProvider + ", Elapsed: " + elapsed + "ms");
        
        // Stopping before notifying lets the completion callback start a new waterfall without
        // this stop cancelling it.
        stopWaterfall();
        
        if (callback != null) {
            callback.onWaterfallComplete(hasSuccessfulProvider);
        }
    }
    
    public void stopWaterfall() {
        isRunning = false;
        handler.removeCallbacks(timeoutRunnable);
        // The handler belongs to this instance, so clearing it drops only this manager's pending
        // delayed attempts and timeout.
        handler.removeCallbacksAndMessages(null);
    }
    
    public boolean isRunning() {
        return isRunning;
    }
    
    /**
     * Returns null once the run has stopped, including after a success.
     */
    public UniversalAdsConfigResponse.WaterfallEntry getCurrentProvider() {
        if (isRunning && currentProviderIndex < currentWaterfall.size()) {
            return currentWaterfall.get(currentProviderIndex);
        }
        return null;
    }
    
    /**
     * Logcat always gets the message. The external logger's static method is looked up by
     * reflection on each call, and any failure there is silently ignored.
     */
    private void logWaterfall(String message) {
        Log.d(TAG, message);
        try {
            Class<?> loggerClass = Class.forName("com.jalteren.meudorama.Utils.UniversalAdsLogger");
            loggerClass.getMethod("logUserAction", String.class, String.class)
                .invoke(null, "waterfall_v3", message);
        } catch (Exception e) {
            // Logger not available, ignore
        }
    }
    
    /**
     * Get waterfall statistics for debugging
     */
    public String getWaterfallStats() {
        // The list from the last run is kept after it stops, so stats still describe it, with
        // elapsed shown as 0. The current index is shown one-based, so after three failed entries
        // it reads 4.
        if (currentWaterfall == null) {
            return "No waterfall active";
        }
        
        long elapsed = isRunning ? System.currentTimeMillis() - startTime : 0;
        return String.format("Waterfall Stats - Providers: %d, Current: %d, Running: %s, Elapsed: %dms", 
                           currentWaterfall.size(), currentProviderIndex + 1, isRunning, elapsed);
    }
}
