/*
 * Serves both as the Gson target of the home response and as one row of the home list, where only
 * the fields for the row's kind are set. The setters for channels and genre also switch the view
 * type, so a setViewType call made after them wins, and one made before them is overwritten.
 */
package com.jalteren.meudorama.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The home response (slides, channels, genres) and one row of the home list. The row kind is its
 * view type: 1 slides (the default), 2 channels, 3 genre; other kinds are set with setViewType.
 */
public class Data {
    @SerializedName("slides")
    @Expose
    private List<Poster> slides;

    @SerializedName("channels")
    @Expose
    private List<Poster> channels;

    @SerializedName("genres")
    @Expose
    private List<Genre> genres;

    private Genre genre;

    private List<LatestEpisode> episodes;

    private List<BannerResponse.Banner> banners;

    /**
     * Rows built by Gson keep this default, so a parsed home response starts as a slides row.
     */
    private int viewType = 1;

    public List<Poster> getSlides() {
        return slides;
    }

    public void setSlides(List<Poster> slides) {
        this.slides = slides;
    }

    public List<Poster> getChannels() {
        return channels;
    }

    public void setChannels(List<Poster> channels) {
        this.channels = channels;
        this.viewType = 2;
    }

    public List<Genre> getGenres() {
        return genres;
    }

    public Genre getGenre() {
        return genre;
    }

    public void setGenre(Genre genre) {
        this.genre = genre;
        this.viewType = 3;
    }

    public List<LatestEpisode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<LatestEpisode> episodes) {
        this.episodes = episodes;
    }

    public List<BannerResponse.Banner> getBanners() {
        return banners;
    }

    public void setBanners(List<BannerResponse.Banner> banners) {
        this.banners = banners;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * Returns this so a row can be made and typed in one expression, for example new
     * Data().setViewType(6) for a latest-episodes row.
     */
    public Data setViewType(int viewType) {
        this.viewType = viewType;
        return this;
    }
}
