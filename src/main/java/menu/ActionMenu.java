/*
 * The menu view itself is the popup's content. show rebuilds its rows from the given list each
 * time, then wraps itself in a new focusable PopupWindow dropped below the anchor. The popupWindow
 * field tells whether a menu is open, and dismiss and destroy clear it. Each row click first
 * dismisses the popup, then passes the row's position in the original list to the listener.
 */
package menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import action.ActionItem;
import action.ActionItemClickListener;

/**
 * A popup list of actions anchored to a view. A click reports the entry's index in the list
 * given to show and dismisses the menu; id -1 draws a separator.
 */
public class ActionMenu extends LinearLayout {
    private ActionItemClickListener listener;
    private PopupWindow popupWindow;

    public ActionMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
    }

    public void setOnActionItemClickedListener(ActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor, List<ActionItem> items) {
        // Closing any earlier popup and clearing its rows first lets show be called again without
        // stacking menus or rows.
        dismiss();
        removeAllViews();
        // A null anchor or list leaves the menu closed and empty.
        if (anchor == null || items == null) {
            return;
        }

        int padding = dp(12);
        for (int i = 0; i < items.size(); i++) {
            final ActionItem item = items.get(i);
            // Positions count separators too: for [A, separator, B], B reports index 2.
            final int index = i;
            if (item.getId() == -1) {
                View separator = new View(getContext());
                separator.setBackgroundColor(Color.LTGRAY);
                addView(separator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
                continue;
            }

            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextColor(Color.BLACK);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The right padding is doubled to leave room after the title.
            row.setPadding(padding, padding, padding * 2, padding);
            row.setCompoundDrawablePadding(padding);
            // A Drawable icon wins over a resource id, and a resource id of 0 means no icon.
            if (item.getIcon() != null) {
                row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            } else if (item.getIconRes() != 0) {
                row.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing before the listener runs means a listener that calls show again
                    // keeps its new popup open.
                    dismiss();
                    if (listener != null) {
                        listener.onActionItemClicked(index, item);
                    }
                }
            });
            addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The popup is focusable, so it takes input while open.
        popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    // Dismisses the menu and drops its listener, as the host does when it goes away.
    public void destroy() {
        dismiss();
        listener = null;
    }

    private int dp(int value) {
        // Converts dp to whole pixels for the current density, for example 12 dp at density 2.0
        // gives 24 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
