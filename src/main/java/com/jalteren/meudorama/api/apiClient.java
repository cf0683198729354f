package com.jalteren.meudorama.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalteren.meudorama.config.ApiConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit client of the app's own server (ApiConfig.BASE_URL).
 */
public class apiClient {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static Retrofit retrofit;

    /**
     * Built once and rebuilt only when the base URL changes (see ApiConfig.url). The scalars
     * converter comes first so multipart text parts go as plain text, not JSON-quoted. Callbacks
     * are posted to the main looper, which Retrofit does by itself only on Dalvik.
     */
    public static synchronized Retrofit getClient() {
        String baseUrl = ApiConfig.getFullUrl("");
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(ApiConfig.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(ApiConfig.READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(MAIN_HANDLER::post)
                    .build();
        }
        return retrofit;
    }

    /**
     * Logs which call answered and how. The activity may be null.
     */
    public static void FormatData(Activity activity, Response<?> response) {
        Log.d("apiClient", response.raw().request().url() + " -> " + response.code());
    }
}
