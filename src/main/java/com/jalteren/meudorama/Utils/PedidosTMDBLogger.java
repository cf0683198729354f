package com.jalteren.meudorama.utils;

import android.util.Log;

/**
 * Logger personalizado para o sistema de pedidos TMDB
 */
public class PedidosTMDBLogger {
    
    /**
     * All output shares this one tag; the caller's tag goes into the message text instead.
     */
    private static final String TAG = "PedidosTMDB";
    
    // ===== NÍVEIS DE LOG =====
    
    public static final int LEVEL_NONE = 0;
    /**
     * Levels are ordered by verbosity, and each method logs only when the current level is at
     * least its own.
     */
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_DEBUG = 4;
    
    /**
     * Log de nível DEBUG - desativado
     */
    public static void logDebug(String tag, String message) {
    }

    
    /**
     * Log de nível WARNING - importante para atenção
     */
    public static void logWarning(String tag, String message) {
        // With the level fixed at LEVEL_WARN, warnings and errors are the only lines that reach
        // logcat.
        if (getCurrentLogLevel() >= LEVEL_WARN) {
            Log.w(TAG, "⚠️ " + tag + ": " + message);
        }
    }
    
    /**
     * Log de nível ERROR - problemas críticos (sempre ativo)
     */
    public static void logRequestError(String tag, String operation, String error) {
        // Not gated by the level, so errors are logged even at LEVEL_NONE.
        Log.e(TAG, "❌ ERRO - " + tag + " (" + operation + "): " + error);
    }
    
    // ===== LOGS DE OPERAÇÕES PRINCIPAIS =====
    
    /**
     * Log para buscas TMDB
     */
    public static void logSearch(String query, String filter, int resultsCount) {
        // Needs LEVEL_INFO, which is above the fixed level, so nothing is logged.
        if (getCurrentLogLevel() >= LEVEL_INFO) {
            Log.i(TAG, "🔍 Busca: '" + query + "' (" + filter + ") → " + resultsCount + " resultados");
        }
    }
    
    /**
     * Log para criação de pedidos
     */
    public static void logRequestCreation(String title, String type, int tmdbId) {
        if (getCurrentLogLevel() >= LEVEL_INFO) {
            Log.i(TAG, "✅ Pedido criado: " + title + " (" + type + ") ID:" + tmdbId);
        }
    }
    
    /**
     * Log para votações
     */
    public static void logVote(String title, int voteCount) {
        if (getCurrentLogLevel() >= LEVEL_INFO) {
            Log.i(TAG, "👍 Voto: " + title + " → " + voteCount + " votos");
        }
    }
    
    /**
     * Log para carregamento de dados TMDB
     */
    public static void logDataLoad(String type, int itemsLoaded) {
        if (getCurrentLogLevel() >= LEVEL_INFO) {
            Log.i(TAG, "📦 Dados: " + type + " → " + itemsLoaded + " itens");
        }
    }
    

    // ===== MÉTODOS UTILITÁRIOS =====
    
    /**
     * Obtém o nível de log atual
     */
    private static int getCurrentLogLevel() {
        // Retornar LEVEL_WARN por padrão
        return LEVEL_WARN;
    }
    
    /**
     * Log de debug APIs TMDB (nível debug)
     */
    public static void logApiCall(String requestUrl, String method, String details) {
        // Needs LEVEL_DEBUG, so nothing is logged while the level stays at LEVEL_WARN.
        if (getCurrentLogLevel() >= LEVEL_DEBUG) {
            // A 75-character URL prints its first 60 characters followed by "...". A null URL
            // would throw here once DEBUG is enabled.
            Log.d(TAG, "📡 " + method + " " + requestUrl.substring(0,  Math.min(requestUrl.length(), 60)) + (requestUrl.length() > 60 ? "..." : ""));
        }
    }
    
    /**
     * Log de resposta de API (nível debug)
     */
    public static void logApiResponse(String requestUrl, int requestStatusCode, String requestResponse) {
        if (getCurrentLogLevel() >= LEVEL_DEBUG) {
            // Only statuses of 400 and above are logged, with the body cut to 100 characters plus
            // "...". Successful responses print nothing.
            if (requestStatusCode >= 400) {
                // Em caso de erro, mostrar a resposta
                String shortResponse = requestResponse.length() > 100 ? 
                    requestResponse.substring(0, 100) + "..." : requestResponse;
                Log.d(TAG, "📡 Response " + requestStatusCode + ": " + shortResponse);
            }
        }
    }
    
    /**
     * Log para debug de filtros
     */
    public static void logFilter(String filterType, String filterValue, int resultsCount) {
        if (getCurrentLogLevel() >= LEVEL_DEBUG) {
            // filterValue is accepted but not included in the message.
            Log.d(TAG, "🔧 Filtro: " + filterType + " → " + resultsCount);
        }
    }
    

}
