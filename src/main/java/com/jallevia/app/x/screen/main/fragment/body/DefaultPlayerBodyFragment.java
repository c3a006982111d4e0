/*
 * Keeps the cover ImageView in step with playback. Every player callback and quick-setting
 * commands 1 and 2 go through loadCover, which reads the module setting again on each call instead
 * of caching it. loadCover does nothing until initViews has found the view, so callbacks that
 * arrive before the layout exists are skipped, and onLayoutReady then catches up with the current
 * song.
 */
package com.jallevia.app.x.screen.main.fragment.body;

import android.view.View;
import android.widget.ImageView;

import app.image.ImageLoader;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.setting.module.DefaultModuleSetting;
import com.jallevia.app.x.setting.module.ModuleSetting;

/**
 * Body of the default module (id 1): the current song's cover. Option 1 (enabled) shows the song's
 * art instead of the placeholder; option 2 (visible) shows or hides the cover.
 */
public class DefaultPlayerBodyFragment extends BasePlayerBodyFragment {
    private ImageView coverView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_player_default_body;
    }

    @Override
    public int getModuleId() {
        return 1;
    }

    @Override
    protected void initViews() {
        super.initViews();
        coverView = findViewById(R.id.iv_default_cover);
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        // Catches up with any song that became current before the layout was ready.
        loadCover(getCurrentSong());
    }

    @Override
    public boolean onHandleQuickSettingCommand(int command) {
        // Both options change how loadCover draws, so one reload covers either. Any other command
        // returns false and counts as unhandled.
        switch (command) {
            case 1:
            case 2:
                loadCover(getCurrentSong());
                return true;
        }
        return false;
    }

    @Override
    public void onPlayerReady(int songIndex, Song currentSong, int position) {
        super.onPlayerReady(songIndex, currentSong, position);
        loadCover(currentSong);
    }

    @Override
    public void onSongPreparing(int songIndex, Song song) {
        super.onSongPreparing(songIndex, song);
        loadCover(song);
    }

    @Override
    public void onSongUpdated(Song song) {
        super.onSongUpdated(song);
        loadCover(song);
    }

    @Override
    public void onLocalArtChanged(Song song) {
        super.onLocalArtChanged(song);
        // Reloads the current song's cover, whichever song's art changed.
        loadCover(getCurrentSong());
    }

    private void loadCover(Song song) {
        if (coverView == null) {
            return;
        }
        ModuleSetting setting = getModuleSetting();
        // The defaults apply when the setting is missing or of another type, so the cover is then
        // shown and loaded.
        boolean enabled = true;
        boolean visible = true;
        if (setting instanceof DefaultModuleSetting) {
            enabled = ((DefaultModuleSetting) setting).isEnabled();
            visible = ((DefaultModuleSetting) setting).isVisible();
        }
        // INVISIBLE rather than GONE, so the hidden cover keeps its space in the layout.
        coverView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (enabled && song != null) {
            ImageLoader.getInstance().newRequest(coverView)
                    .setSong(song)
                    .setPlaceholder(R.drawable.K)
                    .load();
        } else {
            // Cancelling first stops a load still in flight from replacing the placeholder after
            // it is set.
            ImageLoader.getInstance().cancelRequest(coverView);
            coverView.setImageResource(R.drawable.K);
        }
    }
}
