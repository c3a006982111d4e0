/*
 * Lets the loaders show either a decoded bitmap or a resource on any target.
 */
package app.image;

import android.graphics.Bitmap;

public interface ImageDisplayable {
    public void setImageDisplayable(Bitmap bitmap);
    public void setImageDisplayable(int resId);
}
