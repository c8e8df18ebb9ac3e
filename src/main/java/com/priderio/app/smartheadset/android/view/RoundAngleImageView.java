/*
 * Shows an image with rounded corners. Each draw renders the normal image into an offscreen ARGB
 * bitmap and cuts away the four corner areas outside quarter-ellipse arcs of radii radiusX and
 * radiusY. It then paints that bitmap onto the real canvas. The corner paths use a DST_OUT paint,
 * which removes the image where they are filled and leaves transparency.
 */
package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.priderio.app.smartheadset.android.R;

/**
 * 矩形圆角ImageView
 */
public class RoundAngleImageView extends android.support.v7.widget.AppCompatImageView {

    private int radiusX = 15; // 圆角半径
    private int radiusY = 15; // 圆角半径

    private Paint cornerPaint;

    private Paint clearPaint;

    public RoundAngleImageView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * With XML attributes, styleable index 1 sets radiusX and index 0 sets radiusY in pixels, and
     * a missing one keeps 15 raw pixels. Built from code, both 15s are multiplied by density,
     * giving 45 at density 3.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.RoundAngleImageView);
            radiusX = a.getDimensionPixelSize(1, radiusX);
            radiusY = a.getDimensionPixelSize(0, radiusY);
            a.recycle();
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            radiusX = (int) (radiusX * density);
            radiusY = (int) (radiusY * density);
        }

        cornerPaint = new Paint();
        cornerPaint.setColor(0xFFFFFFFF);
        cornerPaint.setAntiAlias(true);
        // DST_OUT keeps the destination only where the source is transparent, so the opaque white
        // fill erases the image under each corner path and the white itself never shows.
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        clearPaint = new Paint();
        clearPaint.setXfermode(null);
    }

    /**
     * Traces the area outside the curve: up the left edge from radiusY to 0, across to radiusX,
     * then an arc from the oval's top point sweeping 90 degrees counterclockwise to its left
     * point. The other three corners mirror this with their own ovals.
     */
    private void drawTopLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, radiusY);
        path.lineTo(0, 0);
        path.lineTo(radiusX, 0);

        RectF oval = new RectF(0, 0, radiusX * 2, radiusY * 2);
        path.arcTo(oval, -90, -90);
        path.close();

        canvas.drawPath(path, cornerPaint);
    }

    private void drawBottomLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, getHeight() - radiusY);
        path.lineTo(0, getHeight());
        path.lineTo(radiusX, getHeight());

        RectF oval = new RectF(0, getHeight() - radiusY * 2, radiusX * 2,
                getHeight());
        path.arcTo(oval, 90, 90);
        path.close();

        canvas.drawPath(path, cornerPaint);
    }

    private void drawBottomRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth() - radiusX, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - radiusY);

        RectF oval = new RectF(getWidth() - radiusX * 2,
                getHeight() - radiusY * 2, getWidth(), getHeight());
        path.arcTo(oval, 0, 90);
        path.close();

        canvas.drawPath(path, cornerPaint);
    }

    private void drawTopRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth(), radiusY);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - radiusX, 0);

        RectF oval = new RectF(getWidth() - radiusX * 2, 0, getWidth(), radiusY
                * 2);
        path.arcTo(oval, -90, 90);
        path.close();

        canvas.drawPath(path, cornerPaint);
    }

    @Override
    public void draw(Canvas canvas) {
        // A fresh bitmap per frame confines the DST_OUT cuts to the image, so the corners end up
        // transparent over whatever lies behind the view. createBitmap rejects a zero width or
        // height, so this needs a laid-out, non-empty view.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        super.draw(c);

        drawTopLeftCorner(c);
        drawTopRightCorner(c);
        drawBottomLeftCorner(c);
        drawBottomRightCorner(c);

        canvas.drawBitmap(bitmap, 0, 0, clearPaint);

        bitmap.recycle();
    }
}
