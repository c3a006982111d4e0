/*
 * An ImageView that implements ImageDisplayable by passing a bitmap or a resource id straight to
 * the standard setters. Setting a non-null bitmap clears any tint.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.image.ImageDisplayable;

public class MyImageView extends ImageView implements ImageDisplayable {
    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Clears the tint so a real bitmap shows in its own colours; a null bitmap leaves the tint
        // as it was.
        if (bm != null) {
            setImageTintList(null);
        }
    }


    @Override
    public void setImageDisplayable(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageDisplayable(int resId) {
        setImageResource(resId);
    }
}
