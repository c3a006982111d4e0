/*
 * A MyTextView, with its theme-dependent font, that also implements PrimaryTextView without adding
 * any members.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.util.AttributeSet;

import app.theme.PrimaryTextView;

public class AccentTextView extends MyTextView implements PrimaryTextView {
    public AccentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
