/*
 * Process-wide singleton mapping integer keys to Typefaces loaded from app assets. load fills keys
 * 1 and 10 the first time only, and getTypeface returns null before that or for any other key.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Class for caching the Typeface of custom fonts
 */
public class FontCache {
    static class FontEntry {
        String path;
        Typeface typeface;

        public FontEntry(Context context, String path) {
            this.path = path;
            // The asset is read here, so each typeface is created at load time rather than on
            // first lookup.
            typeface = Typeface.createFromAsset(context.getAssets(), path);
        }
    }

    private SparseArray<FontEntry> typefaces = new SparseArray<>();
    /**
     * Guards load so later calls do not create the typefaces again.
     */
    private boolean loaded;
    private static FontCache instance = new FontCache();

    private FontCache() { }

    public static FontCache getInstance() {
        return instance;
    }

    public Typeface getTypeface(int font) {
        FontEntry entry = typefaces.get(font);
        return (entry != null) ? entry.typeface : null;
    }

    public void load(Context context) {
        if (!loaded) {
            typefaces.put(1, new FontEntry(context, "font/Roboto-Light.ttf"));
            typefaces.put(10, new FontEntry(context, "font/OpenSans-Light.ttf"));

            loaded = true;
        }
    }
}
