/*
 * Holds one stream entry, read by Gson from JSON and carried between screens as a Parcelable
 * inside Poster's sources list. The Parcel constructor and writeToParcel use the same order, id,
 * type, url, and the id goes through writeValue and readValue so that null survives.
 */
package com.jalteren.meudorama.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A playable file or stream of a movie, episode or channel; type is "mp4", "m3u8", "dash"...
 */
public class Source implements Parcelable {
    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("url")
    @Expose
    private String url;

    /**
     * The only constructor is this protected Parcel one, so outside this package and subclasses a
     * Source comes from Gson or CREATOR, not from new.
     */
    protected Source(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        type = in.readString();
        url = in.readString();
    }

    public static final Creator<Source> CREATOR = new Creator<Source>() {
        @Override
        public Source createFromParcel(Parcel in) {
            return new Source(in);
        }

        @Override
        public Source[] newArray(int size) {
            return new Source[size];
        }
    };

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(type);
        dest.writeString(url);
    }
}
