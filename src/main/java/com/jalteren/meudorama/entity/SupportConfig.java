/*
 * Describes the WhatsApp and Telegram contact links for one support tier, each with an integer
 * hide switch. Gson fills the fields by key. shouldHideWhatsapp and shouldHideTelegram turn the
 * switches into booleans for callers deciding which link to show. ChatResponse holds two of these,
 * one per support tier.
 */
package com.jalteren.meudorama.entity;

import com.google.gson.annotations.SerializedName;

public class SupportConfig {
    /**
     * This is an integer switch rather than a boolean; a missing key leaves 0, which counts as
     * shown. The Telegram switch below works the same way.
     */
    @SerializedName("hideWhatsapp")
    private int hideWhatsapp;

    @SerializedName("hideTelegram")
    private int hideTelegram;

    @SerializedName("whatsappUrl")
    private String whatsappUrl;

    @SerializedName("telegramUrl")
    private String telegramUrl;

    public SupportConfig() {
    }

    public SupportConfig(int hideWhatsapp, int hideTelegram, String whatsappUrl, String telegramUrl) {
        this.hideWhatsapp = hideWhatsapp;
        this.hideTelegram = hideTelegram;
        this.whatsappUrl = whatsappUrl;
        this.telegramUrl = telegramUrl;
    }

    // Getters and Setters
    public int getHideWhatsapp() {
        return hideWhatsapp;
    }

    public void setHideWhatsapp(int hideWhatsapp) {
        this.hideWhatsapp = hideWhatsapp;
    }

    public int getHideTelegram() {
        return hideTelegram;
    }

    public void setHideTelegram(int hideTelegram) {
        this.hideTelegram = hideTelegram;
    }

    public String getWhatsappUrl() {
        return whatsappUrl;
    }

    public void setWhatsappUrl(String whatsappUrl) {
        this.whatsappUrl = whatsappUrl;
    }

    public String getTelegramUrl() {
        return telegramUrl;
    }

    public void setTelegramUrl(String telegramUrl) {
        this.telegramUrl = telegramUrl;
    }

    /**
     * Only exactly 1 hides: 0, 2 or -1 all return false, and the Telegram check below follows the
     * same rule.
     */
    public boolean shouldHideWhatsapp() {
        return hideWhatsapp == 1;
    }

    public boolean shouldHideTelegram() {
        return hideTelegram == 1;
    }

    /**
     * This is what appears inside ChatResponse.toString for the premium and free tiers.
     */
    @Override
    public String toString() {
        return "SupportConfig{" +
                "hideWhatsapp=" + hideWhatsapp +
                ", hideTelegram=" + hideTelegram +
                ", whatsappUrl='" + whatsappUrl + '\'' +
                ", telegramUrl='" + telegramUrl + '\'' +
                '}';
    }
}
