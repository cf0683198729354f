/*
 * Saves how far an episode was watched when a Google Cast session is ending, storing it through
 * WatchProgressManager using the application context. Identifiers come from the current MediaInfo
 * customData when present, otherwise from the CastMediaManager singleton. Position comes from the
 * remote client's approximate stream position, and duration from the media status. The two paths
 * save under different rules, and any exception is only logged.
 */
package com.jalteren.meudorama.cast;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.jalteren.meudorama.Utils.WatchProgressManager;

import org.json.JSONObject;

/**
 * Listener de sessões do Google Cast.
 * Responsabilidade: registrar lifecycle e salvar progresso quando a sessão termina.
 */
public class MyCastSessionListener implements SessionManagerListener<CastSession> {

    private static final String TAG = "CAST_LIFECYCLE";
    private final Context appContext;

    public MyCastSessionListener(Context context) {
        // Only the application context is kept, so the listener does not retain whatever
        // shorter-lived context was passed in.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void onSessionEnding(CastSession session) {
        // Any exception, including one thrown by the save itself, is caught and logged, so a
        // failed save never escapes the callback.
        try {
            Log.d(TAG, "onSessionEnding: Iniciando salvamento final e definitivo.");

            // ---- Recupera o MediaInfo ----
            RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
            // With no remote client or media info there is nothing to identify or measure, so the
            // method returns and nothing is saved.
            if (remoteMediaClient == null || remoteMediaClient.getMediaInfo() == null) {
                Log.e(TAG, "RemoteMediaClient ou MediaInfo nulo. Não foi possível salvar.");
                return;
            }

            // ---- Usa customData do MediaInfo como fonte principal ----
            JSONObject customData = remoteMediaClient.getMediaInfo().getCustomData();
            // The fallback path always returns at its end, so the customData path below runs only
            // when customData is present.
            if (customData == null) {
                Log.w(TAG, "customData nulo. Usando CastMediaManager como fallback.");

                // ✅ FALLBACK: Tenta recuperar dados do CastMediaManager
                int serieId = CastMediaManager.getInstance().getSerieId();
                int seasonNumber = CastMediaManager.getInstance().getSeasonNumber();
                int episodeId = CastMediaManager.getInstance().getEpisodeId();

                android.util.Log.d("CAST_DEBUG",
                        "Valores no Manager (fallback): serieId=" + serieId +
                                ", season=" + seasonNumber +
                                ", episodeId=" + episodeId);

                long position = remoteMediaClient.getApproximateStreamPosition();
                long duration = 0;
                // Duration stays 0 when the media status or its media info is missing; the
                // fallback still saves in that case.
                if (remoteMediaClient.getMediaStatus() != null &&
                        remoteMediaClient.getMediaStatus().getMediaInfo() != null) {
                    duration = remoteMediaClient.getMediaStatus().getMediaInfo().getStreamDuration();
                }

                // The fallback is looser than the main path because it does not require a known
                // duration. For example, episodeId 12, position 95000 and duration 0 is saved with
                // duration 0. Any negative duration is also passed as 0.
                if (episodeId > 0 && position > 0) {
                    android.util.Log.d("CAST_DEBUG",
                            "Salvando via fallback: position=" + position + ", duration=" + duration);

                    WatchProgressManager.getInstance(appContext)
                            .saveEpisodeProgress(serieId, seasonNumber, episodeId, position, duration > 0 ? duration : 0);
                }

                return;
            }


            // ---- Dados de progresso reais ----
            long position = remoteMediaClient.getApproximateStreamPosition();
            long duration = 0;

            // Obtém a duração a partir do MediaStatus
            if (remoteMediaClient.getMediaStatus() != null &&
                    remoteMediaClient.getMediaStatus().getMediaInfo() != null) {
                duration = remoteMediaClient.getMediaStatus().getMediaInfo().getStreamDuration();
            }

            // ---- Dados de identificação do customData ----
            int serieId = customData.optInt("serie_id", -1);
            int seasonNumber = customData.optInt("season_number", -1);
            int episodeId = customData.optInt("episode_id", -1);

            // ---- Verifica se temos dados válidos ----
            if (episodeId != -1 && position > 0 && duration > 0) {
                Log.d(TAG, "Salvando posição final: " + position + " para episódio=" + episodeId);
                android.util.Log.d("CAST_DEBUG",
                        "Manager (customData) serieId=" + serieId +
                                ", season=" + seasonNumber +
                                ", episodeId=" + episodeId);

                WatchProgressManager.getInstance(appContext)
                        .saveEpisodeProgress(serieId, seasonNumber, episodeId, position, duration);
            } else {
                Log.w(TAG, "Dados inválidos para salvamento final. Posição=" + position + ", Duração=" + duration);
            }

        } catch (Exception e) {
            Log.e(TAG, "Erro no onSessionEnding: " + e.getMessage(), e);
        }
    }

    /**
     * Only logs; the progress save happens in onSessionEnding.
     */
    @Override
    public void onSessionEnded(CastSession session, int error) {
        Log.d(TAG, "onSessionEnded. A sessão foi encerrada.");
    }

    // Demais métodos do listener (sem ação)
    @Override public void onSessionStarting(CastSession session) { }
    @Override public void onSessionStarted(CastSession session, String sessionId) { }
    @Override public void onSessionStartFailed(CastSession session, int error) { }
    @Override public void onSessionResuming(CastSession session, String sessionId) { }
    @Override public void onSessionResumed(CastSession session, boolean wasSuspended) { }
    @Override public void onSessionResumeFailed(CastSession session, int error) { }
    @Override public void onSessionSuspended(CastSession session, int reason) { }
}
