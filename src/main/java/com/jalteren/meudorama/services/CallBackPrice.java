/*
 * Callback interface receiving a no-login signal or a list of Billing entries.
 */
package com.jalteren.meudorama.services;

import java.util.List;

public interface CallBackPrice {
    void onNotLogin();
    void onPrice(List<Billing> mBilling);
}
