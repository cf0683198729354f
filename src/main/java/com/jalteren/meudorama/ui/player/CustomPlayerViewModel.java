package com.jalteren.meudorama.ui.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;
import androidx.databinding.ObservableBoolean;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.jalteren.meudorama.BR;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Utils.ContinueWatchingManager;
import com.jalteren.meudorama.Utils.MediaFireUtil;
import com.jalteren.meudorama.Utils.WatchProgressManager;
import com.jalteren.meudorama.cast.CastManager;
import com.jalteren.meudorama.cast.CastMediaManager;
import com.jalteren.meudorama.entity.LatestEpisode;
import com.jalteren.meudorama.entity.Subtitle;
import com.jalteren.meudorama.event.CastPlaybackStartedEvent;
import com.jalteren.meudorama.ui.activities.PlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.TlsVersion;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class CustomPlayerViewModel extends BaseObservable implements Player.Listener {

    public interface OnProgressUpdateListener {
        void onProgressUpdate(long currentPosition, long duration);
    }

    private static final boolean SHOULD_AUTO_PLAY = true;
    private ObservableBoolean controlsVisible;

    private SessionManager mSessionManager;
    public CastSession mCastSession;
    public ExoPlayer mExoPlayer;
    private PlayerView mPlayerView;
    private Activity mActivity;
    private boolean mPausable = true;
    private String mUrl, videoType, videoTitle, videoSubtitle, videoImage;
    private Integer videoId;
    private boolean isInProgress = false;
    private boolean isLoadingNow = false;

    // Contador para tentativas de reconexão por erro de SSL
    private int sslRetryCount = 0;
    private static final int MAX_SSL_RETRIES = 2;

    // Flag para forçar TLS 1.2 + HTTP/1.1 após falhas de handshake
    private boolean forceTls12Http11 = false;

    private Boolean isLive = false;

    // Flag para controlar se o player está inicializado e pronto para uso
    private boolean isPlayerReady = false;

    // Lista de runnables para executar quando o player estiver pronto
    private List<Runnable> onPlayerReadyCallbacks = new ArrayList<>();

    // Controle para evitar salvar progresso muito frequentemente
    private long lastProgressSaveTime = 0;
    private static final long MIN_PROGRESS_SAVE_INTERVAL = 2000; // 2 segundos

    // Intervalo para tracking de progresso do espelhamento
    private static final long PROGRESS_UPDATE_INTERVAL = 5000; // 5 segundos entre verificações de progresso

    // Handler para o rastreamento de progresso do espelhamento
    private Handler progressHandler = new Handler();

    // Runnable para monitorar o progresso do espelhamento
    private Runnable progressRunnable;

    // Variável para armazenar leitura da última posição de reprodução
    private long lastPosition = 0;

    // Variáveis para rastreamento de posições de seek validadas pelo listener principal
    private long lastValidatedSeekPosition = 0;
    private long lastValidatedSeekTime = 0;

    // Cache/fallback da duração para quando o MediaStatus/MediaInfo não estiverem acessíveis
    private long durationFallbackCache = 0;

    // Variáveis para salvar posição e estado de pausa do segundo plano
    private long savedVideoPosition = 0;
    private boolean wasPausedBeforeBackground = false;

    // Handler e Runnable para salvar a posição a cada 15 segundos (backup)
    private Handler backupHandler = new Handler();
    private Runnable backupRunnable;
    private static final long BACKUP_SAVE_INTERVAL = 15000; // 15 segundos

    private boolean loadingComplete = false;
    private int mEpisodeNumber = 0;
    private String mEpisodeTitle = "";
    private String mSerieTitle = "";
    private String mThumbnailUrl = "";
    private String mPosterUrl = "";
    private int mSerieId = 0; // Mantém o ID da série para criar histórico correto
    private int mSeasonNumber = 0; // Mantém o número da temporada
    private ArrayList<Subtitle> subtitlesForCast = new ArrayList<>();
    private RelativeLayout playPauseButton;
    private ImageView ic_media_stop;
    private JSONObject castCustomData;
    // Callbacks do último loadRemoteMedia e o RemoteMediaClient em que foram registrados
    private RemoteMediaClient castCallbackClient;
    private RemoteMediaClient.Callback castProgressCallback, castStateCallback;

    private OnProgressUpdateListener progressUpdateListener;

    public CustomPlayerViewModel(Activity activity) {
        this.mActivity = activity;
        this.controlsVisible = new ObservableBoolean(true);
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
        this.progressUpdateListener = listener;
    }

    // Iniciar player
    public void onStart(PlayerView playerView, Bundle arguments) {
        mPlayerView = playerView;
        mUrl = arguments.getString("videoUrl");
        isLive = arguments.getBoolean("isLive");
        videoType = arguments.getString("videoType");
        videoTitle = arguments.getString("videoTitle");
        videoSubtitle = arguments.getString("videoSubTile");
        videoImage = arguments.getString("videoImage");
        videoId = arguments.getInt("videoId", 0);

        // Log URL original para debug
        if (mUrl != null) {
            Log.i("CustomPlayerViewModel", "🎯 URL recebida no ViewModel: " + mUrl.substring(0, Math.min(mUrl.length(), 150)));
            Log.i("CustomPlayerViewModel", "   → Tipo detectado: " + (mUrl.startsWith("http") ? "HTTP" : mUrl.startsWith("javascript:") ? "JAVASCRIPT" : "OTHER"));
        }

        android.util.Log.e("DEBUG_VIEWMODEL", "INICIO onStart - mUrl: " + (mUrl != null ? mUrl.length() + " chars" : "NULL"));
        if (mUrl != null) {
            android.util.Log.e("DEBUG_VIEWMODEL", "URL starts with: " + mUrl.substring(0, Math.min(50, mUrl.length())));
        }

        // Verificar se a URL tem protocolo javascript e corrigi-la
        if (mUrl != null && mUrl.startsWith("javascript:")) {
            Log.e("CustomPlayerViewModel", "URL com protocolo javascript detectada: " + mUrl.substring(0, Math.min(mUrl.length(), 100)));

            android.util.Log.e("DEBUG_VIEWMODEL", "CHAMANDO MediaFireUtil.processMediaFireUrl");

            // Tentar corrigir URLs do MediaFire
            if (mUrl.contains("data-scrambled-url") || mUrl.contains("mediafire.com")) {
                String fixedUrl = MediaFireUtil.processMediaFireUrl(mUrl);
                if (fixedUrl != null && !fixedUrl.startsWith("javascript:")) {
                    Log.i("CustomPlayerViewModel", "✅ URL MediaFire corrigida e validada no ViewModel: " + fixedUrl);
                    mUrl = fixedUrl;
                } else if (fixedUrl == null) {
                    Log.e("CustomPlayerViewModel", "❌ URL MediaFire não é um arquivo de vídeo válido - cancelando reprodução");
                    return;
                } else {
                    Log.e("CustomPlayerViewModel", "❌ Não foi possível corrigir URL do MediaFire no ViewModel");
                }
            }
        }

        // Log final da URL que será usada no ExoPlayer
        if (mUrl != null) {
            Log.i("CustomPlayerViewModel", "🚀 URL FINAL para ExoPlayer: " + mUrl);
            Log.i("CustomPlayerViewModel", "   → Extensão do arquivo: " +
                    (mUrl.contains(".mp4") ? "MP4" : mUrl.contains(".mkv") ? "MKV" : mUrl.contains(".m3u8") ? "HLS" : "UNKNOWN"));
        }

        // Definir URL de thumbnail
        setThumbnailUrl(arguments.getString("thumbnailUrl", videoImage));

        initPlayer();

        preparePlayer(null, 0);
        updateCastSessionAndSessionManager();

        // Registrar de novo os callbacks retirados em releasePlayer, se a sessão do último load continua
        if (castCallbackClient != null && mCastSession != null && mCastSession.getRemoteMediaClient() == castCallbackClient) {
            castCallbackClient.registerCallback(castProgressCallback);
            castCallbackClient.registerCallback(castStateCallback);
        }
    }

    public void setPlayPauseButton(RelativeLayout playPauseButton) {
        this.playPauseButton = playPauseButton;
    }

    // Alterar para screen FULL CROP
    public void setMediaFull() {
        // Preencher a tela e aplicar crop no vídeo
        if (mPlayerView != null) {
            mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        }
        if (mExoPlayer != null) {
            mExoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }
    }

    // Alterar para screen NORMAL
    public void setMediaNormal() {
        // Voltar para o modo padrão do PlayerView
        if (mPlayerView != null) {
            mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
    }

    // Criar novo player
    private void initPlayer() {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(mActivity.getApplicationContext());
        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage("en").build());
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
                50000, 50000, 2500, 5000
        ).setTargetBufferBytes(C.LENGTH_UNSET).setPrioritizeTimeOverSizeThresholds(false).build();

        // Legendas adicionadas com SingleSampleMediaSource só são decodificadas com a decodificação legada
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mActivity.getApplicationContext()) {
            @Override
            protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper,
                                              int extensionRendererMode, ArrayList<Renderer> out) {
                TextRenderer textRenderer = new TextRenderer(output, outputLooper);
                textRenderer.experimentalSetLegacyDecodingEnabled(true);
                out.add(textRenderer);
            }
        };

        // Configurar ExoPlayer com buffer otimizado
        mExoPlayer = new ExoPlayer.Builder(mActivity.getApplicationContext(), renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

        if (mExoPlayer != null) {
            mExoPlayer.addListener(this);
        }

        // Adicionar um Handler para garantir que o indicador de carregamento desapareça após um tempo
        // independente dos callbacks do ExoPlayer
        final android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mExoPlayer != null && mExoPlayer.isPlaying() && isLoadingNow) {
                    Log.d("PLAYER_LOADING", "Correção forçada: Player está reproduzindo mas indicador de carregamento ainda está ativo");
                    isLoadingNow = false;
                    notifyPropertyChanged(BR.loadingNow);
                }
            }
        }, 1000); // Após 1 segundo de inicialização

        // Inicializar o atualizador de progresso local
        initializeLocalProgressUpdater();

        // Conectar ExoPlayer ao PlayerView
        if (mPlayerView != null) {
            mPlayerView.setPlayer(mExoPlayer);
        }
    }

    // Prepara o player para reproducao
    public void preparePlayer(Subtitle subtitle, long seekToPosition) {
        android.util.Log.e("DEBUG_VIEWMODEL", "INICIO preparePlayer - mUrl: " + (mUrl != null ? mUrl.length() + " chars" : "NULL"));
        Log.i("CustomPlayerViewModel", "🎬 PREPARANDO PLAYER - URL: " + (mUrl != null ? mUrl.substring(0, Math.min(mUrl.length(), 150)) : "NULL"));

        // Verificação adicional de segurança para URLs com javascript
        if (mUrl != null && mUrl.startsWith("javascript:")) {
            Log.e("CustomPlayerViewModel", "⚠️ CRÍTICO: URL com javascript: chegou no preparePlayer: " + mUrl.substring(0, Math.min(mUrl.length(), 100)));

            // Última tentativa de correção
            if (mUrl.contains("data-scrambled-url") || mUrl.contains("mediafire.com")) {
                String fixedUrl = MediaFireUtil.processMediaFireUrl(mUrl);
                if (fixedUrl != null && !fixedUrl.startsWith("javascript:")) {
                    Log.i("CustomPlayerViewModel", "✅ URL MediaFire corrigida e validada no preparePlayer: " + fixedUrl);
                    mUrl = fixedUrl;
                } else if (fixedUrl == null) {
                    Log.e("CustomPlayerViewModel", "❌ ERRO: URL MediaFire não é arquivo de vídeo válido no preparePlayer");
                    return;
                } else {
                    Log.e("CustomPlayerViewModel", "❌ ERRO: Não foi possível corrigir URL com javascript: no preparePlayer");
                    return;
                }
            } else {
                Log.e("CustomPlayerViewModel", "❌ ERRO: URL com javascript: não é do MediaFire, cancelando reprodução");
                return;
            }
        }

        if (mUrl != null) {
            Log.i("CustomPlayerViewModel", "📡 URL VALIDADA para ExoPlayer: " + mUrl);
            if (mUrl.startsWith("http")) {
                Log.i("CustomPlayerViewModel", "✅ URL é HTTP válida");
            } else {
                Log.e("CustomPlayerViewModel", "❌ ERRO: URL não é HTTP válida: " + mUrl.substring(0, Math.min(mUrl.length(), 100)));
                return;
            }
        } else {
            Log.e("CustomPlayerViewModel", "❌ ERRO: URL é NULL no preparePlayer");
            return;
        }

        // Cria o DataSource.Factory usando OkHttp
        DataSource.Factory httpDataSourceFactory = createSecureDataSourceFactory();

        // Log adicional para confirmar a criação do DataSource.Factory
        Log.i("CustomPlayerViewModel", "📡 DataSource.Factory criado com SSL seguro para URL: " + mUrl);

        // Cria o MediaSource baseado no tipo de vídeo
        MediaSource videoSource;
        Uri videoUri = Uri.parse(mUrl);
        
        if (videoType.equals("mp4")) {
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            videoSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory, extractorsFactory)
                    .createMediaSource(MediaItem.fromUri(videoUri));

        } else if (videoType.equals("dash")) {
            videoSource = new DashMediaSource.Factory(httpDataSourceFactory).createMediaSource(MediaItem.fromUri(videoUri));
        } else if (videoType.equals("m3u8")) {
            videoSource = new HlsMediaSource.Factory(httpDataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(videoUri));
        } else {
            // Fallback: trata a URL como mídia progressiva
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            videoSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory, extractorsFactory)
                    .createMediaSource(MediaItem.fromUri(videoUri));
        }

        MergingMediaSource mergedSource;
        if (subtitle != null) {
            // Define the subtitle configuration
            MediaItem.SubtitleConfiguration subtitleConfiguration = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.getUrl())).setMimeType(subtitle.getType().equals("srt") ? MimeTypes.APPLICATION_SUBRIP : subtitle.getType().equals("ass") ? MimeTypes.TEXT_SSA : MimeTypes.TEXT_VTT).setLanguage("en").setLabel(subtitle.getLanguage()).build();

            MediaSource subtitleSource = null;
            if (subtitle.getType().equals("srt")) {
                SingleSampleMediaSource.Factory srtSubtitleSourceFactory = new SingleSampleMediaSource.Factory(httpDataSourceFactory).setTreatLoadErrorsAsEndOfStream(true);
                subtitleSource = srtSubtitleSourceFactory.createMediaSource(subtitleConfiguration, C.TIME_UNSET);
            } else if (subtitle.getType().equals("vtt")) {
                SingleSampleMediaSource.Factory vttSubtitleSourceFactory = new SingleSampleMediaSource.Factory(httpDataSourceFactory).setTreatLoadErrorsAsEndOfStream(true);
                subtitleSource = vttSubtitleSourceFactory.createMediaSource(subtitleConfiguration, C.TIME_UNSET);
            } else if (subtitle.getType().equals("ass")) {

                SingleSampleMediaSource.Factory assSubtitleSourceFactory = new SingleSampleMediaSource.Factory(httpDataSourceFactory).setTreatLoadErrorsAsEndOfStream(true);
                subtitleSource = assSubtitleSourceFactory.createMediaSource(subtitleConfiguration, C.TIME_UNSET);
            }

            if (subtitleSource != null) {
                mergedSource = new MergingMediaSource(videoSource, subtitleSource);
            } else {
                mergedSource = new MergingMediaSource(videoSource);
            }
        } else {
            mergedSource = new MergingMediaSource(videoSource);
        }

        if (mExoPlayer != null) {
            Log.i("CustomPlayerViewModel", "🎬 Configurando MediaSource no ExoPlayer");
            mExoPlayer.setMediaSource(mergedSource);

            Log.i("CustomPlayerViewModel", "🔄 Preparando ExoPlayer");
            mExoPlayer.prepare();

            // Se tiver uma posição salva, ela tem prioridade sobre seekToPosition
            long positionToSeek = seekToPosition;
            if (savedVideoPosition > 0) {
                Log.i("CustomPlayerViewModel", "🔄 Restaurando posição salva: " + savedVideoPosition + "ms");
                positionToSeek = savedVideoPosition;
                savedVideoPosition = 0; // Limpa após usar
            }

            Log.i("CustomPlayerViewModel", "⏩ Fazendo seek para posição: " + positionToSeek);
            mExoPlayer.seekTo(positionToSeek);

            Log.i("CustomPlayerViewModel", "👂 Adicionando listener ao ExoPlayer");
            mExoPlayer.addListener(this);

            // Define se deve reproduzir automaticamente ou não, baseado no estado anterior
            boolean shouldPlayWhenReady;
            if (wasPausedBeforeBackground) {
                shouldPlayWhenReady = false; // Mantém pausado se estava pausado antes
                wasPausedBeforeBackground = false; // Limpa após usar
                Log.i("CustomPlayerViewModel", "⏸️ Mantendo pausado (estava pausado antes do segundo plano)");
            } else {
                shouldPlayWhenReady = SHOULD_AUTO_PLAY; // Usa a configuração padrão para outros casos
            }

            Log.i("CustomPlayerViewModel", "▶️ Configurando PlayWhenReady: " + shouldPlayWhenReady);
            mExoPlayer.setPlayWhenReady(shouldPlayWhenReady);

            Log.i("CustomPlayerViewModel", "✅ ExoPlayer configurado com sucesso");
        } else {
            Log.e("CustomPlayerViewModel", "❌ ERRO: mExoPlayer é NULL no preparePlayer");
        }

        // Adicionar um verificador periódico para garantir que o indicador de carregamento desapareça
        // independentemente dos callbacks do ExoPlayer
        final android.os.Handler handler = new android.os.Handler();
        final Runnable checkLoadingStateRunnable = new Runnable() {
            @Override
            public void run() {
                // Se o player está reproduzindo, mas o indicador está visível, removê-lo
                if (mExoPlayer != null && mExoPlayer.isPlaying() && isLoadingNow) {
                    Log.d("PLAYER_LOADING", "Correção periódica: Player está reproduzindo mas indicador de carregamento ainda está ativo");
                    isLoadingNow = false;
                    notifyPropertyChanged(BR.loadingNow);
                }

                // Agendar a próxima verificação
                if (mExoPlayer != null) { // Só agendar se o player ainda existir
                    handler.postDelayed(this, 2000);
                }
            }
        };

        // Iniciar a primeira verificação após 2 segundos
        handler.postDelayed(checkLoadingStateRunnable, 2000);
    }

    public void onPlayerClicked(View view) {
        controlsVisible.set(true);
        notifyPropertyChanged(BR.controlsVisible);
    }

    @Bindable
    public int getPlaybackImageRes() {
        if (!isPlaying()) {
            return R.drawable.ic_media_play;
        }
        if (!isPausable()) {
            return R.drawable.ic_media_stop;
        }
        return R.drawable.ic_media_pause;
    }

    public void onPlayPauseClicked(View view) {
        if (mExoPlayer == null) {
            Log.w("CustomPlayerViewModel", "onPlayPauseClicked: mExoPlayer is null");
            return;
        }
        
        boolean currentlyPlaying = isPlaying();
        Log.d("CustomPlayerViewModel", "onPlayPauseClicked: currentlyPlaying = " + currentlyPlaying);
        
        if (currentlyPlaying) {
            Log.d("CustomPlayerViewModel", "onPlayPauseClicked: calling pause()");
            pause();
        } else {
            Log.d("CustomPlayerViewModel", "onPlayPauseClicked: calling play()");
            play();
        }
    }

    public void play() {
        if (mExoPlayer == null) {
            Log.w("CustomPlayerViewModel", "play(): mExoPlayer is null");
            return;
        }
        
        Log.d("CustomPlayerViewModel", "play(): setting playWhenReady to true");
        mExoPlayer.setPlayWhenReady(true);
        startLocalProgressUpdater();
        Log.d("CustomPlayerViewModel", "play(): completed");
    }

    public void pause() {
        if (mExoPlayer == null) {
            Log.w("CustomPlayerViewModel", "pause(): mExoPlayer is null");
            return;
        }
        
        Log.d("CustomPlayerViewModel", "pause(): setting playWhenReady to false");
        mExoPlayer.setPlayWhenReady(false);
        stopLocalProgressUpdater();
        Log.d("CustomPlayerViewModel", "pause(): completed");
    }

    private void updateCastSessionAndSessionManager() {
        if (mActivity instanceof PlayerActivity) {
            mCastSession = ((PlayerActivity) mActivity).getCastSession();
            mSessionManager = ((PlayerActivity) mActivity).getSessionManager();
        }
    }

    private void loadRemoteMedia(int position, boolean autoPlay) {
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            Log.d("MYAPP", "remoteMediaClient == null");
            return;
        }

        // Para qualquer rastreamento anterior e retira os callbacks do load anterior para evitar acumulação
        stopProgressTracking();
        unregisterCastCallbacks();
        castCallbackClient = remoteMediaClient;

        // Se a posição for 0 (início do vídeo) e existe uma posição salva, use-a
        if (position == 0) {
            try {
                Log.d("CAST_PROGRESS", "Posição inicial é zero, buscando posição salva");
                Position savedPosition = getSavedPosition();
                if (savedPosition != null && savedPosition.position > 0) {
                    position = (int) savedPosition.position;
                    Log.d("CAST_PROGRESS", "Usando posição salva para iniciar cast: " + position + "/" + savedPosition.duration);
                    
                    // Validação adicional: não começar se estiver muito próximo do final
                    if (savedPosition.duration > 0 && position > savedPosition.duration * 0.95) {
                        Log.d("CAST_PROGRESS", "Posição muito próxima do final, ajustando para 90%");
                        position = (int)(savedPosition.duration * 0.9);
                    }
                } else {
                    Log.d("CAST_PROGRESS", "Nenhuma posição salva encontrada, iniciando do começo");
                }
            } catch (Exception e) {
                Log.e("CAST_PROGRESS", "Erro ao buscar posição salva: " + e.getMessage());
            }
        }

        // Callback que monitora o status e salva o progresso em mudanças significativas de posição
        remoteMediaClient.registerCallback(castProgressCallback = new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                try {
                    // Cada atualização de status, verificar e atualizar o progresso
                    // Esta é uma abordagem complementar ao Handler para capturar atualizações rápidas
                    if (remoteMediaClient.getMediaStatus() != null) {
                        // Obter posição atual via método mais recente
                        long currentPosition = remoteMediaClient.getApproximateStreamPosition();
                        long duration = remoteMediaClient.getMediaStatus().getMediaInfo() != null ?
                                remoteMediaClient.getMediaStatus().getMediaInfo().getStreamDuration() : 0;

                        // Verificar se houve mudança significativa na posição
                        if (Math.abs(lastPosition - currentPosition) > 5000) { // 5 segundos para detectar mudanças
                            Log.d("CAST_PROGRESS", "Mudança significativa na posição detectada: " +
                                    lastPosition + " -> " + currentPosition + ", salvando progresso");

                            updateWatchProgress(currentPosition);
                            
                            // CRÍTICO: Registrar esta posição como validada para o backup tracking
                            lastValidatedSeekPosition = currentPosition;
                            lastValidatedSeekTime = System.currentTimeMillis();
                            Log.d("CAST_PROGRESS", "Registrando posição validada: " + lastValidatedSeekPosition);
                        }

                        // Atualizar a última posição conhecida
                        lastPosition = currentPosition;
                    }
                } catch (Exception e) {
                    Log.e("CAST_PROGRESS", "Erro ao processar status: " + e.getMessage(), e);
                }
            }
        });

        // Usa o método centralizado do CastManager para construir o MediaInfo
        CastManager castManager = CastManager.getInstance(mActivity);
        MediaInfo mediaInfo = castManager.buildMediaInfo(
                mUrl, isLive, videoTitle, videoSubtitle, videoImage,
                subtitlesForCast, castCustomData
        );

        // Iniciar a reprodução do vídeo no dispositivo remoto
        remoteMediaClient.load(mediaInfo, autoPlay, position);

        // Listener para ajustar controles e iniciar o rastreamento de progresso conforme o estado remoto
        remoteMediaClient.registerCallback(castStateCallback = new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                if (remoteMediaClient.getMediaStatus() == null) {
                    return;
                }

                int playerState = remoteMediaClient.getMediaStatus().getPlayerState();

                // Atualizar status conforme o estado do player
                if (playerState == MediaStatus.PLAYER_STATE_PLAYING || playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                    // Quando está reproduzindo ou bufferizando, esconde controles
                    if (mPlayerView != null) {
                        mPlayerView.setUseController(false);
                    }
                    
                    // Sinalizar que o cast foi iniciado com sucesso
                    notifyCastPlaybackStarted();
                    // Iniciar rastreamento de progresso
                    startProgressTracking(remoteMediaClient);
                } else {
                    if (mPlayerView != null) {
                        mPlayerView.setUseController(true);
                    }
                }

                // Se a reprodução terminou, parar de atualizar
                int idleReason = remoteMediaClient.getMediaStatus().getIdleReason();
                if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                    // Parar o player local
                    if (mExoPlayer != null) {
                        mExoPlayer.seekToDefaultPosition();
                        mExoPlayer.setPlayWhenReady(false);
                    }
                    // Atualizar progresso para indicar que terminou
                    updateWatchProgress(getDuration());
                    stopProgressTracking();
                }
            }
        });
    }
    
    // Retira do dispositivo os callbacks do último loadRemoteMedia; após releasePlayer, onStart os registra de novo
    private void unregisterCastCallbacks() {
        if (castCallbackClient != null) {
            castCallbackClient.unregisterCallback(castProgressCallback);
            castCallbackClient.unregisterCallback(castStateCallback);
        }
    }

    // Método para sinalizar que o cast foi iniciado com sucesso
    private void notifyCastPlaybackStarted() {
        try {
            Log.d("CAST_PROGRESS", "Cast iniciado com sucesso, mídia em reprodução");
            // Usar o EventBus
            EventBus.getDefault().post(new CastPlaybackStartedEvent());
        } catch (Exception e) {
            Log.e("CAST_PROGRESS", "Erro ao notificar início da reprodução: " + e.getMessage());
        }
    }    
    // Sistema de backup para rastrear progresso a cada 15 segundos
    private void startBackupTracking(RemoteMediaClient remoteMediaClient) {
        // Garantir que o handler existe
        if (backupHandler == null) {
            backupHandler = new Handler();
        }

        // Remover qualquer callback anterior
        if (backupRunnable != null) {
            backupHandler.removeCallbacks(backupRunnable);
        }

        // Usar variáveis finais para o Runnable
        final long[] lastKnownPosition = {0};
        final long[] knownDurationHolder = {0};
        final long[] lastUpdateTime = {System.currentTimeMillis()};

        // Obter o tipo de vídeo corretamente
        String videoKind = "movie"; // valor padrão
        if (mActivity instanceof PlayerActivity) {
            String activityVideoKind = ((PlayerActivity) mActivity).getVideoKind();
            if (activityVideoKind != null && !activityVideoKind.isEmpty()) {
                videoKind = activityVideoKind;
                Log.d("CAST_PROGRESS", "Usando videoKind do PlayerActivity: " + videoKind);
            }
        }

        // Normalizar o videoKind para usar em comparações
        final String normalizedVideoKind = "episode".equals(videoKind) ? "serie" : videoKind;

        // Obter informações de série e temporada para gerar a chave
        final String progressKey;

        if ("serie".equals(normalizedVideoKind)) {
            int serieIdValue = videoId;
            int seasonNumberValue = 1;
            int episodeIdValue = videoId;

            if (mActivity instanceof PlayerActivity) {
                PlayerActivity playerActivity = (PlayerActivity) mActivity;
                serieIdValue = playerActivity.getSerieId();
                seasonNumberValue = playerActivity.getSeasonNumber();
                episodeIdValue = playerActivity.getEpisodeId();
            }

            // Garantir valores mínimos
            int finalSerieId = serieIdValue > 0 ? serieIdValue : videoId;
            int finalSeasonNumber = seasonNumberValue > 0 ? seasonNumberValue : 1;
            int finalEpisodeId = episodeIdValue > 0 ? episodeIdValue : videoId;

            progressKey = "serie_" + finalSerieId + "_season_" + finalSeasonNumber + "_episode_" + finalEpisodeId;
        } else {
            progressKey = "movie_" + videoId;
        }

        // Tentar recuperar a posição salva
        Position savedPosition = getSavedPosition(progressKey);
        if (savedPosition != null && savedPosition.position > 0) {
            lastKnownPosition[0] = savedPosition.position;
            knownDurationHolder[0] = savedPosition.duration;
            Log.d("CAST_PROGRESS", "Posição salva recuperada: " + progressKey + " = " +
                    lastKnownPosition[0] + "/" + knownDurationHolder[0]);

            // Log adicional para debug
            Log.d("CAST_PROGRESS", "Backup: Usando posição salva anteriormente como base: " +
                    lastKnownPosition[0]);
        } else {
            // Se não houver posição salva, inicializar com a posição atual do RemoteMediaClient
            if (remoteMediaClient != null) {
                try {
                    long currentPosition = remoteMediaClient.getApproximateStreamPosition();
                    long duration = remoteMediaClient.getMediaStatus() != null &&
                            remoteMediaClient.getMediaStatus().getMediaInfo() != null ?
                            remoteMediaClient.getMediaStatus().getMediaInfo().getStreamDuration() : 0;
                    knownDurationHolder[0] = duration;

                    // Aplicar a mesma validação que temos no progressTracking
                    if (currentPosition > 0) {
                        if (duration > 0 && Math.abs(currentPosition - duration) < 5000) {
                            // Se estiver muito próximo do final, não usar
                            Log.d("CAST_PROGRESS", "Backup: Posição inicial igual à duração total, ignorando: " +
                                    currentPosition + "/" + duration);
                        } else {
                            lastKnownPosition[0] = currentPosition;
                            Log.d("CAST_PROGRESS", "Backup: Usando posição atual do RemoteMediaClient como base: " + lastKnownPosition[0]);
                        }
                    }
                } catch (Exception e) {
                    Log.e("CAST_PROGRESS", "Backup: Erro ao obter posição inicial: " + e.getMessage());
                }
            }
        }

        Log.d("CAST_PROGRESS", "Backup: Iniciado rastreamento de backup a cada 15s");

        // Criar novo runnable
        backupRunnable = new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                long timeSinceLastUpdate = currentTime - lastUpdateTime[0];

                // Indica se a posição foi obtida e tratada a partir do status remoto
                boolean statusSuccess = false;
                
                if (remoteMediaClient != null) {
                    try {
                        MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                        if (mediaStatus == null) {
                            Log.d("CAST_PROGRESS", "MediaStatus indisponível, usando posição estimada: " +
                                    (lastKnownPosition[0] + Math.min(5000, timeSinceLastUpdate)));
                        } else {
                            long currentPosition = remoteMediaClient.getApproximateStreamPosition();
                            long duration = mediaStatus.getMediaInfo() != null ?
                                    mediaStatus.getMediaInfo().getStreamDuration() : 0;

                            // Atualizar a duração conhecida
                            if (duration > 0) {
                                knownDurationHolder[0] = duration;
                            }

                            if (currentPosition > 0) {
                                // Detectar mudanças abruptas na posição (possível seek)
                                if (lastKnownPosition[0] > 0) {
                                    // Se a posição atual for menor, pode ser um seek para trás
                                    if (currentPosition < lastKnownPosition[0]) {
                                        Log.d("CAST_PROGRESS", "Backup: Busca para trás detectada: " +
                                                lastKnownPosition[0] + " -> " + currentPosition + ", salvando progresso");
                                        lastKnownPosition[0] = currentPosition;
                                        lastUpdateTime[0] = currentTime;
                                        updateWatchProgress(currentPosition);
                                        statusSuccess = true;
                                    }
                                    // Se a posição não mudou, o vídeo pode estar pausado
                                    else if (currentPosition == lastKnownPosition[0]) {
                                        Log.d("CAST_PROGRESS", "Backup: Posição não mudou, vídeo possivelmente pausado");
                                        // Verificar se o player realmente está pausado
                                        int playerState = mediaStatus.getPlayerState();
                                        if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                                            Log.d("CAST_PROGRESS", "Backup: Vídeo confirmado como pausado");
                                        } else {
                                            Log.d("CAST_PROGRESS", "Backup: Posição não mudou mas player não está pausado (estado=" + playerState + ")");
                                            // Pode ser um problema de sincronia, continuar normalmente
                                            lastUpdateTime[0] = currentTime;
                                        }
                                    }
                                    // Se a posição for muito maior que a esperada, pode ser um seek para frente
                                    else if (currentPosition > lastKnownPosition[0] + timeSinceLastUpdate + 30000) { // 30s extra
                                        Log.d("CAST_PROGRESS", "Backup: Possível busca avançada detectada: " +
                                                lastKnownPosition[0] + " -> " + currentPosition + " (+" +
                                                (currentPosition - lastKnownPosition[0]) / 1000 + "s)");

                                        // Busca que caiu na duração total é ignorada
                                        if (duration > 0 && Math.abs(currentPosition - duration) < 5000) {
                                            Log.d("CAST_PROGRESS", "Backup: Busca avançada foi para duração total, ignorando valor: " +
                                                    currentPosition + "/" + duration);
                                            currentPosition = lastKnownPosition[0]; // Usar último valor conhecido
                                        }
                                        // Verificar se este seek está próximo de uma posição validada recentemente
                                        // (indicando que o listener principal já validou esta posição)
                                        else if (Math.abs(currentPosition - lastValidatedSeekPosition) < 30000 && // 30s de tolerância
                                                 System.currentTimeMillis() - lastValidatedSeekTime < 30000) { // Dentro de 30s
                                            Log.d("CAST_PROGRESS", "Backup: Detectada posição validada pelo listener principal: " +
                                                    currentPosition);
                                            // Permitir, já que foi validado pelo listener principal
                                            lastKnownPosition[0] = currentPosition;
                                            lastUpdateTime[0] = currentTime;
                                            Log.d("CAST_PROGRESS", "Backup: Aceitando posição de seek validada");
                                            statusSuccess = true;
                                        }
                                        // Se não foi validado, verificar se é muito grande (>30% da duração)
                                        else if (duration > 0) {
                                            double progressPercentage = (double)(currentPosition - lastKnownPosition[0]) * 100.0 / duration;
                                            if (progressPercentage > 30.0) {
                                                Log.d("CAST_PROGRESS", "Backup: Salto muito grande detectado: " +
                                                      progressPercentage + "% da duração. Usando posição anterior + incremento razoável.");
                                                
                                                // Usar a posição anterior + o tempo decorrido (máximo 15s)
                                                long reasonableIncrement = Math.min(timeSinceLastUpdate, BACKUP_SAVE_INTERVAL); // máximo 15s
                                                currentPosition = lastKnownPosition[0] + reasonableIncrement;
                                            }
                                        }
                                    }
                                }

                                // Verificar se a posição atual parece incorreta (igual à duração total ou muito próxima)
                                if (duration > 0 && Math.abs(currentPosition - duration) < 5000) {
                                    Log.d("CAST_PROGRESS", "Backup: Posição igual à duração total, ignorando: " +
                                            currentPosition + "/" + duration);
                                    if (lastKnownPosition[0] > 0) {
                                        // Última posição válida mais o tempo decorrido (máximo 15s)
                                        currentPosition = lastKnownPosition[0] + Math.min(timeSinceLastUpdate, BACKUP_SAVE_INTERVAL); // máximo 15s de avanço
                                        Log.d("CAST_PROGRESS", "Backup: Usando posição estimada em vez da duração: " + currentPosition);
                                    } else {
                                        // Se não temos posição anterior, usar um valor padrão de 90% da duração
                                        currentPosition = (long)(duration * 0.9);
                                        Log.d("CAST_PROGRESS", "Backup: Sem posição anterior, usando 90% da duração: " + currentPosition);
                                    }
                                } else if (duration > 0 && currentPosition > duration * 1.05) {
                                    // Se a posição for maior que a duração, ajustar
                                    Log.d("CAST_PROGRESS", "Backup: Posição maior que a duração, ajustando: " +
                                            currentPosition + " > " + duration);
                                    currentPosition = (long)(duration * 0.9);
                                }

                                // Salvar o progresso se a posição for válida
                                if (duration > 0 && Math.abs(currentPosition - duration) < 5000) {
                                    Log.d("CAST_PROGRESS", "Backup: Posição igual à duração total, ignorando: " +
                                            currentPosition + "/" + duration);
                                } else {
                                    if (duration > 0 && !(currentPosition < duration * 0.95)) {
                                        Log.d("CAST_PROGRESS", "Backup: Posição muito próxima do final, não salvando: " +
                                                currentPosition + "/" + duration + " (" + (currentPosition * 100 / duration) + "%)");
                                    } else {
                                        // Atualizar o último conhecido
                                        lastKnownPosition[0] = currentPosition;
                                        lastUpdateTime[0] = currentTime;
                                        Log.d("CAST_PROGRESS", "Backup: Salvando progresso a cada 15s: " + currentPosition);
                                        updateWatchProgress(currentPosition);
                                    }
                                    statusSuccess = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CAST_PROGRESS", "Backup: Erro ao acessar RemoteMediaClient: " + e.getMessage());
                    }
                } 

                // Se não conseguimos status, usar estimativa baseada no tempo
                if (!statusSuccess && lastKnownPosition[0] > 0) {
                    // Tempo decorrido em segundos inteiros
                    long elapsedSeconds = timeSinceLastUpdate / 1000;
                    // Limitar o tempo adicional ao intervalo normal entre verificações do backup (15s)
                    long elapsedForEstimation = Math.min(elapsedSeconds * 1000, BACKUP_SAVE_INTERVAL);

                    // Se passou mais de 1 segundo, atualizar com base no tempo
                    if (elapsedSeconds >= 1) {
                        long estimatedPosition = lastKnownPosition[0] + elapsedForEstimation;

                        // Verificar se a estimativa excede a duração
                        long duration = knownDurationHolder[0];
                        if (duration > 0 && estimatedPosition > duration * 0.95) {
                            Log.d("CAST_PROGRESS", "Backup: Estimativa ultrapassa 95% da duração, ajustando");
                            estimatedPosition = (long)(knownDurationHolder[0] * 0.9); // Usar 90% da duração
                        }

                        Log.d("CAST_PROGRESS", "Backup: Salvando progresso estimado: " + estimatedPosition +
                                " (último=" + lastKnownPosition[0] + " + " + elapsedForEstimation + "ms)");

                        updateWatchProgress(estimatedPosition);

                        // Atualizar último conhecido
                        lastKnownPosition[0] = estimatedPosition;
                        lastUpdateTime[0] = currentTime;
                    } else {
                        Log.d("CAST_PROGRESS", "Backup: Último salvamento foi há menos de 1 segundo, não atualizando");
                        Log.d("CAST_PROGRESS", "MediaStatus ou MediaInfo não disponível, continuando rastreamento");
                    }
                } else if (!statusSuccess) {
                    Log.d("CAST_PROGRESS", "MediaStatus ou MediaInfo não disponível, continuando rastreamento");
                }

                // Verificar se a sessão de cast ainda está ativa
                if (mCastSession != null && mCastSession.isConnected()) {
                    Log.d("CAST_PROGRESS", "Backup: Sessão ativa, continuando rastreamento");
                } else {
                    Log.d("CAST_PROGRESS", "Backup: Sessão encerrada, parando rastreamento");
                    return; // Parar o rastreamento se a sessão foi encerrada
                }

                // Continuar o rastreamento
                backupHandler.postDelayed(this, BACKUP_SAVE_INTERVAL);
            }
        };

        // Iniciar o rastreamento de backup
        backupHandler.postDelayed(backupRunnable, BACKUP_SAVE_INTERVAL);
    }

    // Método para obter posição salva com chave específica
    private Position getSavedPosition(String key) {
        try {
            if (mActivity == null) {
                Log.e("CAST_PROGRESS", "Activity é nula, não é possível recuperar posição salva");
                return null;
            }

            if (key == null || key.isEmpty()) {
                Log.e("CAST_PROGRESS", "Chave é nula ou vazia, não é possível recuperar posição salva");
                return null;
            }

            Log.d("CAST_PROGRESS", "Buscando posição salva com chave: " + key);

            // Ler a posição salva pelo WatchProgressManager
            SharedPreferences prefs = mActivity.getSharedPreferences(WatchProgressManager.PREF_NAME, Context.MODE_PRIVATE);
            long position = prefs.getLong(key + "_position", 0);
            long duration = prefs.getLong(key + "_duration", 0);
            long timestamp = prefs.getLong(key + "_timestamp", 0);

            if (position > 0) {
                Log.d("CAST_PROGRESS", "Posição salva encontrada para chave '" + key + "': " +
                        position + "/" + duration + " (timestamp: " + timestamp + ")");
                return new Position(position, duration);
            } else {
                Log.d("CAST_PROGRESS", "Posição salva é zero ou inválida para chave '" + key + "': " + position);
            }
        } catch (Exception e) {
            Log.e("CAST_PROGRESS", "Erro ao recuperar posição salva para chave '" + key + "': " + e.getMessage(), e);
        }
        return null;
    }

    // Método para parar o rastreamento de backup
    private void stopBackupTracking() {
        if (backupHandler != null && backupRunnable != null) {
            Log.d("CAST_PROGRESS", "Backup: Parando rastreamento de backup");
            backupHandler.removeCallbacks(backupRunnable);
            backupRunnable = null;
        }
    }

    // Método para salvar a posição final do cast, chamado como garantia adicional
    public void saveFinalPosition(long position, long mediaDuration) {
        Log.d("WatchProgressManager", "Método saveFinalPosition chamado: position=" + position + ", mediaDuration=" + mediaDuration);

        if (position <= 0) {
            Log.w("WatchProgressManager", "Posição inválida, não salvando: " + position);
            return;
        }

        // Guardar informação de duração para validações
        if (mediaDuration <= 0) {
            // Tentar fallback: duração atual, duração em cache, duração do progresso salvo
            long inferredDuration = 0;
            long currentDuration = getDuration(); // pode usar Cast/local e já atualiza cache
            if (currentDuration > 0) {
                inferredDuration = currentDuration;
            } else if (durationFallbackCache > 0) {
                inferredDuration = durationFallbackCache;
            }
            if (inferredDuration <= 0) {
                Position saved = getSavedPosition();
                if (saved != null && saved.duration > 0) {
                    inferredDuration = saved.duration;
                    Log.d("CAST_PROGRESS", "saveFinalPosition: usando duração do progresso salvo como fallback: " + inferredDuration);
                }
            }
            if (inferredDuration > 0) {
                durationFallbackCache = inferredDuration;
                Log.d("CAST_PROGRESS", "saveFinalPosition: usando fallbackDuration=" + inferredDuration);
                mediaDuration = inferredDuration;
            }
        } else {
            durationFallbackCache = mediaDuration;
        }

        // Se temos informação de duração, validar a posição
        if (mediaDuration > 0) {
            // Verificar se a posição está muito próxima do final (>95% da duração)
            if (position > mediaDuration * 0.95) {
                Log.w("WatchProgressManager", "Posição muito próxima do final (" + position +
                        " de " + mediaDuration + "), não salvando para evitar marcar como concluído");
                return;
            }

            // Verificar se a posição excede a duração (possível erro)
            if (position > mediaDuration) {
                Log.w("WatchProgressManager", "Posição excede duração, ajustando: " +
                        position + " > " + mediaDuration);
                position = (long)(mediaDuration * 0.9); // Usar 90% da duração como fallback
            }
        }

        // Salvar a posição
        updateWatchProgress(position);
    }

    private void startProgressTracking(RemoteMediaClient remoteMediaClient) {
        // Não resetar se já existe um rastreamento ativo
        if (progressRunnable != null) {
            Log.d("CAST_PROGRESS", "Já existe um rastreamento ativo, não reiniciando desnecessariamente");
            return;
        }

        // Sempre limpar qualquer callback existente antes de iniciar um novo
        stopProgressTracking();
        stopBackupTracking();

        Log.d("CAST_PROGRESS", "Iniciando rastreamento de progresso para espelhamento. videoId=" + videoId + ", videoType=" + videoType);

        // Guardar a posição inicial
        if (remoteMediaClient != null) {
            try {
                long initialPosition = remoteMediaClient.getApproximateStreamPosition();
                if (initialPosition > 0) {
                    lastPosition = initialPosition;
                    Log.d("CAST_PROGRESS", "Posição inicial para tracking: " + initialPosition);
                }
            } catch (Exception e) {
                Log.e("CAST_PROGRESS", "Erro ao obter posição inicial: " + e.getMessage());
            }
        }

        // Iniciar um novo callback
        final long[] lastKnownPosition = {0};
        final long[] lastUpdateTime = {System.currentTimeMillis()};
        final boolean[] hasStartedBackup = {false};
        final long[] lastSessionCheckTime = {System.currentTimeMillis()};

        // Tentar obter a posição inicial do RemoteMediaClient
        if (remoteMediaClient != null) {
            try {
                // Obter status completo para obter detalhes
                MediaStatus status = remoteMediaClient.getMediaStatus();
                if (status != null) {
                    long initialPosition = remoteMediaClient.getApproximateStreamPosition();
                    long duration = status.getMediaInfo() != null ?
                            status.getMediaInfo().getStreamDuration() : 0;

                    if (initialPosition > 0) {
                        // Validar se esta posição não parece estar perto do final
                        if (duration > 0 && Math.abs(initialPosition - duration) < 5000) {
                            Log.d("CAST_PROGRESS", "Posição inicial igual à duração total, ignorando: " +
                                    initialPosition + "/" + duration);
                            initialPosition = 0; // Não usar posição muito próxima do final
                        } else {
                            lastKnownPosition[0] = initialPosition;
                            Log.d("CAST_PROGRESS", "Salvando progresso inicial ao iniciar rastreamento: " + initialPosition);

                            // Salvar a posição inicial imediatamente
                            if (duration <= 0 || initialPosition < duration * 0.95) {
                                updateWatchProgress(initialPosition);
                            } else {
                                Log.d("CAST_PROGRESS", "Posição muito próxima do final, não salvando: " +
                                        initialPosition + "/" + duration);
                            }
                        }
                    }

                    if (initialPosition <= 0) {
                        // Se o RemoteMediaClient não tem posição, verificar se há uma posição salva
                        Position savedPosition = getSavedPosition();
                        if (savedPosition != null && savedPosition.position > 0) {
                            Log.d("CAST_PROGRESS", "Usando posição salva anteriormente: " + savedPosition.position);
                            lastKnownPosition[0] = savedPosition.position;
                        } else {
                            Log.d("CAST_PROGRESS", "Posição inicial não disponível no RemoteMediaClient");
                        }
                    }
                } else {
                    Log.d("CAST_PROGRESS", "MediaStatus não disponível no início do rastreamento");
                }
            } catch (Exception e) {
                Log.e("CAST_PROGRESS", "Erro ao obter posição inicial: " + e.getMessage());
            }
        }

        // Iniciar o sistema de backup após um pequeno delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasStartedBackup[0]) {
                    startBackupTracking(remoteMediaClient);
                    hasStartedBackup[0] = true;
                }
            }
        }, 2000); // Iniciar backup após 2 segundos

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Verificar status da sessão a cada intervalo para detectar
                // quando a sessão for desconectada sem eventos
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastSessionCheckTime[0] > 30000) { // 30 segundos
                    if (!isCastSessionActive()) {
                        Log.d("CAST_PROGRESS", "Sessão de cast inativa detectada, parando rastreamento");
                        stopProgressTracking();
                        return;
                    }
                    lastSessionCheckTime[0] = currentTime;
                }

                // Verificar se a activity ainda existe
                if (mActivity == null) {
                    Log.d("CAST_PROGRESS", "Activity não existe mais, parando rastreamento");
                    stopProgressTracking();
                    return;
                }

                long lastUpdate = lastUpdateTime[0];
                try {
                    long timeSinceLastUpdate = currentTime - lastUpdate;

                    if (remoteMediaClient == null) {
                        Log.d("CAST_PROGRESS", "RemoteMediaClient não disponível, parando rastreamento principal");
                        stopProgressTracking();
                        return;
                    }

                    try {
                        MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                        if (mediaStatus != null && mediaStatus.getMediaInfo() != null) {
                            long currentPosition = remoteMediaClient.getApproximateStreamPosition();
                            long duration = mediaStatus.getMediaInfo().getStreamDuration();

                            if (currentPosition > 0) {
                                // Detectar mudanças abruptas na posição (possível seek)
                                if (lastKnownPosition[0] > 0) {
                                    // Se a posição atual for menor, pode ser um seek para trás
                                    if (currentPosition < lastKnownPosition[0]) {
                                        Log.d("CAST_PROGRESS", "Busca para trás detectada: " + lastKnownPosition[0] +
                                                " -> " + currentPosition + ", salvando progresso");
                                        lastKnownPosition[0] = currentPosition;
                                        lastUpdateTime[0] = currentTime;
                                        updateWatchProgress(currentPosition);
                                    }
                                    // Se a posição for muito maior que a esperada, pode ser um seek para frente
                                    else if (currentPosition > lastKnownPosition[0] + timeSinceLastUpdate + 30000) { // 30s extra
                                        Log.d("CAST_PROGRESS", "Possível busca avançada: " + lastKnownPosition[0] +
                                                " -> " + currentPosition);
                                        // Busca que caiu na duração total é ignorada
                                        if (duration > 0 && Math.abs(currentPosition - duration) < 5000) {
                                            Log.d("CAST_PROGRESS", "Busca avançada foi para duração total, ignorando valor: " +
                                                    currentPosition + "/" + duration);
                                            currentPosition = lastKnownPosition[0]; // Usar último valor conhecido
                                        }
                                    }

                                    // Verificar se a posição atual parece incorreta (igual à duração total)
                                    if (duration > 0 && Math.abs(currentPosition - duration) < 5000) {
                                        Log.d("CAST_PROGRESS", "Posição igual à duração total, ignorando: " +
                                                currentPosition + "/" + duration);
                                        currentPosition = lastKnownPosition[0]; // Usar último valor conhecido
                                    }
                                }

                                // Verificar se a posição é razoável em relação à duração
                                if (duration > 0 && currentPosition > duration * 0.95) { // Se mais de 95% da duração
                                    Log.d("CAST_PROGRESS", "Posição muito próxima da duração total, pode ser incorreta: " +
                                            currentPosition + "/" + duration + " (" + ((double)currentPosition * 100.0 / duration) + "%)");

                                    // Salto grande desde a última posição conhecida
                                    if (lastKnownPosition[0] > 0 && (currentPosition - lastKnownPosition[0]) * 100.0 / duration > 30.0) {
                                        // Verificar se está muito próximo da última posição validada
                                        if (Math.abs(currentPosition - lastValidatedSeekPosition) < 30000 && // 30s de tolerância
                                            System.currentTimeMillis() - lastValidatedSeekTime < 30000) { // Dentro de 30s
                                            Log.d("CAST_PROGRESS", "Posição próxima à validada recentemente, aceitando: " +
                                                    currentPosition + " (validada: " + lastValidatedSeekPosition + ")");
                                            // Permitir, já que foi validado recentemente
                                        } else {
                                            // Se não, usar a posição anterior
                                            Log.d("CAST_PROGRESS", "Salto muito grande detectado: " +
                                                    ((currentPosition - lastKnownPosition[0]) * 100.0 / duration) + "% da duração. Usando posição anterior.");
                                            currentPosition = lastKnownPosition[0];
                                        }
                                    }
                                }

                                // IMPORTANTE: Ajustar posições finais para evitar problemas com posições no final
                                if (currentPosition > 0) {
                                    if (duration > 0 && currentPosition > duration * 1.05) {
                                        Log.d("CAST_PROGRESS", "Posição maior que a duração total, ajustando: " +
                                                currentPosition + " > " + duration);
                                        currentPosition = Math.min(currentPosition, (long)(duration * 0.95));
                                    }

                                    // Atualizar o último conhecido
                                    lastKnownPosition[0] = currentPosition;
                                    lastUpdateTime[0] = currentTime;

                                    // Verificações finais antes de salvar
                                    if (duration <= 0 || currentPosition < duration * 0.95) {
                                        Log.d("CAST_PROGRESS", "Salvando progresso via temporizador: " +
                                                currentPosition + "/" + duration);
                                        updateWatchProgress(currentPosition);
                                    } else {
                                        Log.d("CAST_PROGRESS", "Posição muito próxima do final, não salvando: " +
                                                currentPosition + "/" + duration);
                                    }
                                }
                            } else {
                                Log.d("CAST_PROGRESS", "Posição atual é zero ou indisponível");
                            }

                            // Verificar se a reprodução terminou para parar o rastreamento
                            int playerState = mediaStatus.getPlayerState();
                            if (playerState == MediaStatus.PLAYER_STATE_PLAYING ||
                                    playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                                // Continuar o rastreamento
                                progressHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
                                return;
                            }

                            Log.d("CAST_PROGRESS", "Vídeo não está reproduzindo (estado=" + playerState +
                                    "), salvando progresso final");

                            // IMPORTANTE: Salvar a posição final antes de parar
                            if (currentPosition > 0 && (duration <= 0 || currentPosition < duration * 0.95)) {
                                saveFinalPosition(currentPosition, duration);
                            } else if (lastKnownPosition[0] > 0 && (duration <= 0 || lastKnownPosition[0] < duration * 0.95)) {
                                saveFinalPosition(lastKnownPosition[0], duration);
                            }

                            stopProgressTracking();
                            return;
                        } else {
                            // Sem MediaStatus: estimar a posição a partir do tempo decorrido
                            if (lastKnownPosition[0] > 0) {
                                long estimatedPosition = lastKnownPosition[0] + timeSinceLastUpdate;

                                // Verificar se a estimativa excede a duração total
                                long duration = getDuration();
                                if (duration > 0 && estimatedPosition > duration * 0.95) {
                                    Log.d("CAST_PROGRESS", "Posição estimada muito próxima ou maior que a duração, ajustando: " +
                                            estimatedPosition + " vs " + duration);
                                    estimatedPosition = (long)(duration * 0.9); // Usar 90% da duração
                                }

                                // Limitar o avanço estimado a 5 minutos desde a última posição
                                if (estimatedPosition > lastKnownPosition[0] + 300000) { // 5 minutos
                                    Log.d("CAST_PROGRESS", "Limitando avanço estimado excessivo: " +
                                            (estimatedPosition - lastKnownPosition[0]) / 1000 + "s -> 300s");
                                    estimatedPosition = lastKnownPosition[0] + 300000; // máximo 5 minutos
                                }

                                Log.d("CAST_PROGRESS", "MediaStatus indisponível, usando posição estimada: " + estimatedPosition);
                                updateWatchProgress(estimatedPosition);
                                lastKnownPosition[0] = estimatedPosition;
                                lastUpdateTime[0] = currentTime;
                            }

                            // Só parar o rastreamento se a sessão realmente não estiver mais ativa
                            if (!isCastSessionActive()) {
                                Log.d("CAST_PROGRESS", "Sessão não ativa detectada, parando rastreamento");
                                stopProgressTracking();
                                return;
                            }
                            Log.d("CAST_PROGRESS", "MediaStatus ou MediaInfo não disponível, continuando rastreamento");
                            progressHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
                        }
                    } catch (Exception e) {
                        Log.e("CAST_PROGRESS", "Erro durante rastreamento de progresso: " + e.getMessage());
                        // Tentar recuperar em caso de erro
                        if (lastKnownPosition[0] > 0) {
                            long estimatedPosition = lastKnownPosition[0] + timeSinceLastUpdate;

                            // Verificar se a estimativa excede a duração total
                            long duration = getDuration();
                            if (duration > 0 && estimatedPosition > duration * 0.95) {
                                Log.d("CAST_PROGRESS", "Posição estimada muito próxima ou maior que a duração, ajustando: " +
                                        estimatedPosition + " vs " + duration);
                                estimatedPosition = (long)(duration * 0.9); // Usar 90% da duração
                            }

                            // Limitar avanço excessivo
                            if (estimatedPosition > lastKnownPosition[0] + 300000) { // 5 minutos
                                Log.d("CAST_PROGRESS", "Limitando avanço estimado excessivo: " +
                                        (estimatedPosition - lastKnownPosition[0]) / 1000 + "s -> 300s");
                                estimatedPosition = lastKnownPosition[0] + 300000; // máximo 5 minutos
                            }

                            Log.d("CAST_PROGRESS", "Erro ao obter status, usando posição estimada: " + estimatedPosition);
                            updateWatchProgress(estimatedPosition);
                            lastKnownPosition[0] = estimatedPosition;
                            lastUpdateTime[0] = currentTime;
                        }

                        // Verificar se a sessão ainda está ativa
                        if (!isCastSessionActive()) {
                            Log.d("CAST_PROGRESS", "Sessão não ativa detectada após erro, parando rastreamento");
                            stopProgressTracking();
                            return;
                        }
                        progressHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
                    }
                } catch (Exception e) {
                    Log.e("CAST_PROGRESS", "Erro crítico no rastreamento: " + e.getMessage());
                    if (!isCastSessionActive()) {
                        Log.d("CAST_PROGRESS", "Sessão não ativa detectada após erro crítico, parando rastreamento");
                        stopProgressTracking();
                        return;
                    }
                    progressHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    // Método público para parar o rastreamento de progresso
    public void stopProgressTracking() {
        if (progressHandler != null && progressRunnable != null) {
            Log.d("CAST_PROGRESS", "Parando rastreamento de progresso do espelhamento");
            
            // IMPORTANTE: Fazer uma última atualização de progresso antes de parar
            // Isso garante que a posição atual seja salva
            try {
                if (mCastSession != null && mCastSession.getRemoteMediaClient() != null) {
                    RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                    long finalPosition = remoteMediaClient.getApproximateStreamPosition();
                    long finalDuration = remoteMediaClient.getMediaStatus() != null && 
                                       remoteMediaClient.getMediaStatus().getMediaInfo() != null ?
                            remoteMediaClient.getMediaStatus().getMediaInfo().getStreamDuration() : 0;
                    
                    if (finalPosition > 0 && finalDuration > 0) {
                        // Garantir que a posição final não seja muito próxima do final
                        if (finalPosition > finalDuration * 0.95) {
                            Log.d("CAST_PROGRESS", "Posição final muito próxima do final, ajustando para 90%: " + 
                                  finalPosition + "/" + finalDuration);
                            finalPosition = (long)(finalDuration * 0.9); // 90% da duração como máximo
                        }
                        
                        Log.d("CAST_PROGRESS", "Forçando salvamento final do progresso: " + finalPosition + "/" + finalDuration);
                        updateWatchProgress(finalPosition);
                    }
                }
            } catch (Exception e) {
                Log.e("CAST_PROGRESS", "Erro ao salvar progresso final: " + e.getMessage());
            }
            
            progressHandler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
        stopBackupTracking();
    }

    // Metodo para carregar midia
    public void loadMedia(int seekTo, boolean playWhenReady) {
        updateCastSessionAndSessionManager();

        // Tentar obter a sessão de cast atual se ainda não temos uma
        if (mCastSession == null) {
            mCastSession = mSessionManager.getCurrentCastSession();
        }

        // Se o dispositivo estiver conectado a um dispositivo de transmissão, carregue a mídia remotamente
        if (mCastSession != null) {
            if (mPlayerView != null) {
                mPlayerView.setUseController(false); // Desativa os controles do ExoPlayer
            }
            if (mExoPlayer != null) {
                mExoPlayer.setPlayWhenReady(false); // Pausa a reprodução local
            }
            loadRemoteMedia(seekTo, playWhenReady);
        } else {
            // Caso contrário, carregue a mídia localmente
            if (mExoPlayer != null) {
                mExoPlayer.setPlayWhenReady(playWhenReady);
            }
        }
    }

    // Tipo de stream - VOD ou LIVE
    public int getStreamType() {
        return isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
    }

    // Metodo para construir a track com base nos parametros
    private static MediaTrack buildTrack(long trackId, String type, String language, String contentId, String name, String lang) {
        int trackType = "text".equals(type) ? MediaTrack.TYPE_TEXT : "video".equals(type) ? MediaTrack.TYPE_VIDEO : "audio".equals(type) ? MediaTrack.TYPE_AUDIO : MediaTrack.TYPE_UNKNOWN;
        int subtype;
        if (language != null) {
            subtype = "captions".equals(type) ? MediaTrack.SUBTYPE_CAPTIONS : "subtitle".equals(type) ? MediaTrack.SUBTYPE_SUBTITLES : MediaTrack.SUBTYPE_NONE;
        } else {
            subtype = MediaTrack.SUBTYPE_NONE;
        }
        return new MediaTrack.Builder(trackId, trackType).setContentType(MimeTypes.TEXT_VTT).setName(name).setSubtype(subtype).setContentId(contentId).setLanguage(lang).build();
    }

    public boolean isPlaying() {
        if (mExoPlayer == null) return false;
        
        boolean playWhenReady = mExoPlayer.getPlayWhenReady();
        int playbackState = mExoPlayer.getPlaybackState();
        
        Log.d("CustomPlayerViewModel", "isPlaying() - playWhenReady: " + playWhenReady + ", playbackState: " + getStateString(playbackState));
        
        return playWhenReady && (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING);
    }

    private boolean isPausable() {
        return mPausable;
    }

    // Controla o comportamento do botao play/pause do player
    public void setPausable(boolean pausable) {
        mPausable = pausable;
    }

    public ExoPlayer getExoPlayer() {
        return mExoPlayer;
    }

    public PlayerView getPlayerView() {
        return mPlayerView;
    }

    public void setIsInProgress(boolean isInProgress) {
        this.isInProgress = isInProgress;
    }

    @Bindable
    public boolean getLoadingComplete() {
        return loadingComplete;
    }

    @Bindable
    public boolean isLoadingNow() {
        Log.i("TEST", "ExoPlayer Changed ");
        return isLoadingNow;
    }

    private void setLoadingComplete(boolean loadingComplete) {
        this.loadingComplete = loadingComplete;
        notifyPropertyChanged(BR.loadingComplete);
    }

    @Bindable
    public boolean getControlsVisible() {
        return controlsVisible.get();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        setLoadingComplete(!isLoading);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    // Listener que observa o estado do player ExoPlayer
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Atualizar o estado do botão play/pause
        notifyPropertyChanged(BR.playbackImageRes);
        
        // Log para depuração dos estados do player
        Log.d("PLAYER_LOADING", "🔄 onPlayerStateChanged: " + getStateString(playbackState) + ", playWhenReady: " + playWhenReady);
        
        // Log adicional sobre o status do player
        if (mExoPlayer != null) {
            Log.d("PLAYER_LOADING", "📊 Player Info - Duration: " + mExoPlayer.getDuration() + 
                  ", Position: " + mExoPlayer.getCurrentPosition() + 
                  ", IsPlaying: " + mExoPlayer.isPlaying());
            
            // Informações sobre o buffer
            Log.d("PLAYER_LOADING", "🔍 Buffer Info - BufferedPosition: " + mExoPlayer.getBufferedPosition() + 
                  ", TotalBufferedDuration: " + mExoPlayer.getTotalBufferedDuration());
        }

        // Marca o player como pronto quando ele muda para STATE_READY
        if (playbackState == Player.STATE_READY && !isPlayerReady) {
            isPlayerReady = true;
            
            // Executa os callbacks pendentes
            for (Runnable callback : onPlayerReadyCallbacks) {
                callback.run();
            }
            onPlayerReadyCallbacks.clear();
        }

        if (playbackState == Player.STATE_ENDED) {
            // Logica para quando o video acabar de tocar ou chegar ao final
            // Resetar o player a partir do ponto inicial de reproducao
            if (mExoPlayer != null) {
                mExoPlayer.seekTo(0);
                mExoPlayer.setPlayWhenReady(false);
            }
            // Mostrar Overlay
            controlsVisible.set(true);
            notifyPropertyChanged(BR.controlsVisible);
            
            // Ocultar loading ao terminar reprodução
            isLoadingNow = false;
            notifyPropertyChanged(BR.loadingNow);
        } else if (playbackState == Player.STATE_READY) {
            // Finaliza loading assim que o Player esta pronto para reproducao
            setLoadingComplete(true);
            
            // Ocultar loading quando o player estiver pronto para reprodução
            isLoadingNow = false;
            notifyPropertyChanged(BR.loadingNow);
            Log.d("PLAYER_LOADING", "Ocultando indicador de carregamento - STATE_READY");

            // Reset SSL retry state when playback succeeds
            if (sslRetryCount > 0 || forceTls12Http11) {
                Log.i("SSL_FALLBACK", "Playback READY - resetando retries e desativando modo forçado");
            }
            sslRetryCount = 0;
            forceTls12Http11 = false;
        } else if (playbackState == Player.STATE_BUFFERING) {
            // Mostrar loading quando o player estiver carregando
            isLoadingNow = true;
            notifyPropertyChanged(BR.loadingNow);
            Log.d("PLAYER_LOADING", "Mostrando indicador de carregamento - STATE_BUFFERING");
        } else if (playbackState == Player.STATE_IDLE) {
            // Ocultar loading quando o player estiver ocioso
            isLoadingNow = false;
            notifyPropertyChanged(BR.loadingNow);
            Log.d("PLAYER_LOADING", "Ocultando indicador de carregamento - STATE_IDLE");
        }
        
        // Verificar se o player está realmente reproduzindo para garantir que o loading desapareça
        if (mExoPlayer != null && mExoPlayer.isPlaying() && isLoadingNow) {
            resetLoadingIndicator();
        }
        
        Log.d("PLAYER_STATE", "Estado atual: " + getStateString(playbackState) + ", PlayWhenReady: " + playWhenReady + ", isLoadingNow: " + isLoadingNow + ", loadingComplete: " + loadingComplete);

        // Control do Salvamento de progresso local (ExoPlayer) com start/stop
        if (playWhenReady && playbackState == Player.STATE_READY) {
            // Estado estável - iniciar verificador local
            startLocalProgressUpdater();
        } else if (!playWhenReady || playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
            // Parar verificador local em pause, idle ou ended
            // Só salvar progresso se o Cast NÃO estiver ativo
            if (!isCastSessionActive()) {
                if (mExoPlayer != null && playbackState == Player.STATE_ENDED) {
                    // Se o vídeo terminou, salvar como completo
                    updateWatchProgress(getDuration());
                } else if (mExoPlayer != null && !playWhenReady) {
                    // Se o vídeo foi pausado, salvar o progresso atual
                    updateWatchProgress(mExoPlayer.getCurrentPosition());
                }
            } else {
                Log.d("WATCH_PROGRESS_GUARD", "Cast ativo - ignorando salvamento local em pausa/fim");
            }
            stopLocalProgressUpdater();
        }
    }

    // Método auxiliar para obter o nome do estado do player para logs
    private String getStateString(int state) {
        switch (state) {
            case Player.STATE_IDLE:
                return "STATE_IDLE";
            case Player.STATE_BUFFERING:
                return "STATE_BUFFERING";
            case Player.STATE_READY:
                return "STATE_READY";
            case Player.STATE_ENDED:
                return "STATE_ENDED";
            default:
                return "UNKNOWN_STATE(" + state + ")";
        }
    }

    // Método para garantir que o indicador de carregamento desapareça somente quando necessário
    private void resetLoadingIndicator() {
        if (isLoadingNow) {
            Log.d("PLAYER_LOADING", "Forçando reset do indicador de carregamento");
            isLoadingNow = false;
            notifyPropertyChanged(BR.loadingNow);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e("PLAYER_ERROR", "🚨 Erro de reprodução: " + error.getMessage(), error);
        
        // Verificar se é erro SSL
        boolean isSSLError = false;
        Throwable cause = error.getCause();
        while (cause != null) {
            if (cause instanceof SSLProtocolException ||
                cause instanceof SSLException ||
                cause instanceof SSLHandshakeException ||
                (cause.getMessage() != null && (
                    cause.getMessage().contains("BAD_DECRYPT") ||
                    cause.getMessage().contains("DECRYPTION_FAILED") ||
                    cause.getMessage().contains("SSL") ||
                    cause.getMessage().contains("TLS")))) {
                isSSLError = true;
                Log.e("SSL_ERROR", "🔒 Erro SSL detectado: " + cause.getMessage());
                break;
            }
            cause = cause.getCause();
        }
        
        if (isSSLError) {
            if (mUrl != null && !mUrl.isEmpty()) {
                // GUARD: Limitar quantidade de tentativas SSL
                if (sslRetryCount >= MAX_SSL_RETRIES) {
                    Log.e("SSL_FALLBACK", "❌ Máximo de tentativas SSL atingido (" + MAX_SSL_RETRIES + ") - abortando");
                } else {
                    // Incrementar contador de tentativas
                    sslRetryCount++;

                    // Após segunda falha, forçar TLS 1.2 + HTTP/1.1
                    if (!forceTls12Http11 && sslRetryCount == 2) {
                        forceTls12Http11 = true;
                    }

                    // Capturar contexto para uso posterior no lambda
                    final int finalRetryCount = sslRetryCount;
                    final boolean finalForceMode = forceTls12Http11;

                    try {
                        // Parar e liberar o player atual, guardando a posição para o novo
                        final long retryPosition = mExoPlayer != null ? mExoPlayer.getCurrentPosition() : 0;
                        if (mExoPlayer != null) {
                            mExoPlayer.stop();
                            mExoPlayer.clearMediaItems();
                            mExoPlayer.release();
                        }

                        // Usar Handler para reinicializar após breve delay
                        new Handler().postDelayed(() -> {
                            try {
                                Log.i("SSL_FALLBACK", "🔄 Retry " + finalRetryCount + "/" + MAX_SSL_RETRIES + 
                                      (finalForceMode ? " - forçando TLS 1.2 + HTTP/1.1" : " - usando TLS compatível (1.0-1.3)"));

                                // Reinicializar player (será recriado com OkHttp) na mesma posição
                                initPlayer();
                                preparePlayer(null, retryPosition);
                            } catch (Exception fallbackE) {
                                Log.e("SSL_FALLBACK", "❌ Falha no fallback SSL: " + fallbackE.getMessage());
                            }
                        }, 2000); // 2 segundos de delay

                    } catch (Exception fallbackError) {
                        Log.e("SSL_FALLBACK", "❌ Erro durante fallback SSL: " + fallbackError.getMessage());
                    }
                }
            } else {
                Log.w("SSL_FALLBACK", "URL inválida/nula durante fallback, abortando retry");
            }
        } else {
            Log.e("PLAYER_ERROR", "❌ Erro não-SSL: " + error.getErrorCodeName() + " - " + error.getMessage());
        }
        
        // Resetar estados de carregamento em caso de erro
        isLoadingNow = false;
        notifyPropertyChanged(BR.loadingNow);
    }

    public void setSubtitlesList(ArrayList<Subtitle> subtitles) {
        this.subtitlesForCast = subtitles;
    }

    public long getCurrentPosition() {
        if (mExoPlayer != null) {
            return mExoPlayer.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        // Se estiver em sessão de cast com MediaInfo válida, use a duração remota
        if (mCastSession != null && mCastSession.isConnected()) {
            RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                MediaStatus status = remoteMediaClient.getMediaStatus();
                if (status != null) {
                    MediaInfo mediaInfo = status.getMediaInfo();
                    if (mediaInfo != null) {
                        long streamDuration = mediaInfo.getStreamDuration();
                        if (streamDuration > 0) {
                            durationFallbackCache = streamDuration;
                            return streamDuration;
                        } else {
                            Log.d("CAST_PROGRESS", "getDuration: getStreamDuration() retornou inválido: " + streamDuration);
                        }
                    } else {
                        Log.d("CAST_PROGRESS", "MediaInfo nulo ao obter duração");
                    }
                } else {
                    Log.d("CAST_PROGRESS", "MediaStatus nulo ao obter duração");
                }
            } else {
                Log.d("CAST_PROGRESS", "RemoteMediaClient nulo ao obter duração");
            }
        }
        // Fallback: duração local do ExoPlayer
        if (mExoPlayer != null) {
            try {
                long localDuration = mExoPlayer.getDuration();
                if (localDuration > 0) {
                    durationFallbackCache = localDuration;
                    return localDuration;
                }
            } catch (Exception e) {
                Log.e("CAST_PROGRESS", "Erro ao obter duração do ExoPlayer: " + e.getMessage());
            }
        }
        // Se temos cache anterior, usar
        if (durationFallbackCache > 0) {
            return durationFallbackCache;
        }
        return 0;
    }

    // Seek direto no ExoPlayer
    public void seekTo(long positionMs) {
        if (mExoPlayer != null) {
            mExoPlayer.seekTo(positionMs);
        }
    }

    public void setContext(Activity activity) {
        this.mActivity = activity;
    }

    // Método para verificar se o player está pronto
    public boolean isPlayerReady() {
        return mExoPlayer != null && isPlayerReady;
    }

    // Método para adicionar um callback a ser executado quando o player estiver pronto
    public void addOnPlayerReadyCallback(Runnable callback) {
        if (isPlayerReady()) {
            // Se o player já estiver pronto, executar imediatamente
            callback.run();
        } else {
            // Caso contrário, adicionar à lista de callbacks pendentes
            onPlayerReadyCallbacks.add(callback);
        }
    }

    // Método auxiliar para notificar sobre atualizações de progresso
    private void notifyProgressUpdate(int serieId, int seasonNumber, int episodeId, long position, long duration) {
        try {
            // Envia um broadcast para que outras telas possam receber a atualização
            Intent intent = new Intent("com.jalteren.meudorama.PROGRESS_UPDATED");
            intent.putExtra("serie_id", serieId);
            intent.putExtra("season_number", seasonNumber);
            intent.putExtra("episode_id", episodeId);
            intent.putExtra("position", position);
            intent.putExtra("duration", duration);

            if (mActivity != null) {
                Log.d("CAST_PROGRESS", "Enviando broadcast de atualização de progresso: " +
                        serieId + "_" + seasonNumber + "_" + episodeId + " = " + position + "/" + duration);
                mActivity.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e("CAST_PROGRESS", "Erro ao enviar broadcast: " + e.getMessage());
        }
    }
    // Método público para atualizar o progresso da mídia
    public void updateWatchProgress(long position) {
        // ====== PROTEÇÕES ANTES DE SALVAR ======
        if (mActivity == null) {
            Log.d("WATCH_PROGRESS_GUARD", "Activity nula, parando updateWatchProgress");
            return;
        }
        boolean castActive = false;
        try {
            CastManager castManager = CastManager.getInstance(mActivity);
            CastSession session = castManager.getCurrentCastSession();
            castActive = session != null && session.isConnected();
        } catch (Exception ignore) {}

        if (!castActive) {
            if (mExoPlayer == null) {
                Log.d("WATCH_PROGRESS_GUARD", "ExoPlayer nulo em reprodução local, parando updateWatchProgress");
                return;
            }
        }

        if (!isPlaybackActive()) {
            Log.d("WATCH_PROGRESS_GUARD", "Nenhuma reprodução ativa (local ou Cast), ignorando atualização de progresso.");
            return;
        }
        // ====== FIM DAS PROTEÇÕES ======

        Log.d("WATCH_HISTORY_DEBUG", "[updateWatchProgress] Método iniciado. Posição recebida: " + position);
        try {
            if (position <= 0) {
                Log.d("CAST_PROGRESS", "Posição inválida para salvar: " + position);
                return;
            }

            int serieId = videoId;
            int seasonNumber = 1;
            int episodeId = videoId;

            String videoKind = "movie";
            // Detectar Cast primeiro e resolver conflito filme/série
            boolean isCastActive = isCastSessionActive();
            Log.d("CAST_PROGRESS", "📡 [updateWatchProgress] Cast está ativo? " + (isCastActive ? "✅ SIM" : "❌ NÃO"));
            
            // Obter IDs do CastMediaManager
            CastMediaManager castMediaManager = CastMediaManager.getInstance();
            int castSerieId = castMediaManager.getSerieId();
            int castSeasonNumber = castMediaManager.getSeasonNumber();
            int castEpisodeId = castMediaManager.getEpisodeId();
            
            Log.d("CAST_PROGRESS", "📊 CastMediaManager valores: castSerieId=" + castSerieId + 
                  ", castSeasonNumber=" + castSeasonNumber + ", castEpisodeId=" + castEpisodeId);
            
            // Quando episodeId e seasonNumber estão em 0 no Cast, é FILME
            // Quando serieId e episodeId têm valores reais, é SÉRIE
            boolean hasSerieId = castSerieId > 0;
            boolean hasEpisodeId = castEpisodeId > 0;
            boolean isMovieInCast = isCastActive && hasSerieId && (castSeasonNumber == 0 && castEpisodeId == 0);
            boolean isSerieInCast = isCastActive && hasSerieId && hasEpisodeId;
            
            if (isMovieInCast) {
                // CAST DETECTADO E É FILME: usa os IDs do CastMediaManager
                videoKind = "movie";
                serieId = castSerieId;
                seasonNumber = 0;
                episodeId = 0;
                Log.d("CAST_PROGRESS", "✅ Usando IDs do CastMediaManager (FILME no Cast): movieId=" + castSerieId);
            } else if (isSerieInCast) {
                // CAST DETECTADO E É SÉRIE: usa os IDs do CastMediaManager
                videoKind = "serie";
                serieId = castSerieId;
                seasonNumber = castSeasonNumber > 0 ? castSeasonNumber : 1; // Garantir mínimo de 1
                episodeId = castEpisodeId;
                Log.d("CAST_PROGRESS", "✅ Usando IDs do CastMediaManager (SÉRIE no Cast): serieId=" + serieId + 
                      ", seasonNumber=" + seasonNumber + ", episodeId=" + episodeId);
            } else {
                // Usar dados do PlayerActivity se não houver Cast
                if (mActivity instanceof PlayerActivity) {
                    PlayerActivity playerActivity = (PlayerActivity) mActivity;
                    String activityVideoKind = playerActivity.getVideoKind();
                    videoKind = (activityVideoKind != null && !activityVideoKind.isEmpty()) ? activityVideoKind : "movie";
                    if ("serie".equals(videoKind) || "episode".equals(videoKind)) {
                        serieId = mSerieId > 0 ? mSerieId : playerActivity.getSerieId();
                        seasonNumber = mSeasonNumber > 0 ? mSeasonNumber : playerActivity.getSeasonNumber();
                        episodeId = playerActivity.getEpisodeId();
                        serieId = serieId > 0 ? serieId : videoId;
                        episodeId = episodeId > 0 ? episodeId : videoId;
                        seasonNumber = seasonNumber > 0 ? seasonNumber : 1;
                    } else {
                        episodeId = videoId;
                    }
                    Log.d("CAST_PROGRESS", "📱 Usando IDs do PlayerActivity (reprodução local): serieId=" + serieId + 
                          ", seasonNumber=" + seasonNumber + ", episodeId=" + episodeId);
                } else {
                    videoKind = "movie";
                }
            }

            long duration = getDuration();
            Log.d("WATCH_HISTORY_DEBUG", "[updateWatchProgress] Valores: effectiveVideoType=" + videoKind +
                    ", serieId=" + serieId + ", seasonNumber=" + seasonNumber + ", episodeId=" + episodeId +
                    ", position=" + position + ", duration=" + duration);

            if (duration <= 0) {
                long fallbackDuration = durationFallbackCache > 0 ? durationFallbackCache : 0;
                if (fallbackDuration <= 0) {
                    Position saved = getSavedPosition();
                    if (saved != null && saved.duration > 0) {
                        fallbackDuration = saved.duration;
                        Log.d("CAST_PROGRESS", "Usando duração do progresso salvo como fallback: " + fallbackDuration);
                    }
                }
                if (fallbackDuration <= 0 && mExoPlayer != null) {
                    try {
                        long localDur = mExoPlayer.getDuration();
                        if (localDur > 0) {
                            fallbackDuration = localDur;
                            Log.d("CAST_PROGRESS", "Usando duração local do ExoPlayer como fallback: " + fallbackDuration);
                        }
                    } catch (Exception e) {
                        Log.e("CAST_PROGRESS", "Erro ao obter duração local do ExoPlayer para fallback: " + e.getMessage());
                    }
                }
                if (fallbackDuration > 0) {
                    duration = fallbackDuration;
                    durationFallbackCache = fallbackDuration;
                    Log.d("CAST_PROGRESS", "Duração inválida obtida do Cast/Player. Aplicado fallback: " + fallbackDuration);
                } else {
                    Log.d("CAST_PROGRESS", "Duração inválida e sem fallback disponível: " + duration);
                    return;
                }
            }
            if (position > duration * 0.99) {
                Log.d("CAST_PROGRESS", "Posição muito próxima do final, ajustando para 90%: " + position + "/" + duration);
                position = (long) (duration * 0.98);
            }
            Log.d("CAST_PROGRESS", "Salvando progresso: " + position + "/" + duration);
            WatchProgressManager progressManager = WatchProgressManager.getInstance(mActivity.getApplicationContext());
            Log.d("CAST_PROGRESS", "serieId=" + serieId + ", seasonNumber=" + seasonNumber + ", episodeId=" + episodeId);

            // Usar a variável videoKind já detectada acima
            Log.d("CAST_PROGRESS", "📊 Tipo de conteúdo: " + videoKind);
            
            if ("serie".equals(videoKind) || "episode".equals(videoKind)) {
                Log.d("CAST_PROGRESS", "📺 SÉRIE DETECTADA - Salvando progresso...");
                Log.d("CAST_PROGRESS", "   → serieId=" + serieId + ", season=" + seasonNumber + ", episodeId=" + episodeId);
                Log.d("CAST_PROGRESS", "   → position=" + position + "ms, duration=" + duration + "ms");
                
                boolean saveResult = progressManager.saveEpisodeProgress(serieId, seasonNumber, episodeId, position, duration);
                Log.d("CAST_PROGRESS", "   → Progresso salvo: " + (saveResult ? "✅ SUCESSO" : "❌ FALHA"));
                
                boolean hadEpisodeSwitch = progressManager.hadEpisodeSwitch();
                Log.d("CAST_PROGRESS", "🔄 Houve troca de episódio? " + (hadEpisodeSwitch ? "✅ SIM" : "❌ NÃO"));
                
                // Adicionar ao histórico após 5s de reprodução ou quando houver troca de episódio
                boolean shouldAddToHistory = position > 5000 || hadEpisodeSwitch;

                Log.d("CAST_PROGRESS", "⏱️ Threshold: position=" + position + "ms > 5000.0ms? " + (position > 5000 ? "✅ SIM" : "❌ NÃO"));
                
                if (shouldAddToHistory) {
                    Log.d("CAST_PROGRESS", "📝 ADICIONANDO AO HISTÓRICO! (threshold=" + (position > 5000) + 
                          ", switch=" + hadEpisodeSwitch + ")");
                    addToWatchHistory(serieId, seasonNumber, episodeId);
                    if (hadEpisodeSwitch) {
                        progressManager.resetEpisodeSwitchFlag();
                        Log.d("CAST_PROGRESS", "🔄 Flag de troca de episódio resetado");
                    }
                } else {
                    Log.d("CAST_PROGRESS", "⏳ Aguardando atingir 5s para aparecer na home: " + position + "ms");
                }
                notifyProgressUpdate(serieId, seasonNumber, episodeId, position, duration);
                Log.d("CAST_PROGRESS", "📡 Broadcast de atualização enviado");
            } else {
                // Filme: usar serieId somente se o Cast estiver ativo,
                // caso contrário usar o videoId passado para a Activity
                int movieId = (isCastActive && serieId > 0) ? serieId : videoId;
                Log.d("CAST_PROGRESS", "🎬 FILME DETECTADO - Salvando progresso... movieId=" + movieId + 
                      " (isCastActive=" + isCastActive + ", serieId=" + serieId + ", videoId=" + videoId + ")");
                progressManager.saveMovieProgress(movieId, position, duration);
                
                if (position > 5000) {
                    Log.d("CAST_PROGRESS", "📝 Adicionando filme ao histórico (position=" + position + "ms > 5000.0ms)");
                    addToWatchHistory(movieId, 0, 0);
                }
            }

            lastProgressSaveTime = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e("CAST_PROGRESS", "Erro ao salvar progresso: " + e.getMessage());
        }
    }

    // Método auxiliar para adicionar o conteúdo ao histórico de visualizados
    private void addToWatchHistory(int serieId, int seasonNumber, int episodeId) {
        try {
            Log.d("CAST_PROGRESS", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            Log.d("CAST_PROGRESS", "📝 ADICIONANDO AO HISTÓRICO (ContinueWatching)");
            Log.d("CAST_PROGRESS", "   → contentId (serieId)=" + serieId);
            Log.d("CAST_PROGRESS", "   → seasonNumber=" + seasonNumber);
            Log.d("CAST_PROGRESS", "   → episodeId (ID do banco)=" + episodeId);
            
            if (serieId <= 0) {
                Log.d("CAST_PROGRESS", "❌ ERRO: contentId inválido: " + serieId);
                return;
            }

            boolean isSeries = seasonNumber > 0 || episodeId > 0;
            Log.d("CAST_PROGRESS", "   → É série? " + (isSeries ? "✅ SIM" : "❌ NÃO (filme)"));
            
            // Tentar pegar o número REAL do episódio do CastMediaManager
            int episodeNumberForDisplay = 0;
            boolean isCastActive = isCastSessionActive();
            Log.d("CAST_PROGRESS", "   → 📡 [addToWatchHistory] Cast está ativo? " + (isCastActive ? "✅ SIM" : "❌ NÃO"));
            
            String titleFromCast = null;
            String imageFromCast = null;
            
            if (isCastActive) {
                CastMediaManager castMediaManager = CastMediaManager.getInstance();
                if (castMediaManager != null) {
                    // Tentar pegar o número real do episódio
                    if (castMediaManager.getEpisodeNumber() > 0) {
                        episodeNumberForDisplay = castMediaManager.getEpisodeNumber();
                        Log.d("CAST_PROGRESS", "   → 📺 Número real do episódio do CastMediaManager: " + episodeNumberForDisplay);
                    }
                    
                    // Tentar pegar dados reais da série/filme
                    if (castMediaManager.getSerieTitle() != null && !castMediaManager.getSerieTitle().isEmpty()) {
                        titleFromCast = castMediaManager.getSerieTitle();
                        Log.d("CAST_PROGRESS", "   → 📺 Título da série do CastMediaManager: " + titleFromCast);
                    }
                    if (castMediaManager.getSerieImage() != null && !castMediaManager.getSerieImage().isEmpty()) {
                        imageFromCast = castMediaManager.getSerieImage();
                        Log.d("CAST_PROGRESS", "   → 📺 Imagem da série do CastMediaManager: " + imageFromCast.substring(0, Math.min(50, imageFromCast.length())) + "...");
                    }
                }
            }
            
            // Se não conseguiu do CastMediaManager, tentar pegar do PlayerActivity
            if (mActivity instanceof PlayerActivity) {
                PlayerActivity playerActivity = (PlayerActivity) mActivity;
                
                // Tentar pegar o número real do episódio
                if (episodeNumberForDisplay <= 0) {
                    episodeNumberForDisplay = playerActivity.getEpisodeNumber();
                    if (episodeNumberForDisplay > 0) {
                        Log.d("CAST_PROGRESS", "   → 📱 Número real do episódio do PlayerActivity: " + episodeNumberForDisplay);
                    }
                }
                
                // Tentar pegar título se não conseguiu do CastMediaManager
                if (titleFromCast == null || titleFromCast.isEmpty()) {
                    titleFromCast = playerActivity.getVideoTitle();
                    if (titleFromCast != null && !titleFromCast.isEmpty()) {
                        Log.d("CAST_PROGRESS", "   → 📱 Título do PlayerActivity: " + titleFromCast);
                    }
                }
                
                // Tentar pegar imagem se não conseguiu do CastMediaManager
                if (imageFromCast == null || imageFromCast.isEmpty()) {
                    imageFromCast = playerActivity.getVideoImage();
                    if (imageFromCast != null && !imageFromCast.isEmpty()) {
                        Log.d("CAST_PROGRESS", "   → 📱 Imagem do PlayerActivity: " + imageFromCast.substring(0, Math.min(50, imageFromCast.length())) + "...");
                    }
                }
            }
            
            // Dados reais vindos do Cast (se disponíveis)
            String seriesTitleFromCast = null;
            
            // Se o Cast estiver ativo, tentar pegar dados reais do CastMediaInfo
            if (isCastActive && mCastSession != null) {
                try {
                    RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                    if (remoteMediaClient != null && remoteMediaClient.getMediaInfo() != null) {
                        MediaMetadata metadata = remoteMediaClient.getMediaInfo().getMetadata();
                        if (metadata != null) {
                            // Título do episódio (campo TITLE)
                            if (titleFromCast == null || titleFromCast.isEmpty()) {
                                titleFromCast = metadata.getString(MediaMetadata.KEY_TITLE);
                                Log.d("CAST_PROGRESS", "   → 📺 Título do Cast MediaInfo: " + titleFromCast);
                            }
                            
                            // Subtítulo (episódio + temporada como "Temporada X : Episódio Y")
                            seriesTitleFromCast = metadata.getString(MediaMetadata.KEY_SUBTITLE);
                            if (seriesTitleFromCast != null && !seriesTitleFromCast.isEmpty()) {
                                Log.d("CAST_PROGRESS", "   → 📺 Subtitle do Cast MediaInfo: " + seriesTitleFromCast);
                            } else {
                                seriesTitleFromCast = null;
                            }
                            
                            // Tentar pegar a imagem se não conseguiu do CastMediaManager
                            if ((imageFromCast == null || imageFromCast.isEmpty()) && metadata.getImages() != null && !metadata.getImages().isEmpty()) {
                                imageFromCast = metadata.getImages().get(0).getUrl().toString();
                                Log.d("CAST_PROGRESS", "   → 📺 Imagem do Cast MediaInfo: " + imageFromCast.substring(0, Math.min(50, imageFromCast.length())) + "...");
                            }
                            
                            // Tentar extrair o número correto do episódio do subtitle se ainda não temos
                            if (seriesTitleFromCast != null && episodeNumberForDisplay == 0) {
                                try {
                                    // Extrai o número do episódio
                                    Pattern pattern = Pattern.compile("Epis[óo]dio\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
                                    Matcher matcher = pattern.matcher(seriesTitleFromCast);
                                    if (matcher.find()) {
                                        episodeNumberForDisplay = Integer.parseInt(matcher.group(1));
                                        Log.d("CAST_PROGRESS", "   → 📺 Número do episódio extraído do subtitle: " + episodeNumberForDisplay);
                                    }
                                } catch (Exception e) {
                                    Log.d("CAST_PROGRESS", "   → ⚠️ Não foi possível extrair número do episódio do subtitle: " + e.getMessage());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("CAST_PROGRESS", "   → ⚠️ Não foi possível obter dados do Cast: " + e.getMessage());
                }
            }
            
            // Usar dados do Cast se disponíveis, caso contrário usar dados do ViewModel
            if (titleFromCast == null || titleFromCast.isEmpty()) {
                // Se for série, tentar usar o título da série primeiro
                if (isSeries && mSerieTitle != null && !mSerieTitle.isEmpty()) {
                    titleFromCast = mSerieTitle;
                } else {
                    titleFromCast = videoTitle;
                }
                Log.d("CAST_PROGRESS", "   → ⚠️ Usando title do ViewModel (fallback): " + titleFromCast);
            }
            
            if (seriesTitleFromCast == null || seriesTitleFromCast.isEmpty()) {
                if (isSeries) {
                    // Se for série, construir no formato "Temporada X : Episódio Y"
                    seriesTitleFromCast = "Temporada " + seasonNumber + " : Episódio " + (episodeNumberForDisplay > 0 ? episodeNumberForDisplay : episodeId);
                    Log.d("CAST_PROGRESS", "   → Construindo subtitle (série): " + seriesTitleFromCast);
                } else {
                    // Se for filme, usar o título
                    seriesTitleFromCast = titleFromCast != null ? titleFromCast : "Filme";
                    Log.d("CAST_PROGRESS", "   → Construindo subtitle (filme): " + seriesTitleFromCast);
                }
            }
            
            if (imageFromCast == null || imageFromCast.isEmpty()) {
                imageFromCast = (mThumbnailUrl != null && !mThumbnailUrl.isEmpty()) ? mThumbnailUrl : videoImage;
                Log.d("CAST_PROGRESS", "   → ⚠️ Usando thumb do ViewModel (fallback)");
            }
            
            // Usar o número do episódio correto (do Cast, do ViewModel, ou do episodeId como fallback)
            if (isSeries) {
                if (episodeNumberForDisplay <= 0) {
                    episodeNumberForDisplay = episodeId; // Fallback para episodeId
                }
            } else {
                episodeNumberForDisplay = 0;
            }
            
            Log.d("CAST_PROGRESS", "   → title FINAL=" + titleFromCast);
            Log.d("CAST_PROGRESS", "   → subtitle FINAL=" + seriesTitleFromCast);
            Log.d("CAST_PROGRESS", "   → episodeNumberForDisplay=" + episodeNumberForDisplay);
            Log.d("CAST_PROGRESS", "   → isSeries=" + isSeries);
            Log.d("CAST_PROGRESS", "   → thumb=" + (imageFromCast != null ? imageFromCast.substring(0, Math.min(50, imageFromCast.length())) + "..." : "null"));

            // Cria um LatestEpisode com os dados do conteúdo atual
            LatestEpisode episode = new LatestEpisode();
            
            // Configurar campos de ID e conteúdo
            if (isSeries) {
                // É uma série: id = episodeId, serieId = serieId
                // Se episodeId estiver zerado, usar serieId como fallback para que o registro possua um ID válido
                int finalEpisodeId = episodeId > 0 ? episodeId : serieId;
                episode.setId(finalEpisodeId);
                episode.setSerieId(serieId);
                // Salvar o número do episódio para exibição em vez do ID do banco
                episode.setSeasonNumber(String.valueOf(seasonNumber));
                episode.setEpisodeNumber(String.valueOf(episodeNumberForDisplay));
                
                // Séries não carregam poster_id
                episode.setPosterId(null);
            } else {
                // É um filme: id e posterId recebem o mesmo valor
                episode.setId(serieId);
                episode.setSerieId(null);
                episode.setPosterId(serieId);
                episode.setSeasonNumber("0");
                episode.setEpisodeNumber("0");
            }
            
            // Dados sempre preenchidos
            episode.setTitle(titleFromCast);
            episode.setSeriesTitle(seriesTitleFromCast);
            episode.setImage(imageFromCast);
            
            Log.d("CAST_PROGRESS", "   → LatestEpisode criado: id=" + episode.getId() + 
                  ", serieId=" + episode.getSerieId() + 
                  ", seasonNumber=" + episode.getSeasonNumber() + 
                  ", episodeNumber=" + episode.getEpisodeNumber() +
                  ", isSeries=" + isSeries);
            
            ContinueWatchingManager manager = ContinueWatchingManager.getInstance(mActivity);
            boolean added = manager.addWatchedEpisode(episode);
            
            if (added) {
                Log.d("CAST_PROGRESS", "✅ SUCESSO! Episódio adicionado ao ContinueWatching");
            } else {
                Log.d("CAST_PROGRESS", "❌ FALHA ao adicionar episódio ao ContinueWatching");
            }
            Log.d("CAST_PROGRESS", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        } catch (Exception e) {
            Log.e("CAST_PROGRESS", "❌ ERRO ao adicionar ao histórico: " + e.getMessage(), e);
        }
    }


    private class Position {
        public long position;
        public long duration;

        public Position(long position, long duration) {
            this.position = position;
            this.duration = duration;
        }
    }

    // Método para obter a posição salva (para backup e quando Cast ativo)
    private Position getSavedPosition() {
        if (mActivity == null || videoId == null || videoId <= 0) return null;
        try {
            Log.d("CAST_PROGRESS", "Buscando posição salva");

            // Use variáveis locais em vez de redefinir o videoId original
            int serieIdToUse = videoId;
            int seasonNumber = 1;
            int episodeIdToUse = videoId;

            String videoKind = "movie";

            // Tentar pegar IDs do CastMediaManager primeiro
            CastMediaManager castMediaManager = CastMediaManager.getInstance();
            serieIdToUse = castMediaManager.getSerieId();
            seasonNumber = castMediaManager.getSeasonNumber();
            episodeIdToUse = castMediaManager.getEpisodeId();
            
            // Se os IDs do Cast forem 0 ou negativos, usar os dados do PlayerActivity
            if (episodeIdToUse > 0 && serieIdToUse > 0) {
                // IDs do Cast são válidos: usar como série
                videoKind = "serie";
                if (seasonNumber <= 0) seasonNumber = 1;
                Log.d("CAST_PROGRESS", "✅ getSavedPosition usando IDs do CastMediaManager: serieId=" + 
                      serieIdToUse + ", seasonNumber=" + seasonNumber + ", episodeId=" + episodeIdToUse);
            } else {
                // IDs do Cast não são válidos: usar PlayerActivity
                if (mActivity instanceof PlayerActivity) {
                    PlayerActivity playerActivity = (PlayerActivity) mActivity;
                    String activityVideoKind = playerActivity.getVideoKind();
                    if (activityVideoKind != null && !activityVideoKind.isEmpty()) {
                        videoKind = activityVideoKind;
                        Log.d("CAST_PROGRESS", "Usando videoKind do PlayerActivity: " + videoKind);
                        if ("serie".equals(videoKind) || "episode".equals(videoKind)) {
                            serieIdToUse = playerActivity.getSerieId();
                            seasonNumber = playerActivity.getSeasonNumber();
                            episodeIdToUse = playerActivity.getEpisodeId();
                            Log.d("CAST_PROGRESS", "Parâmetros de série: serieId=" + 
                                serieIdToUse + ", seasonNumber=" + seasonNumber + ", episodeId=" + episodeIdToUse);
                        }
                    }
                }
            }
            
            // Normalizar possíveis valores de videoKind
            if ("episode".equals(videoKind)) videoKind = "serie";
            if ("mp4".equals(videoKind) || "m3u8".equals(videoKind) || "dash".equals(videoKind) || "webm".equals(videoKind)) {
                Log.d("CAST_PROGRESS", "Convertendo tipo de arquivo '" + videoKind + "' para 'movie'");
                videoKind = "movie";
            }
            String uniqueKey;
            if ("serie".equals(videoKind)) {
                int finalSerieId = serieIdToUse > 0 ? serieIdToUse : videoId;
                int finalSeasonNumber = seasonNumber > 0 ? seasonNumber : 1;
                int finalEpisodeId = episodeIdToUse > 0 ? episodeIdToUse : videoId;
                uniqueKey = "serie_" + finalSerieId + "_season_" + finalSeasonNumber + "_episode_" + finalEpisodeId;
            } else {
                uniqueKey = "movie_" + videoId;
            }
            Log.d("CAST_PROGRESS", "Chave para buscar progresso: " + uniqueKey);
            return getSavedPosition(uniqueKey);
        } catch (Exception e) {
            Log.e("CAST_PROGRESS", "Erro ao recuperar posição salva: " + e.getMessage(), e);
            return null;
        }
    }

    // Método auxiliar para verificar se a sessão de cast ainda está ativa
    private boolean isCastSessionActive() {
        try {
            // Garantir que temos a sessão correta
            if (mSessionManager != null) {
                CastSession session = mSessionManager.getCurrentCastSession();
                if (session != null && session.isConnected()) {
                    mCastSession = session; // atualizar referência local
                    Log.d("CAST_PROGRESS", "✅ Sessão de cast ativa (via SessionManager)");
                    return true;
                }
            }
            // Fallback para mCastSession local
            boolean isActive = mCastSession != null && mCastSession.isConnected();
            if (isActive) { Log.d("CAST_PROGRESS", "✅ Sessão de cast ativa (via mCastSession)"); }
            else { Log.d("CAST_PROGRESS", "❌ Sessão de cast inexistente ou desconectada"); }
            return isActive;
        } catch (Exception e) {
            Log.e("CAST_PROGRESS", "Erro ao verificar estado da sessão: " + e.getMessage());
            return false;
        }
    }

    // Método auxiliar para verificar se QUALQUER reprodução está ativa (local ou Cast)
    private boolean isPlaybackActive() {
        // Pausado ou terminado conta como reprodução ativa, para salvar a posição da pausa e o fim
        boolean localPlaying = (mExoPlayer != null && (mExoPlayer.getPlayWhenReady() || mExoPlayer.getPlaybackState() != Player.STATE_IDLE));
        
        boolean castPlaying = false;
        try {
            CastSession cs = mCastSession;
            if (cs == null && mActivity != null) {
                try {
                    CastManager cm = CastManager.getInstance(mActivity);
                    cs = cm.getCurrentCastSession();
                } catch (Exception ignore) {}
            }
            if (cs != null) {
                if (cs.isConnected()) {
                    RemoteMediaClient rmc = cs.getRemoteMediaClient();
                    if (rmc != null && rmc.getMediaStatus() != null) {
                        int state = rmc.getMediaStatus().getPlayerState();
                        castPlaying = state == MediaStatus.PLAYER_STATE_PLAYING
                                || state == MediaStatus.PLAYER_STATE_BUFFERING
                                || state == MediaStatus.PLAYER_STATE_PAUSED; // pausado conta como sessão ativa
                    }
                } else if (cs.isConnecting() || cs.isResuming()) {
                    castPlaying = true; // Considerar em reconexão como ativo
                }
            }
        } catch (Exception e) {
            Log.e("CAST_PROGRESS", "Erro ao verificar reprodução ativa: " + e.getMessage());
        }
        return localPlaying || castPlaying;
    }

    public void initializePlayer(String url, String videoType) {
        this.mUrl = url;
        this.videoType = videoType;
        loadingComplete = false;
        isLoadingNow = true; // Define explicitamente como verdadeiro ao inicializar
        notifyPropertyChanged(BR.loadingNow);

        // Inicializar o player de vídeo com suas configurações
        if (mExoPlayer == null) {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(mActivity);
            DefaultLoadControl loadControl = new DefaultLoadControl();

            // Criar DefaultRenderersFactory
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mActivity);
            mExoPlayer = new ExoPlayer.Builder(mActivity, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build();
                    
            // Adicionar um Handler para garantir que o indicador de carregamento desapareça após um tempo
            // independente dos callbacks do ExoPlayer
            final android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mExoPlayer != null && mExoPlayer.isPlaying() && isLoadingNow) {
                        Log.d("PLAYER_LOADING", "Verificação após inicialização: player está reproduzindo mas indicador de carregamento ainda está ativo");
                        isLoadingNow = false;
                        notifyPropertyChanged(BR.loadingNow);
                    }
                }
            }, 1000); // Verificar após 1 segundo de inicialização
        }

        setPlayerView(null);
    }

    // Métodos para gerenciar contexto de episódio
    public void setEpisodeNumber(int episodeNumber) {
        this.mEpisodeNumber = episodeNumber;
    }

    public int getEpisodeNumber() {
        return mEpisodeNumber;
    }

    public int getEpisodeId() {
        return getEpisodeNumber();
    }

    public void setEpisodeTitle(String episodeTitle) {
        this.mEpisodeTitle = episodeTitle;
    }

    public String getEpisodeTitle() {
        return mEpisodeTitle;
    }

    public void setSerieTitle(String serieTitle) {
        this.mSerieTitle = serieTitle;
    }

    public String getSerieTitle() {
        return mSerieTitle;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.mThumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setPosterUrl(String posterUrl) {
        this.mPosterUrl = posterUrl;
    }

    public String getPosterUrl() {
        return mPosterUrl;
    }

    public void setSerieId(int serieId) {
        this.mSerieId = serieId;
    }

    public int getSerieId() {
        return mSerieId;
    }
    
    public void setSeasonNumber(int seasonNumber) {
        this.mSeasonNumber = seasonNumber;
    }
    
    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    // Método para definir os dados customizados para o Google Cast
    public void setCastCustomData(JSONObject customData) {
        this.castCustomData = customData;
    }

    // Variáveis para o atualizador de progresso local
    private Handler localProgressHandler = new Handler();
    private Runnable localProgressRunnable;
    private static final long LOCAL_PROGRESS_UPDATE_INTERVAL = 5000; // 5 segundos

    private void initializeLocalProgressUpdater() {
        localProgressRunnable = new Runnable() {
            @Override
            public void run() {
                // Verificar se a Activity ainda existe antes de continuar
                if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
                    Log.d("LOCAL_PROGRESS_GUARD", "Activity destruída, parando atualizador local");
                    return;
                }

                // Parar o atualizador se o ExoPlayer não existir mais
                if (mExoPlayer == null) {
                    Log.d("LOCAL_PROGRESS_GUARD", "ExoPlayer nulo, parando atualizador local");
                    return;
                }

                // Verificar se o localProgressRunnable ainda existe
                if (localProgressRunnable == null) {
                    Log.d("LOCAL_PROGRESS_GUARD", "Runnable foi limpo, parando atualizador local");
                    return;
                }

                // Só atualiza se houver um player local rodando
                if (mExoPlayer != null && mActivity != null) {
                    long currentPosition = getCurrentPosition();
                    long duration = getDuration();

                    if (progressUpdateListener != null) {
                        progressUpdateListener.onProgressUpdate(currentPosition, duration);
                    }
                    
                    if (System.currentTimeMillis() - lastProgressSaveTime >= MIN_PROGRESS_SAVE_INTERVAL) {
                        updateWatchProgress(currentPosition);
                    }
                }

                // Apenas reagendar se a Activity ainda existir
                if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed() && 
                    localProgressHandler != null && localProgressRunnable != null) {
                    localProgressHandler.postDelayed(this, LOCAL_PROGRESS_UPDATE_INTERVAL);
                } else {
                    Log.d("LOCAL_PROGRESS_GUARD", "Não reagendando atualizador - Activity inativa ou sistema limpo");
                }
            }
        };
    }

    private void startLocalProgressUpdater() {
        // Garante que não haja múltiplos loops rodando ao mesmo tempo
        localProgressHandler.removeCallbacks(localProgressRunnable);
        localProgressHandler.post(localProgressRunnable);
        Log.d("LOCAL_PROGRESS", "Atualizador de progresso local INICIADO.");
    }

    public void stopLocalProgressUpdater() {
        Log.d("LOCAL_PROGRESS", "Parando atualizador de progresso local...");
        if (localProgressHandler != null && localProgressRunnable != null) {
            localProgressHandler.removeCallbacks(localProgressRunnable);
            Log.d("LOCAL_PROGRESS", "Callbacks do handler removidos.");
        }
    }

    public void stopAndCleanupLocalProgressUpdater() {
        Log.d("LOCAL_PROGRESS", "Parando e limpando completamente atualizador local...");
        
        if (localProgressHandler != null) {
            if (localProgressRunnable != null) {
                localProgressHandler.removeCallbacks(localProgressRunnable);
            }
        }
        
        // Limpar referências para evitar memory leaks
        localProgressRunnable = null;
        progressUpdateListener = null;
        
        Log.d("LOCAL_PROGRESS", "Atualizador local completamente limpo.");
    }

    // Método para criar DataSource.Factory com OkHttp
    private DataSource.Factory createSecureDataSourceFactory() {
        try {
            ConnectionSpec spec;
            OkHttpClient client;

            if (forceTls12Http11) {
                // Modo forçado: apenas TLS 1.2 + HTTP/1.1
                Log.i("SSL_CONFIG", "Usando OkHttpDataSource.Factory em modo forçado: TLS 1.2 + HTTP/1.1");

                spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .allEnabledCipherSuites()
                        .build();

                client = new OkHttpClient.Builder()
                        .connectionSpecs(Arrays.asList(spec))
                        .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                        .retryOnConnectionFailure(true)
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .callTimeout(30, TimeUnit.SECONDS)
                        .build();
            } else {
                // Modo flexível: TLS 1.0-1.3 + fallback CLEARTEXT
                Log.i("SSL_CONFIG", "Usando OkHttpDataSource.Factory com TLS compatível (1.0-1.3) + CLEARTEXT");

                spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                        .allEnabledCipherSuites()
                        .build();

                client = new OkHttpClient.Builder()
                        .connectionSpecs(Arrays.asList(spec, ConnectionSpec.CLEARTEXT))
                        .retryOnConnectionFailure(true)
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .callTimeout(30, TimeUnit.SECONDS)
                        .build();
            }

            OkHttpDataSource.Factory okHttpFactory = new OkHttpDataSource.Factory(client)
                    .setUserAgent(Util.getUserAgent(mActivity.getApplicationContext(), "MeuDoramaFlix"));
            return new DefaultDataSource.Factory(mActivity.getApplicationContext(), okHttpFactory);
        } catch (Exception e) {
            Log.e("SSL_CONFIG", "Falha ao criar OkHttpDataSource.Factory, usando DefaultDataSource: " + e.getMessage());
            // Se falhar, usar DefaultDataSource
            return new DefaultDataSource.Factory(mActivity.getApplicationContext());
        }
    }

    
    // Método para liberar o player e limpar todos os callbacks
    public void releasePlayer() {
        Log.d("PLAYER_LIFECYCLE", "Iniciando liberação completa do player...");
        
        // Salvar posição atual antes de destruir o player
        if (mExoPlayer != null) {
            try {
                savedVideoPosition = mExoPlayer.getCurrentPosition();
                wasPausedBeforeBackground = !mExoPlayer.getPlayWhenReady();
                Log.d("PLAYER_LIFECYCLE", "Posição salva: " + savedVideoPosition + "ms, estava pausado: " + wasPausedBeforeBackground);
            } catch (Exception e) {
                Log.e("PLAYER_LIFECYCLE", "Erro ao salvar posição: " + e.getMessage());
                savedVideoPosition = 0;
                wasPausedBeforeBackground = false;
            }
        }
        
        // Parar todos os handlers e callbacks
        stopAndCleanupLocalProgressUpdater();
        stopProgressTracking();
        stopBackupTracking();
        
        // Limpar handlers
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressRunnable = null;
        }
        
        if (backupHandler != null) {
            backupHandler.removeCallbacksAndMessages(null);
            backupRunnable = null;
        }
        
        if (localProgressHandler != null) {
            localProgressHandler.removeCallbacksAndMessages(null);
            localProgressRunnable = null;
        }
        
        // Limpar listener de progresso
        progressUpdateListener = null;
        
        // Parar e liberar o ExoPlayer
        if (mExoPlayer != null) {
            try {
                mExoPlayer.stop();
                mExoPlayer.release();
                Log.d("PLAYER_LIFECYCLE", "ExoPlayer parado e liberado.");
            } catch (Exception e) {
                Log.e("PLAYER_LIFECYCLE", "Erro ao liberar ExoPlayer: " + e.getMessage());
            }
            mExoPlayer = null;
        }
        
        // Limpar referências de view
        mPlayerView = null;
        
        // Resetar estados
        isPlayerReady = false;
        
        // Limpar sessão de cast e retirar os callbacks do dispositivo
        unregisterCastCallbacks();
        mCastSession = null;
        
        // Limpar callbacks pendentes
        if (onPlayerReadyCallbacks != null) {
            onPlayerReadyCallbacks.clear();
        }
        
        // Resetar variáveis de controle
        lastProgressSaveTime = 0;
        lastPosition = 0;
        lastValidatedSeekPosition = 0;
        lastValidatedSeekTime = 0;
        
        Log.d("PLAYER_LIFECYCLE", "Liberação completa do player finalizada com sucesso.");
    }

    private void setPlayerView(Object object) { }
}
