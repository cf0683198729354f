// Stand-in for the Cast framework's CastContext: reads the app's OptionsProvider named in the manifest meta-data
// and holds the SessionManager of the Cast device on this machine.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouteSelector;

public class CastContext {
    private static CastContext instance;
    private final SessionManager sessionManager;
    private final MediaRouteSelector mergedSelector;

    private CastContext(Context context) throws Exception {
        String name = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        CastOptions castOptions = ((OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance())
                .getCastOptions(context);
        String category = "com.google.android.gms.cast.CATEGORY_CAST/" + castOptions.getReceiverApplicationId();
        // Only the Cast category goes into the selector. The real merged selector also adds
        // categories from the app's additional session providers, but this stub never calls
        // getAdditionalSessionProviders.
        mergedSelector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        sessionManager = new SessionManager(context, category);
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            try {
                instance = new CastContext(context.getApplicationContext());
            } catch (Exception e) {
                throw new IllegalStateException("No valid OPTIONS_PROVIDER_CLASS_NAME meta-data", e);
            }
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }
}
