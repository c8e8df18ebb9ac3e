/*
 * Slides a logo-light bitmap along an invisible horizontal line at half the given height over
 * three seconds. start builds an ObjectAnimator that drives the phase property from 0 to 1 through
 * setPhase. Each animator update calls invalidate, and onDraw turns the current phase into a
 * distance along the path, finds the point there and draws the bitmap centred on it. The path, its
 * length and the bitmap are built once in init, from the height passed to the constructor.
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
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.priderio.app.smartheadset.android.R;

public class LogoLightAnimation extends View implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Sets the y of the track, since the path runs at height / 2.
     */
    private int height = 180; // 图片距离从上到下的距离
    private Paint paint;
    private Path path;
    private PathMeasure pathMeasure;
    private Bitmap bitmap;
    private Matrix matrix;
    private float pathLength;
    private float[] position;
    private int bitmapHalfWidth;
    private int bitmapHalfHeight;
    private float[] tangent;
    private float phase;
    ObjectAnimator animator;

    public LogoLightAnimation(Context context, int h) {
        super(context);
        height = h;
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);

        // init reads this bitmap's size right away, so the drawable has to decode to a non-null
        // bitmap.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_light_animation);

        bitmapHalfWidth = bitmap.getWidth() / 2;
        bitmapHalfHeight = bitmap.getHeight() / 2;

        path = new Path();
        // All of this is integer arithmetic. With a 100 px wide bitmap and height 180,
        // bitmapHalfWidth is 50, so the line runs from (-10, 90) to (205, 90) and is 215 px long.
        // The end x is derived from height, not from the view width.
        path.moveTo(0 - bitmapHalfWidth / 5, height / 2);
        path.lineTo(height + bitmapHalfWidth / 2, height / 2);

        pathMeasure = new PathMeasure(path, false);

        pathLength = pathMeasure.getLength();

        position = new float[2];
        tangent = new float[2];
        matrix = new Matrix();
    }

    public void start() {
        // The property name must keep matching getPhase/setPhase, which the animator locates by
        // this name.
        animator = ObjectAnimator.ofFloat(this, "phase", 0, 1);
        animator.setDuration(3000);
        animator.addUpdateListener(this);

        // Factor 3 gives 1 - (1 - t)^6, so the logo covers about 98% of the path by the 1.5 s mark
        // and then creeps to the end.
        animator.setInterpolator(new DecelerateInterpolator(3.0f));
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * end jumps the animation to its final value, so the bitmap is left at the far end of the path
     * rather than where it was.
     */
    public void finish() {
        if (animator != null) {
            animator.end();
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

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawPath(path, paint);
        // Phase 0.5 on a 215 px path asks for the point 107.5 px from the start, which is x =
        // 97.5.
        pathMeasure.getPosTan(pathLength * getPhase(), position, tangent);
        matrix.reset();
        // On a horizontal line the tangent is (1, 0), so the angle comes out as 0 degrees.
        float degrees = (float) (Math.atan2(tangent[1], tangent[0]) * 180.0 / Math.PI);
        matrix.postRotate(degrees, bitmapHalfWidth, bitmapHalfHeight);
        // Shifts the bitmap so that its centre, not its top-left corner, sits on the path point.
        matrix.postTranslate(position[0] - bitmapHalfWidth, position[1] - bitmapHalfHeight);
        canvas.drawBitmap(bitmap, matrix, null);
    }

    /**
     * Only stores the value; init, which built the path from height, runs only from the
     * constructor.
     */
    public void setHeight(int height) {
        this.height = height;
    }
}
