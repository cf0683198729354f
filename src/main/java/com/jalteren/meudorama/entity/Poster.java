/*
 * Holds one catalogue entry as Gson reads it and carries it between screens as a Parcelable;
 * HomeAdapter's slides hand it to PosterAdapter.openPoster. writeToParcel and the Parcel
 * constructor form one fixed format of fourteen fields. A field added to one side must be added to
 * the other at the same position, or every later field is read into the wrong slot.
 */
package com.jalteren.meudorama.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A movie or series of the catalogue; type is "movie" or "serie".
 */
public class Poster implements Parcelable {
    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("label")
    @Expose
    private String label;

    @SerializedName("sublabel")
    @Expose
    private String sublabel;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("image")
    @Expose
    private String image;

    @SerializedName("cover")
    @Expose
    private String cover;

    /**
     * imdb, classification, year and duration are kept as strings exactly as the server sends
     * them; nothing here parses them into numbers.
     */
    @SerializedName("imdb")
    @Expose
    private String imdb;

    @SerializedName("classification")
    @Expose
    private String classification;

    @SerializedName("year")
    @Expose
    private String year;

    @SerializedName("duration")
    @Expose
    private String duration;

    /**
     * The sources and subtitles lists have no setters, so they are filled only by JSON parsing or
     * by unparcelling.
     */
    @SerializedName("sources")
    @Expose
    private List<Source> sources;

    @SerializedName("subtitles")
    @Expose
    private List<Subtitle> subtitles;

    /**
     * The empty constructor gives Gson and hand-built posters a start with every field null.
     */
    public Poster() {
    }

    protected Poster(Parcel in) {
        // readValue pairs with writeValue in writeToParcel, so a null id round-trips as null,
        // which a plain int read could not do.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        title = in.readString();
        type = in.readString();
        label = in.readString();
        sublabel = in.readString();
        description = in.readString();
        image = in.readString();
        cover = in.readString();
        imdb = in.readString();
        classification = in.readString();
        year = in.readString();
        duration = in.readString();
        // The two typed lists are read last, each through its element's CREATOR; a list written as
        // null comes back null.
        sources = in.createTypedArrayList(Source.CREATOR);
        subtitles = in.createTypedArrayList(Subtitle.CREATOR);
    }

    public static final Creator<Poster> CREATOR = new Creator<Poster>() {
        @Override
        public Poster createFromParcel(Parcel in) {
            return new Poster(in);
        }

        @Override
        public Poster[] newArray(int size) {
            return new Poster[size];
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public String getSublabel() {
        return sublabel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getImdb() {
        return imdb;
    }

    public void setImdb(String imdb) {
        this.imdb = imdb;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public List<Source> getSources() {
        return sources;
    }

    public List<Subtitle> getSubtitles() {
        return subtitles;
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in exactly the order the Parcel constructor reads: the id, then the eleven
        // strings from title to duration, then sources and subtitles.
        dest.writeValue(id);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(label);
        dest.writeString(sublabel);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeString(cover);
        dest.writeString(imdb);
        dest.writeString(classification);
        dest.writeString(year);
        dest.writeString(duration);
        dest.writeTypedList(sources);
        dest.writeTypedList(subtitles);
    }
}
