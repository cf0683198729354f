/*
 * A base activity that forwards resume and pause to the shared UniversalAdManager and gives
 * subclasses handleAdOnClick, which registers a click that may show an interstitial.
 */
package com.jalteren.meudorama.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.jalteren.meudorama.Utils.UniversalAdManager;

public class BaseActivity extends AppCompatActivity {
    
    protected void handleAdOnClick() {
        UniversalAdManager.getInstance().registerClickAndShowInterstitialIfNeeded(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UniversalAdManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UniversalAdManager.getInstance().onPause(this);
    }
}
