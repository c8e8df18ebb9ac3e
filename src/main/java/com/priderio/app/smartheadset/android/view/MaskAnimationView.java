/*
 * Reveals a bitmap from left to right. startAnimation runs an ObjectAnimator on the phase property
 * from 0 to 1 over 1500 ms, and each update invalidates so onDraw clips the bitmap to its width
 * times phase. When the animation ends, the optional AnimationEndListener is told. The bitmap
 * comes from the drawable at styleable index 0 or from setImageDrawable, and the view measures
 * itself to the bitmap's size.
 */
package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.priderio.app.smartheadset.android.R;

public class MaskAnimationView extends View implements
        ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
    /**
     * Fraction of the bitmap width shown, from 0 to 1. ObjectAnimator finds setPhase by the
     * property name phase, so renaming it stops the reveal.
     */
    private float phase;
    private Bitmap maskBitmap;
    private int bitmapWidth;
    private int bitmapHeight;
    private Drawable drawable;
    private Context context;

    /**
     * Without attributes there is no drawable yet, so nothing is drawn until setImageDrawable
     * supplies one.
     */
    public MaskAnimationView(Context context) {
        super(context);
        loadBitmap(context);
        this.context = context;
    }

    public MaskAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MaskAnimationView);
        drawable = a.getDrawable(0);
        a.recycle();

        loadBitmap(context);
        this.context = context;
    }

    public MaskAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MaskAnimationView, defStyle, 0);
        drawable = a.getDrawable(0);
        a.recycle();

        loadBitmap(context);
        this.context = context;
    }

    /**
     * The cast requires a BitmapDrawable. With a null drawable it returns at once, so an earlier
     * bitmap and its size stay in place.
     */
    private void loadBitmap(Context context) {
        if (drawable == null) {
            return;
        }
        maskBitmap = ((BitmapDrawable) drawable).getBitmap();
        bitmapWidth = maskBitmap.getWidth();
        bitmapHeight = maskBitmap.getHeight();
    }

    public void startAnimation() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "phase",
                new float[] { 0, 1f });
        animator.setDuration(1500);
        animator.addUpdateListener(this);
        animator.addListener(this);
        animator.start();
    }

    public float getPhase() {
        return phase;
    }

    @Override
    public void onAnimationCancel(Animator arg0) {
    }

    @Override
    public void onAnimationEnd(Animator arg0) {
        if (animationEndListener != null)
            animationEndListener.onEnd();

    }

    @Override
    public void onAnimationRepeat(Animator arg0) {
    }

    @Override
    public void onAnimationStart(Animator arg0) {
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (maskBitmap == null) {
            return;
        }
        // With a 200 px wide bitmap and phase 0.25, only the left 50 px show; at phase 0 nothing
        // shows.
        canvas.clipRect(0, 0, (int) (bitmapWidth * phase), bitmapHeight);
        canvas.drawBitmap(maskBitmap, 0, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes to the bitmap. An EXACTLY spec takes the given size, AT_MOST takes the smaller of
        // bitmap and limit, and UNSPECIFIED keeps the bitmap size, which is 0 when no bitmap has
        // loaded.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int measuredWidth = bitmapWidth;
        int measuredHeight = bitmapHeight;

        if (heightMode != MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(measuredHeight, heightSize);
            } else {
                measuredHeight = measuredHeight;
            }
        } else {
            measuredHeight = heightSize;
        }

        if (widthMode != MeasureSpec.EXACTLY) {
            if (widthMode == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(measuredWidth, widthSize);
            } else {
                measuredWidth = measuredWidth;
            }
        } else {
            measuredWidth = widthSize;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private AnimationEndListener animationEndListener;

    public void setAnimationEndListener(AnimationEndListener animationEndListener) {
        this.animationEndListener = animationEndListener;
    }

    public void setImageDrawable(Drawable drawable) {
        this.drawable = drawable;
        loadBitmap(context);
    }

    public void setPhase(float phase) {
        this.phase = phase;
    }

    public static interface AnimationEndListener {
        public void onEnd();
    }

}
