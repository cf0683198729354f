package com.jalteren.meudorama.entity;

/**
 * A content request of the requests list; type is "movie" or "serie",
 * posterUrl a TMDB poster path or a full URL.
 */
public class Request {
    private int id;
    private String title;
    private String type;
    private int tmdbId;
    private String overview;
    private String posterUrl;
    private String releaseDate;
    private String status;
    private int votes;
    private boolean active;

    public Request() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTmdbId() {
        return tmdbId;
    }

    public void setTmdbId(int tmdbId) {
        this.tmdbId = tmdbId;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getTypeText() {
        return "movie".equals(type) ? "Filme" : "Série";
    }

    /**
     * The year part of the release date ("2023-01-01" gives "2023"), or "" when there is none.
     */
    public String getReleaseYear() {
        return releaseDate != null && releaseDate.length() >= 4 ? releaseDate.substring(0, 4) : "";
    }

    /**
     * A full URL is kept; a TMDB path gets the TMDB image base. Null when there is no poster.
     */
    public String getFullPosterUrl() {
        return TmdbSearchResult.fullPosterUrl(posterUrl);
    }
}
