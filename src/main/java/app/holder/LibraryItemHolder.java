/*
 * Shared row holder for library entries, extended by several layout-specific holders. initViews
 * looks up the name, duration, source, count, thumbnail and cover views; bind fills whichever of
 * those text views the layout has from a LibraryItem and then calls loadImage, which asks
 * ImageLoader to draw the item's cover into coverImage. Subclasses change how the cover loads by
 * overriding getPlaceholderRes and loadImage.
 */
package app.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.view.MyImageView;

import app.image.ImageLoader;
import app.theme.ThemeManager;
import model.ListItem;

public class LibraryItemHolder extends AppViewHolder {
    private TextView nameView;
    private TextView durationView;
    private TextView sourceView;
    private TextView countView;

    private ImageView thumbnailView;
    protected MyImageView coverImage;

    public LibraryItemHolder(HolderClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);

        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(), nameView);
        ThemeManager.getInstance().setTextColor(theme.getSecondaryTextColor(), sourceView, countView, durationView);
        ThemeManager.getInstance().tintTextDrawablesDefault(countView, durationView);
        ThemeManager.getInstance().tintIcons(thumbnailView);
        ThemeManager.getInstance().applyRippleToViews(itemView);
    }

    @Override
    protected void initViews() {
        super.initViews();
        nameView = (TextView) findViewById(R.id.F2);
        durationView = (TextView) findViewById(R.id.I2);
        sourceView = (TextView) findViewById(R.id.z2);
        countView = (TextView) findViewById(R.id.w2);

        thumbnailView = (ImageView) findViewById(R.id.n0);
        coverImage = (MyImageView) findViewById(R.id.e0);

        // Both the thumbnail and the whole row report clicks through onClick; the thumbnail must
        // exist in every layout used, since it is not null-checked here.
        thumbnailView.setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(ListItem item) {
        super.bind(item);

        // Text views are null-checked because a layout may omit some of them; a missing view just
        // skips its field.
        if (item instanceof LibraryItem) {
            LibraryItem libraryItem = (LibraryItem) item;

            if (nameView != null) {
                nameView.setText(libraryItem.getName());
            }

            if (sourceView != null) {
                sourceView.setText(libraryItem.getSource());
            }

            if (durationView != null) {
                durationView.setText(libraryItem.getDurationText(itemView.getContext().getApplicationContext()));
                // The text is set in every case, but a duration of 0 or less hides it; INVISIBLE
                // keeps the slot's space.
                if (libraryItem.getDuration() > 0) {
                    durationView.setVisibility(View.VISIBLE);
                } else {
                    durationView.setVisibility(View.INVISIBLE);
                }
            }

            if (countView != null) {
                // String.valueOf is needed: an int passed straight to setText would be read as a
                // string resource id.
                countView.setText(String.valueOf(libraryItem.getCount()));
            }

            // Items that are not LibraryItem skip loadImage, so the cover keeps whatever image it
            // last showed.
            loadImage();
        }
    }

    /**
     * 0 means no placeholder resource; subclasses return a drawable id.
     */
    protected int getPlaceholderRes() {
        return 0;
    }

    /**
     * This and getThumbnailView return the same view, one typed as ImageView and one as View.
     */
    public ImageView getThumbnail() {
        return thumbnailView;
    }

    public View getThumbnailView() {
        return thumbnailView;
    }

    /**
     * The request is square at a dimension-resource size, and getItem is cast to ILibraryItem, so
     * this must only run after an item of that type is bound.
     */
    protected void loadImage() {
        int size = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.a);

        ImageLoader.getInstance()
                .newItemRequest(coverImage)
                .setItem((ILibraryItem) getItem())
                .setPlaceholder(getPlaceholderRes())
                .setFallback(getPlaceholderRes())
                .setCount(3)
                .setSize(size, size)
                .load();
    }
}
