/*
 * Draws a scrolling, glowing waveform from amplitude readings. setMaxAmplitude keeps the peak
 * reading and, at most once per intervalMs while running, adds a point at the left edge with a
 * sign that alternates. start begins a 40 ms redraw loop. Each onDraw moves every point right by
 * the elapsed time, rebuilds its height from an interpolated amplitude so the wave is tallest at
 * the horizontal centre, drops points past the right edge and strokes 26 fading, displaced copies
 * of the curve. stop ends the loop and clears the points.
 */
package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

public class SpectrumView extends View {

    /**
     * 曲线上的一个采样点，amplitude 的正负决定该点向上还是向下偏移
     */
    private class SpectrumPoint extends Point {
        /**
         * Only its sign is read later; the height comes from the shared interpolated amplitude.
         */
        int amplitude;

        /**
         * 设置横纵坐标，并且传入 amplitude
         */
        SpectrumPoint(int amplitude, int x, int y){
            super(new Point(x, y));
            this.amplitude = amplitude;
        }
    }

    private int maxAmplitude;
    private int lastAmplitude;
    private int prevAmplitude;
    private boolean positive;
    private long lastSampleTime;
    private int intervalMs;
    private long lastFrameTime;
    /**
     * Pixels per millisecond, set to width/1000, so a point crosses any width in about 1000 ms; it
     * is static, so all instances share the last value set.
     */
    private static float scale = 0.5f;

    private LinkedList<SpectrumPoint> points = new LinkedList<SpectrumPoint>();
    private final Point endPoint = new Point();
    private Handler handler = new Handler() {

        // Message 1 redraws and re-posts itself every 40 ms while running, which drives the
        // animation.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (running) {
                        sendEmptyMessageDelayed(1, 40);
                    }
                    invalidate();
                    break;
                default:
                    break;
            }
        }
    };
    private boolean running = false;
    private boolean inBounds = true;
    private final Paint paint = new Paint();
    private final Point startPoint = new Point();
    private final Path path = new Path();
    private final Point tailPoint = new Point();

    private final Point prevPoint = new Point();

    private final Point nextPoint = new Point();

    public SpectrumView(Context context) {
        this(context, null);
    }

    public SpectrumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpectrumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void addSample(int amplitude) {
        points.addFirst(new SpectrumPoint(amplitude, 0, getHeight() / 2));
    }

    /**
     * Shifts x sideways by the sine of its place across the width: at a quarter width it moves
     * left by x, at three quarters it moves right, and at 0, half and full width it does not move.
     */
    private int waveX(int originX, int x, int width) {
        return (int) (originX + (-Math.sin(Math.PI * (2.0 * originX / width)) * x));
    }

    /**
     * Pulls y toward the centre by z/15.6 of its offset: height 400, originY 300 and z 13 give
     * 216, and for z above 15.6 the point crosses the centre.
     */
    private int waveY(int originY, int z, int height) {
        return (int) (originY - (originY - height / (double) 2) / 15.600000000000001 * z);
    }

    private void drawCurve(Point a, Point b, Path path, int dist) {
        if ((a == null) || (b == null) || path == null) {
            return;
        }
        path.moveTo(a.x, a.y);
        // Control points lie dist px inward horizontally from each end, clamped to half the gap:
        // a.x 0, b.x 100 and dist 100 put both control points at x 50.
        if (Math.abs(b.x - a.x) < (dist * 2)) {
            dist = Math.abs(b.x - a.x) / 2;
        }
        path.cubicTo(a.x + dist, a.y, b.x - dist, b.y, b.x, b.y);
    }

    private void shiftPoints(int shiftX) {
        int width = getWidth();
        double half = width / 2.0;
        double halfHeight = getHeight() / 2.0;

        // Amplitude is interpolated linearly from prevAmplitude to lastAmplitude over intervalMs
        // since the last sample. It is held at lastAmplitude once intervalMs has passed.
        double amplitude = Math.min(1.0,
                (float) (SystemClock.elapsedRealtime() - lastSampleTime) / intervalMs)
                * (lastAmplitude - prevAmplitude) + prevAmplitude;

        // With prevAmplitude 0, lastAmplitude 20000 and 100 of 200 ms gone, amplitude is 10000.
        for (SpectrumPoint i : points /*每一点都修正处理*/) {
            int direction = i.amplitude < 0 ? -1 : 1;
            i.x += shiftX;
            // The sine envelope is 1 at the horizontal centre and 0 at both edges: height 400 and
            // amplitude 25000 put a centre point 100 px from the middle, on the side its sign
            // picks.
            i.y = (int) (direction * amplitude / 50000.0 * halfHeight * Math
                    .sin(Math.PI * (1.0 - Math.abs(half - i.x) / half) / 2.0) + halfHeight);
        }

        // Once any point leaves, inBounds stays false until the next start.
        while ((points.size() > 0) && (points.getLast().x >= width)) {
            inBounds = false;
            points.removeLast();
        }
    }

    public void start() {
        if (!running) {
            running = true;
            inBounds = true;
            handler.sendEmptyMessage(1);
            // Keeps the first frame's delta small instead of the time since the last run.
            lastFrameTime = SystemClock.elapsedRealtime();
        }
    }

    public void stop() {
        if (running) {
            handler.removeMessages(1);
            running = false;
            points.clear();
        }
    }

    private static final int NUM_SHADOW = 26;
    private static final int SUBPIXEL = 50;

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        paint.setAlpha(255);
        // At width 1080 scale is 1.08, so a 40 ms frame moves points 43 px.
        int dx = (int) (SystemClock.elapsedRealtime() - lastFrameTime);
        lastFrameTime = SystemClock.elapsedRealtime();

        shiftPoints((int) (scale * (float) dx));

        int wavePixel = 0;
        for (int shadow = 0; shadow < NUM_SHADOW; shadow++ /*26big_cycle*/) {
            if (shadow == 0) {
                paint.setColor(0x88FF2219);
                paint.setStrokeWidth(2);
            } else {
                // Integer steps 50, 25, 16, 12 and so on accumulate: wavePixel is 50 at shadow 1
                // and 91 at shadow 3.
                wavePixel += (SUBPIXEL) / (shadow);
                paint.setColor(0x88FF2219);
                paint.setStrokeWidth(1);
            }
            SpectrumPoint first = null;
            path.reset();
            int segmentCount = 0;
            if (points.size() > 0) {
                SpectrumPoint linePoint = null;
                for (SpectrumPoint pt : points) {
                    if (segmentCount != 0) {
                        prevPoint.set(
                                waveX(linePoint.x, wavePixel, width),
                                waveY(linePoint.y, shadow, height));
                        nextPoint.set(
                                waveX(pt.x, wavePixel, width),
                                waveY(pt.y, shadow, height));
                        drawCurve(prevPoint, nextPoint, path, (shadow + 1) * 100);
                    } else {
                        first = pt;
                    }
                    segmentCount++;
                    linePoint = pt;
                }
                prevPoint.set(
                        waveX(first.x, wavePixel, width),
                        waveY(first.y, shadow, height));
                // Lead-in from the centre of the left edge to the newest point.
                drawCurve(startPoint, prevPoint, path, (shadow + 1) * 100);

                prevPoint.set(
                        waveX(linePoint.x, wavePixel, width),
                        waveY(linePoint.y, shadow, height));
                // linePoint now holds the oldest point; before any point has left, the curve ends
                // 150 px past it at mid-height.
                if (!inBounds) {
                    drawCurve(prevPoint, endPoint, path, (shadow + 1) * 100);
                } else {
                    tailPoint.set(linePoint.x + 150, getHeight() / 2);
                    drawCurve(prevPoint, tailPoint, path, (shadow + 1) * 100);
                }
            }
            // Overrides the 0x88 alpha from setColor: 255 at shadow 0, falling to 9 at shadow 25.
            paint.setAlpha(255 * (NUM_SHADOW - shadow) / NUM_SHADOW);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        startPoint.x = 0;
        startPoint.y = getHeight() / 2;
        endPoint.x = getWidth();
        endPoint.y = getHeight() / 2;
        scale = (float) getWidth() / 1000.0f;
        intervalMs = 200;

        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    public void setMaxAmplitude(int amplitude) {
        if (amplitude > maxAmplitude) {
            maxAmplitude = amplitude;
        }
        long ms = SystemClock.elapsedRealtime() - lastSampleTime;

        boolean sample = ms > intervalMs;
        if (sample) {
            // The time is stamped even when stopped; only a running view adds a point.
            lastSampleTime = SystemClock.elapsedRealtime();
            if (running) {
                if (positive) {
                    positive = false;
                    addSample(maxAmplitude * -1);
                } else {
                    positive = true;
                    addSample(maxAmplitude);
                }
                prevAmplitude = lastAmplitude;
                lastAmplitude = maxAmplitude;
                maxAmplitude = 0;
                invalidate();
            }
        }
    }
}
