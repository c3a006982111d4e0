package transformer;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Depth paging: a page moving left slides as usual; a page moving right stays in place, shrinks
 * and fades out on a backdrop of the given colour, showing what lies behind it.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;
    private final int backgroundColor;

    public DepthPageTransformer(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        if (position <= 0f || position > 1f) {
            page.setAlpha(position < -1f || position > 1f ? 0f : 1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
            return;
        }
        page.setBackgroundColor(backgroundColor);
        page.setAlpha(1f - position);
        // Counters the default slide so the page stays where it is while it fades.
        page.setTranslationX(page.getWidth() * -position);
        float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
