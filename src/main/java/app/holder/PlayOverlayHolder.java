/*
 * Library holder for a cover overlaid with a play button: the row itself stops reporting clicks,
 * the backdrop takes the theme background color at fixed transparency, and the cover loads at a
 * screen-relative size with a fixed fallback drawable.
 */
package app.holder;

import android.view.View;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.theme.XTheme;

import app.image.ImageLoader;
import app.theme.ThemeManager;

public class PlayOverlayHolder extends LibraryItemHolder{
    private View backgroundView;
    private View playButton;

    public PlayOverlayHolder(HolderClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);

        if (theme == null) {
            return;
        }

        // Theme background color with a fixed alpha of 0xD2
        backgroundView.setBackgroundColor((theme.getBackgroundColor() & 0x00FFFFFF) | 0xD2000000);

        ThemeManager.getInstance().applyRippleToViews(playButton);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backgroundView = findViewById(R.id.r0);
        playButton = findViewById(R.id.U2);
        playButton.setOnClickListener(this);
        // Removes the row listener set by the superclass, leaving the play button and the
        // thumbnail as the click sources.
        itemView.setOnClickListener(null);
    }

    @Override
    protected int getPlaceholderRes() {
        return R.drawable.K;
    }

    @Override
    protected void loadImage() {
        // A tenth of the screen width, e.g. 108px on a 1080px-wide display; unlike the superclass,
        // only a fallback is set, with no placeholder or count.
        int size = itemView.getContext().getResources().getDisplayMetrics().widthPixels / 10;

        ImageLoader.getInstance()
                .newItemRequest(coverImage)
                .setItem((ILibraryItem) getItem())
                .setSize(size, size)
                .setFallback(getPlaceholderRes())
                .load();
    }
}
