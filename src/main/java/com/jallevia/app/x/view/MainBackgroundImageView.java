/*
 * An ImageView that carries a sweep colour array and a last colour set by its owner, and hands
 * both to an OnNewImageSetListener every time an image is set. Bitmap images pass the bitmap
 * itself; resource images pass null. Subclasses such as CircleProgressImageView reach this
 * notification through super.setImageBitmap.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MainBackgroundImageView extends ImageView {

    private OnNewImageSetListener onNewImageSetListener;
    private int[] sweepColors;
    private int lastColor;

    public MainBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getLastColor() {
        return lastColor;
    }

    public OnNewImageSetListener getOnNewImageSetListener() {
        return onNewImageSetListener;
    }

    public int[] getSweepColors() {
        return sweepColors;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (onNewImageSetListener != null) {
            // The listener runs after ImageView has taken the bitmap, and receives the stored
            // colour values as they stand at that moment.
            onNewImageSetListener.onNewImageSet(bm, sweepColors, lastColor);
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (onNewImageSetListener != null) {
            // No bitmap is passed for a resource, so the listener gets null here.
            onNewImageSetListener.onNewImageSet(null, sweepColors, lastColor);
        }
    }

    public void setLastColor(int color) {
        this.lastColor = color;
    }

    public void setOnNewImageSetListener(OnNewImageSetListener mOnNewImageSetListener) {
        this.onNewImageSetListener = mOnNewImageSetListener;
    }

    public void setSweepColors(int[] sweepColors) {
        this.sweepColors = sweepColors;
    }

    public interface OnNewImageSetListener {
        void onNewImageSet(Bitmap newBitmap, int[] sweepColors, int lastColor);
    }
}
