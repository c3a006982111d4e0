/*
 * A CheckedTextView that picks a font from FontCache by the current theme module once, in its
 * constructor.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import app.ui.FontCache;
import app.theme.ThemeManager;

public class MyCheckedTextView extends CheckedTextView {
    public MyCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    private void applyTypeface() {
        // Without any typeface, font 1 is used regardless of theme. Theme ids other than 1 and 100
        // leave the typeface unchanged.
        if (getTypeface() == null) {
            setTypeface(FontCache.getInstance().getTypeface(1));
            return;
        }

        // theme module ids: 1 default, 100 style
        switch (ThemeManager.getInstance().getThemeModule().getId()) {
            case 1:
                setTypeface(FontCache.getInstance().getTypeface(1));
                break;
            case 100:
                setTypeface(FontCache.getInstance().getTypeface(10));
                break;
        }
    }
}
