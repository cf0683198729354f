/*
 * Fetches the app's settings for a package name with a Volley GET, parses the JSON into an
 * AppSettings, and caches it in the private "app_settings" SharedPreferences before handing it to
 * the listener. Each successful load also pushes the subscription-sales and request-system flags
 * into SubscriptionSalesChecker and RequestSystemChecker, which keep those values under their own
 * keys. When the request itself fails, the last cached copy is returned instead, if one exists. A
 * parse failure reports an error without consulting the cache.
 */
package com.jalteren.meudorama.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalteren.meudorama.Utils.RequestSystemChecker;
import com.jalteren.meudorama.Utils.SubscriptionSalesChecker;
import com.jalteren.meudorama.config.ApiConfig;
import com.jalteren.meudorama.entity.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsManager {
    private static final String TAG = "AppSettingsManager";
    /**
     * Cache keys. The last three differ from the camelCase JSON names they store, so reads and
     * writes must go through these constants.
     */
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_GOOGLEPLAY = "googleplay";
    private static final String KEY_APPNAME = "appname";
    private static final String KEY_APPDESCRIPTION = "appdescription";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_REQUEST_SYSTEM = "request_system";
    private static final String KEY_MINI_SERIES = "mini_series";
    private static final String KEY_SUBSCRIPTION_SALES = "subscription_sales";
    
    private Context context;
    private SharedPreferences prefs;
    private RequestQueue requestQueue;

    public interface OnSettingsLoadedListener {
        void onSettingsLoaded(AppSettings settings);
        void onError(String error);
    }

    public AppSettingsManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Each manager instance creates its own Volley queue, so callers should reuse one instance
        // rather than building one per load.
        this.requestQueue = Volley.newRequestQueue(context);
    }

    public void loadSettings(String packageName, final OnSettingsLoadedListener listener) {
        String url = ApiConfig.url("https://app.streamhub.example/api/app/settings/" + packageName);
        
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            AppSettings settings = parseSettings(response);
                            // Saving comes before the callback, so the listener already sees the
                            // checker flags updated when it runs.
                            saveSettingsToCache(settings);
                            listener.onSettingsLoaded(settings);
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing settings: " + e.getMessage());
                            // Only network failures fall back to the cache. Malformed JSON from a
                            // reachable server ends here with no cached settings.
                            listener.onError("Erro ao processar configurações");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error loading settings: " + error.getMessage());
                        // Tentar carregar do cache
                        AppSettings cachedSettings = getCachedSettings();
                        // A null result means nothing has been cached yet.
                        if (cachedSettings != null) {
                            listener.onSettingsLoaded(cachedSettings);
                        } else {
                            listener.onError("Erro ao carregar configurações");
                        }
                    }
                }
        );

        requestQueue.add(request);
    }

    /**
     * A key missing from the response leaves the matching AppSettings field at whatever the entity
     * defaults to, and that default is then cached as if the server had sent it.
     */
    private AppSettings parseSettings(JSONObject response) throws JSONException {
        AppSettings settings = new AppSettings();
        
        if (response.has("appname")) {
            settings.setAppname(response.getString("appname"));
        }
        
        if (response.has("appdescription")) {
            settings.setAppdescription(response.getString("appdescription"));
        }
        
        if (response.has("googleplay")) {
            settings.setGoogleplay(response.getString("googleplay"));
        }
        
        // Boolean flags go through coerceBoolean because the server may send them as booleans,
        // numbers or strings.
        if (response.has("login")) {
            settings.setLogin(coerceBoolean(response, "login"));
        }
        
        // Campos em camelCase
        if (response.has("requestSystemEnabled")) {
            settings.setRequestSystemEnabled(coerceBoolean(response, "requestSystemEnabled"));
        }
        
        if (response.has("miniSeriesEnabled")) {
            settings.setMiniSeriesEnabled(coerceBoolean(response, "miniSeriesEnabled"));
        }
        
        if (response.has("subscriptionSalesEnabled")) {
            settings.setSubscriptionSalesEnabled(coerceBoolean(response, "subscriptionSalesEnabled"));
        }
        
        return settings;
    }

    /**
     * Accepts any JSON type. For example, true becomes true, 2 becomes true, 0.5 becomes false
     * (because intValue is 0), " Yes " becomes true, "on" becomes false, and JSON null becomes
     * false because JSONObject.NULL matches none of the checks.
     */
    private boolean coerceBoolean(JSONObject response, String key) throws JSONException {
        if (!response.has(key)) {
            return false;
        }
        Object raw = response.get(key);
        if (raw instanceof Boolean) {
            return (Boolean) raw;
        }
        if (raw instanceof Number) {
            return ((Number) raw).intValue() != 0;
        }
        if (raw instanceof String) {
            String value = ((String) raw).trim();
            return "1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
        }
        return false;
    }

    /**
     * Writes every field, and apply() persists asynchronously. If getGoogleplay() is null,
     * putString removes that key, and getCachedSettings then reports the whole cache as empty.
     */
    private void saveSettingsToCache(AppSettings settings) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_GOOGLEPLAY, settings.getGoogleplay());
        editor.putString(KEY_APPNAME, settings.getAppname());
        editor.putString(KEY_APPDESCRIPTION, settings.getAppdescription());
        editor.putBoolean(KEY_LOGIN, settings.getLogin());
        editor.putBoolean(KEY_REQUEST_SYSTEM, settings.getRequestSystemEnabled());
        editor.putBoolean(KEY_MINI_SERIES, settings.getMiniSeriesEnabled());
        editor.putBoolean(KEY_SUBSCRIPTION_SALES, settings.getSubscriptionSalesEnabled());
        editor.apply();
        // The readers of these flags keep their own keys: hand them the server's values.
        SubscriptionSalesChecker.updateSalesConfig(context, settings.getSubscriptionSalesEnabled());
        RequestSystemChecker.setRequestSystemEnabled(context, settings.getRequestSystemEnabled());
    }

    private AppSettings getCachedSettings() {
        // The googleplay key acts as the marker that a full set of settings was saved at least
        // once.
        if (!prefs.contains(KEY_GOOGLEPLAY)) {
            return null;
        }
        
        AppSettings settings = new AppSettings();
        settings.setGoogleplay(prefs.getString(KEY_GOOGLEPLAY, ""));
        settings.setAppname(prefs.getString(KEY_APPNAME, ""));
        settings.setAppdescription(prefs.getString(KEY_APPDESCRIPTION, ""));
        settings.setLogin(prefs.getBoolean(KEY_LOGIN, false));
        settings.setRequestSystemEnabled(prefs.getBoolean(KEY_REQUEST_SYSTEM, false));
        settings.setMiniSeriesEnabled(prefs.getBoolean(KEY_MINI_SERIES, false));
        settings.setSubscriptionSalesEnabled(prefs.getBoolean(KEY_SUBSCRIPTION_SALES, false));
        
        return settings;
    }

    /**
     * Returns "" when nothing has been cached. It does not depend on the other cached fields.
     */
    public String getCachedGooglePlayUrl() {
        return prefs.getString(KEY_GOOGLEPLAY, "");
    }
}
