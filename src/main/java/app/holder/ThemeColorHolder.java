/*
 * Row holder for a theme choice drawn as two circles: a primary-color circle outlined in the
 * theme's primary icon color, and an accent circle with no outline, each sized by its own
 * dimension resource. Only the primary circle forwards clicks to the listener.
 */
package app.holder;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.theme.ThemeColorItem;

import app.util.DensityUtils;
import model.ListItem;

public class ThemeColorHolder extends AppViewHolder {
    private ImageView primaryView;
    private ImageView secondaryView;

    public ThemeColorHolder(HolderClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }

    @Override
    protected void initViews() {
        super.initViews();
        primaryView = (ImageView) findViewById(R.id.S2);
        secondaryView = (ImageView) findViewById(R.id.a3);
        // Taps on the accent circle or elsewhere on the row are not forwarded.
        primaryView.setOnClickListener(this);
    }

    @Override
    public void bind(ListItem item) {
        super.bind(item);

        if (item instanceof ThemeColorItem) {
            ThemeColorItem themeItem = (ThemeColorItem) item;

            // New drawables are built on every bind, so a recycled row never keeps colors from its
            // previous item.
            primaryView.setImageDrawable(buildPrimaryDrawable(themeItem.getTheme().getPrimaryColor(), themeItem.getTheme().getPrimaryIconColor()));
            secondaryView.setImageDrawable(buildSecondaryDrawable(themeItem.getTheme().getAccentColor()));
        }
    }

    private Drawable buildPrimaryDrawable(int color, int secondaryColor) {
        int size = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.m);
        return createCircleDrawable(size, color, secondaryColor);
    }

    private Drawable createCircleDrawable(int size, int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        // setSize gives the drawable an intrinsic size, which the ImageView uses when it wraps its
        // content.
        drawable.setSize(size, size);
        drawable.setColor(color);

        // A stroke color of 0 means no outline
        if (strokeColor != 0) {
            // The outline is 1dp converted to pixels and truncated, e.g. 2.625px at density 2.625
            // becomes 2px.
            drawable.setStroke((int) DensityUtils.dpToPx(itemView.getContext(), 1), strokeColor);
        }

        drawable.setShape(GradientDrawable.OVAL);

        return drawable;
    }

    private Drawable buildSecondaryDrawable(int color) {
        int size = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.n);
        return createCircleDrawable(size, color, 0);
    }
}
