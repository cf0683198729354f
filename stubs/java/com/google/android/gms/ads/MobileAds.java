// Stand-in for the Google Mobile Ads SDK entry point: initialises at once (reporting back on the main looper);
// no network.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import standin.AdPlaceholder;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        AdPlaceholder.post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }
}
