/*
 * Offers a small builder for HTTP GET requests, backed by one shared OkHttpClient and a cached
 * thread pool. get(url) starts a builder, header setters fill it, and getAsString builds the
 * request, runs it off the main thread and posts the result back to the main looper. A 2xx
 * response delivers the body string. Any other status delivers an ANError carrying the HTTP code,
 * and an IOException delivers an ANError wrapping the exception, with code 0.
 */
package com.jalteren.meudorama.networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Wrapper simples de networking usando OkHttp.
 * Implementa os métodos: get(url).addHeaders(map).addHeader(name,value).getAsString(listener)
 */
public class AndroidNetworking {
    private static OkHttpClient client = new OkHttpClient();
    /**
     * The pool creates threads on demand and reuses idle ones, so concurrent requests do not queue
     * behind each other.
     */
    private static Executor executor = Executors.newCachedThreadPool();
    private static Gson gson = new Gson();

    public static GetRequestBuilder get(String url) {
        return new GetRequestBuilder(url);
    }

    public static void initialize(Context ctx) {
        // Atualmente vazio.
    }

    public static class GetRequestBuilder {
        private final String url;
        private java.util.Map<String, String> headers;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder addHeaders(java.util.Map<String, String> h) {
            this.headers = h;
            return this;
        }

        public GetRequestBuilder addHeader(String name, String value) {
            if (headers != null) headers.put(name, value);
            return this;
        }

        /**
         * Headers are read when this runs, so all header calls must come before it. The request
         * cannot be cancelled once started.
         */
        public void getAsString(StringRequestListener listener) {
            Request.Builder builder = new Request.Builder().url(url);
            if (headers != null) {
                for (java.util.Map.Entry<String, String> e : headers.entrySet()) {
                    builder.addHeader(e.getKey(), e.getValue());
                }
            }
            Request request = builder.build();
            executor.execute(() -> {
                try {
                    Response resp = client.newCall(request).execute();
                    // The body is read on the worker thread because string() performs blocking
                    // I/O. It is read even for failures but passed on only on success.
                    String body = resp.body() != null ? resp.body().string() : "";
                    if (resp.isSuccessful()) {
                        // A main-looper Handler makes both callbacks run on the UI thread.
                        new Handler(Looper.getMainLooper()).post(() -> listener.onResponse(body));
                    } else {
                        // The code is the HTTP status, for example 404. The body is dropped.
                        new Handler(Looper.getMainLooper()).post(() ->
                                listener.onError(new ANError(resp.code())));
                    }
                } catch (IOException e) {
                    new Handler(Looper.getMainLooper()).post(() ->
                            listener.onError(new ANError(e)));
                }
            });
        }
    }

    public interface StringRequestListener {
        void onResponse(String response);
        void onError(ANError error);
    }

    /**
     * errorCode stays 0 when the error wraps a Throwable, so 0 means a transport failure, not a
     * status.
     */
    public static class ANError extends Exception {
        private int errorCode;
        public ANError(Throwable t) { super(t); }
        public ANError(int code) { this.errorCode = code; }
        public int getErrorCode() { return errorCode; }
        /**
         * Always returns an empty string.
         */
        public String getErrorBody() { return ""; }
    }
}
