/*
 * Notified by the create dialog after a playlist is saved.
 */
package app.player.options;

public interface PlaylistCreatedListener {
    void onPlaylistCreated();
}
