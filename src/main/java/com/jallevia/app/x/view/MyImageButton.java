/*
 * An ImageButton subclass that adds nothing beyond the constructor used for XML inflation.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MyImageButton extends ImageButton {
    public MyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
