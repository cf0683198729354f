package com.jalteren.meudorama.Utils.ads;

/** Interface de callback para eventos de anúncios */
public interface AdLoadCallback {
    void onAdLoaded();

    /**
     * Carries a text description of the failure rather than an error code.
     */
    void onAdLoadFailed(String errorMessage);

    void onAdClicked();
}
