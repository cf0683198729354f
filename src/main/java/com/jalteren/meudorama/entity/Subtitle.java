/*
 * Holds a subtitle track as read by Gson and carried as a Parcelable inside Poster's subtitles
 * list. All three fields are strings written and read in the order url, language, type; changing
 * the order on one side only would swap them with no error, since all share one type.
 */
package com.jalteren.meudorama.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A subtitle track; type is "srt", "vtt" or "ass".
 */
public class Subtitle implements Parcelable {
    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("type")
    @Expose
    private String type;

    /**
     * readString gives back null for a string written as null, so fields absent from the JSON stay
     * absent after a round trip.
     */
    protected Subtitle(Parcel in) {
        url = in.readString();
        language = in.readString();
        type = in.readString();
    }

    public static final Creator<Subtitle> CREATOR = new Creator<Subtitle>() {
        @Override
        public Subtitle createFromParcel(Parcel in) {
            return new Subtitle(in);
        }

        @Override
        public Subtitle[] newArray(int size) {
            return new Subtitle[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public String getLanguage() {
        return language;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(language);
        dest.writeString(type);
    }
}
