/*
 * A FrameLayout that paints one drawable, read from the insetForeground attribute, over the strips
 * along its edges that the system window insets cover. A window-insets listener set in the
 * constructor stores the insets in systemInsets. It then turns drawing on only when insets and a
 * drawable both exist, schedules a redraw and consumes the insets. draw paints the normal content
 * first and the four inset strips on top. Attach and detach connect the drawable's callback to
 * this view and disconnect it again.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.R;

public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Null until the first insets dispatch reaches the listener, and while it is null draw paints
     * no strips.
     */
    Rect systemInsets;

    /**
     * Reused for every strip in draw, so no Rect is allocated per frame.
     */
    private Rect bounds = new Rect();
    private Drawable statusBarScrim;

    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The insets the listener stored, drawn with the drawable read from the attributes.
        Rect insets = systemInsets;
        if (insets != null && statusBarScrim != null) {
            // Saved so that restoreToCount undoes the translation below.
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips at the visible edges instead of
            // moving them with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Draw top scrim
            bounds.set(0, 0, width, insets.top);
            statusBarScrim.setBounds(bounds);
            statusBarScrim.draw(canvas);

            // Draw bottom scrim
            bounds.set(0, height - insets.bottom, width, height);
            statusBarScrim.setBounds(bounds);
            statusBarScrim.draw(canvas);

            // Draw left scrim insets
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            statusBarScrim.setBounds(bounds);
            statusBarScrim.draw(canvas);

            // Draw right scrim insets
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            statusBarScrim.setBounds(bounds);
            statusBarScrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (statusBarScrim != null) {
            // With this view as its callback, invalidateSelf on the drawable requests a redraw of
            // this view.
            statusBarScrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (statusBarScrim != null) {
            // Clearing the callback on detach stops the drawable from referring to a view that is
            // no longer in a window.
            statusBarScrim.setCallback(null);
        }
    }

    public ScrimInsetsFrameLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Default style used when neither the attributes nor the theme's defStyleAttr supply
        // insetForeground.
        int defStyleRes = R.style.Widget_Design_ScrimInsetsFrameLayout;
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyleAttr, defStyleRes);
        statusBarScrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing starts off, and the insets listener enables it once insets are known.
        setWillNotDraw(true);

        ViewCompat.setOnApplyWindowInsetsListener(
                this,
                new androidx.core.view.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v,
                                                                  @NonNull WindowInsetsCompat insets) {
                        // The Rect is allocated on the first dispatch and overwritten on each
                        // later one.
                        if (systemInsets == null) {
                            systemInsets = new Rect();
                        }
                        systemInsets.set(
                                insets.getSystemWindowInsetLeft(),
                                insets.getSystemWindowInsetTop(),
                                insets.getSystemWindowInsetRight(),
                                insets.getSystemWindowInsetBottom());
                        // Skip drawing when there are no system window insets or no foreground.
                        setWillNotDraw(!insets.hasSystemWindowInsets() || statusBarScrim == null);
                        // Redraws on the next animation frame so the updated strips appear.
                        ViewCompat.postInvalidateOnAnimation(ScrimInsetsFrameLayout.this);
                        // Consumed insets are not passed on by the view group to its children.
                        return insets.consumeSystemWindowInsets();
                    }
                });
    }
}
