/*
 * Moves a red wave bitmap along an invisible horizontal line at half the view height, from 200 px
 * left of the screen to 200 px past its right edge. startPhaseAnimation drives the phase property
 * from 0 to 1 over four seconds, once or endlessly depending on repeat. Every animator frame calls
 * invalidate, and onDraw places the bitmap at that fraction of the path length. init rebuilds the
 * paint, bitmap, path and measure from screenWidth and height. New values therefore take effect
 * only when resize, restart with an existing animator, or a draw with a missing member calls it.
 */
package com.priderio.app.smartheadset.android.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

public class StraightLightRedAnimation extends View implements ValueAnimator.AnimatorUpdateListener {

    private int screenWidth = 720; // 屏幕宽度
    private int height = 180; // 图片距离从上到下的距离
    private Paint paint;
    private Path path;
    private PathMeasure pathMeasure;
    private Bitmap bitmap;
    private Matrix matrix;
    private float pathLength;
    private float[] position;
    private float bitmapHalfWidth;
    private float bitmapHalfHeight;
    private float[] tangent;
    private float phase;
    private ObjectAnimator animator;
    private boolean repeat = false;
    private boolean play = false;

    public StraightLightRedAnimation(Context context, int w, int h) {
        super(context);
        screenWidth = w; // 屏幕宽度
        height = h;
        init();
    }

    /**
     * Views built from attributes keep the default 720 x 180 track until resize is called.
     */
    public StraightLightRedAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StraightLightRedAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);

        // Decoded again on every init call.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.light_redbase_wave);

        bitmapHalfWidth = bitmap.getWidth() / 2;
        bitmapHalfHeight = bitmap.getHeight() / 2;

        // horizontal line through the middle, extending 200px beyond both edges
        path = new Path();
        // With the defaults 720 and 180, the line runs from (-200, 90) to (920, 90). pathLength is
        // then 1120, and the bitmap starts and ends off screen.
        path.moveTo(-200, height / 2);
        path.lineTo(screenWidth + 200, height / 2);

        pathMeasure = new PathMeasure(path, false);

        pathLength = pathMeasure.getLength();

        position = new float[2];
        tangent = new float[2];
        matrix = new Matrix();
    }

    /**
     * The path is rebuilt and the old run cancelled only when an animator exists. Either way, a
     * fresh animator starts from phase 0.
     */
    public void restart() {
        if (animator != null) {
            init();
            animator.cancel();
            animator = null;
        }

        startPhaseAnimation();
    }

    public void resize(int w, int h) {
        screenWidth = w;
        height = h;
        init();
    }

    public void startPhaseAnimation() {
        // The name "phase" must keep matching getPhase/setPhase, which the animator finds by name.
        animator = ObjectAnimator.ofFloat(this, "phase", 0, 1);
        animator.setDuration(4000);
        animator.addUpdateListener(this);
        // repeat is read only here, so setRepeat affects the next start and not a run already
        // going.
        if (repeat) {
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
        }
        // Slow start and slow stop. At t = 0.5 the phase is 0.5, which with the defaults is 560 px
        // along the path, x = 360.
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                play = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!repeat) {
                    play = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                play = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    public void stopPhaseAnimation() {

        DebugLog.debug("ender", "stopAnimation");

        // Cleared before the cancel, so a later startPhaseAnimation runs once unless
        // setRepeat(true) is called again.
        repeat = false;

        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public float getPhase() {
        return phase;
    }

    public void setPhase(float phase) {
        this.phase = phase;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /*
     * Controls whether to repeat or not
     */
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setScreenW(int w) {
        screenWidth = w;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // A missing member rebuilds everything and skips this frame, so nothing is drawn until the
        // next invalidate.
        if (path == null || paint == null || bitmap == null || matrix == null || pathMeasure == null) {
            init();
            return;
        }
        canvas.drawPath(path, paint);
        pathMeasure.getPosTan(pathLength * getPhase(), position, tangent);
        matrix.reset();
        float degrees = (float) (Math.atan2(tangent[1], tangent[0]) * 180.0 / Math.PI);
        // Integer division happens before widening to float, so a 101 px wide bitmap gives 50.0,
        // not 50.5.
        bitmapHalfWidth = bitmap.getWidth() / 2;
        bitmapHalfHeight = bitmap.getHeight() / 2;
        matrix.postRotate(degrees, bitmapHalfWidth, bitmapHalfHeight);
        matrix.postTranslate(position[0] - bitmapHalfWidth, position[1] - bitmapHalfHeight);
        canvas.drawBitmap(bitmap, matrix, null);
    }
}
