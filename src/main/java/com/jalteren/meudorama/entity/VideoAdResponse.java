/*
 * Models a list of ad entries that Gson reads from "ads", each with size, display time, ad markup,
 * an active flag and expiration settings. Several getters replace a missing number with 0 so
 * callers can do arithmetic directly, while id and displayTime come back as received and may be
 * null. getDisplayTimePercentage scales displayTime down to a fraction.
 */
package com.jalteren.meudorama.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoAdResponse {
    /**
     * This is null when the key is missing.
     */
    @SerializedName("ads")
    private List<VideoAd> ads;

    public List<VideoAd> getAds() {
        return ads;
    }

    public void setAds(List<VideoAd> ads) {
        this.ads = ads;
    }

    public static class VideoAd {
        @SerializedName("id")
        private Integer id;

        @SerializedName("adType")
        private String adType;

        @SerializedName("adSize")
        private String adSize;

        @SerializedName("width")
        private Integer width;

        @SerializedName("height")
        private Integer height;

        @SerializedName("displayTime")
        private Integer displayTime;

        @SerializedName("adCode")
        private String adCode;

        /**
         * As a primitive, an entry without this key reads as inactive.
         */
        @SerializedName("active")
        private boolean active;

        @SerializedName("expirationTime")
        private Integer expirationTime;

        @SerializedName("expirationUnit")
        private String expirationUnit;

        @SerializedName("expirationMinutes")
        private Integer expirationMinutes;

        public Integer getId() { return id; }
        public void setId(Integer id) { this.id = id; }

        public String getAdType() { return adType; }
        public void setAdType(String adType) { this.adType = adType; }

        public String getAdSize() { return adSize; }
        public void setAdSize(String adSize) { this.adSize = adSize; }

        /**
         * Null becomes 0 here, and the same is done for height, expirationTime and
         * expirationMinutes. The setters still store null, so the raw field can differ from what
         * the getter reports.
         */
        public Integer getWidth() { return width != null ? width : 0; }
        public void setWidth(Integer width) { this.width = width; }

        public Integer getHeight() { return height != null ? height : 0; }
        public void setHeight(Integer height) { this.height = height; }

        /**
         * Unlike width, this returns null when unset, and unboxing that null directly throws a
         * NullPointerException.
         */
        public Integer getDisplayTime() { return displayTime; }
        public void setDisplayTime(Integer displayTime) { this.displayTime = displayTime; }

        public String getAdCode() { return adCode; }
        public void setAdCode(String adCode) { this.adCode = adCode; }

        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }

        public Integer getExpirationTime() { return expirationTime != null ? expirationTime : 0; }
        public void setExpirationTime(Integer expirationTime) { this.expirationTime = expirationTime; }

        /**
         * The unit string is kept as received; nothing here converts expirationTime by it or
         * reconciles it with expirationMinutes.
         */
        public String getExpirationUnit() { return expirationUnit; }
        public void setExpirationUnit(String expirationUnit) { this.expirationUnit = expirationUnit; }

        public Integer getExpirationMinutes() { return expirationMinutes != null ? expirationMinutes : 0; }
        public void setExpirationMinutes(Integer expirationMinutes) { this.expirationMinutes = expirationMinutes; }

        // Helper para calcular o percentual de exibição
        public float getDisplayTimePercentage() {
            // The value is divided by 100, so 75 gives 0.75f, 150 gives 1.5f and null gives 0.
            if (displayTime == null) return 0f;
            return displayTime.intValue() / 100f;
        }
    }
}
