/*
 * Converts dp to pixels by multiplying by the display density, so 16dp at density 2.0 gives 32px.
 */
package app.util;

import android.content.Context;

public class DensityUtils {

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
