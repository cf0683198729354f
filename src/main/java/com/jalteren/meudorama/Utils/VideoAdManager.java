/*
 * Fetches video ad definitions from the server with Retrofit, decides from the playback position,
 * as a percentage of the video, when each ad should appear, and renders the chosen ad into a host
 * view as a configured WebView or a Glide-loaded ImageView. One shared instance holds the loaded
 * list, an in-memory set of ads already picked, and a SharedPreferences file of per-ad cooldown
 * end times. The player is expected to call checkForAd as playback advances, pass any returned ad
 * to displayAd, and call closeAd when it is dismissed. closeAd records the cooldown that
 * checkForAd later honours through isAdInExpirationPeriod. reset clears the picked set so ads can
 * be chosen again, while cooldowns persist across app runs.
 */
package com.jalteren.meudorama.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.api.apiClient;
import com.jalteren.meudorama.api.apiRest;
import com.jalteren.meudorama.entity.VideoAdResponse;
import com.jalteren.meudorama.entity.VideoAdResponse.VideoAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Gerenciador de anúncios em vídeo que controla o carregamento e exibição dos anúncios
 * nos momentos apropriados durante a reprodução do vídeo.
 */
public class VideoAdManager {
    
    /**
     * Log tag used by every message here, including the WebView console output and page events.
     */
    private static final String TAG = "AdsemVideo";
    
    /**
     * Holds the application context taken in the constructor, so the long-lived singleton keeps no
     * reference to whichever Activity first asked for it; view building uses the container's own
     * context instead.
     */
    private final Context context;
    /**
     * Replaced wholesale by each successful load; it starts as an empty list so checkForAd and
     * logAdExpirationStatus can call isEmpty before any response has arrived.
     */
    private List<VideoAd> videoAds = new ArrayList<>();
    /**
     * Holds one long per ad under the key ad_<id>_expiration, the wall-clock millisecond at which
     * that ad's cooldown ends; closeAd writes it, isAdInExpirationPeriod reads and prunes it, and
     * resetAdExpirations wipes it.
     */
    private final SharedPreferences adExpirations; // Armazena os tempos de expiração

    /**
     * Set only on a successful response and never cleared, so a later failed reload leaves the
     * previous list in use.
     */
    private boolean isLoaded = false;
    /**
     * Guards loadAds against starting a second request while one is in flight; both Retrofit
     * callbacks clear it.
     */
    private boolean isLoading = false;
    
    // Anúncios já selecionados para exibição (não persistido)
    private final Map<Integer, Boolean> shownAds = new HashMap<>();
    
    /**
     * Name of the private preferences file that holds only cooldown timestamps, which is why
     * resetAdExpirations can clear the whole file.
     */
    private static final String AD_EXPIRATION_PREFS = "video_ad_expirations"; // Nome do arquivo para expiração
    
    /**
     * Created lazily by getInstance; the context of the first call supplies the preferences file
     * and starts the first load.
     */
    private static VideoAdManager instance;
    
    /**
     * Only one listener is kept at a time, and every callback site checks it for null first, so
     * events raised before setListener is called are simply dropped.
     */
    private VideoAdListener listener;
    
    /**
     * Interface para callback de eventos de anúncios
     */
    public interface VideoAdListener {
        /**
         * Fires after a successful load, but only if a listener was already set when the response
         * arrived.
         */
        void onAdLoaded();
        /**
         * Fires as soon as the ad's view is added to the host, without waiting for the page or
         * image to finish loading.
         */
        void onAdDisplayed(VideoAd ad);
        /**
         * Fires from closeAd after any cooldown has been recorded, and only when a non-null ad was
         * passed.
         */
        void onAdClosed(VideoAd ad);
        /**
         * Fires when an image ad is tapped, or when a WebView ad navigates to an http or https
         * address that appears in some loaded ad's code.
         */
        void onAdClicked(VideoAd ad);
        /**
         * Receives a readable reason for load failures, either the HTTP code or the exception
         * message, and for every display path that hides the container again.
         */
        void onAdFailed(String error);
    }
    
    /**
     * Construtor privado para Singleton
     */
    private VideoAdManager(Context context) {
        this.context = context.getApplicationContext();
        this.adExpirations = context.getSharedPreferences(AD_EXPIRATION_PREFS, Context.MODE_PRIVATE); // Inicializa SharedPreferences
        // Starts the first fetch at once; until its response arrives, isLoaded is false and
        // checkForAd returns null.
        loadAds();
    }
    
    /**
     * Retorna a instância Singleton do gerenciador de anúncios
     */
    public static synchronized VideoAdManager getInstance(Context context) {
        // The method is synchronized, so concurrent first calls still create exactly one instance;
        // the context passed to later calls is ignored.
        if (instance == null) {
            instance = new VideoAdManager(context);
        }
        return instance;
    }
    
    /**
     * Define o listener para eventos de anúncios
     */
    public void setListener(VideoAdListener listener) {
        this.listener = listener;
    }
    
    /**
     * Carrega os anúncios do servidor
     */
    public void loadAds() {
        // Returns immediately while a request is pending, so repeated calls do not queue duplicate
        // fetches.
        if (isLoading) return;
        
        // Verificar se o usuário é premium
        PrefManager prefManager = new PrefManager(context);
        // Premium users get no request at all; on a fresh instance isLoaded stays false and
        // checkForAd returns null until a later loadAds call succeeds.
        String isSubscribed = prefManager.getString("SUBSCRIBED");
        if (isSubscribed.equals("TRUE")) {
            Log.d(TAG, "Usuário premium, pulando carregamento de anúncios");
            return;
        }
        
        // Set before enqueue so a call arriving before either callback sees the request as
        // pending.
        isLoading = true;
        Log.d(TAG, "Carregando anúncios em vídeo do servidor");
        
        Call<VideoAdResponse> call = apiClient.getClient().create(apiRest.class)
                .getVideoAds();
        
        call.enqueue(new Callback<VideoAdResponse>() {
            @Override
            public void onResponse(Call<VideoAdResponse> call, Response<VideoAdResponse> response) {
                // Cleared before branching, so a later loadAds can retry whether this response
                // succeeded or not.
                isLoading = false;
                
                if (response.isSuccessful() && response.body() != null) {
                    // The new list fully replaces the old one, but shownAds is left as it is, so
                    // ids already picked stay blocked until reset.
                    videoAds = response.body().getAds();
                    isLoaded = true;
                    Log.d(TAG, "Anúncios carregados com sucesso: " + videoAds.size() + " anúncios");
                    
                    // Log details of each ad for debugging
                    for (VideoAd ad : videoAds) {
                        Log.d(TAG, "Anúncio ID=" + ad.getId() +
                              ", Expiração: " + ad.getExpirationTime() + " " + ad.getExpirationUnit() +
                              " (" + ad.getExpirationMinutes() + " minutos)");
                    }
                    
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                } else {
                    // A non-success status or an empty body leaves isLoaded and the previous list
                    // untouched.
                    Log.e(TAG, "Erro ao carregar anúncios: " + response.code());
                    if (listener != null) {
                        listener.onAdFailed("Erro ao carregar anúncios: " + response.code());
                    }
                }
            }
            
            @Override
            public void onFailure(Call<VideoAdResponse> call, Throwable t) {
                // Network or parsing failures take this path; as with an error response, the old
                // list stays in place.
                isLoading = false;
                Log.e(TAG, "Falha ao carregar anúncios: " + t.getMessage());
                if (listener != null) {
                    listener.onAdFailed("Falha ao carregar anúncios: " + t.getMessage());
                }
            }
        });
    }
    
    /**
     * Verifica se há um anúncio para exibir no tempo atual do vídeo
     * @param currentPosition Posição atual do vídeo
     * @param videoDuration Duração total do vídeo
     * @return O anúncio a ser exibido ou null se não houver
     */
    public VideoAd checkForAd(long currentPosition, long videoDuration) {
        // Returns null when nothing is loaded, the list is empty, or the duration is zero or
        // negative; the duration check also keeps the percentage below from dividing by zero.
        if (!isLoaded || videoAds.isEmpty() || videoDuration <= 0) {
            Log.d(TAG, "[Manager] checkForAd: Anúncios não carregados, vazios ou duração inválida.");
            return null;
        }

        // The position becomes a whole percentage, rounded half up: 45,000 of 300,000 ms is
        // exactly 15.00, and 14.5% also rounds to 15.
        double currentTimePercent = (double) currentPosition / videoDuration * 100;
        int currentPercent = (int) Math.round(currentTimePercent);
        Log.d(TAG, "[Manager] checkForAd: Posição atual = " + currentPercent + "% (exato: " + String.format("%.2f", currentTimePercent) + "%)");

        // Ads are tested in list order and the first match wins, so two ads with nearby display
        // times are returned on successive calls, never together.
        for (VideoAd ad : videoAds) {
            // The display time is a percentage of the video, and the margin widens to 2 points for
            // ads at or before 5%: an ad at 3% matches rounded positions 1 through 5, while one at
            // 50% matches 49 through 51.
            int displayTime = ad.getDisplayTime();
            // The cooldown check runs before the already-picked check, and as a side effect it
            // deletes stored timestamps that have passed, even for ads far from their display
            // time.
            Integer adId = ad.getId();

            // Determina a margem de erro: 1% para geral, 2% para os primeiros 5%
            int margin = (displayTime <= 5) ? 2 : 1;
            
            // Verifica se o anúncio está em período de expiração
            if (isAdInExpirationPeriod(ad)) {
                Log.d(TAG, "[Manager] Ad ID=" + adId + " está em período de expiração, pulando.");
                continue;
            }

            Log.d(TAG, "[Manager] Verificando Ad ID=" + adId + ", displayTime=" + displayTime + 
                "%, já exibido? " + shownAds.containsKey(adId));

            // Verifica se !shownAds.containsKey(adId) e se a diferença é <= margin
            if (!shownAds.containsKey(adId) && Math.abs(currentPercent - displayTime) <= margin) {
                // Putting the id into shownAds stops the same ad being returned again while the
                // position moves through its margin window, until reset clears the map.
                Log.i(TAG, "[Manager] ANÚNCIO ENCONTRADO! ID=" + adId + " para posição " + currentPercent + 
                    "% (target: " + displayTime + "%, margem: " + margin + "%)");
                shownAds.put(adId, true); // Marca como "em exibição" ou "já selecionado para exibição"
                return ad;
            }
        }

        Log.d(TAG, "[Manager] Nenhum anúncio encontrado para " + currentPercent + 
            "% (exato: " + String.format("%.2f", currentTimePercent) + "%)");
        return null;
    }
    
    /**
     * Verifica se um anúncio está em período de expiração
     * @param ad O anúncio a ser verificado
     * @return true se o anúncio está em período de expiração (não válido para exibição)
     */
    private boolean isAdInExpirationPeriod(VideoAd ad) {
        // Ads without an id are never treated as cooling down.
        Integer adId = ad.getId();
        if (adId == null) {
            return false;
        }

        // Verifica se a configuração de expiração é válida
        if (ad.getExpirationTime() == null || 
              ad.getExpirationTime() <= 0 || 
              ad.getExpirationMinutes() == null || 
              ad.getExpirationMinutes() <= 0) {
            // Both expirationTime and expirationMinutes must be positive; if either is null or
            // zero, any stored timestamp is ignored and the ad can show straight away.
            return false;
        }

        // The key format must match the one closeAd writes and logAdExpirationStatus reads.
        String prefName = "ad_" + adId + "_expiration";
        long expirationTimestamp = adExpirations.getLong(prefName, 0); // 0 como valor padrão se não existir

        // A value of 0 means no key exists: the ad was never closed with a cooldown, its key was
        // pruned, or resetAdExpirations cleared the file.
        if (expirationTimestamp == 0) {
            return false; // Nenhuma expiração registrada
        }

        long currentTime = System.currentTimeMillis();
        // For example, a close at 10,000,000 ms with 30 minutes stores 11,800,000; a check at
        // 11,000,000 finds 800,000 ms left, which is logged as 13 minutes because toMinutes
        // truncates.
        if (currentTime < expirationTimestamp) {
            // Ainda em período de expiração
            long timeLeftMillis = expirationTimestamp - currentTime;
            Log.d(TAG, "[Manager] Ad ID=" + adId + " AINDA em período de expiração. Restam aprox. " + 
                TimeUnit.MILLISECONDS.toMinutes(timeLeftMillis) + " minutos. Expira em: " + 
                new Date(expirationTimestamp));
            return true;
        } else {
            // Tempo de expiração encerrado, remove a chave para limpar
            Log.d(TAG, "[Manager] Ad ID=" + adId + " EXPIROU. Removendo chave de expiração. Expirou em: " + 
                new Date(expirationTimestamp));
            // Once the time has passed, the key is removed so later checks take the quick 0 path;
            // apply writes to disk asynchronously.
            adExpirations.edit().remove(prefName).apply();
            return false;
        }
    }

    /**
     * Define o período de expiração para um anúncio
     * @param ad O anúncio a ser processado
     */
    private void setAdExpiration(VideoAd ad) {
        // Records now plus expirationMinutes under the same key isAdInExpirationPeriod reads;
        // unlike that check, it does not look at expirationTime.
        Integer adId = ad.getId();
        if (adId == null) {
            return;
        }

        Integer expirationMinutes = ad.getExpirationMinutes();
        if (expirationMinutes == null || expirationMinutes <= 0) {
            Log.d(TAG, "[Manager] Ad ID=" + adId + " não possui configuração de expiração válida (expirationMinutes: " + expirationMinutes + "). Não será registrada expiração.");
            return;
        }

        // The TimeUnit conversion turns 15 minutes into 900,000 ms.
        long expirationDurationMillis = TimeUnit.MINUTES.toMillis(expirationMinutes);
        long expirationTimestamp = System.currentTimeMillis() + expirationDurationMillis;

        String prefName = "ad_" + adId + "_expiration";
        adExpirations.edit().putLong(prefName, expirationTimestamp).apply();

        Log.d(TAG, "[Manager] Ad ID=" + adId + " expiração registrada para: " + new Date(expirationTimestamp) + " (daqui a " + expirationMinutes + " minutos).");
    }

    /**
     * Exibe um anúncio na interface
     * @param adContainer Container principal da view de anúncio
     * @param ad Anúncio a ser exibido
     */
    public void displayAd(ViewGroup adContainer, VideoAd ad) {
        // Returns without any listener callback when either argument is null.
        if (ad == null || adContainer == null) {
            Log.e(TAG, "Falha ao exibir anúncio: ad ou container nulo.");
            return;
        }
        // The container's own context, not the stored application context, is used to build the
        // views, the Glide request and the size calculation.
        Context safeContext = adContainer.getContext(); // Use o contexto do container principal para obter recursos
        if (safeContext == null) {
            Log.e(TAG, "Falha ao exibir anúncio: Contexto nulo.");
            return;
        }

        Log.d(TAG, "Iniciando displayAd para ad ID: " + ad.getId() + ", Tipo: " + ad.getAdType());

        try {
            // Tenta encontrar o placeholder com ID R.id.ad_content_placeholder
            View adHostView = adContainer.findViewById(R.id.ad_content_placeholder);

            ViewGroup actualAdHost;
            // An inner ViewGroup with the placeholder id becomes the host; otherwise, including
            // when that id belongs to a non-ViewGroup view, the outer container itself is the
            // host.
            if (adHostView instanceof ViewGroup) {
                Log.d(TAG, "Utilizando o placeholder (ViewGroup) com ID R.id.ad_content_placeholder encontrado dentro do container principal como host do anúncio.");
                actualAdHost = (ViewGroup) adHostView;
            } else {
                if (adHostView != null) { // Se encontrou a view pelo ID, mas não é um ViewGroup
                    Log.w(TAG, "View com ID R.id.ad_content_placeholder foi encontrada, mas não é um ViewGroup (tipo: " + adHostView.getClass().getSimpleName() + "). Verifique o layout. Utilizando o container principal como fallback para o host do anúncio.");
                } else { // Não encontrou a view pelo ID
                    Log.d(TAG, "Nenhum placeholder com ID R.id.ad_content_placeholder foi encontrado dentro do container principal. Utilizando o container principal (ex: videoAdContainer) diretamente como host do anúncio.");
                }
                actualAdHost = adContainer;
            }

            // Clearing the host before adding keeps only one ad at a time; the old ad's WebView is
            // destroyed. Visibility is always set on the outer container, even when the host is the
            // inner placeholder.
            destroyWebViews(actualAdHost);
            actualAdHost.removeAllViews();
            // Tornar o container principal (adContainer) visível para que os anúncios apareçam.
            adContainer.setVisibility(View.VISIBLE);
            Log.d(TAG, "Host do anúncio (adHostView) limpo e preparado. Container principal (videoAdContainer) está visível.");

            String adCodeValue = ad.getAdCode();
            String adTypeValue = ad.getAdType();
            String adSizeValue = ad.getAdSize();

            // This check runs before any view is built; because the container was already made
            // visible above, every failure path from here on hides it again and reports through
            // onAdFailed.
            if (adCodeValue == null || adTypeValue == null) {
                Log.e(TAG, "Dados do anúncio inválidos (código ou tipo nulos).");
                adContainer.setVisibility(View.GONE); // Esconde o container principal
                if (listener != null) listener.onAdFailed("AdCode ou AdType nulo.");
                return;
            }

            // Calcular dimensões responsivas baseadas na tela e a densidade
            FrameLayout.LayoutParams specificLayoutParams = calculateResponsiveLayoutParams(safeContext, adSizeValue);
            Log.d(TAG, "AdSize: " + adSizeValue + " -> LayoutParams calculados: " + specificLayoutParams.width + "x" + specificLayoutParams.height);

            // Type names match regardless of case; only code, image, url and iframe are handled,
            // and any other value takes the failure branch at the end.
            if ("code".equalsIgnoreCase(adTypeValue)) {
                Log.d(TAG, "Tipo: code. Processando código HTML/JS.");
                WebView adWebView = createBaseWebView(safeContext);
                // Replaces the MATCH_PARENT params set in createBaseWebView with the computed size
                // and CENTER gravity.
                adWebView.setLayoutParams(specificLayoutParams); // Aplicar dimensões como preferência para o placeholder/host

                if (adCodeValue != null) {
                    // Leading whitespace and letter case are ignored when deciding whether the
                    // code is a whole document, so "  <HTML>" counts as complete.
                    String trimmedLower = adCodeValue.trim().toLowerCase();
                    boolean isCompleteHtml = trimmedLower.startsWith("<!doctype html") || trimmedLower.startsWith("<html");

                    if (isCompleteHtml) {
                        Log.d(TAG, "AdCode (code) é um documento HTML completo. Carregando diretamente.");
                        // The base URL sets the page origin against which relative links and
                        // scripts in the ad code resolve.
                        adWebView.loadDataWithBaseURL("https://media.example/", adCodeValue, "text/html", "UTF-8", null);
                    } else {
                        Log.d(TAG, "AdCode (code) é um snippet HTML/JS. Envolvendo em HTML responsivo.");
                        // HTML com estilo completo para centralização perfeita
                        String htmlCentralizado = "<!DOCTYPE html><html><head>" +
                            "<meta charset=\"UTF-8\">" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">" +
                            "<style>" +
                            "* { box-sizing: border-box; margin: 0; padding: 0; }" +
                            "html, body { width: 100%; height: 100%; overflow: hidden; background: transparent; }" +
                            "body { display: flex; justify-content: center; align-items: center; }" +
                            ".ad-container { " +
                            "  width: 100%; height: 100%; " +
                            "  display: flex; justify-content: center; align-items: center; " +
                            "  text-align: center; position: relative; overflow: hidden; }" +
                            "img { max-width: 100% !important; height: auto !important; display: block; margin: 0 auto; }" +
                            "iframe { border: none !important; max-width: 100% !important; display: block; margin: 0 auto; }" +
                            "ins, .adsbygoogle { max-width: 100% !important; display: block !important; margin: 0 auto !important; }" +
                            "</style></head><body>" +
                            "<div class=\"ad-container\">" + adCodeValue + "</div>" +
                            "<script>" +
                            "window.onload = function() {" +
                            "  var imgs = document.getElementsByTagName('img');" +
                            "  for(var i=0; i<imgs.length; i++) { imgs[i].style.maxWidth='100%'; imgs[i].style.height='auto'; }" +
                            "  var iframes = document.getElementsByTagName('iframe');" +
                            "  for(var i=0; i<iframes.length; i++) { iframes[i].style.maxWidth='100%'; iframes[i].style.border='none'; }" +
                            "};" +
                            "</script>" +
                            "</body></html>";
                        // A snippet is placed in a flex container that fills the WebView and
                        // centres it, with images and iframes capped at full width; the onload
                        // script applies the caps again to elements that exist only after loading
                        // finishes.
                        adWebView.loadDataWithBaseURL("https://media.example/", htmlCentralizado, "text/html", "UTF-8", null);
                    }
                } else {
                    Log.e(TAG, "AdCode para tipo 'code' é nulo.");
                    adContainer.setVisibility(View.GONE); // Esconde o container principal
                    if (listener != null) listener.onAdFailed("AdCode nulo para tipo 'code'");
                    return;
                }
                // The view is added after loading has started, and onAdDisplayed fires right away
                // rather than when the page finishes.
                actualAdHost.addView(adWebView);
                if (listener != null) listener.onAdDisplayed(ad);

            } else if ("image".equalsIgnoreCase(adTypeValue)) {
                Log.d(TAG, "Tipo: image. Criando ImageView.");
                // The image branch does not use a WebView, so closeAd's WebView teardown leaves
                // this view in place until the next displayAd clears the host.
                ImageView adImageView = new ImageView(safeContext);
                // specificLayoutParams já contém a gravidade CENTER e dimensões calculadas (ou WRAP_CONTENT)
                adImageView.setLayoutParams(specificLayoutParams);
                adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The tap handler reports the click first, then tries to open the ad code as an
                // address.
                adImageView.setOnClickListener(v -> {
                    if (listener != null) listener.onAdClicked(ad);
                    if (adCodeValue != null && (adCodeValue.startsWith("http://") || adCodeValue.startsWith("https://"))) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(adCodeValue));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // FLAG_ACTIVITY_NEW_TASK lets the browser start even when the context
                            // is not an Activity; any failure to resolve or start it is only
                            // logged.
                            safeContext.startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "Erro ao abrir URL da imagem: " + e.getMessage());
                        }
                    }
                });

                // The ad code is the image source for Glide; a failed load shows the system alert
                // icon instead of a blank view, and onAdDisplayed below does not wait for the
                // image to arrive.
                RequestBuilder<Drawable> requestBuilder = Glide.with(safeContext)
                        .load(adCodeValue)
                        .error(android.R.drawable.ic_dialog_alert);

                // O layout params do ImageView é crucial para o efeito desejado.
                // CENTER_INSIDE mantém a imagem inteira centralizada sem ampliá-la.
                requestBuilder.into(adImageView);
                actualAdHost.addView(adImageView);
                Log.d(TAG, "ImageView adicionado ao adHostView. URL: " + adCodeValue);
                if (listener != null) listener.onAdDisplayed(ad);

            } else if ("url".equalsIgnoreCase(adTypeValue)) {
                Log.d(TAG, "Tipo: url. Processando URL externa.");
                WebView adWebView = createBaseWebView(safeContext);
                adWebView.setLayoutParams(specificLayoutParams); // Aplicar dimensões como preferência

                if (adCodeValue != null) {
                    // Only https addresses are loaded directly as pages.
                    if (adCodeValue.startsWith("https://")) {
                        Log.d(TAG, "AdCode (url) é uma URL HTTPS válida. Carregando URL.");
                        adWebView.loadUrl(adCodeValue);
                        actualAdHost.addView(adWebView);
                        if (listener != null) listener.onAdDisplayed(ad);
                    } else if (adCodeValue.startsWith("http://")) {
                        // A plain http address is refused outright: the container is hidden and no
                        // view is added.
                        Log.w(TAG, "AdCode (url) é HTTP. Apenas HTTPS é recomendado para carregamento direto de URL.");
                        // URLs HTTP são bloqueadas
                        Log.e(TAG, "URL insegura (HTTP): " + adCodeValue + ". Bloqueado.");
                        adContainer.setVisibility(View.GONE); // Esconde o container principal
                        if (listener != null) listener.onAdFailed("URL insegura (somente HTTPS permitido para 'url'): " + adCodeValue);
                        return; // Não adiciona ao adHostView
                    } else {
                        // Se não for URL http/https, assume que é HTML (completo ou snippet)
                        String adCodeTrimmedLowerUrl = adCodeValue.trim().toLowerCase();
                        // Any code that is not an address is tried as HTML, using the same
                        // whole-document test as the code branch.
                        boolean isCompleteHtmlCheckUrl = adCodeTrimmedLowerUrl.startsWith("<!doctype html") || 
                                                    adCodeTrimmedLowerUrl.startsWith("<html");
                        if (isCompleteHtmlCheckUrl) {
                            Log.d(TAG, "AdCode (url) não é URL, mas é HTML completo. Carregando como HTML.");
                            adWebView.loadDataWithBaseURL("https://media.example/", adCodeValue, "text/html", "UTF-8", null);
                        } else if (adCodeValue.contains("<") && adCodeValue.contains(">")) { // Heurística simples para snippet HTML
                            Log.d(TAG, "AdCode (url) não é URL, mas parece snippet HTML. Envolvendo.");
                            // This wrapper is lighter than the one in the code branch: it has no
                            // .ad-container div and no onload script, and it relies on the
                            // page-finished script for centring.
                            String htmlUrlSnippet = "<html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style>* { box-sizing: border-box; }html, body { margin: 0; padding: 0; width: 100%; height: 100%; overflow: hidden; }body { display: flex; justify-content: center; align-items: center; }img { max-width: 100%; height: auto; display: block; margin: 0 auto; }iframe { border: none; display: block; margin: 0 auto; }</style></head><body>" + adCodeValue + "</body></html>";
                            adWebView.loadDataWithBaseURL("https://media.example/", htmlUrlSnippet, "text/html", "UTF-8", null);
                        } else {
                            // Text with no address prefix and no angle brackets is rejected, and
                            // the WebView is never attached.
                            Log.e(TAG, "AdCode (url) inválido: não é URL HTTPS/HTTP nem HTML reconhecível: " + adCodeValue);
                            adContainer.setVisibility(View.GONE); // Esconde o container principal
                            if (listener != null) listener.onAdFailed("URL/HTML inválido para tipo 'url': " + adCodeValue);
                            return;
                        }
                        // This point is reached only from the two HTML branches; the https branch
                        // has already added its own view.
                        actualAdHost.addView(adWebView);
                        if (listener != null) listener.onAdDisplayed(ad);
                    }
                } else {
                    Log.e(TAG, "AdCode para tipo 'url' é nulo.");
                    adContainer.setVisibility(View.GONE); // Esconde o container principal
                    if (listener != null) listener.onAdFailed("AdCode nulo para tipo 'url'");
                    return;
                }
            } else if ("iframe".equalsIgnoreCase(adTypeValue)) {
                Log.d(TAG, "Tipo: iframe. Processando código de iframe.");
                WebView adWebView = createBaseWebView(safeContext);
                adWebView.setLayoutParams(specificLayoutParams); // Aplicar dimensões como preferência

                if (adCodeValue != null) {
                    String adCodeTrimmedLowerIframe = adCodeValue.trim().toLowerCase();
                    // Whole documents are loaded as they are; otherwise the code must contain an
                    // iframe tag to be accepted.
                    boolean isCompleteHtmlIframe = adCodeTrimmedLowerIframe.startsWith("<!doctype html") ||
                                               adCodeTrimmedLowerIframe.startsWith("<html");

                    if (isCompleteHtmlIframe) {
                        Log.d(TAG, "AdCode (iframe) é um documento HTML completo. Carregando diretamente.");
                        adWebView.loadDataWithBaseURL("https://media.example/", adCodeValue, "text/html", "UTF-8", null);
                    } else if (adCodeValue.toLowerCase().contains("<iframe")) { // Heurística para snippet de iframe
                        Log.d(TAG, "AdCode (iframe) é um snippet de iframe. Envolvendo em HTML responsivo.");
                        // HTML com estilo completo para centralizar o iframe perfeitamente
                        String iframeHtmlCentralizado = "<!DOCTYPE html><html><head>" +
                            "<meta charset=\"UTF-8\">" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">" +
                            "<style>" +
                            "* { box-sizing: border-box; margin: 0; padding: 0; }" +
                            "html, body { width: 100%; height: 100%; overflow: hidden; background: transparent; }" +
                            "body { display: flex; justify-content: center; align-items: center; }" +
                            ".ad-wrapper { " +
                            "  width: 100%; height: 100%; " +
                            "  display: flex; justify-content: center; align-items: center; " +
                            "  overflow: hidden; }" +
                            "iframe { " +
                            "  border: none !important; " +
                            "  max-width: 100% !important; " +
                            "  max-height: 100% !important; " +
                            "  display: block; " +
                            "  margin: 0 auto; }" +
                            "</style></head><body>" +
                            "<div class=\"ad-wrapper\">" +
                            adCodeValue +
                            "</div></body></html>";
                        // The iframe is centred in a wrapper that fills the WebView, and it is
                        // capped at the WebView's width and height.
                        adWebView.loadDataWithBaseURL("https://media.example/", iframeHtmlCentralizado, "text/html", "UTF-8", null);
                    } else {
                        Log.e(TAG, "Código de iframe inválido. Não é HTML completo nem contém tag <iframe>: " + adCodeValue);
                        adContainer.setVisibility(View.GONE); // Esconde o container principal
                        if (listener != null) listener.onAdFailed("Código de iframe inválido");
                        return;
                    }
                    // The view is added only after one of the two accepted forms has started
                    // loading.
                    actualAdHost.addView(adWebView);
                    Log.d(TAG, "WebView (iframe) adicionado ao adHostView.");
                    if (listener != null) listener.onAdDisplayed(ad);
                } else {
                    Log.e(TAG, "AdCode para iframe é nulo.");
                    adContainer.setVisibility(View.GONE); // Esconde o container principal
                    if (listener != null) listener.onAdFailed("Código de iframe nulo");
                    return;
                }
            } else {
                // Unknown types hide the container and report the type value in the failure
                // message.
                Log.w(TAG, "Tipo de anúncio desconhecido: " + adTypeValue);
                adContainer.setVisibility(View.GONE); // Esconde o container principal
                if (listener != null) listener.onAdFailed("Tipo de anúncio desconhecido: " + adTypeValue);
                return;
            }

        } catch (Exception e) {
            // Any runtime error from view creation, sizing or loading hides the container and
            // reports the message; views already added to the host stay there until the next
            // displayAd clears it.
            Log.e(TAG, "Erro ao exibir anúncio: " + e.getMessage(), e);
            if (adContainer != null) adContainer.setVisibility(View.GONE); // Tenta esconder o container principal
            if (listener != null && ad != null) listener.onAdFailed("Erro ao exibir anúncio: " + e.getMessage());
        }
    }

    /**
     * Calcula dimensões responsivas baseadas na densidade da tela e no tamanho do anúncio
     */
    private FrameLayout.LayoutParams calculateResponsiveLayoutParams(Context context, String adSize) {
        // Screen width and density come from the given context's resources, so the size is
        // computed for the display that context belongs to.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        float density = metrics.density;

        int finalWidth = FrameLayout.LayoutParams.MATCH_PARENT;
        int finalHeight = FrameLayout.LayoutParams.WRAP_CONTENT;

        // Only a lowercase 'x' separator is recognised; "300X250", null or a size without an x
        // keeps MATCH_PARENT width and WRAP_CONTENT height.
        if (adSize != null && adSize.contains("x")) {
            try {
                // "300x" splits into a single part and throws on parts[1], which the catch turns
                // into the default size; any parts after the second, as in "300x250x10", are
                // ignored.
                String[] parts = adSize.split("x");
                int originalWidth = Integer.parseInt(parts[0].trim());
                int originalHeight = Integer.parseInt(parts[1].trim());

                // Converter dimensões originais (dp) para pixels
                int widthInPixels = (int) (originalWidth * density);
                // Values are treated as dp and truncated to pixels: 728x90 at density 2.625
                // becomes 1911x236.
                int heightInPixels = (int) (originalHeight * density);

                // Verificar se o anúncio cabe na tela
                if (widthInPixels > screenWidth) {
                    // Anúncio é muito grande, fazer scale-down
                    float scale = (float) screenWidth / widthInPixels;
                    // An ad wider than the screen is shrunk to screen width, keeping its aspect
                    // ratio: 1911x236 on a 1080 px screen scales by about 0.565 to 1080x133.
                    heightInPixels = (int) (heightInPixels * scale);

                    Log.d(TAG, "Anúncio escalado para caber na tela. Scale: " + scale);
                    widthInPixels = screenWidth;
                }

                // Limita a largura a 95% da tela para evitar encostar nas bordas
                finalWidth = (int) (screenWidth * 0.95);
                // The width is then capped at 95% of the screen: 1080 is over the 1026 limit, so
                // the height scales by 1026/1080 and the 1080x133 ad ends up 1026x126.
                if (widthInPixels > finalWidth) {
                    finalHeight = (int) (heightInPixels * ((float) finalWidth / widthInPixels));
                } else {
                    // Ads that already fit keep their converted size: 320x50 at density 3 on a
                    // 1080 px screen stays 960x150.
                    finalWidth = widthInPixels;
                    finalHeight = heightInPixels;
                }

                Log.d(TAG, "AdSize original: " + originalWidth + "x" + originalHeight + 
                      " -> Responsivo: " + finalWidth + "x" + finalHeight + "px (tela: " + screenWidth + "px, density: " + density + ")");

            } catch (Exception e) {
                // Number format and index errors both end here and fall back to the default size
                // without failing the display.
                Log.e(TAG, "Erro ao parsear adSize: " + adSize + " - " + e.getMessage());
                // Usar dimensões padrão em caso de erro
                finalWidth = FrameLayout.LayoutParams.MATCH_PARENT;
                finalHeight = FrameLayout.LayoutParams.WRAP_CONTENT;
            }
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(finalWidth, finalHeight);
        // CENTER gravity centres the ad when the host is a FrameLayout larger than the computed
        // size.
        params.gravity = android.view.Gravity.CENTER;

        return params;
    }

    /**
     * Builds the WebView shared by the code, url and iframe types: scripting is on, local file and
     * content access is off, and a client opens tapped http or https links in the external
     * browser.
     */
    private WebView createBaseWebView(Context context) {
        WebView webView = new WebView(context);
        // This full-size default is replaced by the computed params in each displayAd branch.
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
        WebSettings webSettings = webView.getSettings();
        // Ad scripts need JavaScript and DOM storage to render and run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        // Media in the ad may start playing without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setSupportZoom(false);
        // Compatibility mode lets some insecure subresources load inside pages served over https.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Nothing is served from cache, so each display fetches the ad content afresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        // These four settings keep ad pages from reading local files or content providers.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // The transparent background, together with the wrappers' transparent body, lets the
        // container show through around the ad.
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        webView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                // Page console output is copied to the log, which is the only place script errors
                // from ads appear.
                Log.d(TAG, "WebView Console: " + message + " -- From line " + lineNumber + " of " + sourceID);
                super.onConsoleMessage(message, lineNumber, sourceID);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    Log.d(TAG, "WebView carregamento completo");
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "WebView onPageStarted: " + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs after every page load in this WebView, including wrapped HTML and any
                // navigation kept inside, and restyles the finished page for centring.
                Log.d(TAG, "WebView onPageFinished: " + url);

                // Executar JavaScript avançado para centralizar perfeitamente o conteúdo
                String centralizeJS =
                    "javascript:(function() {" +
                    "console.log('Iniciando ajustes de centralização...');" +
                    
                    // Centralizar o body principal
                    "document.body.style.margin = '0';" +
                    "document.body.style.padding = '0';" +
                    "document.body.style.width = '100%';" +
                    "document.body.style.height = '100%';" +
                    "document.body.style.display = 'flex';" +
                    "document.body.style.justifyContent = 'center';" +
                    "document.body.style.alignItems = 'center';" +
                    "document.body.style.overflow = 'hidden';" +
                    
                    // Centralizar todas as imagens
                    "var imgs = document.getElementsByTagName('img');" +
                    "for(var i = 0; i < imgs.length; i++) {" +
                    "   imgs[i].style.maxWidth = '100%';" +
                    "   imgs[i].style.height = 'auto';" +
                    "   imgs[i].style.display = 'block';" +
                    "   imgs[i].style.margin = '0 auto';" +
                    "}" +
                    
                    // Centralizar containers principais
                    "var containers = document.querySelectorAll('.ad-container');" +
                    "for(var i = 0; i < containers.length; i++) {" +
                    "   containers[i].style.width = '100%';" +
                    "   containers[i].style.height = '100%';" +
                    "   containers[i].style.display = 'flex';" +
                    "   containers[i].style.justifyContent = 'center';" +
                    "   containers[i].style.alignItems = 'center';" +
                    "   containers[i].style.textAlign = 'center';" +
                    "   containers[i].style.position = 'relative';" +
                    "}" +
                    
                    // Centralizar iframes
                    "var iframes = document.getElementsByTagName('iframe');" +
                    "for(var i = 0; i < iframes.length; i++) {" +
                    "   iframes[i].style.border = 'none';" +
                    "   iframes[i].style.display = 'block';" +
                    "   iframes[i].style.margin = '0 auto';" +
                    "   iframes[i].style.maxWidth = '100%';" +
                    "   iframes[i].style.maxHeight = '100%';" +
                    "}" +
                    
                    // Centralizar qualquer div que possa conter anúncios
                    "var divs = document.getElementsByTagName('div');" +
                    "for(var i = 0; i < divs.length; i++) {" +
                    "   if(divs[i].innerHTML && divs[i].innerHTML.includes('ad')) {" +
                    "       divs[i].style.textAlign = 'center';" +
                    "       divs[i].style.display = 'flex';" +
                    "       divs[i].style.justifyContent = 'center';" +
                    "       divs[i].style.alignItems = 'center';" +
                    "   }" +
                    "}" +
                    
                    "console.log('Ajustes de centralização concluídos');" +
                    "})()";

                // The div pass restyles any div whose markup contains the letters "ad" anywhere,
                // such as in "head" or "loading", so it applies broadly.
                view.evaluateJavascript(centralizeJS, null);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Load errors are only logged; the WebView stays in place and no failure is
                // reported to the listener.
                Log.e(TAG, "WebView onReceivedError: " + error.getErrorCode() + " Description: " + error.getDescription() + " URL: " + request.getUrl());
                super.onReceivedError(view, request, error);
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This overload receives the address as a string, and only http and https links
                // leave the WebView.
                Log.d(TAG, "WebView shouldOverrideUrlLoading: " + url);
                
                // Returning true keeps the ad page in place while the external browser shows the
                // link.
                if (url != null && (url.startsWith("http:") || url.startsWith("https:"))) {
                    try {
                        // Abre URLs http/https em um browser externo
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        if (listener != null) {
                            // Notifica o clique no primeiro anúncio cujo código contém a URL
                            for (VideoAd videoAd : videoAds) {
                                // Matching is by substring of the raw ad code, so an ad whose code
                                // contains the tapped address is reported, while a redirect target
                                // that no ad code contains reports no click.
                                if (videoAd.getAdCode() != null && videoAd.getAdCode().contains(url)) {
                                    listener.onAdClicked(videoAd);
                                    break;
                                }
                            }
                        }
                        return true; // Indica que a URL foi tratada (aberta no browser externo)
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao abrir URL externa: " + e.getMessage());
                        // Returning false hands the navigation back to the WebView, which then
                        // loads the address inside the ad view.
                        return false; // Em caso de erro, tenta carregar internamente
                    }
                }
                // Other schemes are left to the WebView's default handling.
                return false; // Deixa outros esquemas (tel:, mailto:, etc.) serem tratados pelo WebView
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e(TAG, "WebView SSL Error: " + error.toString());
                // cancel aborts the request that hit the certificate error instead of proceeding
                // with it.
                handler.cancel();
            }
        });

        return webView;
    }

    /** Removes and destroys the ad WebViews in the host, so their scripts and media stop. */
    private void destroyWebViews(ViewGroup host) {
        // Iterating from the last child down means removing by index never shifts a child that has
        // not been visited yet.
        for (int i = host.getChildCount() - 1; i >= 0; i--) {
            View child = host.getChildAt(i);
            if (child instanceof WebView) {
                // The WebView is detached from the host before destroy, and destroy stops its
                // scripts and media.
                host.removeViewAt(i);
                ((WebView) child).destroy();
            }
        }
    }
    
    /**
     * Converte dp para pixels
     */
    private int dpToPx(Context context, int dp) {
        // Converts dp to pixels with truncation: 50 dp at density 2.0 gives 100 px, and 25 dp at
        // density 1.5 gives 37 px.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }
    
    /**
     * Fecha o anúncio atual
     */
    public void closeAd(ViewGroup adContainerParent, VideoAd ad) {
        // With a null parent, nothing happens at all: no cooldown is stored and onAdClosed is not
        // fired.
        if (adContainerParent != null) {
            // Ocultar o container principal
            adContainerParent.setVisibility(View.GONE);
            Log.d(TAG, "Anúncio fechado (container principal oculto)");
            // O WebView do anúncio (code, url, iframe) é destruído, não apenas ocultado
            View adHostView = adContainerParent.findViewById(R.id.ad_content_placeholder);
            // The host is chosen as in displayAd; only its WebViews are destroyed, and an
            // ImageView stays hidden in the host until the next displayAd clears it.
            destroyWebViews(adHostView instanceof ViewGroup ? (ViewGroup) adHostView : adContainerParent);
            
            // Registrar o tempo de expiração quando o usuário fecha o anúncio
            if (ad != null) {
                Integer adId = ad.getId();
                
                // Set expiration based on expirationMinutes
                Integer expirationMinutes = ad.getExpirationMinutes();
                // Unlike isAdInExpirationPeriod, this checks only expirationMinutes; an ad with
                // positive minutes but no positive expirationTime gets a stored key that the check
                // then ignores.
                if (expirationMinutes != null && expirationMinutes > 0) {
                    // Set the expiration timestamp
                    long currentTime = System.currentTimeMillis();
                    // The 60L literal makes the product a long: 30 minutes adds 1,800,000 ms to
                    // the current time.
                    long expirationTime = currentTime + (expirationMinutes * 60L * 1000); // Convert to milliseconds
                    
                    // Store in SharedPreferences
                    String prefKey = "ad_" + adId + "_expiration";
                    // This must be the same key format that isAdInExpirationPeriod reads, or the
                    // cooldown would never be seen.
                    SharedPreferences.Editor editor = adExpirations.edit();
                    editor.putLong(prefKey, expirationTime);
                    editor.apply();
                    
                    Log.d(TAG, "[closeAd] Registrada expiração para anúncio ID=" + adId + ": " + 
                        expirationMinutes + " minutos (" + 
                        new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(expirationTime)) + ")");
                } else {
                    Log.d(TAG, "[closeAd] Ad ID=" + adId + 
                        " não possui configuração de expiração válida. Não será registrada expiração.");
                }
            }
            
            // The listener is told only after the container is hidden and the cooldown stored.
            if (listener != null && ad != null) {
                listener.onAdClosed(ad);
            }
        }
    }
    
    /**
     * Reseta os tempos de expiração de todos os anúncios
     */
    public void resetAdExpirations() {
        // clear removes every key in the cooldown file, so every ad can show again at its next
        // matching position, even without a reload.
        SharedPreferences.Editor editor = adExpirations.edit();
        editor.clear(); // Limpa todas as entradas
        editor.apply();
        Log.d(TAG, "Todos os tempos de expiração de anúncios foram resetados");
    }
    
    /**
     * Exibe o status de expiração de todos os anúncios no log
     */
    public void logAdExpirationStatus() {
        Log.d(TAG, "=================== STATUS DE EXPIRAÇÃO DE ANÚNCIOS ===================");
        
        // Reports only ads in the current list; keys for ids no longer served are not listed.
        if (!isLoaded || videoAds.isEmpty()) {
            Log.d(TAG, "Nenhum anúncio carregado para verificar expiração");
            return;
        }
        
        for (VideoAd ad : videoAds) {
            Integer adId = ad.getId();
            if (adId == null) continue;
            
            String prefName = "ad_" + adId + "_expiration";
            // The same key and 0 default as isAdInExpirationPeriod, so 0 means no cooldown is
            // stored.
            long expirationTimestamp = adExpirations.getLong(prefName, 0);
            
            if (expirationTimestamp == 0) {
                Log.d(TAG, "Ad ID=" + adId + ": Config=" + ad.getExpirationTime() + 
                    " " + ad.getExpirationUnit() + " | Status=Nunca exibido ou sem expiração");
                continue;
            }
            
            long currentTime = System.currentTimeMillis();
            // Expired timestamps are reported as ready but are not removed here, unlike in
            // isAdInExpirationPeriod.
            boolean isExpired = currentTime >= expirationTimestamp;
            String statusMsg = isExpired ? 
                "Expiração encerrada, pronto para exibir" : 
                "Em período de expiração (resta " + TimeUnit.MILLISECONDS.toMinutes(expirationTimestamp - currentTime) + " minutos)";
            
            // End times are shown as hours, minutes and seconds in the device locale, without a
            // date.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String dateStr = sdf.format(new Date(expirationTimestamp));
            
            Log.d(TAG, "Ad ID=" + adId + ": Config=" + ad.getExpirationTime() + " " + ad.getExpirationUnit() + 
                " | Expira às " + dateStr + " | Status=" + statusMsg);
        }
        
        Log.d(TAG, "=====================================================================");
    }
    
    /**
     * Reseta o estado de exibição dos anúncios (shownAds).
     * As informações de expiração (SharedPreferences) são mantidas.
     */
    public void reset() {
        // Only the picked set is cleared, so any loaded ad that is not cooling down can be
        // returned by checkForAd again.
        shownAds.clear();
        Log.d(TAG, "[Manager] Estado de exibição de anúncios (shownAds) resetado. Expirações mantidas.");
        // isLoaded, isLoading e a lista videoAds são mantidos.
    }
    
    /**
     * Reseta o estado de exibição dos anúncios (shownAds).
     * Opcionalmente, também reseta todos os tempos de expiração.
     * @param resetExpirations Se true, também reseta todos os tempos de expiração dos anúncios
     */
    public void reset(boolean resetExpirations) {
        // Same as reset(), and the flag additionally wipes every stored cooldown through
        // resetAdExpirations.
        shownAds.clear();
        Log.d(TAG, "[Manager] Estado de exibição de anúncios (shownAds) resetado.");
        
        if (resetExpirations) {
            resetAdExpirations();
        }
    }
    
    /**
     * Verifica se os anúncios foram carregados
     */
    public boolean isLoaded() {
        // Becomes true only after a successful response and never returns to false.
        return isLoaded;
    }
}
