/*
 * A plain View subclass with only the XML-inflation constructor and no behaviour of its own.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LineView extends View {
    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
