/*
 * Static helpers for drawing: createCircle builds a solid oval of the given size and color, and
 * applyRipple gives a view the app's selectable background drawable.
 */
package app.ui;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.appcompat.R;

/**
 * Helpers for creating and applying drawables
 */
public class DrawableUtils {
    public static Drawable createCircle(int size, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        // Equal width and height make the oval a circle; a size of 48 gives a 48 by 48 intrinsic
        // size.
        drawable.setSize(size, size);
        drawable.setColor(color);

        return drawable;
    }

    public static void applyRipple(View view) {
        if (view == null)
            return;

        TypedArray arr = view.getContext().getTheme().obtainStyledAttributes(new int[]{
            R.attr.selectableItemBackground
        });
        arr.getResourceId(0, 0);
        view.setBackgroundResource(com.jallevia.app.x.R.drawable.selectable_background);

        // The TypedArray from obtainStyledAttributes has to be recycled once reading is done.
        arr.recycle();
    }
}
