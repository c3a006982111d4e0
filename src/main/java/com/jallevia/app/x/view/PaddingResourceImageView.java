/*
 * A MyImageView that adds padding for resource images and drops it for bitmaps.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.jallevia.app.x.R;

public class PaddingResourceImageView extends MyImageView {
    public PaddingResourceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm != null) {
            setImageTintList(null);
        }
    }

    @Override
    public void setImageDisplayable(Bitmap bitmap) {
        // Bitmaps get no padding, clearing any padding left by a previous resource image.
        setPadding(0, 0, 0, 0);
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageDisplayable(int resId) {
        // The dimension is cast to int before doubling: a dimension of 4.5 px gives 4, so 8 px of
        // padding on every side.
        int padding = (int) getResources().getDimension(R.dimen.image_padding) * 2;
        setPadding(padding, padding, padding, padding);
        setImageResource(resId);
    }
}
