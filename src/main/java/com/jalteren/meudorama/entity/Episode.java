/*
 * Holds one episode as Gson reads it, with its playable sources and subtitle tracks. With no
 * setters, its fields are set only by deserialisation, and any key absent from the JSON leaves its
 * field null, the two lists included.
 */
package com.jalteren.meudorama.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Episode {
    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("image")
    @Expose
    private String image;

    @SerializedName("sources")
    @Expose
    private List<Source> sources;

    @SerializedName("subtitles")
    @Expose
    private List<Subtitle> subtitles;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public List<Source> getSources() {
        return sources;
    }

    public List<Subtitle> getSubtitles() {
        return subtitles;
    }
}
