// Stand-in for the Wortise SDK entry point (public API used by the app's provider): nothing to start; no network.
package com.wortise.ads;

import android.content.Context;

public class WortiseSdk {

    public static void initialize(Context context, String appId) {
    }
}
