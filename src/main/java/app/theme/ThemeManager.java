/*
 * Keeps one shared colour theme (XTheme) and skin module (XThemeModule) for the app and paints
 * views with the theme's colours. loadThemeFromFile fills both: it reads the serialized theme from
 * a private file, else takes the first theme in a bundled JSON asset list, else makes a new
 * XTheme, then fetches the module named by the theme's selected id. saveState and restoreState
 * carry both objects through a Bundle as parcelables. setTheme and setThemeModule write the theme
 * back to the file on a background thread. The helpers that read colours from the theme need
 * loadThemeFromFile or restoreState to have set it first.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import app.http.JsonHttp;
import provider.ThemeModuleProvider;
import com.jallevia.app.x.R;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.view.LineView;
import com.jallevia.app.x.view.SecondaryTextView;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * One eagerly created instance, reached through getInstance; the private constructor stops any
 * other instance being made.
 */
public class ThemeManager {
    /**
     * The current colour theme; it also stores the selected module's id, so writing it to the file
     * saves the skin choice too.
     */
    private XTheme theme;
    /**
     * The skin module whose id the theme records as selected; it is looked up from that id in
     * loadThemeFromFile.
     */
    private XThemeModule themeModule;
    private static final ThemeManager instance = new ThemeManager();

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        return instance;
    }

    /**
     * Returns the first theme in the bundled list, or null when the asset is missing, unreadable
     * or empty.
     */
    private XTheme loadDefaultTheme(final Context context) {
        final XTheme[] themes = loadThemes(context);
        if (themes != null && themes.length > 0) {
            return themes[0];
        }
        return null;
    }

    /**
     * Only a ripple background changes: its colour becomes R.color.ripple_color with alpha set to
     * 179 of 255, whatever that resource's own alpha is. Other background types are left as they
     * are.
     */
    private void applyRippleTint(final View v) {
        final Drawable background = v.getBackground();
        if (background instanceof RippleDrawable) {
            ((RippleDrawable) background).setColor(ColorStateList.valueOf(ColorUtils.setAlphaComponent(ContextCompat.getColor(v.getContext(), R.color.ripple_color), 179)));
        }
    }

    /**
     * Serializes the theme into the private file "c_theme", replacing its earlier contents.
     * Returns true only when the write and flush succeed, and false for a null theme or an
     * IOException. saveThemeAsync calls it off the main thread.
     */
    private boolean writeThemeFile(final Context context) {
        if (theme == null) {
            return false;
        }
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            fileOutputStream = context.openFileOutput("c_theme", Context.MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(theme);
            // Flushing pushes the object stream's buffered bytes into the file stream before
            // success is reported; the finally block then closes the stream.
            objectOutputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the object stream also closes the file stream it wraps; without it the file
            // stream is closed alone.
            Closeable stream = objectOutputStream != null ? objectOutputStream : fileOutputStream;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Null arrays and null elements are skipped; only views that have a ripple background get the
     * ripple colour.
     */
    public void applyRippleToViews(final View... views) {
        if (views != null && views.length > 0) {
            for (final View v : views) {
                if (v != null && v.getBackground() instanceof RippleDrawable) {
                    applyRippleTint(v);
                }
            }
        }
    }

    /**
     * Uses the accent colour, so a ProgressBar gets accent progress and a faded accent track
     * through tintBackground.
     */
    public void tintPrimaryBackground(final View... views) {
        tintBackground(theme.getAccentColor(), views);

    }

    public void tintIcons(final View... views) {
        tintIconViews(theme.getPrimaryIconColor(), views);
    }

    public void setBackgroundColor(final int color, final View... views) {
        if (views != null && views.length > 0) {
            for (final View v : views) {
                if (v != null) {
                    v.setBackgroundColor(color);
                    if (v.getBackground() instanceof RippleDrawable) {
                        applyRippleTint(v);
                    }
                }
            }
        }
    }

    /**
     * On each view the ripple colour is set first. An ImageView then gets its image tinted. Any
     * other view has its whole background drawable tinted, and that tint also covers a ripple
     * background.
     */
    public void tintIconViews(final int color, final View... views) {
        if (views == null || views.length == 0) {
            return;
        }
        for (final View v : views) {
            if (v == null) {
                continue;
            }
            if (v.getBackground() instanceof RippleDrawable) {
                applyRippleTint(v);
            }
            if (v instanceof ImageView) {
                ((ImageView) v).setImageTintList(ColorStateList.valueOf(color));
                // Skipping ahead leaves an ImageView's background untinted.
                continue;
            }

            if (v.getBackground() != null) {
                v.getBackground().setTint(color);
            }
        }
    }

    /**
     * primary picks the theme's primary icon colour and false picks the secondary icon colour, for
     * every compound drawable of each view.
     */
    public void tintTextDrawables(final boolean primary, final TextView... textViews) {
        if (textViews == null || textViews.length == 0) {
            return;
        }
        for (final TextView textView : textViews) {
            if (textView == null) {
                continue;
            }
            final int color = primary ? theme.getPrimaryIconColor() : theme.getSecondaryIconColor();
            // Uses the relative order start, top, end, bottom, so the tint applies however the
            // layout direction resolves. A slot set as left or right is empty there and is taken
            // from the same place in the left, top, right, bottom order. Empty slots are skipped.
            final Drawable[] drawables = textView.getCompoundDrawablesRelative();
            final Drawable[] absolute = textView.getCompoundDrawables();
            for (int i = 0; i < drawables.length; i++) {
                final Drawable d = drawables[i] != null ? drawables[i] : absolute[i];
                if (d != null) {
                    d.setTint(color);
                }
            }
        }
    }

    /**
     * Tints with the secondary icon colour.
     */
    public void tintTextDrawablesDefault(final TextView... textViews) {
        tintTextDrawables(false, textViews);
    }

    public void setTextColors(final int color, final int hintAlpha, final TextView... textViews) {
        if (textViews != null && textViews.length > 0) {
            for (final TextView textView : textViews) {
                if (textView != null) {
                    textView.setTextColor(color);
                    // The hint always gets the text colour with alpha 40 of 255, so it shows as a
                    // faint version of the text.
                    textView.setHintTextColor(ColorUtils.setAlphaComponent(color, 40));
                    if (textView.getBackground() instanceof RippleDrawable) {
                        applyRippleTint(textView);
                    }
                }
            }
        }
    }

    public void setTextColor(final int color, final TextView... textViews) {
        setTextColors(color, -1, textViews);
    }

    /**
     * Walks the direct children in order; the first type that matches decides the styling, and
     * continue stops any later checks. CheckBox is a TextView subclass, so it must be checked
     * before the TextView branch, or it would get a text colour instead of an accent button tint.
     * Nested groups are handled by recursion, and the group passed in is not styled itself.
     */
    public void tintViewGroup(final ViewGroup viewGroup) {
        if (viewGroup == null) {
            return;
        }
        final int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = viewGroup.getChildAt(i);
            if (child instanceof CheckBox) {
                ((CheckBox) child).setButtonTintList(ColorStateList.valueOf(getTheme().getAccentColor()));
                continue;
            }

            if (child instanceof LineView) {
                child.setBackgroundColor(theme.getDividerColor());
                continue;
            }

            if (child instanceof TextView) {
                if (child instanceof PrimaryTextView) {
                    getInstance().setTextColor(theme.getAccentColor(), (TextView) child);
                } else if (child instanceof SecondaryTextView) {
                    getInstance().setTextColor(theme.getSecondaryTextColor(), (TextView) child);
                } else {
                    // Plain text views get the colour meant for text on the primary colour, their
                    // drawables get the primary icon colour, and a CheckedTextView's check mark
                    // gets the accent colour.
                    getInstance().setTextColor(theme.getTextUsedWithPrimaryColor(), (TextView) child);
                    getInstance().tintTextDrawables(true, (TextView) child);
                    if (child instanceof CheckedTextView) {
                        ((CheckedTextView) child).setCheckMarkTintList(ColorStateList.valueOf(theme.getAccentColor()));
                    }
                }
                continue;
            }

            if (child instanceof ImageView) {
                // Image views are tinted with the primary icon colour.
                getInstance().tintIcons(child);
                continue;
            }

            if (child instanceof ProgressBar) {
                getInstance().tintPrimaryBackground(child);
                continue;
            }

            if (child instanceof ViewGroup) {
                tintViewGroup((ViewGroup) child);
                continue;
            }
        }
    }

    /**
     * A ProgressBar keeps the colour's RGB for its track but forces the alpha to 0x50, so
     * 0xFF3366CC gives progress 0xFF3366CC and track 0x503366CC. Any other view gets a background
     * tint list, and a ripple background then has its ripple colour reset.
     */
    public void tintBackground(final int color, final View... views) {
        if (views != null && views.length > 0) {
            for (final View v : views) {
                if (v != null) {
                    if (v instanceof ProgressBar) {
                        final ProgressBar progressBar = (ProgressBar) v;
                        progressBar.setProgressTintList(ColorStateList.valueOf(color));
                        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(((0xFFFFFF & color) | 0x50000000)));
                    } else {
                        v.setBackgroundTintList(ColorStateList.valueOf(color));
                        if (v.getBackground() instanceof RippleDrawable) {
                            applyRippleTint(v);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores both objects under the keys that restoreState reads back.
     */
    public void saveState(final Bundle outState) {
        outState.putParcelable("x_theme", theme);
        outState.putParcelable("x_theme_bundle", themeModule);
    }

    /**
     * Returns -1 when no theme is loaded.
     */
    public int getSelectedModuleId() {
        if (theme != null) {
            return theme.getSelectedModule();
        }
        return -1;
    }

    public XTheme getTheme() {
        return theme;
    }

    public XThemeModule getThemeModule() {
        return themeModule;
    }

    /**
     * Parses the asset "theme/b_themes" as a JSON array of themes with JsonHttp. Returns null if
     * opening or reading throws an IOException, and the stream is closed in every case.
     */
    public XTheme[] loadThemes(final Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("theme/b_themes");
            return JsonHttp.parse(inputStream, XTheme[].class);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @WorkerThread
    public void loadThemeFromFile(final Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.openFileInput("c_theme");
            // If the file is missing or unreadable, the exception is caught and theme keeps its
            // earlier value, so the fallback below runs only when that value is null.
            theme = (XTheme) new ObjectInputStream(inputStream).readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (theme == null) {
            theme = loadDefaultTheme(context);
            // Writing the default theme lets later calls read it straight from the file.
            writeThemeFile(context);
        }
        if (theme == null) {
            // The last fallback makes sure theme is non-null before the module lookup below reads
            // its selected id.
            theme = new XTheme();
        }
        themeModule = ThemeModuleProvider.getInstance().getModule(context, theme.getSelectedModule());
        themeModule.loadSetting(context);
    }

    /**
     * Returns at once; the file write runs on AsyncTask's thread pool, and its boolean result is
     * not used.
     */
    public void saveThemeAsync(final Context context) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return writeThemeFile(context);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null bundle leaves the current theme and module unchanged; otherwise both fields are
     * replaced with what saveState stored.
     */
    public void restoreState(final Context context, final Bundle savedBundle) {
        Log.d("XThemeManager", "restore() called with: context = [" + context + "], savedBundle = [" + savedBundle + "]");
        if (savedBundle == null) {
            return;
        }
        theme = (XTheme) savedBundle.getParcelable("x_theme");
        themeModule = (XThemeModule) savedBundle.getParcelable("x_theme_bundle");
    }

    public void setTheme(final Context context, final XTheme theme) {
        // A null theme, or one equal to the current theme, causes no change and no file write.
        if (theme != null && !theme.equals(this.theme)) {
            // The colour theme keeps the selected skin, so the saved file brings it back.
            if (themeModule != null) {
                theme.setSelectedModule(themeModule.getId());
            }
            this.theme = theme;
            saveThemeAsync(context);
        }
    }

    /**
     * Records the new module's id in the current theme and saves it, so the next loadThemeFromFile
     * picks that module; theme must already be set. A null module, or one equal to the current
     * module, changes nothing.
     */
    public void setThemeModule(final Context context, final XThemeModule themeModule) {
        if (themeModule == null) {
            return;
        }
        if (!themeModule.equals(this.themeModule)) {
            this.themeModule = themeModule;
            theme.setSelectedModule(themeModule.getId());
            saveThemeAsync(context);
        }
    }
}
