package app.theme;

/**
 * Marks a text view that ThemeManager.tintViewGroup paints with the accent colour.
 */
public interface PrimaryTextView {
}
