package com.telriro.premiumhelper.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.jallevia.app.x.screen.PlayerActivity;

import callback.ResultCallback;
import model.SplashResult;

/**
 * Stand-in for the premium SDK's splash screen: no consent, ads or remote config. Once created,
 * it hands t a callback once (posted, so the subclass has finished its own onCreate); t answers
 * the callback, which opens the main screen (PlayerActivity) and finishes the splash.
 */
public abstract class PHSplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isFinishing()) {
                return;
            }
            t(result -> {
                if (isFinishing()) {
                    return;
                }
                startActivity(new Intent(PHSplashActivity.this, PlayerActivity.class));
                finish();
            });
        });
    }

    /**
     * The splash is done: answers the callback.
     */
    protected void t(@NonNull ResultCallback<SplashResult> callback) {
        callback.onResult(new SplashResult());
    }
}
