package com.jalteren.meudorama.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Utils.IronSourceManager;

/**
 * The app's start: does the start-up work, then opens HomeActivity and finishes.
 */
public class SplashActivity extends AppCompatActivity {

    private static final int SPLASH_DELAY = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        IronSourceManager.initialize(this);
        handler.postDelayed(this::openHome, SPLASH_DELAY);
    }

    private void openHome() {
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
