/*
 * A LinearLayout that shows its enabled state through alpha: full opacity when enabled and 0.65
 * when disabled.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {
    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Each call overwrites alpha, so an alpha set elsewhere is lost on the next setEnabled.
        if (enabled) {
            setAlpha(1.0f);
        } else {
            setAlpha(0.65f);
        }
    }
}
