/*
 * Two callbacks that AudioFocusHelper fires when focus comes back or is lost.
 */
package media.player;

public interface FocusListener {
    void onFocusGain();
    void onFocusLost(boolean canDuck);
}
