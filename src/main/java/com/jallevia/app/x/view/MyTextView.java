/*
 * A TextView that sets its font from FontCache by the current theme module. Both constructors run
 * applyTypeface after super, so the font chosen here replaces the typeface super set up. Theme id
 * 1 maps to font 1, and ids 100 and 200 map to font 10.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jallevia.app.x.theme.module.XThemeModule;

import app.ui.FontCache;
import app.theme.ThemeManager;

public class MyTextView extends TextView {
    public MyTextView(Context context) {
        super(context);

        applyTypeface();
    }

    private void applyTypeface() {
        Typeface curTF = getTypeface();
        XThemeModule themeModule = ThemeManager.getInstance().getThemeModule();
        // Falls back to font 1 when there is no typeface or no theme module yet; the null check
        // keeps getId from running on a missing module.
        if (curTF == null || themeModule == null) {
            setTypeface(FontCache.getInstance().getTypeface(1));
            return;
        }

        // theme module ids: 1 default, 100 style, 200 young
        switch (themeModule.getId()) {
            case 1:
                setTypeface(FontCache.getInstance().getTypeface(1));
                break;
            case 100:
                setTypeface(FontCache.getInstance().getTypeface(10));
                break;
            case 200:
                setTypeface(FontCache.getInstance().getTypeface(10));
                break;
        }
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyTypeface();
    }
}
