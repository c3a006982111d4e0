/*
 * Shows a song preview fragment for a single song URI passed in the launching intent.
 * prepareActivity reads the URI and returns false when it is absent. setupViews then shows the
 * fragment under a fixed tag and logs the opening, unless a fragment restored under that tag after
 * recreation is already held.
 */
package com.jallevia.app.x.screen.mini;

import android.os.Bundle;

import app.player.SongPreviewFragment;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;

public class MiniPlayerActivity extends BaseActivity {

    private String songUri;
    private SongPreviewFragment playerFragment;

    @Override
    protected void setupListeners() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playerFragment = null;
    }

    @Override
    protected boolean prepareActivity(Bundle savedInstanceState) {
        super.prepareActivity(savedInstanceState);
        if (getIntent() != null) {
            songUri = getIntent().getStringExtra("com.jallevia.app.x.intent.data.song_uri");
        }

        if (songUri == null) {
            return false;
        }

        // After recreation the fragment manager still holds the shown fragment, so it is looked up
        // by the tag openMiniPlayer uses and a second copy is not shown.
        if (savedInstanceState != null) {
            playerFragment = (SongPreviewFragment) getSupportFragmentManager().findFragmentByTag("MiniPlayerFragment");
        }
        return true;
    }

    @Override
    protected void setupViews() {
        openMiniPlayer();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.e;
    }

    private void openMiniPlayer() {
        if (playerFragment != null) {
            return;
        }

        playerFragment = new SongPreviewFragment();
        Bundle arguments = new Bundle();
        // The URI is passed on under the same extra key it arrived with.
        arguments.putString("com.jallevia.app.x.intent.data.song_uri", songUri);
        playerFragment.setArguments(arguments);
        playerFragment.show(getSupportFragmentManager(), "MiniPlayerFragment");

        logEvent("open_mini_mode", new Bundle());
    }
}
