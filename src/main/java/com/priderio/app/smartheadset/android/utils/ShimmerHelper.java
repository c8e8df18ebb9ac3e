/*
 * Moves a highlight band across whatever a host view draws with the given Paint. The constructor
 * reads the highlight colour from the ShimmerView styleable. start() builds a horizontal
 * edge-highlight-edge gradient, installs it on the paint and fires the start listener on the first
 * call only. setOffset stores an offset and invalidates the view, and animate() then either shifts
 * the gradient by twice that offset or, when shimmering is off, removes the shader. animate()
 * relies on the gradient that start() creates, and the colour setters rebuild that gradient only
 * once start() has run.
 */
package com.priderio.app.smartheadset.android.utils;

import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.priderio.app.smartheadset.android.R;

public class ShimmerHelper {
    private View view;
    private Paint paint;
    private Matrix matrix;
    private int edgeColor;
    private int highlightColor;
    private float offset;
    private LinearGradient gradient;
    private boolean shimmering;
    private boolean started;
    private OnShimmerStartListener startListener;

    public interface OnShimmerStartListener {
        void onShimmerStart(View view);
    }

    public ShimmerHelper(View view, Paint paint, AttributeSet attributeSet) {
        this.view = view;
        this.paint = paint;
        initAttributes(attributeSet);
    }

    private void initAttributes(AttributeSet attributeSet) {
        // Opaque white is the default, kept when no attributes are given or the styled colour
        // can't be read.
        highlightColor = 0xFFFFFFFF;

        if (attributeSet != null) {
            TypedArray typedArray = view.getContext().obtainStyledAttributes(
                    attributeSet,
                    R.styleable.ShimmerView,
                    0,
                    0
            );

            if (typedArray != null) {
                try {
                    highlightColor = typedArray.getColor(0, 0xFFFFFFFF);
                } catch (Exception e) {
                    Log.e("ShimmerTextView", "Error while creating the view:", e);
                } finally {
                    // Recycling in finally hands the TypedArray back even when reading the colour
                    // throws.
                    typedArray.recycle();
                }
            }
        }

        matrix = new Matrix();
    }

    private void updateShader() {
        int width = view.getWidth();
        int height = 0;

        // The gradient spans x from -width to 0 with CLAMP, so at offset 0 the whole view shows
        // the edge colour. With width 200 and offset 100, animate() translates by 200, the
        // gradient covers 0..200 and the highlight peaks at x=100.
        gradient = new LinearGradient(
                -width, // x0
                height, // y0
                0, // x1
                height, // y1
                new int[] {
                        edgeColor,
                        highlightColor,
                        edgeColor,
                },
                new float[] {
                        0.0F,
                        0.5F,
                        1.0F
                },
                Shader.TileMode.CLAMP
        );

        paint.setShader(gradient);
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float f) {
        offset = f;
        view.invalidate();
    }

    public void setEdgeColor(int edgeColor) {
        this.edgeColor = edgeColor;

        if (started) {
            updateShader();
        }
    }

    public void setStartListener(OnShimmerStartListener startListener) {

        this.startListener = startListener;
    }

    public void setShimmering(boolean shimmering) {

        this.shimmering = shimmering;
    }

    public int getEdgeColor() {
        return edgeColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;

        if (started) {
            updateShader();
        }
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void start() {
        updateShader();

        // Later calls only rebuild the shader with the current width and colours; the listener is
        // not fired again.
        if (!started) {
            started = true;

            if (startListener != null) {
                startListener.onShimmerStart(view);
            }
        }
    }

    public void animate() {
        if (shimmering) {
            // Re-attaches the gradient if an earlier call with shimmering off cleared the shader.
            if (paint.getShader() == null) {
                paint.setShader(gradient);
            }

            matrix.setTranslate(2.0F * offset, 0.0F);

            gradient.setLocalMatrix(matrix);
        } else {
            paint.setShader(null);
        }
    }
}
