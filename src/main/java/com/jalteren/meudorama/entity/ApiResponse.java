package com.jalteren.meudorama.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Generic answer of the account calls: code 200 means done; values carry named results
 * (e.g. "token", "name", "url").
 */
public class ApiResponse {
    @SerializedName("code")
    @Expose
    private int code;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("values")
    @Expose
    private List<ApiValue> values;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<ApiValue> getValues() {
        return values;
    }
}
