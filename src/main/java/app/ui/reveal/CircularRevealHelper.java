/*
 * Builds a circular reveal for a BaseDialogFragment by pairing an animation of its RevealInfo
 * property with the platform circular reveal, both running at once. The reveal starts from the
 * fragment's current radius and ends at the target radius. The separate listener passes animation
 * start and end on to the fragment's hooks.
 */
package app.ui.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.annotation.NonNull;

public final class CircularRevealHelper {

    public CircularRevealHelper() {
    }

    @NonNull
    public static Animator createRevealAnimator(
        @NonNull final BaseDialogFragment rhDialogFragment, float centerX,
        float centerY, float radius) {
        // With a single end value, ObjectAnimator takes its start value from the property, so the
        // fragment's RevealInfo moves toward the target center and radius.
        Animator array = ObjectAnimator.ofObject(rhDialogFragment, BaseDialogFragment.RevealProperty.INSTANCE, BaseDialogFragment.RevealEvaluator.INSTANCE, new BaseDialogFragment.RevealInfo[]{new BaseDialogFragment.RevealInfo(centerX, centerY, radius)});
        BaseDialogFragment.RevealInfo revealInfo = rhDialogFragment.getRevealInfo();
        if (revealInfo == null) {
            throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
        } else {
            // For example, a current radius of 0 and a target of 300 grow the circle from 0 to
            // 300. A center of 12.7 is cut to 12 by the int casts.
            float startRadius = revealInfo.radius;
            Animator circleReveal = ViewAnimationUtils.createCircularReveal((View) rhDialogFragment, (int) centerX, (int) centerY, startRadius, radius);

            AnimatorSet animatorSet = new AnimatorSet();

            // Both animators share the set's timing, so any duration set on the returned animator
            // applies to both.
            animatorSet.playTogether(array, circleReveal);

            return animatorSet;
        }
    }

    @NonNull
    public static Animator.AnimatorListener createRevealListener(@NonNull final BaseDialogFragment rhDialogFragment) {
        // A cancelled animation still reaches onAnimationEnd, so onRevealEnd also runs after a
        // cancel.
        return new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                rhDialogFragment.onRevealStart();
            }

            public void onAnimationEnd(Animator animation) {
                rhDialogFragment.onRevealEnd();
            }
        };
    }
}
