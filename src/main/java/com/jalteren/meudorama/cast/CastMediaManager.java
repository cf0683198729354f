package com.jalteren.meudorama.cast;

import android.util.Log;

/**
 * Singleton para gerenciar os dados da mídia atual sendo reproduzida no Cast
 */
public class CastMediaManager {

    private static final String TAG = "CastMediaManager";
    /**
     * Holds whatever media was set last. Each setter overwrites, and the shorter overloads leave
     * the remaining fields as they were.
     */
    private static CastMediaManager instance;

    // Dados da mídia atual
    private int serieId;
    private int seasonNumber;
    private int episodeId;
    private int episodeNumber;

    // Nomes para exibição
    private String episodeTitle;
    private String serieTitle;
    private String serieImage;

    private CastMediaManager() {
        // Construtor privado para Singleton
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized CastMediaManager getInstance() {
        if (instance == null) {
            instance = new CastMediaManager();
        }
        return instance;
    }

    /**
     * Define os dados da mídia atual
     */
    public void setCurrentMedia(int serieId, int seasonNumber, int episodeId) {
        // Leaves episodeNumber, the titles and the image unchanged from the previous call.
        this.serieId = serieId;
        this.seasonNumber = seasonNumber;
        this.episodeId = episodeId;
    }

    /**
     * Define os dados da mídia atual com número e título do episódio
     */
    public void setCurrentMedia(int serieId, int seasonNumber, int episodeId, int episodeNumber, String episodeTitle) {
        // Leaves serieTitle and serieImage unchanged from the previous call.
        this.serieId = serieId;
        this.seasonNumber = seasonNumber;
        this.episodeId = episodeId;
        this.episodeNumber = episodeNumber;
        this.episodeTitle = episodeTitle;
    }

    /**
     * Define os dados completos da mídia atual
     */
    public void setCurrentMediaFull(int serieId, int seasonNumber, int episodeId, int episodeNumber,
            String episodeTitle, String serieTitle, String serieImage) {
        this.serieId = serieId;
        this.seasonNumber = seasonNumber;
        this.episodeId = episodeId;
        this.episodeNumber = episodeNumber;
        this.episodeTitle = episodeTitle;
        this.serieTitle = serieTitle;
        this.serieImage = serieImage;
    }

    /**
     * Define os dados de mídia para um filme (sem temporada/episódio)
     * 
     * @param movieId    O ID do filme (será armazenado como serieId)
     * @param movieTitle O título do filme
     * @param moviePoster URL da imagem do poster (pode ser null)
     */
    public void setCurrentMediaForMovie(int movieId, String movieTitle, String moviePoster) {
        Log.d(TAG, "📝 setCurrentMediaForMovie CHAMADO: movieId=" + movieId + ", title=" + movieTitle);
        // A movie reuses serieId; seasonNumber and episodeId of 0 mark it as a movie.
        this.serieId = movieId;
        this.seasonNumber = 0; // Indica que é um filme
        this.episodeId = 0; // Indica que é um filme
        this.episodeNumber = 0;
        this.episodeTitle = movieTitle;
        this.serieTitle = movieTitle; // Para filmes, usamos o mesmo título
        this.serieImage = moviePoster;
        Log.d(TAG, "✅ CastMediaManager atualizado para filme: serieId=" + serieId + ", seasonNumber=" + seasonNumber + ", episodeId=" + episodeId);
    }

    /**
     * Limpa os dados da mídia
     */
    public void clearCurrentMedia() {
        // The zeros match the movie marker, so only serieId == 0 tells "nothing set" apart from a
        // movie.
        this.serieId = 0;
        this.seasonNumber = 0;
        this.episodeId = 0;
        this.episodeNumber = 0;
        this.episodeTitle = null;
        this.serieTitle = null;
        this.serieImage = null;
    }

    // Getters

    public int getSerieId() {
        return serieId;
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public int getEpisodeId() {
        return episodeId;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public String getSerieTitle() {
        return serieTitle;
    }

    public String getSerieImage() {
        return serieImage;
    }
}
