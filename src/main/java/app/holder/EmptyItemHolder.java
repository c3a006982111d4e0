/*
 * Row holder for an empty-list message: initViews finds the message TextView, applyTheme colors it
 * with the theme's primary text color and tints its compound drawables, and bind copies the
 * message text when the item is an XEmptyItem.
 */
package app.holder;

import android.view.View;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.item.XEmptyItem;
import com.jallevia.app.x.theme.XTheme;

import app.theme.ThemeManager;
import model.ListItem;

public class EmptyItemHolder extends AppViewHolder {
    private TextView messageView;

    public EmptyItemHolder(HolderClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);

        // A null theme leaves the message view with its layout colors and drawables.
        if (theme == null) {
            return;
        }

        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(), messageView);
        ThemeManager.getInstance().tintTextDrawablesDefault(messageView);
    }

    @Override
    protected void initViews() {
        super.initViews();
        messageView = (TextView) findViewById(R.id.F2);
    }

    @Override
    public void bind(ListItem item) {
        super.bind(item);
        // Other item types keep whatever text the view last showed, because the text is not
        // cleared here.
        if (item instanceof XEmptyItem) {
            XEmptyItem emptyItem = (XEmptyItem) item;
            messageView.setText(emptyItem.getMessage());
        }
    }
}
