/*
 * Static helpers that read colors from theme attributes through ThemeAttrs and mix colors by alpha
 * and compositing. The blend methods scale the foreground's alpha, then draw it over the
 * background; blendThemeColors does this for two colors resolved from a view's theme.
 */
package color;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import theme.ThemeAttrs;

/**
 * Theme & Color helpers
 */

public class ThemeColors {
    @ColorInt
    public static int withAlpha(@ColorInt int color, @IntRange(from = 0, to = 255) int alpha) {
        // Scales the color's existing alpha instead of replacing it: alpha 200 with 128 gives 200
        // * 128 / 255 = 100 after integer division.
        return ColorUtils.setAlphaComponent(color, Color.alpha(color) * alpha / 255);
    }

    @ColorInt
    public static int getThemeColor(@NonNull Context context, @AttrRes int attr,
                            @ColorInt int fallback) {
        TypedValue value = ThemeAttrs.resolveAttribute(context, attr);
        // An attribute that ThemeAttrs cannot resolve yields the fallback.
        return value != null ? value.data : fallback;
    }

    @ColorInt
    public static int getThemeColorByName(Context context, @AttrRes int defaultAttribute, String name) {
        return ThemeAttrs.resolveColor(context, defaultAttribute, name);
    }

    @ColorInt
    public static int getViewThemeColor(@NonNull View view, @AttrRes int attr) {
        return ThemeAttrs.resolveViewColor(view, attr);
    }

    @ColorInt
    public static int getViewThemeColorOr(@NonNull View view, @AttrRes int attr,
                            @ColorInt int fallback) {
        return getThemeColor(view.getContext(), attr, fallback);
    }

    public static boolean isLightColor(@ColorInt int color) {
        // Fully transparent counts as not light; any other color is light when its luminance is
        // above 0.5.
        return color != Color.TRANSPARENT && ColorUtils.calculateLuminance(color) > 0.5;
    }

    @ColorInt
    public static int compositeOver(@ColorInt int background, @ColorInt int foreground) {
        // ColorUtils takes the foreground first, so the arguments are swapped to keep this
        // method's background-first order.
        return ColorUtils.compositeColors(foreground, background);
    }

    @ColorInt
    public static int blendWithAlpha(@ColorInt int background, @ColorInt int foreground,
                            @FloatRange(from = 0, to = 1) float alpha) {
        // Scales the foreground's own alpha, so an opaque foreground at 0.5 gets round(127.5) =
        // 128.
        foreground = ColorUtils.setAlphaComponent(
                foreground, Math.round(Color.alpha(foreground) * alpha));
        return compositeOver(background, foreground);
    }

    @ColorInt
    public static int blendThemeColors(@NonNull View view, @AttrRes int background, @AttrRes int foreground,
                            @FloatRange(from = 0, to = 1) float alpha) {
        int backgroundColor = getViewThemeColor(view, background);
        int foregroundColor = getViewThemeColor(view, foreground);
        return blendWithAlpha(backgroundColor, foregroundColor, alpha);
    }
}
