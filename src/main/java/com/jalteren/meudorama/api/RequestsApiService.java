/*
 * Talks to a JSON backend for content requests (listing, creating and voting), runs a catalog
 * search, and decides whether a catalog item and a TMDB result are the same title. Each network
 * method builds its URL through ApiConfig, logs the call, and queues a Volley JsonObjectRequest on
 * the instance's single queue. Results come back asynchronously through a callback interface, and
 * transport or parse failures reach onError as a Portuguese message. Private helpers turn JSON
 * objects into Request and Poster entities. The matching side (isSameContent with its normalizers)
 * uses no network and runs synchronously: it compares type first, then title by exact, whole-word
 * containment and word-overlap tests.
 */
package com.jalteren.meudorama.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalteren.meudorama.config.ApiConfig;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.entity.Request;
import com.jalteren.meudorama.entity.TmdbSearchResult;
import com.jalteren.meudorama.utils.PedidosTMDBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance creates its own RequestQueue in the constructor, so code that builds several
 * services ends up with several independent queues.
 */
public class RequestsApiService {
    
    private static final String TAG = "RequestsApiService";
    /**
     * Created once in the constructor and shared by every request this instance sends.
     */
    private RequestQueue requestQueue;
    private Context context;
    
    /**
     * Each getAllRequests call ends in one call of either onSuccess or onError, made from Volley's
     * response delivery.
     */
    public interface RequestsCallback {
        void onSuccess(List<Request> requests);
        void onError(String error);
    }
    
    public interface CreateRequestCallback {
        void onSuccess(Request request);
        void onError(String error);
    }
    
    /**
     * onSuccess receives the vote total the server reports after the vote, not a count kept by the
     * client.
     */
    public interface VoteCallback {
        void onSuccess(int newVoteCount);
        void onError(String error);
    }
    
    /**
     * Volley.newRequestQueue starts the queue at once, and the API configuration is logged each
     * time a service is constructed.
     */
    public RequestsApiService(Context context) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
        ApiConfig.logConfiguration();
    }
    
    public void getAllRequests(RequestsCallback callback) {
        String url = ApiConfig.getFullUrl("requests/list");
        
        // The empty string is the logged body, since a GET sends none.
        PedidosTMDBLogger.logApiCall(url, "GET", "");
        
        // The null request body makes this a plain GET; the parsing in the listener runs only when
        // Volley got a JSON object back.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
            response -> {
                PedidosTMDBLogger.logApiResponse(url, 200, response.toString());
                try {
                    // optJSONArray returns null both when "requests" is missing and when it is not
                    // an array, so either case yields an empty list through onSuccess rather than
                    // an error.
                    JSONArray requestsArray = response.optJSONArray("requests");
                    if (requestsArray != null) {
                        // A single malformed entry throws here and turns the whole response into
                        // onError; no partial list is delivered.
                        List<Request> requests = parseRequestsFromJson(requestsArray);
                        PedidosTMDBLogger.logDataLoad("API", requests.size());
                        callback.onSuccess(requests);
                    } else {
                        PedidosTMDBLogger.logDataLoad("API", 0);
                        callback.onSuccess(new ArrayList<>());
                    }
                } catch (JSONException e) {
                    PedidosTMDBLogger.logRequestError("Parse Error", "JSON", e.getMessage());
                    callback.onError("Erro ao processar dados: " + e.getMessage());
                }
            },
            error -> {
                // Volley errors such as timeouts can carry no message, hence the fallback text.
                String errorMessage = error.getMessage() != null ? error.getMessage() : "Erro desconhecido";
                // The 200 and 500 passed to the logger throughout this class are fixed values
                // chosen by branch, not the real HTTP status.
                PedidosTMDBLogger.logApiResponse(url, 500, "Error: " + errorMessage);
                callback.onError("Erro na conexão: " + errorMessage);
            }) {
            @Override
            public Map<String, String> getHeaders() {
                // The same two JSON headers are sent on every call that overrides getHeaders.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * The client itself sets status to "pending" and votes to 1 in the payload; the server's copy
     * is read back from the response.
     */
    public void createRequest(String title, String type, int tmdbId, String overview, 
                             String posterUrl, String releaseDate, CreateRequestCallback callback) {
        String url = ApiConfig.getFullUrl("requests/create");
        
        JSONObject requestData = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null title, overview,
            // poster URL or release date is left out of the body instead of being sent as null.
            requestData.put("title", title);
            requestData.put("type", type);
            requestData.put("tmdb_id", tmdbId);
            requestData.put("overview", overview);
            requestData.put("poster_url", posterUrl);
            requestData.put("release_date", releaseDate);
            requestData.put("status", "pending");
            requestData.put("votes", 1);
        } catch (JSONException e) {
            // On this path nothing is queued and the callback has already been told, so the method
            // returns at once.
            callback.onError("Erro ao criar dados do pedido: " + e.getMessage());
            return;
        }
        
        PedidosTMDBLogger.logApiCall(url, "POST", requestData.toString());
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, requestData,
            response -> {
                PedidosTMDBLogger.logApiResponse(url, 200, response.toString());
                try {
                    // The created request may arrive wrapped under "request" or as the top-level
                    // object; both go through the same parser, so a reply missing id, title or
                    // type ends in onError.
                    if (response.has("request")) {
                        JSONObject requestJson = response.getJSONObject("request");
                        Request request = parseRequestFromJson(requestJson);
                        // Creation is logged only after the reply parsed, so a failed parse is
                        // logged as an error instead.
                        PedidosTMDBLogger.logRequestCreation(title, type, tmdbId);
                        callback.onSuccess(request);
                    } else {
                        Request request = parseRequestFromJson(response);
                        PedidosTMDBLogger.logRequestCreation(title, type, tmdbId);
                        callback.onSuccess(request);
                    }
                } catch (JSONException e) {
                    PedidosTMDBLogger.logRequestError(title, type, "Parse Error: " + e.getMessage());
                    callback.onError("Erro ao processar resposta: " + e.getMessage());
                }
            },
            error -> {
                String errorMessage = error.getMessage() != null ? error.getMessage() : "Erro desconhecido";
                PedidosTMDBLogger.logApiResponse(url, 500, "Error: " + errorMessage);
                PedidosTMDBLogger.logRequestError(title, type, errorMessage);
                callback.onError("Erro ao criar pedido: " + errorMessage);
            }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * The body carries only the request id; which vote is counted is left to the server.
     */
    public void voteOnRequest(int requestId, VoteCallback callback) {
        String url = ApiConfig.getFullUrl("requests/vote");
        
        JSONObject voteData = new JSONObject();
        try {
            voteData.put("request_id", requestId);
        } catch (JSONException e) {
            callback.onError("Erro ao criar dados do voto: " + e.getMessage());
            return;
        }
        
        PedidosTMDBLogger.logApiCall(url, "POST", voteData.toString());
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, voteData,
            response -> {
                PedidosTMDBLogger.logApiResponse(url, 200, response.toString());
                try {
                    int newVoteCount;
                    // "new_vote_count" is preferred and "votes" is the fallback; a reply with
                    // neither is handled like a parse failure.
                    if (response.has("new_vote_count")) {
                        newVoteCount = response.getInt("new_vote_count");
                    } else if (response.has("votes")) {
                        newVoteCount = response.getInt("votes");
                    } else {
                        // Thrown inside the try so that it reaches the same catch and becomes
                        // onError("Erro ao processar resposta: ...").
                        throw new JSONException("Campo de votos não encontrado na resposta");
                    }
                    callback.onSuccess(newVoteCount);
                } catch (JSONException e) {
                    callback.onError("Erro ao processar resposta: " + e.getMessage());
                }
            },
            error -> {
                String errorMessage = error.getMessage() != null ? error.getMessage() : "Erro desconhecido";
                PedidosTMDBLogger.logApiResponse(url, 500, "Error: " + errorMessage);
                callback.onError("Erro ao votar: " + errorMessage);
            }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Keeps the array order and stops at the first entry that is not an object or lacks a required
     * field.
     */
    private List<Request> parseRequestsFromJson(JSONArray jsonArray) throws JSONException {
        List<Request> requests = new ArrayList<>();
        
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Request request = parseRequestFromJson(jsonObject);
            requests.add(request);
        }
        
        return requests;
    }
    
    /**
     * id, title and type are required (missing ones throw); every other field falls back to a
     * default, for example tmdb_id 0, status "pending", votes 0 and active true.
     */
    private Request parseRequestFromJson(JSONObject json) throws JSONException {
        Request request = new Request();
        
        request.setId(json.getInt("id"));
        request.setTitle(json.getString("title"));
        request.setType(json.getString("type"));
        request.setTmdbId(json.optInt("tmdb_id", 0));
        request.setOverview(json.optString("overview", ""));
        request.setPosterUrl(json.optString("poster_url", ""));
        request.setReleaseDate(json.optString("release_date", ""));
        request.setStatus(json.optString("status", "pending"));
        request.setVotes(json.optInt("votes", 0));
        request.setActive(json.optBoolean("active", true));
        
        return request;
    }
    
    /**
     * The response body is ignored: any JSON object counts as success, and a reply that is not
     * JSON reaches errorListener as a Volley parse error. No custom headers are sent here.
     */
    public void testConnection(Response.Listener<String> successListener, 
                              Response.ErrorListener errorListener) {
        String url = ApiConfig.getFullUrl("test");
        
        PedidosTMDBLogger.logApiCall(url, "GET", "Connection Test");
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
            response -> {
                PedidosTMDBLogger.logApiResponse(url, 200, "Connection OK");
                successListener.onResponse("Conexão OK");
            },
            error -> {
                PedidosTMDBLogger.logApiResponse(url, 500, "Connection Failed");
                errorListener.onErrorResponse(error);
            });
        
        requestQueue.add(jsonObjectRequest);
    }
    
    public void searchContent(String query, SearchCallback callback) {
        // Uri.encode percent-encodes the query, so spaces or slashes in it cannot split the path
        // into extra segments.
        String url = ApiConfig.url("https://catalog.example/api/search/" + Uri.encode(query) + "/YOUR_API_KEY/YOUR_APP_ID/");
        
        PedidosTMDBLogger.logApiCall(url, "GET", "Buscando no catálogo: " + query);
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
            response -> {
                PedidosTMDBLogger.logApiResponse(url, 200, "Search successful");
                try {
                    // Results are gathered in stages: top-level "movies" then "series", then
                    // "data" only if nothing was found, then a scan of every top-level array as a
                    // last resort.
                    List<Poster> results = new ArrayList<>();
                    
                    // Log da estrutura completa da resposta para debug
                    PedidosTMDBLogger.logDebug("searchContent", "Estrutura da resposta: " + response.toString());
                    
                    // Tentar diferentes estruturas possíveis de resposta
                    if (response.has("movies")) {
                        // getJSONArray throws when "movies" is present but not an array, and that
                        // fails the whole search through the outer catch, unlike the tolerant key
                        // scan below.
                        JSONArray moviesArray = response.getJSONArray("movies");
                        PedidosTMDBLogger.logDebug("searchContent", "Encontrados " + moviesArray.length() + " filmes");
                        for (int i = 0; i < moviesArray.length(); i++) {
                            JSONObject movieJson = moviesArray.getJSONObject(i);
                            Poster movie = parsePosterFromJson(movieJson);
                            // Entries lacking id or title come back as null and are dropped
                            // without failing the search.
                            if (movie != null) {
                                results.add(movie);
                            }
                        }
                    }
                    
                    if (response.has("series")) {
                        // Series are appended after movies, so mixed results keep that grouping.
                        JSONArray seriesArray = response.getJSONArray("series");
                        PedidosTMDBLogger.logDebug("searchContent", "Encontrados " + seriesArray.length() + " séries");
                        for (int i = 0; i < seriesArray.length(); i++) {
                            JSONObject seriesJson = seriesArray.getJSONObject(i);
                            Poster series = parsePosterFromJson(seriesJson);
                            if (series != null) {
                                results.add(series);
                            }
                        }
                    }
                    
                    // Tentar outras estruturas possíveis
                    if (results.isEmpty() && response.has("data")) {
                        // "data" must be an object here; any other value throws and ends the
                        // search in onError.
                        JSONObject dataObj = response.getJSONObject("data");
                        PedidosTMDBLogger.logDebug("searchContent", "Tentando estrutura 'data': " + dataObj.toString());
                        
                        // Tentar movies dentro de data
                        if (dataObj.has("movies")) {
                            JSONArray moviesArray = dataObj.getJSONArray("movies");
                            PedidosTMDBLogger.logDebug("searchContent", "Encontrados " + moviesArray.length() + " filmes em data.movies");
                            for (int i = 0; i < moviesArray.length(); i++) {
                                JSONObject movieJson = moviesArray.getJSONObject(i);
                                Poster movie = parsePosterFromJson(movieJson);
                                if (movie != null) {
                                    results.add(movie);
                                }
                            }
                        }
                        
                        // Tentar series dentro de data
                        if (dataObj.has("series")) {
                            JSONArray seriesArray = dataObj.getJSONArray("series");
                            PedidosTMDBLogger.logDebug("searchContent", "Encontrados " + seriesArray.length() + " séries em data.series");
                            for (int i = 0; i < seriesArray.length(); i++) {
                                JSONObject seriesJson = seriesArray.getJSONObject(i);
                                Poster series = parsePosterFromJson(seriesJson);
                                if (series != null) {
                                    results.add(series);
                                }
                            }
                        }
                    }
                    
                    // Se ainda não encontrou nada, percorrer todas as chaves da resposta
                    if (results.isEmpty()) {
                        // This runs whenever the earlier stages produced nothing, including when
                        // "movies" existed but none of its entries parsed, in which case that
                        // array is tried again here.
                        PedidosTMDBLogger.logDebug("searchContent", "Nenhum resultado nas estruturas padrão, verificando chaves da resposta...");
                        
                        // names() returns null for an empty object, so an empty response skips the
                        // scan and succeeds with no results.
                        JSONArray keysArray = response.names();
                        if (keysArray != null) {
                            for (int i = 0; i < keysArray.length(); i++) {
                                String key = keysArray.getString(i);
                                PedidosTMDBLogger.logDebug("searchContent", "Chave encontrada: " + key);
                                
                                try {
                                    // Non-array values are ignored, and errors here are logged per
                                    // key so one bad key does not stop the scan.
                                    Object value = response.get(key);
                                    if (value instanceof JSONArray) {
                                        JSONArray array = (JSONArray) value;
                                        PedidosTMDBLogger.logDebug("searchContent", "Array '" + key + "' com " + array.length() + " itens");
                                        for (int j = 0; j < array.length(); j++) {
                                            try {
                                                // An element that is not an object throws here and
                                                // is skipped; the remaining elements are still
                                                // processed.
                                                JSONObject itemJson = array.getJSONObject(j);
                                                Poster item = parsePosterFromJson(itemJson);
                                                if (item != null) {
                                                    results.add(item);
                                                }
                                            } catch (Exception e) {
                                                PedidosTMDBLogger.logDebug("searchContent", "Erro ao processar item " + j + " do array " + key + ": " + e.getMessage());
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    PedidosTMDBLogger.logDebug("searchContent", "Erro ao processar chave " + key + ": " + e.getMessage());
                                }
                            }
                        }
                    }
                    
                    PedidosTMDBLogger.logDebug("searchContent", "Total encontrado: " + results.size() + " itens no catálogo para: " + query);
                    
                    // An empty list is delivered as success, so callers must treat "no matches"
                    // separately from onError.
                    callback.onSuccess(results);
                    
                } catch (JSONException e) {
                    PedidosTMDBLogger.logRequestError("searchContent", "JSON", "Parse Error: " + e.getMessage());
                    callback.onError("Erro ao processar resultados da busca: " + e.getMessage());
                }
            },
            error -> {
                String errorMessage = error.getMessage() != null ? error.getMessage() : "Erro desconhecido";
                PedidosTMDBLogger.logApiResponse(url, 500, "Search Error: " + errorMessage);
                callback.onError("Erro ao buscar no catálogo: " + errorMessage);
            }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Returns null instead of throwing when id or title is missing, so every caller must check for
     * null.
     */
    private Poster parsePosterFromJson(JSONObject json) {
        try {
            Poster poster = new Poster();
            poster.setId(json.getInt("id"));
            poster.setTitle(json.getString("title"));
            poster.setType(json.optString("type", ""));
            poster.setDescription(json.optString("description", ""));
            poster.setImage(json.optString("image", ""));
            poster.setCover(json.optString("cover", ""));
            // The rating is stored as text: 7 becomes "7.0", and a missing or non-numeric value
            // becomes "0.0".
            poster.setImdb(String.valueOf(json.optDouble("imdb", 0.0)));
            poster.setClassification(json.optString("classification", ""));
            poster.setYear(json.optString("year", ""));
            poster.setDuration(json.optString("duration", ""));
            return poster;
        } catch (JSONException e) {
            PedidosTMDBLogger.logRequestError("parsePosterFromJson", "JSON", "Parse Error: " + e.getMessage());
            return null;
        }
    }
    
    public interface SearchCallback {
        void onSuccess(List<Poster> results);
        void onError(String error);
    }
    
    /**
     * Verifica se o conteúdo do catálogo é o mesmo filme/série do TMDB
     */
    public boolean isSameContent(Poster catalogItem, TmdbSearchResult tmdbItem) {
        // Both titles go through the same normalization, so the later checks compare lowercase,
        // accent-free, punctuation-free text.
        String catalogTitle = normalizeTitle(catalogItem.getTitle());
        String tmdbTitle = normalizeTitle(tmdbItem.getDisplayTitle());
        
        PedidosTMDBLogger.logDebug("isSameContent", "Comparando - Catálogo: '" + catalogTitle + "' vs TMDB: '" + tmdbTitle + "'");
        
        // Verificação prévia: tipos devem coincidir
        String catalogType = catalogItem.getType().toLowerCase();
        // Types are lowercased and then normalized again below; the normalizer also trims them.
        String tmdbType = tmdbItem.getType().toLowerCase();
        
        // Normalizar tipos para comparação
        catalogType = normalizeContentType(catalogType);
        // After this, "TV" and "Serie" both become "serie", and "Filme" and "movie" both become
        // "movie".
        tmdbType = normalizeContentType(tmdbType);
        
        // The types are compared before any title check, so a movie and a series with the same
        // title are never the same content.
        if (!catalogType.equals(tmdbType)) {
            PedidosTMDBLogger.logDebug("isSameContent", "❌ Tipos diferentes: " + catalogType + " vs " + tmdbType);
            return false;
        }
        
        // Verificação exata do título
        if (catalogTitle.equals(tmdbTitle)) {
            PedidosTMDBLogger.logDebug("isSameContent", "✅ Correspondência EXATA encontrada");
            return true;
        }
        
        // Verificação por contenção bidirecional. Only whole words count: "ran" is not contained
        // in "grand", and an empty title is contained in no other title.
        if ((" " + catalogTitle + " ").contains(" " + tmdbTitle + " ")
                || (" " + tmdbTitle + " ").contains(" " + catalogTitle + " ")) {
            PedidosTMDBLogger.logDebug("isSameContent", "✅ Correspondência por CONTENÇÃO encontrada");
            return true;
        }
        
        // Verificação por similaridade de palavras
        double similarity = calculateWordSimilarity(catalogTitle, tmdbTitle);
        // Example: "harry potter stone" vs "harry potter philosopher stone" fails containment but
        // shares 3 of 4 words, giving 0.75 and a match; "the dark knight" vs "dark knight rises"
        // shares 2 of 3, giving 0.67 and no match.
        if (similarity >= 0.7) { // 70% de similaridade
            PedidosTMDBLogger.logDebug("isSameContent", "✅ Correspondência por SIMILARIDADE encontrada");
            return true;
        }
        
        PedidosTMDBLogger.logDebug("isSameContent", "❌ Nenhuma correspondência encontrada");
        return false;
    }
    
    /**
     * Normaliza o título para comparação
     */
    private String normalizeTitle(String title) {
        // A null title normalizes to "", so it equals only another empty or null title.
        if (title == null) return "";
        
        // Lowercasing comes first so that uppercase accented letters become the lowercase forms
        // the classes below match. For example, "Amor & Ódio!" becomes "amor odio". Letters and
        // marks of other scripts are kept, so such a title does not normalize to "".
        return title.toLowerCase()
                   .trim()
                   // Remover acentos básicos
                   .replaceAll("[áàâãä]", "a")
                   .replaceAll("[éèêë]", "e")
                   .replaceAll("[íìîï]", "i")
                   .replaceAll("[óòôõö]", "o")
                   .replaceAll("[úùûü]", "u")
                   .replaceAll("[ç]", "c")
                   .replaceAll("[ñ]", "n")
                   // Remover caracteres especiais mantendo apenas alfanuméricos e espaços
                   .replaceAll("[^\\p{L}\\p{M}\\p{N}\\s]", "")
                   // Normalizar espaços múltiplos
                   .replaceAll("\\s+", " ")
                   .trim();
    }
    
    /**
     * Normaliza o tipo de conteúdo para comparação
     */
    private String normalizeContentType(String type) {
        if (type == null) return "";
        
        // Trimming and lowercasing here make " Movie " and "movie" compare equal.
        type = type.toLowerCase().trim();
        
        // Normalizar todos os tipos de série para "serie"
        if (type.equals("serie") || type.equals("tv") || type.equals("series")) {
            return "serie";
        }
        
        // Normalizar todos os tipos de filme para "movie"
        if (type.equals("movie") || type.equals("filme")) {
            return "movie";
        }
        
        // Any type outside the two families is returned as is, so two unknown types match only
        // when they are identical.
        return type;
    }
    
    /**
     * Calcula similaridade entre duas strings baseada em palavras em comum
     */
    private double calculateWordSimilarity(String str1, String str2) {
        // The inputs are already normalized with single spaces and no outer spaces, so the split
        // yields exactly the words.
        String[] words1 = str1.split("\\s+");
        String[] words2 = str2.split("\\s+");
        
        if (words1.length == 0 || words2.length == 0) return 0.0;
        
        int commonWords = 0;
        // The denominator is the longer word count, short words included, so extra words on either
        // side lower the score.
        int totalWords = Math.max(words1.length, words2.length);
        
        // Words with fewer than 3 characters never count. Each word of str2 matches at most one
        // word of str1: "love love story" vs "love" scores 1/3 = 0.33.
        for (String word1 : words1) {
            if (word1.length() >= 3) { // Ignorar palavras muito pequenas
                for (int j = 0; j < words2.length; j++) {
                    if (words2[j].length() >= 3 && word1.equals(words2[j])) {
                        commonWords++;
                        // Blanking the matched word stops it from matching again, and the length
                        // check above means a blank never matches.
                        words2[j] = ""; // Já usada
                        break;
                    }
                }
            }
        }
        
        // totalWords is at least 1 here, so the division is always defined, and the result lies
        // between 0 and 1.
        double similarity = (double) commonWords / totalWords;
        PedidosTMDBLogger.logDebug("calculateWordSimilarity", "Palavras em comum: " + commonWords + "/" + totalWords + " = " + String.format("%.2f", similarity * 100) + "%");
        
        return similarity;
    }
}
