/*
 * Pairs a home-screen row's id and title with its posters; Gson fills it from JSON, and it crosses
 * between screens as a Parcelable, as in the GenreActivity intent HomeAdapter builds. The parcel
 * order id, title, posters must match in writeToParcel and the Parcel constructor.
 */
package com.jalteren.meudorama.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A genre row of the home screen with its posters. Id 0 is the top 20 row, -1 the best rated.
 */
public class Genre implements Parcelable {
    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("posters")
    @Expose
    private List<Poster> posters;

    public Genre() {
    }

    protected Genre(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        title = in.readString();
        // createTypedArrayList rebuilds each poster through Poster.CREATOR, so Poster must stay
        // Parcelable; a list written as null comes back null.
        posters = in.createTypedArrayList(Poster.CREATOR);
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };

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

    public List<Poster> getPosters() {
        return posters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(title);
        dest.writeTypedList(posters);
    }
}
