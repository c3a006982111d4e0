package transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Carousel pages for a ViewPager with side padding (the neighbouring pages show at the edges):
 * the centred page is full size, its neighbours are scaled down and faded. The padding is the
 * pager's left padding in px, which moves the centred page's position away from 0.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;
    private final int padding;

    public DepthPageTransformer(int padding) {
        this.padding = padding;
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        int clientWidth = page.getWidth();
        if (clientWidth > 0) {
            position -= (float) padding / clientWidth;
        }
        float distance = Math.min(1f, Math.abs(position));
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
