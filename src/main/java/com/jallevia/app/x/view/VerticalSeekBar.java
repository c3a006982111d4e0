/*
 * Turns a stock SeekBar upright by handing the superclass swapped width and height when measuring
 * and sizing, then rotating the canvas before drawing. onTouchEvent never calls the superclass.
 * setFromTouch maps the touch height to progress itself. Both progress paths call onSizeChanged
 * again so the superclass repositions the thumb.
 */
package com.jallevia.app.x.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn upright: the bottom is the minimum and the top the maximum. Dragging sets the
 * progress from the touch height and reports start, change and stop to the listener.
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Kept here only: this class reports changes itself, with fromUser set for touches.
        listener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass lays its track along what it takes as width, which is this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measured a horizontal bar from the swapped specs, so its result is
        // swapped back.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // After rotating by -90 and shifting by -height, the superclass's x = 0 lands at the
        // bottom and x = height at the top. So progress 0 is drawn at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        int old = getProgress();
        super.setProgress(progress);
        // The thumb position follows the size swapped in onSizeChanged.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        // Reports only a real change, with fromUser false. Setting the same value stays silent.
        if (listener != null && old != getProgress()) {
            listener.onProgressChanged(this, getProgress(), false);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                setFromTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setFromTouch(event);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // Returns true for every action, so the whole gesture stays with this view.
        return true;
    }

    private void setFromTouch(MotionEvent event) {
        int height = getHeight();
        if (height <= 0) {
            return;
        }
        // y is measured down from the top. With max 100, height 400 and y = 100 this gives 100 -
        // 25 = 75. Touches above the top or below the bottom are clamped to max or 0 on the next
        // line.
        int progress = getMax() - (int) (getMax() * event.getY() / height);
        progress = Math.max(0, Math.min(getMax(), progress));
        // Skips moves that stay on the same step, so the listener is not called twice for one
        // value.
        if (progress != getProgress()) {
            // Calls super.setProgress rather than this.setProgress, so the change is reported
            // once, with fromUser true.
            super.setProgress(progress);
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            if (listener != null) {
                listener.onProgressChanged(this, progress, true);
            }
        }
    }
}
