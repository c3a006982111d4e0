/*
 * Song row holder with an extra action button. It keeps SongHolder's title, artist and row-click
 * handling, registers the button with onClick, and swaps the button's icon and tint whenever the
 * play state is applied on bind.
 */
package app.holder;

import android.view.View;
import android.widget.ImageButton;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;

import app.theme.ThemeManager;
import model.ListItem;

public class SongActionHolder extends SongHolder {
    private ImageButton actionButton;

    public SongActionHolder(HolderClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        ThemeManager.getInstance().tintIcons(actionButton);
    }

    @Override
    protected void initViews() {
        super.initViews();
        actionButton = (ImageButton) findViewById(R.id.T);
        // Button clicks reach the listener with the button as the view, so they can be told apart
        // from row clicks.
        actionButton.setOnClickListener(this);
    }

    // The view the row's action menu is anchored to: the row itself (id v0).
    public View getActionView() {
        return itemView;
    }

    @Override
    public void bind(ListItem item) {
        super.bind(item);
    }

    @Override
    protected void applyPlayState(XTheme theme, Song song, boolean playing) {
        // The superclass call recolors the title and artist first; only then is the button
        // restyled.
        super.applyPlayState(theme, song, playing);

        if (theme == null) {
            return;
        }

        // Playing uses icon o tinted with the accent color; otherwise icon x gets the default icon
        // tint.
        if (playing) {
            actionButton.setImageResource(R.drawable.o);
            ThemeManager.getInstance().tintIconViews(theme.getAccentColor(), actionButton);
        } else {
            actionButton.setImageResource(R.drawable.x);
            ThemeManager.getInstance().tintIcons(actionButton);
        }
    }
}
