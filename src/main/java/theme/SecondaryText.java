package theme;

/**
 * Marks a text view that ThemeManager.tintViewGroup paints with the secondary text colour.
 */
public interface SecondaryText {
}
