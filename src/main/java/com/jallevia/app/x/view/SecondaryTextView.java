/*
 * A MyTextView that also implements SecondaryText and adds nothing beyond its constructor.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.util.AttributeSet;

import theme.SecondaryText;

public class SecondaryTextView extends MyTextView implements SecondaryText {
    public SecondaryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
