/*
 * Draws the current image as a round disc that the user can turn like a dial to change a long
 * progress value. A touch angle is measured clockwise from twelve o'clock, and each move turns
 * into a change of progress worth max/360 per degree, clamped to 0..max. External progress updates
 * are ignored while a finger is down. The bitmap is rescaled to the view size and painted through
 * a BitmapShader. A bitmap set before layout is held back and applied in onSizeChanged.
 * OnRotatedListener hears every change and the end of each drag.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.util.DensityUtils;

public class CircleProgressImageView extends MainBackgroundImageView {
    private BitmapShader shader;
    private Bitmap sourceBitmap;
    private Paint bitmapPaint;
    private Paint darkenPaint;
    private Paint strokePaint;
    private Matrix shaderMatrix;
    /**
     * Accumulates the disc's rotation about the view centre and is applied to the canvas in
     * onDraw.
     */
    private Matrix rotateMatrix;
    private RectF bounds = new RectF();
    private boolean touching;
    private float ringWidth;
    private int circleColor;
    /**
     * Progress and max share one unit; the disc angle in degrees equals progress * 360 / max.
     */
    private long progress;
    private long max;
    /**
     * Last angle in degrees; rotateBy measures each step from it, and ACTION_DOWN resets it to the
     * finger position.
     */
    private double angle;
    private CircleProgressImageView.OnRotatedListener onRotatedListener;
    /**
     * False while a bitmap waits in sourceBitmap for the view to get a non-zero size.
     */
    private boolean imageApplied;

    public CircleProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void updateShader() {
        shader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapPaint.setShader(shader);
        invalidate();
    }

    /**
     * Returns degrees clockwise from the top of the centre, in 0..360. dy is flipped so that up is
     * positive. A point straight right of centre gives 90, straight below gives 180, and straight
     * left gives 270.
     */
    private double angleAt(double x, double y) {
        double dx = x - getWidth() / 2.0;
        double dy = getHeight() - y - getHeight() / 2.0;
        double ret = 0.0;

        switch (quadrantOf(dx, dy)) {
            case 1:
                // quadrant I
                ret = Math.acos(dy / Math.hypot(dx, dy)) * 180 / Math.PI;
                break;
            case 2:
                // quadrant II
                ret = 270 + Math.asin(dy / Math.hypot(dx, dy)) * 180 / Math.PI;
                break;
            case 3:
                // quadrant III
                ret = 360 - Math.acos(dy / Math.hypot(dx, dy)) * 180 / Math.PI;
                break;
            case 4:
                // quadrant IV
                ret = 90 - Math.asin(dy / Math.hypot(dx, dy)) * 180 / Math.PI;
                break;
        }

        return ret;
    }

    private int quadrantOf(double x, double y) {
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0? 2 : 3;
        }
    }

    private void initPaints() {
        shaderMatrix = new Matrix();
        rotateMatrix = new Matrix();

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        darkenPaint = new Paint();
        darkenPaint.setAntiAlias(true);
        darkenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 7.0f));
    }

    public boolean isTouching() {
        return touching;
    }

    public void refreshProgress() {
        setProgress(progress);
    }

    public void dragTo(double angle) {
        rotateBy(angle, true);
    }

    public int getCircleColor() {
        return circleColor;
    }

    public OnRotatedListener getOnRotatedListener() {
        return onRotatedListener;
    }

    public void rotateBy(double angle, boolean byUser) {
        // Example of a wrap across zero: at this.angle 350 and a new angle of 10 the raw delta is
        // -340, so the step becomes 360 - 350 = 10. At 10 turning to 350 it becomes -10, stopping
        // at the zero line.
        float byAngle = (float) (angle - this.angle);
        if (Math.abs(byAngle) > 180f) {
            byAngle = (float) (byAngle > 0? -this.angle: 360 - this.angle);
        }

        // The compound assignment casts back to long. With max 3600, a 10 degree step adds 100.
        progress += max * byAngle / 360;
        // At either limit byAngle is zeroed so the disc stops turning while progress stays
        // clamped.
        if (progress < 0) {
            progress = 0;
            byAngle = 0;
        }

        if (progress > max) {
            progress = max;
            byAngle = 0;
        }

        // Programmatic updates reset the rotation absolutely from progress (max 1000 and progress
        // 250 give 90 degrees), while user drags compose small relative steps onto the existing
        // matrix.
        if (!byUser) {
            // the absolute angle follows from the progress
            angle = progress * 360f / max;
            rotateMatrix.setRotate((float) angle, getWidth() / 2, getHeight() / 2);
        } else {
            rotateMatrix.postRotate(byAngle, getWidth() / 2, getHeight() / 2);
        }

        if (onRotatedListener != null) {
            onRotatedListener.onRotationChanged(progress, byUser);
        }

        // Stores the parameter, which in the programmatic branch has just been replaced by the
        // angle derived from progress.
        this.angle = angle;
        invalidate();
    }

    public void setAngle(double angle) {
        // While touching, external progress updates are dropped so they do not fight the finger.
        if (!touching) {
            rotateBy(angle, false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no bitmap, ImageView draws normally, with no rotation and no shader.
        if (sourceBitmap == null) {
            super.onDraw(canvas);
            return;
        }

        if (bitmapPaint != null) {
            canvas.concat(rotateMatrix);
            // Corner radii of half the width and half the height make the rounded rect a circle,
            // or an ellipse in a non-square view.
            canvas.drawRoundRect(bounds, getWidth() / 2, getHeight() / 2, bitmapPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        // Integer division: a width of 550 gives 50.
        ringWidth = w / 11;
        // Applies a bitmap that arrived before the view had a size.
        if (!imageApplied) {
            setImageBitmap(sourceBitmap);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Takes the finger's start angle as the reference so the first move steps relative
                // to the finger, not to the current progress angle.
                angle = angleAt(event.getX(), event.getY());
                touching = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                if (onRotatedListener != null) {
                    onRotatedListener.onRotationFinished(progress, true);
                }
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                if (onRotatedListener != null) {
                    onRotatedListener.onRotationFinished(progress, true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                double degree = angleAt(event.getX(), event.getY());
                dragTo(degree);
                break;
        }

        return true;
    }

    public void setCircleColor(int col) {
        // The alpha is replaced: 0x336699 becomes 0x8C336699 for the fill colour and 0xAA336699
        // for the stroke.
        col &= 0x00FFFFFF;
        circleColor = col | 0x8C000000;
        darkenPaint.setColor(circleColor);
        col |= 0xAA000000;
        strokePaint.setColor(col);
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Before layout, the size is unknown, so the raw bitmap is only kept; onSizeChanged calls
        // back here later.
        if (getWidth() == 0 || getHeight() == 0) {
            sourceBitmap = bm;
            imageApplied = false;
            return;
        }
        if (bm != null) {
            // Scaling to exactly the view size lets the CLAMP shader fill bounds with no edge
            // stretching.
            sourceBitmap = Bitmap.createScaledBitmap(bm, getWidth(), getHeight(), true);
            updateShader();
        } else {
            sourceBitmap = null;
        }
        super.setImageBitmap(sourceBitmap);
        imageApplied = true;
    }

    @Override
    public void setImageResource(int resId) {
        setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setOnRotatedListener(OnRotatedListener onRotatedListener) {
        this.onRotatedListener = onRotatedListener;
    }

    public synchronized void setProgress(long progress) {
        // setAngle runs rotateBy with a zero delta, which clamps progress and recomputes the
        // angle, unless a drag is in progress.
        this.progress = progress;
        setAngle(angle);
    }

    public void setTouching(boolean touching) {
        this.touching = touching;
    }

    public interface OnRotatedListener {
        void onRotationFinished(double progress, boolean touching);
        void onRotationChanged(double progress, boolean touching);
    }
}
