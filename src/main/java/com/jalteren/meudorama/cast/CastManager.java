package com.jalteren.meudorama.cast;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.images.WebImage;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.ProxyConfigResponse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Gerenciador central do Google Cast
 * Centraliza inicialização, sessões e construção de MediaInfo
 */
public class CastManager {

    private static final String TAG = "CastManager";
    /**
     * Created lazily under the class lock in getInstance, then kept for the life of the process.
     */
    private static CastManager instance;

    private final CastContext castContext;
    private final SessionManager sessionManager;
    /**
     * The application context is kept, not the caller's, because this singleton outlives any
     * activity that first asked for it.
     */
    private final Context appContext;

    // Cache de configurações do servidor
    private boolean serverProxyEnabled = false;
    /**
     * Until the server answer or the fallback arrives, proxying is off and the token is empty, so
     * media built that early goes out unproxied.
     */
    private String serverProxyToken = "";
    private List<String> serverAllowedHosts = new ArrayList<>();
    /**
     * Set by both the server answer and the fallback; reloadProxyConfig clears it until the next
     * one lands.
     */
    private boolean proxyConfigLoaded = false;

    /**
     * CastContext.getSharedInstance must run on the main thread, so the first getInstance call has
     * to come from there.
     */
    private CastManager(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
        this.castContext = CastContext.getSharedInstance(context);
        this.sessionManager = castContext.getSessionManager();
        // Salva o progresso quando a sessão termina, mesmo fora do player
        this.sessionManager.addSessionManagerListener(new MyCastSessionListener(appContext), CastSession.class);

        // Carregar configurações do servidor em background
        loadProxyConfigFromServer();
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static synchronized CastManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new CastManager(context);
        }
        return instance;
    }

    /**
     * Obtém a sessão Cast atual
     */
    @Nullable
    public CastSession getCurrentCastSession() {
        // Null when no Cast session is connected.
        return sessionManager != null ? sessionManager.getCurrentCastSession() : null;
    }

    /**
     * Carrega as configurações de proxy do servidor
     */
    private void loadProxyConfigFromServer() {
        // Returns at once; the fields change later from the Retrofit callback. An exception while
        // creating the call goes straight to the fallback config.
        try {
            apiRest service = apiClient.getClient().create(apiRest.class);
            Call<ProxyConfigResponse> call = service.getProxyCastConfig();

            call.enqueue(new Callback<ProxyConfigResponse>() {
                @Override
                public void onResponse(@NonNull Call<ProxyConfigResponse> call,
                        @NonNull Response<ProxyConfigResponse> response) {
                    // A non-2xx status or an empty body is handled like a network failure and
                    // switches to the fallback list.
                    if (response.isSuccessful() && response.body() != null) {
                        ProxyConfigResponse config = response.body();

                        serverProxyEnabled = config.isEnabled();
                        // A null token or host list becomes empty, so later isEmpty checks and
                        // loops need no null checks.
                        serverProxyToken = config.getToken() != null ? config.getToken() : "";
                        serverAllowedHosts = config.getAllowedHosts() != null ? config.getAllowedHosts()
                                : new ArrayList<>();

                        proxyConfigLoaded = true;

                        Log.d(TAG,
                                "PROXY_CONFIG: Configurações carregadas do servidor - Enabled: " + serverProxyEnabled
                                        + ", Hosts: " + serverAllowedHosts.size());
                    } else {
                        Log.w(TAG, "PROXY_CONFIG: Falha ao carregar configurações do servidor - Response: "
                                + response.code());
                        // Fallback: usar configurações padrão se servidor falhar
                        setFallbackProxyConfig();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ProxyConfigResponse> call, @NonNull Throwable t) {
                    Log.w(TAG, "PROXY_CONFIG: Erro ao carregar configurações do servidor: " + t.getMessage());
                    // Fallback: usar configurações padrão se houver erro
                    setFallbackProxyConfig();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "PROXY_CONFIG: Erro ao inicializar carregamento de configurações: " + e.getMessage());
            setFallbackProxyConfig();
        }
    }

    /**
     * Define configurações de fallback em caso de erro no servidor
     */
    private void setFallbackProxyConfig() {
        // The fallback turns proxying on, unlike the initial state before any load.
        serverProxyEnabled = true;
        serverProxyToken = "YOUR_PROXY_TOKEN";
        serverAllowedHosts = new ArrayList<>();
        serverAllowedHosts.add("commondatastorage.googleapis.com");
        serverAllowedHosts.add("media-cdn.example");
        serverAllowedHosts.add("mediafire.com");
        serverAllowedHosts.add("www.mediafire.com");
        serverAllowedHosts.add("vudeo.net");
        proxyConfigLoaded = true;

        Log.d(TAG, "PROXY_CONFIG: Usando configurações de fallback");
    }

    /**
     * Recarrega as configurações do servidor
     */
    public void reloadProxyConfig() {
        Log.d(TAG, "PROXY_CONFIG: Recarregando configurações de proxy do servidor");
        // Cleared first so isProxyConfigLoaded reports false until the new answer or fallback
        // arrives. The old values stay in use meanwhile.
        proxyConfigLoaded = false;
        loadProxyConfigFromServer();
    }

    /**
     * Verifica se as configurações do servidor foram carregadas
     */
    public boolean isProxyConfigLoaded() {
        return proxyConfigLoaded;
    }

    /**
     * Verifica se o proxy está habilitado no servidor
     */
    public boolean isServerProxyEnabled() {
        return serverProxyEnabled;
    }

    /**
     * Obtém o SessionManager
     */
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Obtém o CastContext
     */
    public CastContext getCastContext() {
        return castContext;
    }

    /**
     * Constrói um MediaInfo a partir de dados do episódio/filme
     * 
     * @param mediaUrl  URL do vídeo
     * @param isLive    Se é live stream
     * @param title     Título do conteúdo
     * @param subtitle  Subtítulo (ex: nome da série + episódio)
     * @param posterUrl URL da imagem do poster
     * @param subtitles Lista de legendas (pode ser null)
     * @return MediaInfo configurado
     */
    public MediaInfo buildMediaInfo(
            @NonNull String mediaUrl,
            boolean isLive,
            @Nullable String title,
            @Nullable String subtitle,
            @Nullable String posterUrl,
            @Nullable List<com.jalteren.meudorama.entity.Subtitle> subtitles) {

        // Same as the full overload with no customData.
        return buildMediaInfo(mediaUrl, isLive, title, subtitle, posterUrl, subtitles, null);
    }

    /**
     * Constrói um MediaInfo com customData opcional
     */
    public MediaInfo buildMediaInfo(
            @NonNull String mediaUrl,
            boolean isLive,
            @Nullable String title,
            @Nullable String subtitle,
            @Nullable String posterUrl,
            @Nullable List<com.jalteren.meudorama.entity.Subtitle> subtitles,
            @Nullable org.json.JSONObject customData) {

        // Processar URL do MediaFire, se aplicável
        String finalMediaUrl = mediaUrl;
        // MediaFire resolution runs before the proxy check, so shouldProxy and the content-type
        // check see the resolved URL. A null, empty or throwing result keeps the original URL.
        try {
            String mf = com.jalteren.meudorama.Utils.MediaFireUtil.processMediaFireUrl(mediaUrl);
            if (mf != null && !mf.isEmpty()) {
                finalMediaUrl = mf;
            }
        } catch (Exception e) {
            Log.w(TAG, "Falha ao processar URL do MediaFire: " + e.getMessage());
        }

        // Aplicar proxy configurável
        try {
            // Decide dinamicamente se deve encaminhar pelo proxy
            if (shouldProxy(finalMediaUrl)) {
                // No referer or user agent is passed here, so the proxy URL carries only url and
                // token.
                String proxied = buildProxyUrl(finalMediaUrl, null, null);
                Log.d(TAG, "PROXY: Aplicando proxy à URL: " + safeUrl(finalMediaUrl) + " → " + safeUrl(proxied));
                finalMediaUrl = proxied;
            } else {
                Log.d(TAG, "VALIDATION: URL aprovada sem proxy: " + safeUrl(finalMediaUrl));
            }
        } catch (Exception e) {
            // On failure the URL stays as it was before this step, unproxied.
            Log.w(TAG, "PROXY: Falha ao avaliar/aplicar proxy: " + e.getMessage());
        }

        // 1. Criar metadata do media
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        // Unlike subtitle and poster, an empty title is still stored.
        if (title != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, title);
        }

        if (subtitle != null && !subtitle.isEmpty()) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        }

        if (posterUrl != null && !posterUrl.isEmpty()) {
            try {
                // A poster URL that fails here is dropped; the media still loads without an image.
                metadata.addImage(new WebImage(Uri.parse(posterUrl)));
            } catch (Exception e) {
                // Ignorar erro de imagem
            }
        }

        // 2. Criar tracks de legenda
        List<MediaTrack> mediaTracks = new ArrayList<>();
        if (subtitles != null) {
            for (int i = 0; i < subtitles.size(); i++) {
                com.jalteren.meudorama.entity.Subtitle s = subtitles.get(i);
                if (s != null && s.getUrl() != null && !s.getUrl().isEmpty()) {
                    // Track IDs are the 1-based position in the input list, so skipped entries
                    // leave gaps: with only entries 0 and 2 valid, the IDs are 1 and 3.
                    long id = i + 1;
                    // Without a language the name becomes "Track <id>" and the language tag
                    // becomes en-US.
                    MediaTrack.Builder trackBuilder = new MediaTrack.Builder(id, MediaTrack.TYPE_TEXT)
                            .setName(s.getLanguage() != null ? s.getLanguage() : ("Track " + id))
                            .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                            .setContentId(s.getUrl())
                            .setLanguage(s.getLanguage() != null ? s.getLanguage() : "en-US");
                    mediaTracks.add(trackBuilder.build());
                }
            }
        }

        // 3. Criar estilo de texto (para legendas)
        TextTrackStyle textTrackStyle = null;
        // The style is only built when at least one track survived the URL filter.
        if (!mediaTracks.isEmpty()) {
            textTrackStyle = new TextTrackStyle();

            int textColor = Color.WHITE;
            int bgColor = Color.TRANSPARENT;

            try {
                PrefManager prefManager = new PrefManager(appContext);
                // A stored 0 counts as unset and keeps the default. Because 0 is also
                // Color.TRANSPARENT, transparent text cannot be chosen through this preference.
                if (prefManager.getInt("subtitle_text_color") != 0) {
                    textColor = prefManager.getInt("subtitle_text_color");
                }
                if (prefManager.getInt("subtitle_background_color") != 0) {
                    bgColor = prefManager.getInt("subtitle_background_color");
                }
            } catch (Exception e) {
                // Usar cores padrão
            }

            textTrackStyle.setForegroundColor(textColor);
            textTrackStyle.setBackgroundColor(bgColor);
        }

        // 4. Determinar tipo de conteúdo com base na URL final
        String lower = finalMediaUrl != null ? finalMediaUrl.toLowerCase() : "";
        String contentType;
        if (lower.contains(".m3u8")) {
            contentType = "application/x-mpegURL"; // HLS
        } else if (lower.contains(".mpd")) {
            contentType = "application/dash+xml"; // DASH
        } else {
            contentType = "video/mp4"; // fallback progressivo
        }

        Log.d(TAG, "VALIDATION: contentType detectado = " + contentType);

        // 5. Construir MediaInfo
        Log.d(TAG, "CAST_URL_FINAL: URL que será enviada para o MediaInfo: " + safeUrl(finalMediaUrl));

        MediaInfo.Builder builder = new MediaInfo.Builder(finalMediaUrl)
                .setStreamType(isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType)
                .setMetadata(metadata);

        // Anexar customData ao MediaInfo para uso no receiver
        if (customData != null) {
            try {
                builder.setCustomData(customData);
            } catch (Exception e) {
                // Ignora se falhar ao setar
            }
        }

        if (!mediaTracks.isEmpty()) {
            builder.setMediaTracks(mediaTracks);
            if (textTrackStyle != null) {
                builder.setTextTrackStyle(textTrackStyle);
            }
        }

        MediaInfo mediaInfo = builder.build();

        // Log de debug da URL
        String logUrl = safeUrl(finalMediaUrl); // Remove query para privacidade
        // Tested on the raw URL because safeUrl drops the query; every proxied URL has one.
        if (finalMediaUrl != null && finalMediaUrl.contains("?")) {
            logUrl += " [COM PARÂMETROS]";
        }
        Log.d(TAG, "MediaInfo construído para URL: " + logUrl + " (" + contentType + ")");

        return mediaInfo;
    }

    /**
     * Decide se a URL deve passar pelo proxy, com base em dados carregados do
     * servidor.
     */
    private boolean shouldProxy(@NonNull String url) {
        // Rules run in order and the first match wins: disabled, no host, allowed host, non-HTTPS,
        // header-requiring host, otherwise direct.
        try {
            if (url == null || url.isEmpty())
                return false;

            // Se o proxy não estiver habilitado, não proxyar
            if (!serverProxyEnabled) {
                Log.d(TAG, "VALIDATION: Proxy desabilitado no servidor");
                return false;
            }

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Only the host is lower-cased; allowed-list entries are compared as loaded.
            String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
            boolean isHttps = scheme != null && scheme.equalsIgnoreCase("https");

            // Sem host? Melhor proxyar por segurança
            if (host.isEmpty()) {
                Log.w(TAG, "VALIDATION: Host nulo, aplicando proxy por segurança");
                return true;
            }

            // Verificar se o host está na lista de hosts permitidos do servidor
            boolean hostAllowed = false;
            for (String allowedHost : serverAllowedHosts) {
                // Matches the exact host, any subdomain of the entry, or a host that appears as a
                // substring of the entry.
                if (host.equals(allowedHost) || host.endsWith("." + allowedHost) || allowedHost.contains(host)) {
                    hostAllowed = true;
                    break;
                }
            }

            if (hostAllowed) {
                // Hosts on the server list are routed through the proxy, not exempted from it.
                Log.d(TAG, "VALIDATION: Host permitido pelo servidor, aplicando proxy: host=" + host);
                return true;
            }

            // Se não for HTTPS, preferir proxy
            if (!isHttps) {
                Log.d(TAG, "VALIDATION: URL não-HTTPS detectada, preferindo proxy: " + safeUrl(url));
                return true;
            }

            // Fallback: verificar hosts conhecidos que exigem headers específicos
            String[] requireHeaders = {
                    "mediafire.com",
                    "download*.mediafire.com",
                    "vudeo.net",
                    "sendvid.com",
                    "fembed.com",
                    "diasfem.com",
                    "bittube.video",
                    "vk.com",
                    "photos.google.com",
                    "fansubs.tv"
            };

            // Only reached for HTTPS URLs whose host is not on the allowed list.
            if (endsWithAny(host, requireHeaders)) {
                Log.d(TAG, "VALIDATION: Host exige headers (fallback), preferindo proxy: host=" + host);
                return true;
            }

            // Por padrão, não proxyar
            Log.d(TAG, "VALIDATION: Host não requer proxy: host=" + host);
            return false;
        } catch (Exception e) {
            // On an evaluation error the decision falls back to the enabled flag alone.
            Log.w(TAG, "VALIDATION: Erro ao avaliar URL para proxy: " + e.getMessage());
            // Em caso de erro na avaliação, seguir configuração do servidor
            return serverProxyEnabled;
        }
    }

    /**
     * Verifica se o host termina com algum dos padrões ou corresponde após `*.`
     */
    private boolean endsWithAny(@NonNull String host, @NonNull String[] patterns) {
        if (host == null)
            return false;
        for (String p : patterns) {
            if (p == null)
                continue;
            // Only the two characters "*." are removed, so "download*.mediafire.com" becomes
            // "downloadmediafire.com". Subdomains of mediafire.com already match through the plain
            // "mediafire.com" entry.
            String candidate = p.replace("*.", "");
            if (host.equals(candidate) || host.endsWith("." + candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Constrói a URL do proxy no servidor
     * Adiciona headers específicos se fornecidos (Referer, User-Agent)
     */
    private String buildProxyUrl(@NonNull String originalUrl,
            @Nullable String referer,
            @Nullable String userAgent) {
        try {
            StringBuilder builder = new StringBuilder();
            // Values are form-encoded as UTF-8 so the original URL's own ? and & cannot split the
            // proxy query; "?" becomes %3F and "&" becomes %26.
            builder.append("https://app.castproxy.example/api/proxy.php?url=")
                    .append(URLEncoder.encode(originalUrl, "UTF-8"));

            // Usar o token carregado do servidor
            if (!serverProxyToken.isEmpty()) {
                builder.append("&token=").append(URLEncoder.encode(serverProxyToken, "UTF-8"));
            }

            // Adicionar headers específicos se fornecidos
            if (referer != null && !referer.isEmpty()) {
                builder.append("&referer=").append(URLEncoder.encode(referer, "UTF-8"));
            }
            if (userAgent != null && !userAgent.isEmpty()) {
                builder.append("&ua=").append(URLEncoder.encode(userAgent, "UTF-8"));
            }

            String proxyUrl = builder.toString();

            Log.d(TAG, "PROXY: URL original: " + safeUrl(originalUrl));
            Log.d(TAG, "PROXY: URL de proxy construída: " + safeUrl(proxyUrl));
            Log.d(TAG, "PROXY: Token do servidor: " + (!serverProxyToken.isEmpty() ? "[PRESENTE]" : "[AUSENTE]"));

            return proxyUrl;
        } catch (Exception e) {
            Log.w(TAG, "PROXY: Erro ao montar URL de proxy: " + e.getMessage());
            // On an encoding error the unproxied URL is returned, so callers never receive null.
            return originalUrl;
        }
    }

    /**
     * Mascara a URL para log removendo query/token/referrer
     */
    private String safeUrl(String url) {
        // Keeps only host plus path. Scheme, query and fragment are dropped, so a token in the
        // query stays out of the logs. A URL without a host logs only its path.
        if (url == null)
            return null;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String path = uri.getPath();
            return (host != null ? host : "") + (path != null ? path : "");
        } catch (Exception e) {
            return url;
        }
    }
}
