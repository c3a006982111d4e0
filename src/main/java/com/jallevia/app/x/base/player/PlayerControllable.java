/*
 * Playback commands a player screen sends to whatever drives playback. BasePlayerFragment returns
 * the boolean results unchanged and uses false itself when no controller is set.
 */
package com.jallevia.app.x.base.player;

public interface PlayerControllable {

    void resetPlayer();

    void seekTo(int position);

    boolean play();

    boolean playIndex(int index, boolean forcePlay);

    /**
     * The flag values are passed through from BasePlayerFragment.play untouched.
     */
    boolean playIndexWithOptions(int index, boolean forcePlay, boolean isAutoNext);

    boolean pause();

    boolean isPlaying();

    boolean playNext();

    boolean playPrevious();

    void nextShuffleMode();

    void nextRepeatMode();
}
