package com.jalteren.meudorama.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A subtitle track; type is "srt", "vtt" or "ass".
 */
public class Subtitle {
    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("type")
    @Expose
    private String type;

    public String getUrl() {
        return url;
    }

    public String getLanguage() {
        return language;
    }

    public String getType() {
        return type;
    }
}
