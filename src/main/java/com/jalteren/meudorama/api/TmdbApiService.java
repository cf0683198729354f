/*
 * Fetches TMDB settings (API key, language and image base URLs) from the app's own backend, then
 * uses them to run TMDB multi-search queries and turn the hits into TmdbSearchResult objects. Each
 * request goes through one Volley queue, so results arrive later through SearchCallback or
 * ConfigCallback rather than as return values. searchMulti loads the settings on demand: when they
 * are missing it calls loadTmdbConfig first and runs performSearch from that callback. The
 * settings fields are shared state, written by the config response listener and read by the search
 * and image URL builders, which use defaults until a load succeeds.
 */
package com.jalteren.meudorama.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalteren.meudorama.config.ApiConfig;
import com.jalteren.meudorama.entity.TmdbSearchResult;
import com.jalteren.meudorama.utils.PedidosTMDBLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serviço para buscar informações do TMDB através da API
 */
public class TmdbApiService {
    private static final String TAG = "TmdbApiService";
    /**
     * performSearch appends the search path and the whole query string to this base.
     */
    private static final String TMDB_BASE_URL = "https://api.themoviedb.org/3";
    
    // Configurações carregadas da API (valores padrão até o carregamento)
    private String tmdbApiKey = "";
    /**
     * These defaults match the optString fallbacks in loadTmdbConfig, so a config that omits a key
     * keeps the same value.
     */
    private String tmdbLanguage = "pt-BR";
    private String imageBaseUrl = "https://image.tmdb.org/t/p/w500";
    private String backdropBaseUrl = "https://image.tmdb.org/t/p/w1280";
    /**
     * Set to true only in the config success branch and never reset, so one successful load serves
     * every later search.
     */
    private boolean configLoaded = false;
    
    private Context context;
    /**
     * All requests are added here and run asynchronously, so each public request method returns
     * before its callback fires.
     */
    private RequestQueue requestQueue;

    /**
     * On each path of the shown code, one search call ends in exactly one of these two methods.
     */
    public interface SearchCallback {
        void onSuccess(List<TmdbSearchResult> results);
        void onError(String error);
    }

    /**
     * No settings are fetched here, so a new instance holds only defaults until loadTmdbConfig or
     * searchMulti runs.
     */
    public TmdbApiService(Context context) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
        // Não carrega configurações no construtor - será carregado sob demanda
    }

    /**
     * Interface para callback de carregamento de configurações
     */
    public interface ConfigCallback {
        void onSuccess();
        void onError(String error);
    }

    /**
     * Carrega as configurações do TMDB da API (obrigatório para funcionar)
     */
    public void loadTmdbConfig(ConfigCallback callback) {
        // The settings come from the app's backend endpoint, not from TMDB.
        String url = ApiConfig.getFullUrl("tmdb/config");
        
        // Log da chamada da API
        PedidosTMDBLogger.logApiCall(url, "GET", "Loading TMDB config");
        
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Oculta a chave da API no log
                            JSONObject loggedConfig = response.optJSONObject("config");
                            // The key is masked before the body is logged; when it is empty the
                            // body is logged unchanged, because replacing an empty string would
                            // insert "***" between every character.
                            String keyInResponse = loggedConfig != null ? loggedConfig.optString("api_key", "") : "";
                            String logBody = keyInResponse.isEmpty() ? response.toString() : response.toString().replace(keyInResponse, "***");
                            PedidosTMDBLogger.logApiResponse(url, 200, logBody);
                            
                            // A missing "success" field throws JSONException, which the catch
                            // below turns into onError.
                            if (response.getBoolean("success")) {
                                JSONObject config = response.getJSONObject("config");
                                
                                // getString throws when api_key is absent, before any field
                                // changes, so a failed parse leaves the old settings in place. An
                                // empty key still sets configLoaded, which is why the other
                                // methods also test the key.
                                tmdbApiKey = config.getString("api_key");
                                tmdbLanguage = config.optString("language", "pt-BR");
                                imageBaseUrl = config.optString("image_base_url", "https://image.tmdb.org/t/p/w500");
                                backdropBaseUrl = config.optString("backdrop_base_url", "https://image.tmdb.org/t/p/w1280");
                                
                                configLoaded = true;
                                PedidosTMDBLogger.logDebug("loadTmdbConfig", "Configuração TMDB carregada - API Key: " + (tmdbApiKey.length() > 0 ? "OK" : "VAZIO") + " | Language: " + tmdbLanguage + " | Image Base: " + imageBaseUrl);
                                
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                String error = "Falha ao carregar configuração TMDB";
                                PedidosTMDBLogger.logWarning("loadTmdbConfig", error);
                                if (callback != null) {
                                    callback.onError(error);
                                }
                            }
                        } catch (JSONException e) {
                            String error = "Erro ao processar configuração TMDB: " + e.getMessage();
                            PedidosTMDBLogger.logWarning("loadTmdbConfig", error);
                            if (callback != null) {
                                callback.onError(error);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMsg = "Erro ao carregar configuração TMDB: " + 
                            (error.getMessage() != null ? error.getMessage() : "Erro desconhecido");
                        // Every Volley failure is logged with code 500 whatever its cause, and
                        // "Erro desconhecido" replaces a null message.
                        PedidosTMDBLogger.logApiResponse(url, 500, "Error: " + errorMsg);
                        if (callback != null) {
                            callback.onError(errorMsg);
                        }
                    }
                }
        );
        
        // Runs asynchronously; the callback runs after the response or error arrives.
        requestQueue.add(request);
    }

    /**
     * Busca filmes e séries no TMDB
     * @param query Query de busca
     * @param callback Callback com os resultados
     */
    public void searchMulti(String query, SearchCallback callback) {
        // Verifica se as configurações foram carregadas
        if (!configLoaded || tmdbApiKey.isEmpty()) {
            // Both conditions are checked because a config with an empty key still marks itself
            // loaded. The query and callback are captured so the search can resume once the config
            // arrives.
            PedidosTMDBLogger.logWarning("searchMulti", "Configuração TMDB não carregada, tentando carregar...");
            loadTmdbConfig(new ConfigCallback() {
                @Override
                public void onSuccess() {
                    performSearch(query, callback);
                }
                
                @Override
                public void onError(String error) {
                    PedidosTMDBLogger.logWarning("searchMulti", "Falha ao carregar config, usando fallback: " + error);
                    // No search is attempted after a failed load; the caller receives the config
                    // error with a search prefix.
                    callback.onError("Erro ao carregar configuração TMDB: " + error);
                }
            });
        } else {
            performSearch(query, callback);
        }
    }
    
    /**
     * Executa a busca no TMDB
     */
    private void performSearch(String query, SearchCallback callback) {
        // Guards against a config that supplied an empty key, which would send TMDB an
        // unauthenticated request.
        if (tmdbApiKey.isEmpty()) {
            callback.onError("Chave da API TMDB não configurada");
            return;
        }
        
        try {
            // Spaces become '+' and non-ASCII characters become UTF-8 percent escapes, for example
            // "my love" becomes "my+love".
            String encodedQuery = URLEncoder.encode(query, "UTF-8");
            // The key and language are inserted unencoded, and only the first results page is
            // requested.
            String url = ApiConfig.url(TMDB_BASE_URL + "/search/multi?api_key=" + tmdbApiKey + "&language=" + tmdbLanguage + "&query=" + encodedQuery + "&page=1");
            // URL sem a chave da API, usada apenas nos logs
            String logUrl = url.replace("api_key=" + tmdbApiKey, "api_key=***");
            
            // Log da chamada da API TMDB
            PedidosTMDBLogger.logApiCall(logUrl, "GET", "Searching: " + query);
            
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Only a fixed label is logged here, not the response body.
                                PedidosTMDBLogger.logApiResponse(logUrl, 200, "TMDB Search Response");
                                
                                // A response without "results" yields an empty list and still
                                // reports success.
                                JSONArray results = response.optJSONArray("results");
                                List<TmdbSearchResult> tmdbResults = new ArrayList<>();
                                
                                if (results != null) {
                                    // The cap counts raw items, including skipped ones, so 20
                                    // items containing 5 people produce 15 results.
                                    for (int i = 0; i < results.length() && i < 20; i++) { // Limita a 20 resultados
                                        // A non-object element throws and fails the whole search
                                        // through onError, discarding results already parsed.
                                        JSONObject item = results.getJSONObject(i);
                                        
                                        TmdbSearchResult tmdbResult = parseTmdbResult(item);
                                        if (tmdbResult != null) {
                                            tmdbResults.add(tmdbResult);
                                        }
                                    }
                                }
                                
                                PedidosTMDBLogger.logSearch(query, "multi", tmdbResults.size());
                                callback.onSuccess(tmdbResults);
                                
                            } catch (JSONException e) {
                                String error = "Erro ao processar resultados da busca: " + e.getMessage();
                                PedidosTMDBLogger.logWarning("performSearch", error);
                                callback.onError(error);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String errorMsg = "Erro na busca TMDB: " + 
                                (error.getMessage() != null ? error.getMessage() : "Erro desconhecido");
                            // Uses logUrl so the key stays out of the error log.
                            PedidosTMDBLogger.logApiResponse(logUrl, 500, "Error: " + errorMsg);
                            callback.onError(errorMsg);
                        }
                    }
            );
            
            requestQueue.add(request);
            
        } catch (UnsupportedEncodingException e) {
            callback.onError("Erro ao codificar query: " + e.getMessage());
        }
    }

    /**
     * Converte um resultado da API TMDB para TmdbSearchResult
     */
    private TmdbSearchResult parseTmdbResult(JSONObject item) throws JSONException {
        // Multi-search mixes movies, TV shows and people; items with any other media_type yield
        // null, and the caller drops them.
        String mediaType = item.optString("media_type", "");
        if (!"movie".equals(mediaType) && !"tv".equals(mediaType)) {
            return null; // Ignora pessoas e outros tipos
        }
        
        TmdbSearchResult result = new TmdbSearchResult();
        // A missing id throws JSONException, which propagates to performSearch and fails the whole
        // search.
        result.setId(item.getInt("id"));
        // "tv" becomes "serie", and "movie" is kept as it is.
        result.setType("tv".equals(mediaType) ? "serie" : mediaType); // Converte tv para serie
        
        // Movies fill title and release_date, while series fill name and first_air_date; the other
        // pair stays unset.
        if ("movie".equals(mediaType)) {
            result.setTitle(item.optString("title", ""));
            result.setRelease_date(item.optString("release_date", ""));
        } else {
            result.setName(item.optString("name", ""));
            result.setFirst_air_date(item.optString("first_air_date", ""));
        }
        
        result.setOverview(item.optString("overview", ""));
        result.setVote_average(item.optDouble("vote_average", 0));
        result.setOriginal_language(item.optString("original_language", ""));
        
        // Processa poster_path
        String posterPath = item.optString("poster_path", "");
        // org.json returns the text "null" for a JSON null, so both checks are needed to leave the
        // path unset.
        if (!posterPath.isEmpty() && !posterPath.equals("null")) {
            result.setPoster_path(posterPath);
        }
        
        // Processa backdrop_path
        String backdropPath = item.optString("backdrop_path", "");
        if (!backdropPath.isEmpty() && !backdropPath.equals("null")) {
            result.setBackdrop_path(backdropPath);
        }
        
        return result;
    }

    /**
     * Gera URL completa para poster
     */
    public String getFullPosterUrl(String posterPath) {
        if (posterPath == null || posterPath.isEmpty() || posterPath.startsWith("http")) {
            return posterPath;
        }
        return imageBaseUrl + posterPath;
    }

    /**
     * Gera URL completa para backdrop
     */
    public String getFullBackdropUrl(String backdropPath) {
        // Follows the same rules as getFullPosterUrl but uses the backdrop base, which defaults to
        // the w1280 size.
        if (backdropPath == null || backdropPath.isEmpty() || backdropPath.startsWith("http")) {
            return backdropPath;
        }
        return backdropBaseUrl + backdropPath;
    }

    /**
     * Verifica se as configurações foram carregadas
     */
    public boolean isConfigLoaded() {
        // Mirrors the check in searchMulti, so true means a search will not trigger a config load.
        return configLoaded && !tmdbApiKey.isEmpty();
    }
    
    /**
     * Retorna informações sobre as configurações atuais
     */
    public String getConfigInfo() {
        // Reports only whether a key is present and never includes the key itself.
        return "API Key: " + (tmdbApiKey.length() > 0 ? "OK" : "VAZIO") + 
               " | Language: " + tmdbLanguage + 
               " | Config Loaded: " + configLoaded;
    }
}
