package theme;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Resolves theme attributes for ThemeColors.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The resolved value of the attribute, or null when the theme does not define it.
     */
    public static TypedValue resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    /**
     * The colour of the attribute; throws, naming the component, when the theme lacks it.
     */
    public static int resolveColor(Context context, int attr, String name) {
        TypedValue value = resolveAttribute(context, attr);
        if (value == null) {
            throw new IllegalArgumentException(name + " requires a value for the attribute " + attr
                    + " in the theme");
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    public static int resolveViewColor(View view, int attr) {
        return resolveColor(view.getContext(), attr, view.getClass().getCanonicalName());
    }
}
