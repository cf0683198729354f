package com.jalteren.meudorama.config;

/**
 * Configuração centralizada para as APIs
 * ATENÇÃO: Alterações aqui afetam toda a aplicação!
 */
public class ApiConfig {

    // ==================== CONFIGURAÇÕES PRINCIPAIS ====================

    public static final String BASE_URL = "https://api.streaming-app.example/api/";

    /**
     * getFullUrl never reads this value. It is only available to code that references it directly.
     */
    public static final String BASE_URL_VIDEO = "https://api.streaming-app.example/api/";


    public static final String CONTENT_TYPE = "application/json";
    public static final String ACCEPT = "application/json";

    // ==================== ENDPOINTS ====================

    public static final String TEST_ENDPOINT = "test";
    public static final String CREATE_REQUEST_ENDPOINT = "requests/create";
    public static final String REQUESTS_ENDPOINT = "requests/list";
    public static final String VOTE_REQUEST_ENDPOINT = "requests/vote";

    // ==================== CONFIGURAÇÕES DE REDE ====================

    public static final int CONNECTION_TIMEOUT = 10000; // 10 segundos
    public static final int READ_TIMEOUT = 15000; // 15 segundos
    public static final int MAX_RETRIES = 3;
    public static final int RETRY_DELAY = 1000; // 1 segundo

    // ==================== MODO DE DEBUG ====================
    // Use false para produção (desabilita logs detalhados)

    public static final boolean DEBUG_MODE = false;

    // ==================== UTILITÁRIOS ====================

    /**
     * Constrói a URL completa para um endpoint
     */
    public static String getFullUrl(String endpoint) {
        // This is plain concatenation, and BASE_URL already ends in "/". An endpoint starting with
        // "/" would give "//", for example "/test" becomes ".../api//test".
        return url(BASE_URL + endpoint);
    }

    /**
     * With the system property "meudorama.server" set (e.g. http://127.0.0.1:8765), the
     * scheme://host[:port] part of the given URL is replaced by its value and the path is kept.
     * Unset, the URL is returned unchanged.
     */
    public static String url(String url) {
        String server = System.getProperty("meudorama.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", java.util.regex.Matcher.quoteReplacement(server));
    }

    /**
     * Verifica se a configuração da API está correta
     */
    public static boolean isApiConfigured() {
        // This always returns true, whatever the constants hold.
        return true;
    }

    /**
     * Loga informações da configuração (apenas se DEBUG_MODE = true)
     */
    public static void logConfiguration() {
        // DEBUG_MODE is a compile-time false, so this block never runs unless the constant is
        // changed.
        if (DEBUG_MODE) {
            System.out.println("=== CONFIGURAÇÃO DA API ===");
            System.out.println("BASE_URL: " + BASE_URL);
            System.out.println("API Configurada: " + isApiConfigured());
            System.out.println("Endpoint Teste: " + getFullUrl(TEST_ENDPOINT));
            System.out.println("Endpoint Requests: " + getFullUrl(REQUESTS_ENDPOINT));
            System.out.println("Endpoint Votes: " + getFullUrl(VOTE_REQUEST_ENDPOINT));
        }
    }
}
