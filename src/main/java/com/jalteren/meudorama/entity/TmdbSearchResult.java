package com.jalteren.meudorama.entity;

import com.jalteren.meudorama.config.ApiConfig;

/**
 * One TMDB search hit. Movies carry title and release_date, series name and first_air_date;
 * type is "movie" or "serie".
 */
public class TmdbSearchResult {
    private int id;
    private String type;
    private String title;
    private String name;
    private String release_date;
    private String first_air_date;
    private String overview;
    private double vote_average;
    private String original_language;
    private String poster_path;
    private String backdrop_path;

    public TmdbSearchResult() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRelease_date() {
        return release_date;
    }

    public void setRelease_date(String release_date) {
        this.release_date = release_date;
    }

    public String getFirst_air_date() {
        return first_air_date;
    }

    public void setFirst_air_date(String first_air_date) {
        this.first_air_date = first_air_date;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public double getVote_average() {
        return vote_average;
    }

    public void setVote_average(double vote_average) {
        this.vote_average = vote_average;
    }

    public void setOriginal_language(String original_language) {
        this.original_language = original_language;
    }

    public String getPoster_path() {
        return poster_path;
    }

    public void setPoster_path(String poster_path) {
        this.poster_path = poster_path;
    }

    public void setBackdrop_path(String backdrop_path) {
        this.backdrop_path = backdrop_path;
    }

    /**
     * The title of a movie, the name of a series; never null.
     */
    public String getDisplayTitle() {
        if (title != null && !title.isEmpty()) {
            return title;
        }
        return name != null ? name : "";
    }

    public String getTypeText() {
        return "movie".equals(type) ? "Filme" : "Série";
    }

    /**
     * The year of the release (movie) or first air date (series), or "" when there is none.
     */
    public String getReleaseYear() {
        String date = release_date != null && !release_date.isEmpty() ? release_date : first_air_date;
        return date != null && date.length() >= 4 ? date.substring(0, 4) : "";
    }

    /**
     * The TMDB image base plus the poster path; null when there is no poster.
     */
    public String getFullPosterUrl() {
        return fullPosterUrl(poster_path);
    }

    /**
     * A full URL is kept; a TMDB path gets the TMDB image base. Null for a null or empty path.
     */
    static String fullPosterUrl(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        return path.startsWith("http") ? path : ApiConfig.url("https://image.tmdb.org/t/p/w500" + path);
    }
}
