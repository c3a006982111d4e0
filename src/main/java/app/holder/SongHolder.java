/*
 * Row holder for a song: bind accepts either a Song or a SongItem wrapping one, shows its title
 * and artist, then colors them by play state by comparing the song's id with SongManager's current
 * song id. applyTheme sets the base colors once at construction, applyPlayState reapplies accent
 * or base colors on every bind, and subclasses extend applyPlayState to restyle their own views.
 */
package app.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.item.song.SongItem;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.theme.XTheme;

import app.theme.ThemeManager;
import model.ListItem;

public class SongHolder extends AppViewHolder {
    private ImageView coverView;
    private TextView titleView;
    private TextView artistView;

    public SongHolder(HolderClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(), titleView);
        ThemeManager.getInstance().setTextColor(theme.getSecondaryTextColor(), artistView);
        ThemeManager.getInstance().tintIcons(coverView);
        ThemeManager.getInstance().applyRippleToViews(itemView);
    }

    @Override
    protected void initViews() {
        super.initViews();
        coverView = (ImageView) findViewById(R.id.f0);
        titleView = (TextView) findViewById(R.id.F2);
        artistView = (TextView) findViewById(R.id.D1);

        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(ListItem item) {
        super.bind(item);

        // Items of neither type, or a SongItem without a song, return early and keep the text from
        // the previous bind.
        Song song = null;
        if (item instanceof Song) {
            song = (Song) item;
        } else if (item instanceof SongItem) {
            song = ((SongItem) item).getSong();
        }

        if (song == null) {
            return;
        }

        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist());

        // The theme is read again on each bind rather than cached, so a bind after a theme change
        // uses the new colors.
        applyPlayState(ThemeManager.getInstance().getTheme(), song, isCurrentSong(song));
    }

    public View getCoverView() {
        return coverView;
    }

    protected void applyPlayState(XTheme theme, Song song, boolean playing) {
        // Without a theme, the colors already on the views stay as they are.
        if (theme == null) {
            return;
        }

        // Title and artist take the accent while playing; otherwise the colors set in applyTheme.
        if (playing) {
            ThemeManager.getInstance().setTextColor(theme.getAccentColor(), titleView, artistView);
        } else {
            ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(), titleView);
            ThemeManager.getInstance().setTextColor(theme.getSecondaryTextColor(), artistView);
        }
    }

    /**
     * Evaluated only during bind, so a row reflects a change of current song only when the adapter
     * rebinds it.
     */
    protected boolean isCurrentSong(Song song) {
        return song.getId() == SongManager.getInstance().getCurrentSongId();
    }
}
