package app.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The entry animation of a list: its items fade in one after the other when it is first laid out.
 * Type 0 is the only type.
 */
public final class ListAnimationHelper {
    private ListAnimationHelper() {
    }

    public static void setup(RecyclerView recyclerView, int type) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(200);
        LayoutAnimationController controller = new LayoutAnimationController(animation, 0.15f);
        recyclerView.setLayoutAnimation(controller);
    }
}
