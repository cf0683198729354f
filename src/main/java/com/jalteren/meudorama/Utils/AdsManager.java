/*
 * Holds app-wide ad state in static fields, so one loaded interstitial and one loaded rewarded ad
 * are shared by every caller. initialize starts the Mobile Ads SDK and requests the first
 * interstitial once the SDK reports ready. A loaded interstitial is kept until it is dismissed,
 * fails to show, or a later load fails, and dismissal requests the next one, so loading restarts
 * after each showing. Banners are built fresh on each call and placed in the caller's container.
 */
package com.jalteren.meudorama.Utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdsManager {
    private static final String TAG = "AdsManager";
    /**
     * Null means no interstitial is ready; only the load callback sets it, and the dismissal,
     * show-failure and load-failure callbacks clear it.
     */
    private static InterstitialAd mInterstitialAd;
    private static RewardedAd mRewardedAd;

    public static void initialize(Context context) {
        // Inicializa o SDK de anúncios
        MobileAds.initialize(context, initializationStatus -> {
            Log.d(TAG, "SDK de anúncios inicializado");
            // The first request waits for the SDK's initialization callback, so it is made only
            // after initialization completes.
            loadInterstitialAd(context);
        });
    }

    public static void loadInterstitialAd(Context context) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The held ad's callback reloads with the application context, so it keeps no activity alive.
        Context appContext = context.getApplicationContext();

        InterstitialAd.load(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        Log.d(TAG, "Anúncio intersticial carregado");

                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d(TAG, "Anúncio fechado");
                                // Cleared before reloading, so showInterstitial reports not ready
                                // until the new ad arrives.
                                mInterstitialAd = null;
                                loadInterstitialAd(appContext); // Carrega o próximo anúncio
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                Log.e(TAG, "Falha ao mostrar anúncio: " + adError.getMessage());
                                // No reload here; the next showInterstitial call finds null and
                                // starts one.
                                mInterstitialAd = null;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e(TAG, "Falha ao carregar anúncio: " + loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    public static boolean showInterstitial(Activity activity) {
        if (mInterstitialAd != null) {
            // The reference stays set until the dismissal or show-failure callback clears it.
            mInterstitialAd.show(activity);
            return true;
        } else {
            Log.d(TAG, "Anúncio intersticial não está pronto");
            // Returns false right after starting a load, so the caller goes on without an ad; each
            // call made while no ad is ready starts another load.
            loadInterstitialAd(activity);
            return false;
        }
    }

    public static void loadRewardedAd(Context context) {
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        Log.d(TAG, "Anúncio rewarded carregado");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e(TAG, "Falha ao carregar anúncio rewarded: " + loadAdError.getMessage());
                        mRewardedAd = null;
                    }
                });
    }

    public static void loadBannerAd(Activity activity, ViewGroup container) {
        // A null container leaves everything untouched and sends no request.
        if (container == null) return;

        AdView adView = new AdView(activity);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);

        // Any earlier banner or other child is removed first, so repeated calls leave a single
        // banner in the container.
        container.removeAllViews();
        container.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
