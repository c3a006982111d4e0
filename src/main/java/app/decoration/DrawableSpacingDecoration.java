/*
 * Reserves a bottom gap of spacing pixels under each list item except the last, and paints the
 * drawable across the list's padded width inside that gap. getItemOffsets makes the room; onDraw
 * fills it before the items are drawn.
 */
package app.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a gap of the given height below every list item but the last, and draws the drawable in it
 * as a divider.
 */
public class DrawableSpacingDecoration extends RecyclerView.ItemDecoration {
    private final Drawable drawable;
    private final int spacing;

    public DrawableSpacingDecoration(Drawable drawable, int spacing) {
        this.drawable = drawable;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position and the last item get no gap; with 5 items, positions 0
        // to 3 get spacing below them.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, spacing);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = parent.getChildCount();
        // Counts laid-out children, not adapter positions, so a divider is drawn below each
        // visible child except the last one on screen.
        for (int i = 0; i < count - 1; i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            drawable.setBounds(left, top, right, top + spacing);
            drawable.draw(c);
        }
    }
}
