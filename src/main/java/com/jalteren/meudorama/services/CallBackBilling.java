/*
 * Callback interface with three no-argument methods: purchase, no purchase, no login.
 */
package com.jalteren.meudorama.services;

public interface CallBackBilling {
    void onPurchase();
    void onNotPurchase();
    void onNotLogin();
}
