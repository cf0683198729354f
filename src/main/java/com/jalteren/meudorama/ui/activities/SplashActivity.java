/*
 * Runs the app's start-up. It asks AppSettingsManager to load the settings for this package and
 * only logs the result, then shows the location disclosure through LocationDisclosureDialog.
 * Accepting or declining calls start, which initializes IronSourceManager and posts openHome on
 * the main-thread handler after SPLASH_DELAY. openHome starts IntroActivity or HomeActivity and
 * finishes the splash. onDestroy clears the handler so the posted openHome cannot run once the
 * activity is gone.
 */
package com.jalteren.meudorama.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Utils.IronSourceManager;
import com.jalteren.meudorama.entity.AppSettings;
import com.jalteren.meudorama.manager.AppSettingsManager;
import com.jalteren.meudorama.ui.dialogs.LocationDisclosureDialog;

/**
 * The app's start: does the start-up work, then opens HomeActivity and finishes.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Milliseconds between start and openHome.
     */
    private static final int SPLASH_DELAY = 1000;

    /**
     * Bound to the main looper so openHome runs on the UI thread; onDestroy empties its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Nothing here waits on this result: success and error are only logged, and the screen
        // that follows is chosen without it.
        new AppSettingsManager(this).loadSettings(getPackageName(), new AppSettingsManager.OnSettingsLoadedListener() {
            @Override
            public void onSettingsLoaded(AppSettings settings) {
                Log.d("SplashActivity", "App settings loaded: " + settings.getAppname());
            }

            @Override
            public void onError(String error) {
                Log.w("SplashActivity", error);
            }
        });
        // The ad system and home (whatever may collect location) start only once the disclosure is answered.
        LocationDisclosureDialog.showIfNeeded(this, new LocationDisclosureDialog.OnDisclosureListener() {
            @Override
            public void onAccepted() {
                start();
            }

            @Override
            public void onDeclined() {
                start();
            }

            // Does not call start, so the splash keeps waiting for an accept or a decline.
            @Override
            public void onLearnMore() {
            }
        });
    }

    private void start() {
        IronSourceManager.initialize(this);
        handler.postDelayed(this::openHome, SPLASH_DELAY);
    }

    private void openHome() {
        // If the activity is already finishing when the delayed post runs (for example after back
        // was pressed), no further screen is started.
        if (isFinishing()) {
            return;
        }
        // The intro slides come first on the first launch only.
        startActivity(new Intent(this, new PrefManager(this).isFirstTimeLaunch() ? IntroActivity.class : HomeActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message, including the openHome posted
        // by start.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
