/*
 * Builds the context a view should inflate with, from a theme found through a style attribute.
 * createThemedContext gets that theme from resolveStyleAttr. It returns the given context
 * unchanged when none resolves or the context is already a ContextThemeWrapper using it. Otherwise
 * it wraps the context and layers an override from resolveThemeOverride on top.
 */
package app.ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeContextHelper {
    /**
     * resolveThemeOverride reads these by index: 0 is android:theme, 1 is R.attr.Q.
     */
    private static final int[] themeAttrIds = new int[]{android.R.attr.theme, R.attr.Q};
    private static final int[] styleAttrIds = new int[]{R.attr.A};

    @StyleRes
    private static int resolveThemeOverride(@NonNull Context context, AttributeSet attributeSet) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, themeAttrIds);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        int overlayResourceId = obtainStyledAttributes.getResourceId(1, 0);
        obtainStyledAttributes.recycle();
        // android:theme wins, and the second attribute is used only when it is 0. Example: theme 0
        // and Q set to X gives X.
        if (resourceId == 0) {
            resourceId = overlayResourceId;
        }
        return resourceId;
    }

    @StyleRes
    private static int resolveStyleAttr(@NonNull Context context, @Nullable AttributeSet attributeSet, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        // defStyleAttr and defStyleRes supply the value when the attribute set lacks it; 0 means
        // nothing resolved.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, styleAttrIds, defStyleAttr, defStyleRes);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    // Wraps the context in the resolved theme overlay unless it already uses that theme.
    @NonNull
    public static Context createThemedContext(@NonNull Context context, @Nullable AttributeSet attributeSet, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        int themeResId = resolveStyleAttr(context, attributeSet, defStyleAttr, defStyleRes);
        boolean alreadyThemed = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == themeResId;
        if (themeResId == 0 || alreadyThemed) {
            return context;
        }
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, themeResId);
        int themeOverride = resolveThemeOverride(context, attributeSet);
        if (themeOverride != 0) {
            // Passing true makes the override replace values already set by themeResId.
            contextThemeWrapper.getTheme().applyStyle(themeOverride, true);
        }
        return contextThemeWrapper;
    }
}
