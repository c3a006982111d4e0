/*
 * Callbacks for changes in playback state. BasePlayerFragment implements each one with an empty
 * body, so subclasses override only those they need. Song callbacks include the song's queue index
 * where the signature has one.
 */
package com.jallevia.app.x.base.player;

import com.jallevia.app.x.item.song.Song;

public interface PlayerListener {
    void onPlayerReady(int songIndex, Song song, int position);

    void onPlayerEmpty();

    void onPlayerError();

    void onSongPlayed(int songIndex, Song song);

    /**
     * The position here is a long, while the ready and prepared callbacks take an int.
     */
    void onSongPlaying(Song song, long position);

    void onSongPrepared(int songIndex, Song song, int position);

    void onSongPreparing(int songIndex, Song song);

    void onSongPaused(Song song);

    void onSongStopped(Song song);

    void onPlayerCompletion();

    void onShuffleModeChanged(int newShuffleMode);

    void onRepeatModeChanged(int newRepeatMode);
}
