/*
 * Scrolls a wave bitmap to the right in an endless loop by drawing it twice, one copy a bitmap
 * width behind the other, so the gap left by the first is filled. Each onDraw advances the offset
 * and, while repeat is set, posts message 0, whose handler invalidates, which keeps frames coming.
 * stop or setRepeat(false) ends the loop after the current frame, and setWaveType swaps in another
 * bitmap.
 */
package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.priderio.app.smartheadset.android.R;

public class TranlateXLoopView extends View {
    private Bitmap bitmap;
    private float offset;
    private Matrix matrix;
    private Matrix loopMatrix;
    private int bitmapWidth;
    private boolean repeat = true;
    /**
     * The first setWaveType with any value other than -100 reloads the bitmap.
     */
    private int waveType = -100;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    invalidate();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public TranlateXLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.burnin_sine_wave);
        bitmapWidth = bitmap.getWidth();
        matrix = new Matrix();
        loopMatrix = new Matrix();
    }

    public void start() {
        repeat = true;
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    public void setWaveType(int waveType) {
        if (this.waveType != waveType) {
            // Values other than 0, 1 and 3, including 2, load the square-wave drawable.
            switch (waveType) {
                case 0:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.burnin_sine_wave);
                    break;
                case 1:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.animation_pink_noise);
                    break;
                case 3:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.animation_white_noise);
                    break;
                default:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.animation_square_wave);
                    break;
            }
            bitmapWidth = bitmap.getWidth();
        }
        this.waveType = waveType;
    }

    public void stop() {
        repeat = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Moves 5 px per frame and wraps to 0 once offset reaches the width; with width 300 and
        // offset 150 the copies sit at 150 and -150, covering 0 to 450.
        if (offset < bitmapWidth) {
            offset += 5;
        } else {
            offset = 0;
        }
        matrix.reset();
        matrix.postTranslate(offset, 0);
        canvas.drawBitmap(bitmap, matrix, null);
        loopMatrix.reset();
        loopMatrix.postTranslate(offset - bitmapWidth, 0);
        canvas.drawBitmap(bitmap, loopMatrix, null);
        if (repeat) {
            // Removing before sending keeps at most one message queued.
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }
}
