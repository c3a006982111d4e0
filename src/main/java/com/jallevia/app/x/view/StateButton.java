/*
 * An image button that steps through a list of states, each made of a stateId and a label whose
 * parsed integer serves as the image resource. Touches shrink the button and restore it. A release
 * within 800 ms counts as a click, which advances to the next state with wraparound unless the
 * click listener claims it. State changes go either straight through setState or through
 * setStateWithAnim, which fades and spins the button for mDuration milliseconds and swaps the
 * image halfway. Both paths share mCurrentSelectedIndex, mIsAnim and mReverseTime, and the
 * state-changed listener receives the new stateId when notify is set.
 */
package com.jallevia.app.x.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageButton;

import app.util.CommonUtils;

import com.jallevia.app.x.R;

import java.util.ArrayList;
import java.util.List;

@Keep
public class StateButton extends AppCompatImageButton implements View.OnTouchListener {
    /**
     * -1 means no state is selected, as after construction or clearAll.
     */
    private int mCurrentSelectedIndex = -1;
    private List<StateItem> mStateItems;
    private OnStateClickListener mClickListener;
    private OnStateChangedListener mStateChangedListener;
    private int mDuration;
    /**
     * True while a state animation runs, and onClick ignores clicks during that time.
     */
    private boolean mIsAnim = false;
    /**
     * Set once the animation passes its halfway point, which switches animViews from fading out to
     * fading in.
     */
    private boolean mReverseTime;
    private ValueAnimator mAnimator = null;
    private int mIndexWhenAnim = -1;

    public StateButton(Context context) {
        super(context);
        init();
    }

    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mStateItems = new ArrayList<>();
        // Default animation length, which setDuration can replace.
        mDuration = getContext().getResources().getInteger(R.integer.state_change_duration);
        // The button listens to its own touches and detects clicks itself in onTouch.
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                onTouchDown();
                // Returning true on down keeps the later events of the gesture coming to this
                // listener.
                return true;
            }

            case MotionEvent.ACTION_UP: {
                onTouchUp();
                // Only a press shorter than 800 ms counts as a click, and a longer hold just
                // restores the scale.
                if (ev.getEventTime() - ev.getDownTime() < 800) {
                    onClick(v);
                }
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture restores the scale but never clicks.
                onTouchUp();
                return false;
            }
        }
        return false;
    }

    private void onTouchDown() {
        // Uses the view's property animator to shrink to 80 percent over touch_scale_duration.
        animate().scaleX(0.8f).scaleY(0.8f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(getContext().getResources().getInteger(R.integer.touch_scale_duration));
    }

    private void onTouchUp() {
        animate().scaleX(1f).scaleY(1f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(getContext().getResources().getInteger(R.integer.touch_scale_duration));
    }

    private void onClick(View v) {
        // Clicks that arrive while a state animation runs are dropped.
        if (mIsAnim) {
            return;
        }

        if (CommonUtils.isNotEmpty(mStateItems)) {
            // A listener that returns true handles the click itself, and the state stays as it is.
            if (mClickListener == null || !mClickListener.onStateClick(v)) {
                nextState();
            }
        }
    }

    private boolean nextState() {
        // Wraps around: with three states, index 2 goes to 0, and -1 (nothing selected) also goes
        // to 0. Every call animates and notifies.
        setState((mCurrentSelectedIndex + 1) % mStateItems.size(), true, true);
        return true;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mStateChangedListener = listener;
    }

    public void setOnClickListener(OnStateClickListener listener) {
        mClickListener = listener;
    }

    public void addState(int stateId, String label) {
        if (mStateItems == null) {
            mStateItems = new ArrayList<>();
        }

        StateItem item = new StateItem(stateId, label);

        // Equality compares stateId only, so a second state with an existing id is ignored even if
        // its label differs.
        if (!mStateItems.contains(item)) {
            mStateItems.add(item);
        }
    }

    public void clearAll() {
        if (CommonUtils.isNotEmpty(mStateItems)) {
            mStateItems.clear();
        }

        // After clearing nothing is selected, so getCurrentState returns null.
        mCurrentSelectedIndex = -1;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setStateById(int stateId, boolean notify) {
        setStateById(stateId, true, notify);
    }

    public void setStateById(int stateId, boolean anim, boolean notify) {
        // -1 when no state has the id, and setState then ignores it as out of range.
        int stateIndex = findStateIndexById(stateId);

        if (anim) {
            setStateWithAnim(stateIndex, notify);
        } else {
            setState(stateIndex, notify);
        }
    }

    public void setState(int index, boolean anim, boolean notify) {
        if (anim) {
            setStateWithAnim(index, notify);
        } else {
            setState(index, notify);
        }
    }

    public void setState(int index, boolean notify) {
        if (!CommonUtils.isNotEmpty(mStateItems)) {
            return;
        }

        // Indexes outside 0..size-1 are ignored without any notice.
        if (index < 0 || index > (mStateItems.size() - 1)) {
            return;
        }

        // Selecting the current state again does nothing and sends no notification.
        if (mCurrentSelectedIndex == index) {
            return;
        }

        mCurrentSelectedIndex = index;

        StateItem stateItem = mStateItems.get(index);

        // The label is read as an integer image resource, and a result of 0 leaves the current
        // image in place.
        int imageRes = CommonUtils.parseInt(stateItem.label);
        if (imageRes != 0) {
            setImageResource(imageRes);
        }

        if (notify) {
            if (mStateChangedListener != null) {
                if (getCurrentState() != null) {
                    mStateChangedListener.onStateChanged(getCurrentState().stateId);
                }
            }
        }
    }

    private int findStateIndexById(int stateId) {
        int stateIndex = -1;

        if (!CommonUtils.isNotEmpty(mStateItems)) {
            return stateIndex;
        }

        for (int i = 0; i < mStateItems.size(); i++) {
            if (mStateItems.get(i).stateId == stateId) {
                stateIndex = i;
                break;
            }
        }

        return stateIndex;
    }

    private void setStateWithAnim(final int index, final boolean notify) {
        // The same-index shortcut applies only when no animation runs, so during an animation any
        // request restarts it.
        if (!mIsAnim) {
            if (mCurrentSelectedIndex == index) {
                return;
            }
        }

        mIndexWhenAnim = index;

        if (mAnimator != null) {
            if (mIsAnim) {
                // Cancelling fires the old run's end listener, which resets the flags and may
                // notify, so mIsAnim is set to true only afterwards.
                mAnimator.cancel();
                mAnimator.removeAllUpdateListeners();
            }
        }

        mIsAnim = true;
        // Runs from 0 to 2: the first half covers the fade-out and the first 180 degrees, and the
        // second half covers the fade-in and the rest of the turn.
        mAnimator = ValueAnimator.ofFloat(0.0f, 2.0f);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(mDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                animViews(index, value);
            }
        });
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Forces the final frame, at full alpha and 360 degrees, whatever the last update
                // was, then clears the animation state.
                animViews(index, 2.0f);

                mReverseTime = false;
                mIsAnim = false;
                mIndexWhenAnim = -1;

                // The listener hears of the change only here, at the end, because the halfway swap
                // passes notify as false.
                if (notify) {
                    if (mStateChangedListener != null) {
                        if (getCurrentState() != null) {
                            mStateChangedListener.onStateChanged(getCurrentState().stateId);
                        }
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mAnimator.start();
    }

    // Fades and rotates the button; the new state's image is applied halfway through.
    private void animViews(int index, float value) {
        // Before the swap, alpha is (1 - value) * 255, for example 255 at 0 and 0 at 1. After it,
        // alpha is (value - 1) * 255, for example 127 at 1.5 and 255 at 2. Results outside 0..255
        // are clamped below.
        int alpha = (int) ((mReverseTime ? (value - 1.0f) : (1.0f - value)) * 255);
        alpha = alpha < 0 ? 0 : alpha;
        alpha = alpha > 255 ? 255 : alpha;

        setImageAlpha(alpha);

        // Half a turn per unit of value, which gives 180 degrees at 1 and 360 at 2.
        float rotation = (360 * value / 2);

        // The first frame past 180 degrees swaps in the new state without notifying, while alpha
        // has just been clamped to 0.
        if (rotation > 180 && !mReverseTime) {
            mReverseTime = true;
            setState(index, false);
        }

        setRotation(rotation);
    }

    public int getCurrentStateId() {
        StateItem stateItem = getCurrentState();

        if (stateItem != null) {
            return stateItem.stateId;
        }

        // -1 when no state is selected.
        return -1;
    }

    public StateItem getCurrentState() {
        // Gives null for an index that is not valid, such as -1 before any selection.
        if (CommonUtils.isValidIndex(mStateItems, mCurrentSelectedIndex)) {
            return mStateItems.get(mCurrentSelectedIndex);
        }

        return null;
    }

    public int getStateCount() {
        return mStateItems == null ? 0 : mStateItems.size();
    }

    public boolean isAnim() {
        return mIsAnim;
    }

    public interface OnStateChangedListener {
        void onStateChanged(int stateId);
    }

    public interface OnStateClickListener {
        /**
         * Returning true consumes the click, so the button does not advance.
         */
        boolean onStateClick(View v);
    }

    /**
     * A state entry whose equals compares only stateId, which addState relies on to reject
     * duplicates.
     */
    static class StateItem {
        int stateId;
        String label;

        StateItem(int stateId, String label) {
            this.stateId = stateId;
            this.label = label;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof StateItem) {
                return ((StateItem) obj).stateId == stateId;
            }

            return super.equals(obj);
        }
    }
}
