package model;

/**
 * A row of a list: its name and the view type that picks its holder.
 */
public interface ListItem {
    String getName();

    int getViewType();
}
