package fragment;

/**
 * A fragment of the player screen that a theme module supplies (control or body). It answers the
 * option commands the module's settings page sends through the quick settings dialog.
 */
public interface PlayerFragment {

    /**
     * Returns true when the command was handled.
     */
    boolean onHandleQuickSettingCommand(int command);
}
