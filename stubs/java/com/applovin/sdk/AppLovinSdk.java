// Stand-in for the AppLovin SDK entry point: initialises at once (reporting back on the main looper); no network.
package com.applovin.sdk;

import android.content.Context;

import standin.AdPlaceholder;

public class AppLovinSdk {

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    /** How long each ad load takes before it reports back, in ms (0: at once). */
    public static long loadDelayMs;

    private boolean initialized;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        AdPlaceholder.post(() -> {
            initialized = true;
            if (listener != null) {
                listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }
}
