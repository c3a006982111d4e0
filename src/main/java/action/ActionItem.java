/*
 * Immutable menu entry holding an id, a title and an icon given either as a Drawable or as a
 * resource id. Each constructor fills one icon form and leaves the other at null or 0.
 */
package action;

import android.graphics.drawable.Drawable;

/**
 * One entry of an action menu: its id, icon and title. Id -1 is a separator.
 */
public class ActionItem {
    private final int id;
    private final Drawable icon;
    private final int iconRes;
    private final String title;

    public ActionItem(int id, Drawable icon, String title) {
        this.id = id;
        this.icon = icon;
        this.iconRes = 0;
        this.title = title;
    }

    public ActionItem(int id, int iconRes, String title) {
        this.id = id;
        // Null here, so this entry's icon exists only as iconRes.
        this.icon = null;
        this.iconRes = iconRes;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }
}
