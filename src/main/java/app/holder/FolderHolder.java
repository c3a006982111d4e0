/*
 * Row holder for a folder tree with selection checkboxes. bind reads a FolderItem and sets the
 * checkbox, the name's underline, the label (path at depth 0, name below it), the loading spinner
 * and expand arrow, then indents the row by depth. Clicks on the row or the checkbox both go
 * through AppViewHolder.onClick, so the listener tells them apart by the view it receives.
 * updateIndicators must run before updateArrow, because updateArrow skips an arrow that is not
 * visible.
 */
package app.holder;

import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.extra.FolderItem;
import com.jallevia.app.x.theme.XTheme;

import app.theme.ThemeManager;
import model.ListItem;

public class FolderHolder extends AppViewHolder {
    private TextView nameView;
    private ImageView arrowView;
    private CheckBox checkBox;
    private ProgressBar progressView;

    public FolderHolder(HolderClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }

    /**
     * Left padding grows linearly with depth: with a 16px dimension, depth 2 gives 32px. Top,
     * right and bottom padding are always reset to 0.
     */
    private void setIndent(int depth) {
        int padding = depth * itemView.getResources().getDimensionPixelOffset(R.dimen.f);
        itemView.setPadding(padding, 0, 0, 0);
    }

    private void updateArrow(boolean expanded) {
        // A hidden arrow (loading or not expandable) keeps its old rotation; it is set again on a
        // later bind once it is visible.
        if (arrowView.getVisibility() != View.VISIBLE) {
            return;
        }
        // 90 degrees marks an expanded folder, 0 a collapsed one.
        if (expanded) {
            Log.e("rrr", ((FolderItem) getItem()).getName() + ": " + arrowView.getRotation());
            arrowView.setRotation(90);
        } else {
            arrowView.getRotation();
            arrowView.setRotation(0);
        }
    }

    /**
     * While loading, the spinner shows and the arrow hides; otherwise the arrow shows only for
     * expandable folders.
     */
    private void updateIndicators(FolderItem folder) {
        setViewVisible(progressView, folder.isLoading());
        setViewVisible(arrowView, !folder.isLoading() && folder.isExpandable());
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);

        if (theme == null) {
            return;
        }

        // The whole row is tinted through a cast to ViewGroup, so the row layout's root must be a
        // ViewGroup or the cast throws.
        ThemeManager.getInstance().tintViewGroup((ViewGroup) itemView);
    }

    @Override
    protected void initViews() {
        super.initViews();
        nameView = (TextView) findViewById(R.id.b2);
        arrowView = (ImageView) findViewById(R.id.l0);
        progressView = (ProgressBar) findViewById(R.id.f1);
        checkBox = (CheckBox) findViewById(R.id.c);

        itemView.setOnClickListener(this);
        checkBox.setOnClickListener(this);
    }

    /**
     * INVISIBLE rather than GONE keeps the view's space, so the name and checkbox do not shift
     * when the spinner or arrow toggles.
     */
    public void setViewVisible(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void bind(ListItem item) {
        super.bind(item);
        if (item instanceof FolderItem) {
            FolderItem folder = (FolderItem) item;
            boolean checked = folder.isAllSelected();

            checkBox.setChecked(checked);

            // Underlined only when the folder is checked, or some of its sub-folders are, and it has
            // sub-folders.
            if (checked ? true : folder.isPartiallySelected()) {
                // Each branch edits only the underline bit and keeps the other paint flags;
                // clearing it in the other cases removes an underline left over from a recycled
                // row.
                if (folder.isExpandable()) {
                    nameView.setPaintFlags(nameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    nameView.setPaintFlags(nameView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
            } else {
                nameView.setPaintFlags(nameView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }

            // Top-level folders show their path instead of their name
            if (folder.getDepth() == 0) {
                nameView.setText(folder.getPath());
            } else {
                nameView.setText(folder.getName());
            }

            // Visibility is updated first so updateArrow sees the arrow's new state for this
            // folder.
            updateIndicators(folder);
            updateArrow(folder.isExpanded());
            setIndent(folder.getDepth());
        }
    }
}
