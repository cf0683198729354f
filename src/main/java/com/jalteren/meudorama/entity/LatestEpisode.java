/*
 * Holds one episode entry as Gson reads it from the server, and its setters also let other code
 * build one by hand. The ids link it to its series, while season and episode numbers stay strings;
 * readers that need integers must parse them, as HomeAdapter does.
 */
package com.jalteren.meudorama.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A recently added episode (or a watched item kept for "continue watching"). Season and episode
 * numbers are strings, as the server sends them.
 */
public class LatestEpisode {
    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("image")
    @Expose
    private String image;

    /**
     * The series id, the parsed season number and the episode id together are the key HomeAdapter
     * uses to look up and remove saved progress, and to reopen the series.
     */
    @SerializedName("serie_id")
    @Expose
    private Integer serieId;

    @SerializedName("poster_id")
    @Expose
    private Integer posterId;

    @SerializedName("series_title")
    @Expose
    private String seriesTitle;

    /**
     * posterTitle has a getter but no setter, so only JSON parsing fills it.
     */
    @SerializedName("poster_title")
    @Expose
    private String posterTitle;

    /**
     * Kept as a string; in HomeAdapter a null or non-numeric value such as "E3" falls back to 1
     * when parsed.
     */
    @SerializedName("episode_number")
    @Expose
    private String episodeNumber;

    @SerializedName("season_number")
    @Expose
    private String seasonNumber;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getSerieId() {
        return serieId;
    }

    public void setSerieId(Integer serieId) {
        this.serieId = serieId;
    }

    public void setPosterId(Integer posterId) {
        this.posterId = posterId;
    }

    public String getSeriesTitle() {
        return seriesTitle;
    }

    public void setSeriesTitle(String seriesTitle) {
        this.seriesTitle = seriesTitle;
    }

    public String getPosterTitle() {
        return posterTitle;
    }

    public String getEpisodeNumber() {
        return episodeNumber;
    }

    public void setEpisodeNumber(String episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public String getSeasonNumber() {
        return seasonNumber;
    }

    public void setSeasonNumber(String seasonNumber) {
        this.seasonNumber = seasonNumber;
    }
}
