/*
 * Holds one shared integer constant, MODE, set in a static initializer.
 */
package app.ui.reveal;

public class RevealConstants {

    public static final int MODE;

    static {
        MODE = 2;
    }

}
