/*
 * Groups a season's title with its episodes, filled only by Gson; with no setters, a missing
 * "episodes" key leaves the list null.
 */
package com.jalteren.meudorama.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A season of a series with its episodes.
 */
public class Season {
    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("episodes")
    @Expose
    private List<Episode> episodes;

    public String getTitle() {
        return title;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }
}
