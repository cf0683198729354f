/*
 * Models a banner payload that arrives either as a list under "banners" or as a legacy single pair
 * under "imageUrl" and "targetUrl". getBanners folds the legacy pair into a one-item list, and
 * shouldHideBanners builds on that. getImageUrl and getTargetUrl go the other way and give a
 * single URL from either shape. Gson fills the fields through their SerializedName keys.
 */
package com.jalteren.meudorama.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BannerResponse {
    @SerializedName("banners")
    @Expose
    private List<Banner> banners;

    @SerializedName("hide_banners")
    @Expose
    private Boolean hideBanners;

    // Campos legados para compatibilidade retroativa
    @SerializedName("imageUrl")
    @Expose
    private String singleImageUrl;

    @SerializedName("targetUrl")
    @Expose
    private String singleTargetUrl;

    /**
     * When the list is null or empty and a legacy image URL exists, this replaces the banners
     * field itself, so after the first call the stored list holds that one built item. With no
     * legacy image URL, a null list is returned as null.
     */
    public List<Banner> getBanners() {
        // Se não houver lista de banners mas houver imageUrl (legado), cria uma lista com um item
        if ((banners == null || banners.isEmpty()) && singleImageUrl != null) {
            banners = new ArrayList<>();
            Banner banner = new Banner();
            banner.setImageUrl(singleImageUrl);
            banner.setTargetUrl(singleTargetUrl);
            banners.add(banner);
        }
        return banners;
    }

    public void setBanners(List<Banner> banners) {
        this.banners = banners;
    }

    /**
     * An explicit true hide_banners wins. A false or missing flag falls through to the banner
     * check: for example, an empty list with imageUrl set yields one banner, so the result is
     * false.
     */
    public boolean shouldHideBanners() {
        // Verifica a flag hide_banners primeiro
        if (hideBanners != null && hideBanners) {
            return true;
        }

        // Sem nenhum banner disponível, deve ocultar o banner
        List<Banner> banners = getBanners();
        return banners == null || banners.isEmpty();
    }

    // Métodos de compatibilidade retroativa
    public String getImageUrl() {
        return singleImageUrl != null ? singleImageUrl :
                (banners != null && !banners.isEmpty() ? banners.get(0).getImageUrl() : null);
    }

    /**
     * This is checked independently of the image: a null legacy target falls back to the first
     * list entry's target even when the legacy image is set.
     */
    public String getTargetUrl() {
        return singleTargetUrl != null ? singleTargetUrl :
                (banners != null && !banners.isEmpty() ? banners.get(0).getTargetUrl() : null);
    }

    public static class Banner {
        @SerializedName("imageUrl")
        @Expose
        private String imageUrl;

        @SerializedName("targetUrl")
        @Expose
        private String targetUrl;

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getTargetUrl() {
            return targetUrl;
        }

        public void setTargetUrl(String targetUrl) {
            this.targetUrl = targetUrl;
        }
    }
}
