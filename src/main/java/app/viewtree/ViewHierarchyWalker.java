/*
 * Visits the direct children of a ViewGroup and passes itself as the source, so the visitor can
 * call walk again to go deeper. Children go either in index order or grouped by ascending Z. A
 * parent that is not a ViewGroup ends the descent. getBounds reports a view's on-screen top-left
 * corner with its width and height.
 */
package app.viewtree;

import android.annotation.TargetApi;
import android.view.View;
import android.view.ViewGroup;

import viewutil.JsonBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ViewHierarchyWalker implements ViewTreeSource {

    /**
     * Every getBounds call reuses this array. Its values are copied into the bounds object before
     * the method returns, so the next call overwrites them.
     */
    private final int[] location = new int[2];

    private void walkChildren(ViewGroup parent, JSONObject parentBounds, ViewVisitor visitor, boolean includeHidden) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            visitor.visit(parent.getChildAt(i), this, parentBounds, includeHidden);
        }
    }

    @TargetApi(21)
    private void walkByZ(final ViewGroup parent, JSONObject parentBounds, ViewVisitor visitor, boolean includeHidden) {
        Map<Float, ArrayList<View>> views = new HashMap<>();
        for (int i = 0, count = parent.getChildCount(); i < count; ++i) {
            View nextChild = parent.getChildAt(i);
            ArrayList<View> byZ = views.get(nextChild.getZ());
            if (byZ == null) {
                byZ = new ArrayList<>();
                views.put(nextChild.getZ(), byZ);
            }
            byZ.add(nextChild);
        }

        ArrayList<Float> zList = new ArrayList<>(views.keySet());
        Collections.sort(zList);
        for (float z : zList) {
            ArrayList<View> currViews = views.get(z);
            for (View view : currViews) {
                visitor.visit(view, this, parentBounds, includeHidden);
            }
        }
    }


    @Override
    public JSONObject getBounds(View view) {
        // A null view gets all-zero bounds instead of being measured.
        if (view == null) {
            return JsonBounds.create(0, 0, 0, 0);
        }

        int w = view.getWidth();
        int h = view.getHeight();
        // Fills location with the view's x and y in screen coordinates.
        view.getLocationOnScreen(location);

        JSONObject bounds = JsonBounds.create(location[0], location[1], w, h);

        return bounds;
    }

    @Override
    public void walk(View parent,
                     JSONObject parentBounds,
                     ViewVisitor visitor,
                     boolean useZOrder,
                     final boolean showHidden) {
        // Leaf views have no children, so the walk returns without visiting anything.
        if (!(parent instanceof ViewGroup)) return;
        ViewGroup parentGroup = (ViewGroup) parent;
        if (useZOrder) {
            walkByZ(parentGroup, parentBounds, visitor, showHidden);

        } else {
            walkChildren(parentGroup, parentBounds, visitor, showHidden);
        }
    }

}
