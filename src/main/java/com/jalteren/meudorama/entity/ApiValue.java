/*
 * Holds one name/value string pair that Gson fills from a JSON object; a key missing from the JSON
 * leaves its field null.
 */
package com.jalteren.meudorama.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One named value of an ApiResponse.
 */
public class ApiValue {
    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("value")
    @Expose
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
