package com.ixderex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class ImageUtil {

    /** The content server that relative imagePathMap values lie under. */
    private static final String IMAGE_SERVER = "http://api.music-service.example";

    /**
     * An empty value gives null, an absolute URL stays as it is, and a path is put under the
     * content server, e.g. "/img/a.jpg" gives "http://api.music-service.example/img/a.jpg".
     */
    public static String createImageUrl(String value) {
        if (TextUtil.isEmpty(value)) {
            return null;
        }
        if (value.contains("://")) {
            return value;
        }
        return IMAGE_SERVER + (value.startsWith("/") ? "" : "/") + value;
    }

    public static void clear(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static Bitmap copy(Bitmap bitmap) {
        return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Scales bitmap to width x height and rounds its corners with radius corners; the lower right
     * corner is always rounded, the others when their flag is set. Returns bitmap itself when it
     * already has that size and corners is 0 or less.
     */
    public static Bitmap revise(Bitmap bitmap, int width, int height, int corners, boolean upperLeft,
            boolean upperRight, boolean lowerLeft) {
        if (bitmap.getWidth() == width && bitmap.getHeight() == height && corners <= 0) {
            return bitmap;
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (corners > 0) {
            canvas.drawRoundRect(new RectF(0, 0, width, height), corners, corners, paint);
            if (!upperLeft) {
                canvas.drawRect(0, 0, corners, corners, paint);
            }
            if (!upperRight) {
                canvas.drawRect(width - corners, 0, width, corners, paint);
            }
            if (!lowerLeft) {
                canvas.drawRect(0, height - corners, corners, height, paint);
            }
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
        return output;
    }

    /**
     * Compresses bitmap into filePath as JPEG, or PNG when png is true; false when writing fails.
     */
    public static boolean writeToFile(Bitmap bitmap, String filePath, int quality, boolean png) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
