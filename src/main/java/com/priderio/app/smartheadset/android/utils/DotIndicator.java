/*
 * Draws a page indicator. showDots and showSmallDots replace the container's children with one
 * ImageView per page, drawing the selected page in its own colour. Each dot is a newly drawn
 * bitmap whose size, circle and shadow are multiplied by a "scale" float stored in the "Message"
 * preferences. The scale is 1.0 when that value is absent or context is null.
 */
package com.priderio.app.smartheadset.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class DotIndicator {
    public static void showDots(Context context, ViewGroup container, int selected, int pageNum,
                                int selectedColor, int notSelectedColor) {
        // A non-positive count returns before removeAllViews, so any dots already shown stay in
        // place. A selected index outside 0..pageNum-1 draws every dot in the unselected colour.
        if (pageNum <= 0) {
            return;
        }

        container.removeAllViews();

        for (int i = 0; i < pageNum; i++) {
            ImageView imageView = new ImageView(container.getContext());
            if (i == selected) {
                drawDot(context, imageView, selectedColor);
            } else {
                drawDot(context, imageView, notSelectedColor);
            }
            container.addView(imageView);
        }
    }

    private static void drawDot(Context context, ImageView imageView, int circleColor) {
        // Preferences are read again for every dot.
        SharedPreferences sp = context != null ? context.getSharedPreferences("Message", Context.MODE_PRIVATE) : null;
        float scale = 1.0f;
        if (context != null && sp != null) {
            scale = sp.getFloat("scale", 1.0f);
        }

        // Sizes are truncated to whole pixels. Scale 1.5 gives a 30-pixel bitmap with a circle of
        // radius 9 centred at 15, leaving room for the shadow offset. A scale that truncates the
        // size to 0 makes createBitmap throw.
        Bitmap dotBitmap = Bitmap.createBitmap((int) (20 * scale), (int) (20 * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dotBitmap);
        Paint paint = new Paint();
        paint.setColor(circleColor);
        paint.setAntiAlias(true);//抗锯齿
        paint.setShadowLayer(1 * scale, 1 * scale, 1 * scale, 0xFF555555);
        canvas.drawCircle(10 * scale, 10 * scale, 6 * scale, paint);
        imageView.setImageBitmap(dotBitmap);
    }

    /**
     * Works like showDots but draws the smaller dot.
     */
    public static void showSmallDots(Context context, ViewGroup container, int selected, int pageNum,
                                     int selectedColor, int notSelectedColor) {
        if (pageNum <= 0) {
            return;
        }

        container.removeAllViews();

        for (int i = 0; i < pageNum; i++) {
            ImageView imageView = new ImageView(container.getContext());
            if (i == selected) {
                drawSmallDot(context, imageView, selectedColor);
            } else {
                drawSmallDot(context, imageView, notSelectedColor);
            }
            container.addView(imageView);
        }
    }

    private static void drawSmallDot(Context context, ImageView imageView, int circleColor) {
        SharedPreferences sp = context != null ? context.getSharedPreferences("Message", Context.MODE_PRIVATE) : null;
        float scale = 1.0f;
        if (context != null && sp != null) {
            scale = sp.getFloat("scale", 1.0f);
        }

        // 这里创建一个矩形来画圆，所以实际面积应该为圆的外接矩形大小
        Bitmap dotBitmap = Bitmap.createBitmap((int) (16 * scale), (int) (16 * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dotBitmap);
        Paint paint = new Paint();
        paint.setColor(circleColor);
        paint.setAntiAlias(true);// 抗锯齿
        paint.setShadowLayer(1 * scale, 1 * scale, 1 * scale, 0xFF555555);// 添加阴影
        // Radius 5 at centre 8 on a 16-unit bitmap leaves a 3-unit margin for the 1-unit shadow
        // offset.
        canvas.drawCircle(8 * scale, 8 * scale, 5 * scale, paint);
        imageView.setImageBitmap(dotBitmap);
    }
}
