/*
 * Wraps the episode list that Gson reads from the "episodes" key; the list stays null when the key
 * is missing, so callers must check it before iterating.
 */
package com.jalteren.meudorama.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LatestEpisodeResponse {

    @SerializedName("episodes")
    @Expose
    private List<LatestEpisode> episodes = null;

    public List<LatestEpisode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<LatestEpisode> episodes) {
        this.episodes = episodes;
    }

}
