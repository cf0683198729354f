// Stand-in for the Pangle (PAG) SDK entry point: initialises at once (reporting back on the main looper) and
// keeps the context its placeholder banners are made with; no network.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;

import standin.AdPlaceholder;

public class PAGSdk {

    public interface PAGInitCallback {
        void success();
        void fail(int code, String msg);
    }

    private static Context context;

    public static void init(Context appContext, PAGConfig config, PAGInitCallback callback) {
        AdPlaceholder.post(() -> {
            context = appContext.getApplicationContext();
            callback.success();
        });
    }

    /** The context given to init, or null before the SDK has started (stand-in's own accessor). */
    public static Context context() {
        return context;
    }
}
