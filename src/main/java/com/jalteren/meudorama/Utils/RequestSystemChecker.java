package com.jalteren.meudorama.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps the request-system flag in the private "request_system_prefs" file. A missing flag means
 * enabled everywhere.
 */
public class RequestSystemChecker {

    private static final String TAG = "RequestSystemChecker";
    private static final String PREF_NAME = "request_system_prefs";
    private static final String KEY_IS_ENABLED = "request_system_enabled";
    private static final String KEY_LAST_CHECK = "last_check_timestamp";
    /**
     * 24*60*60*1000 = 86,400,000 ms. The int product fits before it widens to long.
     */
    private static final long CACHE_DURATION = 24 * 60 * 60 * 1000; // 24 horas em millissegundos

    public interface RequestSystemCallback {
        void onResult(boolean isEnabled);
        void onError(String error);
    }

    /**
     * Verifica o status do sistema de pedidos
     */
    public static void checkRequestSystemStatus(Context context, RequestSystemCallback callback) {
        // Reads only the stored flag and makes no network call. The callback runs synchronously on
        // the caller's thread, and onError is never called. The last-check time is rewritten on
        // every call.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Valor padrão: sistema ativado (true)
        boolean isEnabled = prefs.getBoolean(KEY_IS_ENABLED, true);
        
        Log.d(TAG, "🎯 Sistema de pedidos (cache): " + (isEnabled ? "ATIVADO" : "DESATIVADO"));
        
        // Atualiza timestamp da última verificação
        prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();
        
        callback.onResult(isEnabled);
    }

    /**
     * Trata erros da API usando cache antigo ou valor padrão
     */
    private static void handleApiError(Context context, RequestSystemCallback callback, String error) {
        // Uses the same fallback as getCachedStatus: the stored value when the key exists,
        // otherwise true.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        
        // Se tem cache antigo, usa ele
        if (prefs.contains(KEY_IS_ENABLED)) {
            boolean cachedValue = prefs.getBoolean(KEY_IS_ENABLED, true);
            Log.d(TAG, "🔄 Usando cache antigo devido ao erro: " + (cachedValue ? "ATIVADO" : "DESATIVADO"));
            callback.onResult(cachedValue);
        } else {
            // Valor padrão quando não há cache
            Log.d(TAG, "🔄 Usando valor padrão devido ao erro: ATIVADO");
            callback.onResult(true);
        }
    }

    /**
     * Força uma nova verificação ignorando o cache
     */
    public static void forceCheck(Context context, RequestSystemCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Remove o timestamp para forçar nova verificação
        prefs.edit().remove(KEY_LAST_CHECK).apply();
        
        checkRequestSystemStatus(context, callback);
    }

    /**
     * Obtém o status atual do cache sem fazer verificação
     */
    public static boolean getCachedStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_IS_ENABLED, true); // Padrão: ativado
    }
    
    /**
     * Define manualmente o status do sistema de pedidos
     */
    public static void setRequestSystemEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Flag and timestamp go in one edit, so they are committed together.
        prefs.edit()
            .putBoolean(KEY_IS_ENABLED, enabled)
            .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
            .apply();
        
        Log.d(TAG, "🔧 Sistema de pedidos definido manualmente: " + (enabled ? "ATIVADO" : "DESATIVADO"));
    }
}
