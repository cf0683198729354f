/*
 * Carries the chat state for a user: status, chat link, a hide setting kept as text, an unread
 * count, user and conversation ids, and one SupportConfig each for premium and free support. Gson
 * maps the JSON keys to the fields. The overloaded constructors let code build a response by hand
 * from only the first two, three or four values. Nothing ties the fields to one another, and
 * toString prints all of them, including the nested configs.
 */
package com.jalteren.meudorama.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChatResponse {
    @SerializedName("chatStatus")
    @Expose
    private String chatStatus;

    @SerializedName("chatUrl")
    @Expose
    private String chatUrl;

    /**
     * This is kept as a String, not a boolean, so callers must interpret its text themselves.
     */
    @SerializedName("chatHideInApp")
    @Expose
    private String chatHideInApp;

    /**
     * As a primitive int, a missing count reads as 0.
     */
    @SerializedName("unreadMessages")
    @Expose
    private int unreadMessages;

    @SerializedName("user_id")
    @Expose
    private String userId;

    @SerializedName("conversation_id")
    @Expose
    private String conversationId;

    @SerializedName("premiumSupport")
    @Expose
    private SupportConfig premiumSupport;

    @SerializedName("freeSupport")
    @Expose
    private SupportConfig freeSupport;

    public ChatResponse() {
    }

    /**
     * Fields not passed here stay null and the unread count stays 0; the same applies to the
     * three- and four-argument forms.
     */
    public ChatResponse(String chatStatus, String chatUrl) {
        this.chatStatus = chatStatus;
        this.chatUrl = chatUrl;
    }

    public ChatResponse(String chatStatus, String chatUrl, String chatHideInApp) {
        this.chatStatus = chatStatus;
        this.chatUrl = chatUrl;
        this.chatHideInApp = chatHideInApp;
    }

    public ChatResponse(String chatStatus, String chatUrl, String chatHideInApp, int unreadMessages) {
        this.chatStatus = chatStatus;
        this.chatUrl = chatUrl;
        this.chatHideInApp = chatHideInApp;
        this.unreadMessages = unreadMessages;
    }

    public String getChatStatus() {
        return chatStatus;
    }

    public void setChatStatus(String chatStatus) {
        this.chatStatus = chatStatus;
    }

    public String getChatUrl() {
        return chatUrl;
    }

    public void setChatUrl(String chatUrl) {
        this.chatUrl = chatUrl;
    }

    public String getChatHideInApp() {
        return chatHideInApp;
    }

    public void setChatHideInApp(String chatHideInApp) {
        this.chatHideInApp = chatHideInApp;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public SupportConfig getPremiumSupport() {
        return premiumSupport;
    }

    public void setPremiumSupport(SupportConfig premiumSupport) {
        this.premiumSupport = premiumSupport;
    }

    public SupportConfig getFreeSupport() {
        return freeSupport;
    }

    public void setFreeSupport(SupportConfig freeSupport) {
        this.freeSupport = freeSupport;
    }

    /**
     * Nested configs print through SupportConfig.toString, or as "null" when absent.
     */
    @Override
    public String toString() {
        return "ChatResponse{" +
                "chatStatus='" + chatStatus + '\'' +
                ", chatUrl='" + chatUrl + '\'' +
                ", chatHideInApp='" + chatHideInApp + '\'' +
                ", unreadMessages=" + unreadMessages +
                ", userId='" + userId + '\'' +
                ", conversationId='" + conversationId + '\'' +
                ", premiumSupport=" + premiumSupport +
                ", freeSupport=" + freeSupport +
                '}';
    }
}
