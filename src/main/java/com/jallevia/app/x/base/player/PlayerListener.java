package com.jallevia.app.x.base.player;

import com.jallevia.app.x.item.song.Song;

/**
 * Playback callbacks. BasePlayerFragment implements each one as a no-op, so subclasses override
 * only the events they need.
 */
public interface PlayerListener {
    void onPlayerReady(int position, Song song, int duration);

    void onPlayerEmpty();

    void onPlayerError();

    void onSongPlayed(int position, Song song);

    void onSongPlaying(Song song, long duration);

    void onSongPrepared(int position, Song song, int duration);

    void onSongPreparing(int position, Song song);

    void onSongPaused(Song song);

    void onSongStopped(Song song);

    void onPlayerCompletion();

    void onShuffleModeChanged(int newShuffleMode);

    void onRepeatModeChanged(int newRepeatMode);
}
