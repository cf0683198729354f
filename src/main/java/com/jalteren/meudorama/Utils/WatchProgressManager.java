package com.jalteren.meudorama.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A process-wide store of playback positions in one SharedPreferences file. Movies use
 * movie_<id>_* keys and episodes use serie_<s>_season_<n>_episode_<e>_* keys. Each entry has
 * _position, _duration and _timestamp, plus debounce state in _candidate_* and _last_stable_*.
 */
public class WatchProgressManager {
    private static final String TAG = "WatchProgressManager";
    public static final String PREF_NAME = "watch_progress_prefs";
    // Chaves para armazenar o progresso
    private static final String MOVIE_PREFIX = "movie_";
    private static final String SERIE_PREFIX = "serie_";
    private static final String EPISODE_PREFIX = "episode_";
    private static WatchProgressManager instance;
    private final SharedPreferences preferences;
    
    // ✅ Flag para rastrear troca de episódio no último saveEpisodeProgress()
    private boolean lastSaveHadEpisodeSwitch = false;
    
    /**
     * The application context is kept when one exists, so the singleton does not hold on to the
     * Activity or Service that created it.
     */
    private WatchProgressManager(Context context) {
        if (context == null) {
            Log.e(TAG, "ERRO CRÍTICO: Contexto nulo passado para o construtor do WatchProgressManager");
            throw new IllegalArgumentException("Context não pode ser nulo");
        }
        
        // Usar o contexto da aplicação quando disponível
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            Log.e(TAG, "ERRO CRÍTICO: Contexto da aplicação não disponível");
        } else {
            context = appContext;
        }
        
        // Inicializar as preferences com tratamento de erro
        try {
            Log.d(TAG, "Inicializando SharedPreferences com nome: " + PREF_NAME);
            preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (preferences == null) {
                Log.e(TAG, "ERRO CRÍTICO: Falha ao criar SharedPreferences");
                throw new RuntimeException("Falha ao criar SharedPreferences");
            } else {
                Log.d(TAG, "SharedPreferences inicializado com sucesso");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exceção ao inicializar SharedPreferences: " + e.getMessage(), e);
            // The exception is rethrown after logging, so getInstance fails and instance stays
            // null; a later call tries again.
            throw e; // Re-lançar a exceção após o log
        }
    }
    
    /**
     * Synchronized so concurrent first calls build only one instance. The context is used only on
     * the first call; later calls ignore it apart from the null check.
     */
    public static synchronized WatchProgressManager getInstance(Context context) {
        if (context == null) {
            Log.e(TAG, "ERRO: Contexto nulo passado para getInstance");
            throw new IllegalArgumentException("Context não pode ser nulo");
        }
        
        if (instance == null) {
            Log.d(TAG, "Criando nova instância do WatchProgressManager");
            instance = new WatchProgressManager(context);
        }
        return instance;
    }
    
    /**
     * Salva o progresso de um filme
     * @param movieId ID do filme
     * @param position Posição atual em milissegundos
     * @param duration Duração total em milissegundos
     */
    public void saveMovieProgress(int movieId, long position, long duration) {
        // No ids or values are validated here, unlike saveEpisodeProgress. A negative position is
        // stored as given unless it counts as a regression.
        SharedPreferences.Editor editor = preferences.edit();

        String baseKey = MOVIE_PREFIX + movieId;

        long now = System.currentTimeMillis();
        long lastPos = preferences.getLong(baseKey + "_position", -1);
        long lastDur = preferences.getLong(baseKey + "_duration", -1);
        long lastStable = preferences.getLong(baseKey + "_last_stable_position", -1);
        long candidate = preferences.getLong(baseKey + "_candidate_position", -1);
        long candidateTs = preferences.getLong(baseKey + "_candidate_start_ts", -1);

        // BACK_EPS_MS is how close a later regression must be to the candidate to keep its window;
        // DWELL_MS is how long a regression must persist.
        final long BACK_EPS_MS = 5000;
        final long DWELL_MS = 3000;

        // The stored duration never shrinks: a shorter report keeps the larger saved value.
        // lastDur is -1 when nothing is stored, so the first valid duration wins. A non-positive
        // result is not written.
        long effectiveDuration = Math.max(duration, lastDur);

        long acceptedPos = position;
        // A backward jump is not stored at once; it becomes a candidate and must last DWELL_MS
        // before it replaces the saved position. With no saved position (-1), any value is taken
        // as is.
        if (lastPos >= 0 && position < lastPos) {
            // A report more than BACK_EPS_MS away from the current candidate restarts the window.
            // For example, with saved 60000 and candidate 30000 set at t=0, a report of 31000 at
            // t=3500 is within 5000 of the candidate and has waited 3500 ms, so 31000 is stored. A
            // report of 40000 would start a new window instead.
            if (candidate <= 0 || Math.abs(position - candidate) > BACK_EPS_MS) {
                // Novo candidato de regressão; iniciar janela
                editor.putLong(baseKey + "_candidate_position", position);
                editor.putLong(baseKey + "_candidate_start_ts", now);
                Log.d(TAG, "Debounce: novo candidato de regressão (movie): pos=" + position);
                // Enquanto em debounce, manter a posição confiável anterior
                acceptedPos = lastPos;
            } else {
                long dwell = now - candidateTs;
                // The current report is stored, not the candidate, once the window has lasted long
                // enough. The candidate keys are reset to -1 so the next regression starts its own
                // window.
                if (dwell >= DWELL_MS) {
                    acceptedPos = position;
                    editor.putLong(baseKey + "_candidate_position", -1);
                    editor.putLong(baseKey + "_candidate_start_ts", -1);
                    Log.d(TAG, "Debounce: regressão aceita (movie): pos=" + acceptedPos + ", dwell=" + dwell + "ms");
                } else {
                    Log.d(TAG, "Debounce: regressão ainda em observação (movie): dwell=" + dwell + "ms");
                    acceptedPos = lastPos;
                }
            }
        } else {
            // Progresso não regrediu; limpar candidato
            editor.putLong(baseKey + "_candidate_position", -1);
            editor.putLong(baseKey + "_candidate_start_ts", -1);
        }

        editor.putLong(baseKey + "_position", acceptedPos);

        if (effectiveDuration > 0) {
            editor.putLong(baseKey + "_duration", effectiveDuration);
        }

        editor.putLong(baseKey + "_timestamp", now);

        // Atualiza last_stable apenas quando a posição aceita mudou
        if (acceptedPos != lastStable) {
            editor.putLong(baseKey + "_last_stable_position", acceptedPos);
            editor.putLong(baseKey + "_last_stable_timestamp", now);
        }

        // apply() returns before the write reaches disk and reports no result, so this method
        // cannot signal failure.
        editor.apply();
    }
    
    /**
     * Salva o progresso de um episódio
     * @param serieId ID da série
     * @param seasonNumber Número da temporada
     * @param episodeId ID do episódio
     * @param position Posição atual em milissegundos
     * @param duration Duração total em milissegundos
     * @return boolean Indicando se o salvamento foi bem-sucedido
     */
    public boolean saveEpisodeProgress(int serieId, int seasonNumber, int episodeId, long position, long duration) {

        // Returns false without writing on any non-positive id or season, a negative position or a
        // non-positive duration.
        Log.d(TAG, "********** SALVANDO PROGRESSO DO EPISÓDIO **********");
        Log.d(TAG, "Parâmetros recebidos: serieId=" + serieId + ", seasonNumber=" + seasonNumber
                + ", episodeId=" + episodeId + ", position=" + position + ", duration=" + duration);

        // Primeiro valida os parâmetros básicos
        if (serieId <= 0) {
            Log.e(TAG, "Erro ao salvar progresso do episódio: serieId inválido: " + serieId);
            return false;
        }
        if (seasonNumber <= 0) {
            Log.e(TAG, "Erro ao salvar progresso do episódio: seasonNumber inválido: " + seasonNumber);
            return false;
        }
        if (episodeId <= 0) {
            Log.e(TAG, "Erro ao salvar progresso do episódio: episodeId inválido: " + episodeId);
            return false;
        }
        if (position < 0) {
            Log.e(TAG, "Erro ao salvar progresso do episódio: position inválida: " + position);
            return false;
        }
        if (duration <= 0) {
            Log.e(TAG, "Erro ao salvar progresso do episódio: duration inválida: " + duration);
            return false;
        }

        try {
            if (preferences == null) {
                Log.e(TAG, "ERRO CRÍTICO: preferences é nulo");
                return false;
            }

            // Gera uma ÚNICA chave para este episódio
            String episodeKey = String.format(Locale.US, "serie_%d_season_%d_episode_%d",
                    serieId, seasonNumber, episodeId);

            Log.d(TAG, "Salvando progresso para episódio: " + episodeKey + ", position=" + position + ", duration=" + duration);

            // Loga todas as entradas existentes para debug
            logAllEntries("Antes de salvar episódio");

            // Inicia o editor para salvar
            android.content.SharedPreferences.Editor editor = preferences.edit();
            
            // ✅ Verificar se já existe progresso de OUTRO episódio da mesma série (troca de episódio)
            String seriePrefix = SERIE_PREFIX + serieId + "_";
            // SERIE_PREFIX and EPISODE_PREFIX must stay in step with the
            // "serie_%d_season_%d_episode_%d" format used for the keys.
            String currentEpisodeKey = EPISODE_PREFIX + episodeId;
            
            // The switch flag is overwritten only once validation and the preferences check pass.
            // An early return leaves the result of the previous call in place.
            boolean hasOtherEpisodeProgress = false;
            Map<String, ?> allKeys = preferences.getAll();

            // Verificar episódios anteriores
            android.util.Log.d("CAST_PROGRESS", "🔍 Verificando se há outros episódios da série " + serieId + "...");
            android.util.Log.d("CAST_PROGRESS", "   → Prefixo: " + seriePrefix);
            android.util.Log.d("CAST_PROGRESS", "   → Episódio atual: " + currentEpisodeKey);
            
            // Only another episode's own _position counts (not its _last_stable_position or
            // _candidate_position), and only when its _timestamp is newer than this episode's, so
            // repeated saves of the same episode report no switch. The trailing "_" in both
            // prefixes keeps serie_1_ from matching serie_12_ and episode_5_ from matching episode_15_.
            long ownTimestamp = preferences.getLong(episodeKey + "_timestamp", -1);
            for (String key : allKeys.keySet()) {
                // Se existe progresso de outro episódio da mesma série, salvo depois deste
                if (key.startsWith(seriePrefix) && key.endsWith("_position") && !key.endsWith("_stable_position")
                        && !key.endsWith("_candidate_position") && !key.contains(currentEpisodeKey + "_")
                        && preferences.getLong(key.replace("_position", "_timestamp"), 0) > ownTimestamp) {
                    hasOtherEpisodeProgress = true;
                    android.util.Log.d("CAST_PROGRESS", "📺 Episódio anterior encontrado (mantendo progresso): " + key);
                }
            }

            // ✅ Armazenar flag de troca de episódio
            lastSaveHadEpisodeSwitch = hasOtherEpisodeProgress;
            
            if (hasOtherEpisodeProgress) {
                android.util.Log.d("CAST_PROGRESS", "✅ TROCA DE EPISÓDIO DETECTADA!");
                android.util.Log.d("CAST_PROGRESS", "   → Progresso dos episódios anteriores MANTIDO");
                android.util.Log.d("CAST_PROGRESS", "   → Flag lastSaveHadEpisodeSwitch = TRUE");
            } else {
                android.util.Log.d("CAST_PROGRESS", "ℹ️ Primeiro episódio da série ou mesmo episódio");
            }
            
            // ✅ O progresso dos episódios anteriores não é removido

            long now = System.currentTimeMillis();
            // All debounce state is read before any write, so every decision below uses the values
            // stored before this call.
            long lastPos = preferences.getLong(episodeKey + "_position", -1);
            long lastDur = preferences.getLong(episodeKey + "_duration", -1);
            long lastStable = preferences.getLong(episodeKey + "_last_stable_position", -1);
            long candidate = preferences.getLong(episodeKey + "_candidate_position", -1);
            long candidateTs = preferences.getLong(episodeKey + "_candidate_start_ts", -1);

            final long DWELL_MS = 3000;

            // The same rule as the movie path: the stored duration is the larger of the new and
            // saved values.
            long effectiveDuration = Math.max(duration, lastDur);

            long acceptedPos = position;
            // Unlike the movie path, there is no distance check here. Any further regression keeps
            // the same window open, and the candidate only moves down to the smallest position
            // seen.
            if (lastPos >= 0 && position < lastPos) {
                // O candidato de regressão guarda a menor posição observada
                long candidatePos = candidate > 0 ? Math.min(candidate, position) : position;
                // The window starts only when no start time is stored. A non-regressing save
                // resets the start time to -1, which lets a later regression start a new window.
                if (candidateTs <= 0) {
                    editor.putLong(episodeKey + "_candidate_start_ts", now);
                    Log.d(TAG, "Debounce: iniciou observação de regressão em " + candidatePos);
                }
                editor.putLong(episodeKey + "_candidate_position", candidatePos);
                // On the first regression the start time is now, so the dwell is 0 and the saved
                // position is kept. For example, with saved 600000: a report of 200000 at t=0
                // keeps 600000; a report of 205000 at t=3000 has a dwell of 3000, so 205000 is
                // stored.
                long dwell = now - (candidateTs > 0 ? candidateTs : now);
                if (dwell >= DWELL_MS) {
                    // aceita regressão após dwell suficiente
                    editor.putLong(episodeKey + "_candidate_position", -1);
                    editor.putLong(episodeKey + "_candidate_start_ts", -1);
                    Log.d(TAG, "Debounce: regressão aceita após permanência de " + dwell + "ms, pos=" + position);
                    acceptedPos = position;
                } else {
                    Log.d(TAG, "Debounce: regressão em observação (" + dwell + "ms)");
                    acceptedPos = lastPos;
                }
            } else {
                // Progresso não regrediu; limpar candidato
                editor.putLong(episodeKey + "_candidate_position", -1);
                editor.putLong(episodeKey + "_candidate_start_ts", -1);
            }

            // _timestamp changes on every save. _last_stable_timestamp changes only when the
            // accepted position changes, as the next block shows.
            editor.putLong(episodeKey + "_position", acceptedPos);
            if (effectiveDuration > 0) {
                editor.putLong(episodeKey + "_duration", effectiveDuration);
            }
            editor.putLong(episodeKey + "_timestamp", now);

            // Atualiza last_stable apenas com nova posição aceita
            if (acceptedPos != lastStable) {
                editor.putLong(episodeKey + "_last_stable_position", acceptedPos);
                editor.putLong(episodeKey + "_last_stable_timestamp", now);
            }

            // Tenta salvar com commit para garantir persistência
            Log.d(TAG, "Chamando commit() para salvar os dados de progresso");
            // commit() writes synchronously and reports success. The read-back below compares
            // against acceptedPos, because a debounced save stores lastPos rather than position.
            boolean success = editor.commit();

            if (!success) {
                Log.e(TAG, "Falha ao salvar progresso para o episódio: " + episodeKey);
                Log.d(TAG, "**************************************************");
                return false;
            }

            // Verifica se os dados foram realmente salvos
            long verificationPosition = preferences.getLong(episodeKey + "_position", -1);
            // A false result here means the stored value differs from acceptedPos after a
            // successful commit.
            if (verificationPosition == acceptedPos) {
                Log.d(TAG, "Progresso do episódio salvo e verificado com sucesso!");
                Log.d(TAG, "Chave: " + episodeKey + "_position = " + verificationPosition);

                // Loga todas entradas depois de salvar para verificação
                logAllEntries("Depois de salvar episódio");

                Log.d(TAG, "**************************************************");
                return true;
            } else {
                Log.e(TAG, "ERRO: Commit retornou sucesso, mas o valor não foi salvo! Verificado=" + verificationPosition);
                Log.e(TAG, "Valor esperado=" + position + ", valor real=" + verificationPosition);
                Log.d(TAG, "**************************************************");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exceção ao salvar progresso do episódio: " + e.getMessage(), e);
            Log.d(TAG, "**************************************************");
            return false;
        }
    }
    
    /**
     * Obtém o progresso de um filme
     * @param movieId ID do filme
     * @return Map contendo position e duration se o progresso existir, null caso contrário
     */
    public Map<String, Long> getMovieProgress(int movieId) {
        String baseKey = MOVIE_PREFIX + movieId;
        
        long position = preferences.getLong(baseKey + "_position", -1);
        // Only a missing key returns null; a stored position of 0 is returned as progress. A
        // missing duration or timestamp reads as 0.
        if (position == -1) {
            return null; // Não há progresso salvo
        }
        
        Map<String, Long> progress = new HashMap<>();
        progress.put("position", position);
        progress.put("duration", preferences.getLong(baseKey + "_duration", 0));
        progress.put("timestamp", preferences.getLong(baseKey + "_timestamp", 0));
        
        return progress;
    }
    
    /**
     * Obtém o progresso de um episódio
     * @param serieId ID da série
     * @param seasonNumber Número da temporada
     * @param episodeId ID do episódio
     * @return Map contendo position e duration se o progresso existir, null caso contrário
     */
    public Map<String, Long> getEpisodeProgress(int serieId, int seasonNumber, int episodeId) {
        // Primeiro valida os parâmetros básicos
        if (serieId <= 0) {
            Log.e(TAG, "Erro ao recuperar progresso do episódio: serieId inválido: " + serieId);
            return null;
        }
        if (seasonNumber <= 0) {
            Log.e(TAG, "Erro ao recuperar progresso do episódio: seasonNumber inválido: " + seasonNumber);
            return null;
        }
        if (episodeId <= 0) {
            Log.e(TAG, "Erro ao recuperar progresso do episódio: episodeId inválido: " + episodeId);
            return null;
        }
        
        if (preferences == null) {
            Log.e(TAG, "ERRO CRÍTICO: preferences é nulo ao tentar recuperar progresso do episódio");
            return null;
        }
        
        // Gera a mesma chave usada para salvar
        String episodeKey = String.format(Locale.US, "serie_%d_season_%d_episode_%d", 
                serieId, seasonNumber, episodeId);
        
        Log.d(TAG, "Recuperando progresso para episódio: " + episodeKey);
        
        // Loga todas entradas existentes para debug
        logAllEntries("Ao recuperar episódio");
        
        // Checa explicitamente cada chave
        if (!preferences.contains(episodeKey + "_position")) {
            Log.d(TAG, "Chave position não encontrada para o episódio: " + episodeKey + "_position");
            return null;
        }
        // Both _position and _duration must exist. An episode with only a position stored reads as
        // having no progress.
        if (!preferences.contains(episodeKey + "_duration")) {
            Log.d(TAG, "Chave duration não encontrada para o episódio: " + episodeKey + "_duration");
            return null;
        }
        
        // Recupera os valores
        long position = preferences.getLong(episodeKey + "_position", 0);
        // A stored position of 0 also returns null, so an episode saved at its start reads as
        // unwatched.
        long duration = preferences.getLong(episodeKey + "_duration", 0);
        long timestamp = preferences.getLong(episodeKey + "_timestamp", 0);
        
        // Verifica se os valores são válidos
        if (position <= 0 || duration <= 0) {
            Log.d(TAG, "Progresso inválido encontrado para o episódio: " + episodeKey + " = " + position + "/" + duration);
            return null;
        }
        
        // Cria o mapa de progresso
        Map<String, Long> progress = new HashMap<>();
        progress.put("position", position);
        progress.put("duration", duration);
        progress.put("timestamp", timestamp);
        
        Log.d(TAG, "Progresso recuperado com sucesso para episódio: " + episodeKey + 
              " = " + position + "/" + duration);
        
        return progress;
    }
    
    /**
     * Calcula a porcentagem de progresso
     * @param position Posição atual
     * @param duration Duração total
     * @return Porcentagem de progresso (0-100)
     */
    public static int calculateProgressPercentage(long position, long duration) {
        // Integer division truncates. For example, 45000 of 90000 gives 50 and 89999 of 90000
        // gives 99.
        if (duration == 0) return 0;
        return (int) ((position * 100) / duration);
    }
    
    /**
     * Calcula o tempo restante em formato legível
     * @param position Posição atual
     * @param duration Duração total
     * @return String formatada (ex: "-1:23" ou "-0:45")
     */
    public static String formatRemainingTime(long position, long duration) {
        // A position at or past the duration yields "-0:00".
        long remaining = duration - position;
        if (remaining <= 0) return "-0:00";
        
        // For example, 3725000 ms remaining gives "-1:02:05", and 83000 ms gives "-1:23".
        long seconds = (remaining / 1000) % 60;
        long minutes = (remaining / (1000 * 60)) % 60;
        long hours = (remaining / (1000 * 60 * 60));
        
        if (hours > 0) {
            return String.format("-%d:%02d:%02d", hours, minutes, seconds);
        }
        
        return String.format("-%d:%02d", minutes, seconds);
    }
    
    /**
     * Remove o progresso salvo para um filme
     * @param movieId ID do filme
     */
    public void clearMovieProgress(int movieId) {
        // Only the three keys the getters read are removed. The _candidate_* and _last_stable_*
        // keys stay, and apply() gives no result.
        String baseKey = MOVIE_PREFIX + movieId;
        SharedPreferences.Editor editor = preferences.edit();
        
        editor.remove(baseKey + "_position");
        editor.remove(baseKey + "_duration");
        editor.remove(baseKey + "_timestamp");
        
        editor.apply();
    }
    
    /**
     * Remove o progresso salvo para um episódio
     * @param serieId ID da série
     * @param seasonNumber Número da temporada
     * @param episodeId ID do episódio
     */
    public void clearEpisodeProgress(int serieId, int seasonNumber, int episodeId) {
        // The key must match saveEpisodeProgress exactly. The ids are not validated here, and the
        // debounce keys are left in place.
        String episodeKey = String.format(Locale.US, "serie_%d_season_%d_episode_%d", 
                serieId, seasonNumber, episodeId);
        SharedPreferences.Editor editor = preferences.edit();
        
        editor.remove(episodeKey + "_position");
        editor.remove(episodeKey + "_duration");
        editor.remove(episodeKey + "_timestamp");
        
        editor.apply();
    }
    
    /**
     * Limpa o progresso de um episódio específico.
     * @param serieId ID da série
     * @param seasonNumber Número da temporada
     * @param episodeId ID do episódio
     */
    public void resetEpisodeProgress(int serieId, int seasonNumber, int episodeId) {
        // Método simples que apenas chama clearEpisodeProgress
        clearEpisodeProgress(serieId, seasonNumber, episodeId);
    }
    
    /**
     * Salva o progresso de um vídeo usando a chave de filme.
     * 
     * @param videoId ID do vídeo
     * @param position Posição atual em milissegundos
     * @param duration Duração total em milissegundos
     * @return boolean Indicando se o salvamento foi bem-sucedido
     */
    public boolean saveVideoProgress(int videoId, long position, long duration) {
        // Verifica apenas parâmetros realmente inválidos
        if (videoId <= 0) {
            Log.e(TAG, "Erro ao salvar progresso: videoId inválido: " + videoId);
            return false;
        }
        
        if (position < 0) {
            Log.e(TAG, "Erro ao salvar progresso: position inválida: " + position);
            return false;
        }
        
        // Duração inválida não é salva
        if (duration <= 0) {
            Log.e(TAG, "Erro ao salvar progresso: duration inválida: " + duration);
            return false;
        }
        
        // This writes the same movie_<id> keys as saveMovieProgress, but with no debounce. A
        // backward jump is stored at once, and the candidate keys are left untouched.
        try {
            if (preferences == null) {
                Log.e(TAG, "ERRO CRÍTICO: preferences é nulo");
                return false;
            }
            
            // Usa o formato de chave de filme
            String videoKey = String.format(Locale.US, "movie_%d", videoId);
            
            Log.d(TAG, "Salvando progresso para vídeo: " + videoKey + ", position=" + position + ", duration=" + duration);
            
            // Loga todas entradas existentes para debug
            logAllEntries("Antes de salvar filme");
            
            // Inicia o editor para salvar
            android.content.SharedPreferences.Editor editor = preferences.edit();
            
            // Salva os dados
            editor.putLong(videoKey + "_position", position);
            // The duration is written as given, so it can shrink here, unlike in
            // saveMovieProgress.
            editor.putLong(videoKey + "_duration", duration);
            editor.putLong(videoKey + "_timestamp", System.currentTimeMillis());
            
            // Tenta salvar com commit para garantir persistência
            boolean success = editor.commit();
            
            if (!success) {
                Log.e(TAG, "Falha ao salvar progresso para o vídeo: " + videoKey);
                return false;
            }
            
            // Verifica se os dados foram realmente salvos
            long savedPosition = preferences.getLong(videoKey + "_position", -1);
            if (savedPosition == position) {
                Log.d(TAG, "Progresso do vídeo salvo e verificado com sucesso: " + videoKey + " = " + position + "/" + duration);
                return true;
            } else {
                Log.e(TAG, "ERRO: Commit retornou sucesso, mas o valor não foi salvo! Verificado=" + savedPosition);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exceção ao salvar progresso do vídeo: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Recupera o progresso salvo para um vídeo.
     * @param videoId ID do vídeo
     * @return Map contendo position, duration e timestamp se o progresso existir, null caso contrário
     */
    public Map<String, Long> getVideoProgress(int videoId) {
        // This reads the same movie_ keys as getMovieProgress but is stricter: it needs a duration
        // key and a position above 0.
        if (videoId <= 0) {
            Log.e(TAG, "Erro ao recuperar progresso: videoId inválido: " + videoId);
            return null;
        }
        
        if (preferences == null) {
            Log.e(TAG, "ERRO CRÍTICO: preferences é nulo ao tentar recuperar progresso");
            return null;
        }
        
        // Usa o formato de chave de filme
        String videoKey = String.format(Locale.US, "movie_%d", videoId);
        
        Log.d(TAG, "Recuperando progresso para vídeo: " + videoKey);
        
        // Loga todas entradas existentes para debug
        logAllEntries("Ao recuperar filme");
        
        // Checa explicitamente cada chave
        if (!preferences.contains(videoKey + "_position")) {
            Log.d(TAG, "Chave position não encontrada para o vídeo: " + videoKey + "_position");
            return null;
        }
        if (!preferences.contains(videoKey + "_duration")) {
            Log.d(TAG, "Chave duration não encontrada para o vídeo: " + videoKey + "_duration");
            return null;
        }
        
        // Recupera os valores
        long position = preferences.getLong(videoKey + "_position", 0);
        long duration = preferences.getLong(videoKey + "_duration", 0);
        long timestamp = preferences.getLong(videoKey + "_timestamp", 0);
        
        // Verifica se os valores são válidos
        if (position <= 0 || duration <= 0) {
            Log.d(TAG, "Progresso inválido encontrado para o vídeo: " + videoKey + " = " + position + "/" + duration);
            return null;
        }
        
        // Cria o mapa de progresso
        Map<String, Long> progress = new HashMap<>();
        progress.put("position", position);
        progress.put("duration", duration);
        progress.put("timestamp", timestamp);
        
        Log.d(TAG, "Progresso recuperado com sucesso para vídeo: " + videoKey + " = " + position + "/" + duration);
        
        return progress;
    }
    
    /**
     * Método utilitário para logar todas as chaves salvas
     * @param context Texto para contexto de quando o log é chamado
     */
    private void logAllEntries(String context) {
        // Every entry in the file is logged, so the cost grows with the number of saved titles and
        // is paid on each save and read that calls this method.
        if (preferences == null) {
            Log.e(TAG, context + ": preferences é nulo");
            return;
        }
        
        Log.d(TAG, context + ": Todas as chaves salvas:");
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            Log.d(TAG, "   → " + entry.getKey() + ": " + entry.getValue());
        }
    }
    
    /**
     * Remove o progresso salvo de um episódio específico.
     * @param serieId ID da série
     * @param seasonNumber Número da temporada
     * @param episodeId ID do episódio
     * @return true se o progresso foi removido com sucesso
     */
    public boolean removeEpisodeProgress(int serieId, int seasonNumber, int episodeId) {
        // Validação dos parâmetros
        if (serieId <= 0 || seasonNumber <= 0 || episodeId <= 0) {
            Log.e(TAG, "Erro ao remover progresso do episódio: parâmetros inválidos");
            return false;
        }
        
        // Formato padrão de chave para episódios
        String episodeKey = String.format(Locale.US, "serie_%d_season_%d_episode_%d", 
                serieId, seasonNumber, episodeId);
        
        // Like clearEpisodeProgress, but with validated ids and a synchronous commit() whose
        // result is returned. The debounce keys remain.
        Log.d(TAG, "Removendo progresso do episódio com chave: " + episodeKey);
        
        try {
            // Inicia o editor para remover os dados
            android.content.SharedPreferences.Editor editor = preferences.edit();
            
            // Remove todos os valores relacionados a este episódio
            editor.remove(episodeKey + "_position");
            editor.remove(episodeKey + "_duration");
            editor.remove(episodeKey + "_timestamp");

            
            // Tenta salvar com commit para garantir persistência
            boolean success = editor.commit();
            Log.d(TAG, "Progresso do episódio removido: " + success);
            
            return success;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao remover progresso do episódio: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Remove o progresso salvo de um filme específico.
     * @param movieId ID do filme
     * @return true se o progresso foi removido com sucesso
     */
    public boolean removeMovieProgress(int movieId) {
        // Validação dos parâmetros
        if (movieId <= 0) {
            Log.e(TAG, "Erro ao remover progresso do filme: ID inválido");
            return false;
        }
        
        // Formato padrão de chave para filmes
        String movieKey = MOVIE_PREFIX + movieId;
        
        // Only _position, _duration and _timestamp are removed; the _candidate_* and
        // _last_stable_* keys remain.
        Log.d(TAG, "Removendo progresso do filme com chave: " + movieKey);
        
        try {
            // Inicia o editor para remover os dados
            android.content.SharedPreferences.Editor editor = preferences.edit();
            
            // Remove todos os valores relacionados a este filme
            editor.remove(movieKey + "_position");
            editor.remove(movieKey + "_duration");
            editor.remove(movieKey + "_timestamp");

            
            // Tenta salvar com commit para garantir persistência
            boolean success = editor.commit();
            Log.d(TAG, "Progresso do filme removido: " + success);
            
            return success;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao remover progresso do filme: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * ✅ Verifica se o último saveEpisodeProgress() detectou uma TROCA DE EPISÓDIO.
     *
     * @return true se o último save detectou troca de episódio
     */
    public boolean hadEpisodeSwitch() {
        // This reflects the most recent saveEpisodeProgress call that passed validation, for any
        // series. The flag lives only in memory and is not persisted.
        return lastSaveHadEpisodeSwitch;
    }
    
    /**
     * ✅ Reseta o flag de troca de episódio.
     */
    public void resetEpisodeSwitchFlag() {
        // Until this is called or another episode save runs, hadEpisodeSwitch keeps returning the
        // last result.
        lastSaveHadEpisodeSwitch = false;
    }
}
