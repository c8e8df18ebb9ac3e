/*
 * Draws a battery level as a ring starting at twelve o'clock. The ring is a thin full circle in a
 * colour picked from the level, overlaid by a thicker black arc covering the drained fraction.
 * Stroke width is scaled by the factor stored under "scale" in the "Message" preferences. Both
 * progress setters check the value against maxProgress, pick the colour and ask for a redraw with
 * postInvalidate.
 */
package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

public class BatteryCircleProgressBar extends View {
    private int maxProgress = 100;
    private int strokeWidth = 3;
    /**
     * Each bar keeps its own colour. setProgress recolours only the instance it is called on,
     * on its next draw.
     */
    private int progressColor = Color.RED;
    private float scale = 1.0f;
    private int progress = 0;
    private RectF arcBounds = new RectF();
    private Paint paint = new Paint();

    public BatteryCircleProgressBar(Context context, AttributeSet attrs) {
	super(context, attrs);
	scale = context.getSharedPreferences("Message", Context.MODE_PRIVATE).getFloat("scale", 1.0f);
	// round the scaled stroke width down to an even value
	strokeWidth = (int) (strokeWidth * scale - strokeWidth * scale % 2.0f);
    }

    public int getMaxProgress() {
	return maxProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
	int width = getWidth();
	int height = getHeight();
	// Using the smaller side keeps the ring circular; it is anchored at the top-left corner.
	int min = Math.min(width, height);
	width = min;
	height = min;
	paint.setAntiAlias(true);
	paint.setColor(progressColor);
	canvas.drawColor(Color.TRANSPARENT);
	paint.setStrokeWidth(strokeWidth / 2);
	paint.setStyle(Paint.Style.STROKE);
	// Insetting by half the stroke keeps the full width of the thicker black stroke inside the
	// view.
	arcBounds.left = strokeWidth / 2;
	arcBounds.top = strokeWidth / 2;
	arcBounds.right = width - strokeWidth / 2;
	arcBounds.bottom = height - strokeWidth / 2;
	canvas.drawArc(arcBounds, -90, 360, false, paint);
	paint.setColor(Color.BLACK);
	paint.setStrokeWidth(strokeWidth);
	// The black arc covers the drained part: progress 75 of 100 gives a 90 degree black sweep,
	// leaving 270 degrees of coloured ring visible.
	canvas.drawArc(arcBounds, -90, 360 * (1.0f - (float) progress / (float) maxProgress), false, paint);
	super.onDraw(canvas);
    }

    public void setMaxProgress(int maxProgress) {
	this.maxProgress = maxProgress;
	postInvalidate();
    }

    public void setProgress(int progress) {
	// Out-of-range values are dropped, so the previous level and colour stay.
	if (progress > maxProgress || progress < 0) {
	    return;
	} else {
	    this.progress = progress;

	    // Levels 0 to 30 are red, 31 to 50 use the yellow argb value, and anything above 50 uses
	    // the green one.
	    if (this.progress <= 30) {
		progressColor = Color.RED;
	    } else if (this.progress <= 50) {
		progressColor = Color.argb(255, 253, 247, 77);
	    } else {
		progressColor = Color.argb(255, 7, 168, 56);
	    }
	    DebugLog.debug("battery", "getVisibility() = " + getVisibility());
	    postInvalidate();
	}

    }

    /**
     * Matches setProgress apart from the debug log; postInvalidate may be called from any thread,
     * so either setter works off the UI thread.
     */
    public void setProgressNotInUiThread(int progress) {
	if (progress > maxProgress || progress < 0) {
	    return;
	} else {
	    this.progress = progress;

	    if (this.progress <= 30) {
		progressColor = Color.RED;
	    } else if (this.progress <= 50) {
		progressColor = Color.argb(255, 253, 247, 77);
	    } else {
		progressColor = Color.argb(255, 7, 168, 56);
	    }
	    postInvalidate();
	}

    }

}
