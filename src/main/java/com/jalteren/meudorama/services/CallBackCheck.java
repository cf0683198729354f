/*
 * Callback interface with two no-argument methods for purchase and no-purchase outcomes.
 */
package com.jalteren.meudorama.services;

public interface CallBackCheck {
    void onPurchase();
    void onNotPurchase();
}
