/*
 * Is a read-only plan record that Gson fills from JSON. Its fields are primitives, so a missing
 * key reads as 0 rather than null, and a duration or price of 0 may mean the server left it out.
 */
package com.jalteren.meudorama.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A subscription plan: duration in days, price in reais.
 */
public class Plan {
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("duration")
    @Expose
    private int duration;

    @SerializedName("price")
    @Expose
    private double price;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    public double getPrice() {
        return price;
    }
}
