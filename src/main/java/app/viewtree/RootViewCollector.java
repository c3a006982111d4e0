/*
 * Gathers the distinct root views of tracked views that pass ViewUtils.isShown, ordered by
 * elevation from lowest to highest, and passes each one to the visitor. Descent below each root is
 * left to the walker given at construction, which the visitor receives as its source. The roots
 * come from the tracker rather than from the parent argument, so every walk starts from the
 * current set of roots. When no tracker instance exists, nothing is visited.
 */
package app.viewtree;

import android.view.View;

import androidx.annotation.NonNull;

import tracking.TrackedView;

import tracker.ViewTracker;

import viewutil.JsonBounds;
import viewutil.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONObject;

public class RootViewCollector implements ViewTreeSource {

    private final ViewTreeSource walker;

    public RootViewCollector(ViewTreeSource walker) {
        this.walker = walker;
    }

    @Override
    public JSONObject getBounds(View view) {

        // Every view, including null, gets all-zero bounds here.
        return JsonBounds.create(0, 0, 0, 0);
    }

    @NonNull
    ArrayList<View> collectRootViews() {
        ArrayList<View> sorted = new ArrayList<>();

        ViewTracker tracker = ViewTracker.getInstance();
        if (tracker != null) {
            Collection<TrackedView> views = tracker.getTrackedViews();
            // Identity keys make two tracked views that share one root view count once, whatever
            // that view's equals does.
            Map<View, View> seen = new IdentityHashMap<>(views.size() * 2 + 3);

            for (TrackedView trackedView : views) {
                View view = trackedView.getView();
                if (view != null && ViewUtils.isShown(view)) {
                    View root = view.getRootView();

                    if (root != null && !seen.containsKey(root)) {
                        seen.put(root, root);

                        float z = ViewUtils.getElevation(root);

                        // keep the list ordered by elevation, lowest first
                        int insertPos = sorted.size();
                        while (insertPos > 0) {
                            float lowerZ = ViewUtils.getElevation(sorted.get(insertPos - 1));
                            if (lowerZ > z) {
                                insertPos--;
                            } else {
                                break;
                            }
                        }

                        sorted.add(insertPos, root);
                    }
                }
            }
        }
        return sorted;
    }

    @Override
    public void walk(View parent,
                     JSONObject parentBounds,
                     ViewTreeSource.ViewVisitor visitor,
                     boolean includeZOrder,
                     boolean includeHidden) {

        // The roots always come back elevation-sorted, so includeZOrder does not change the order
        // here.
        ArrayList<View> rootViews = collectRootViews();

        for (View view : rootViews) {
            visitor.visit(view, walker, parentBounds, includeHidden);
        }
    }
}
