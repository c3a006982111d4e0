package action;

/**
 * Told which entry of an action menu was clicked, with its index in the menu's list.
 */
public interface ActionItemClickListener {
    void onActionItemClicked(int position, ActionItem item);
}
