/*
 * Draws a grey level-0 line and a red polyline with one point per band; setRange resets every band
 * to 0, so the curve lies flat until setBands supplies levels.
 */
package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the equalizer curve: one point per band, spread evenly across the width, at its level
 * between the range's minimum (bottom) and maximum (top).
 */
public class EqualizerView extends View {

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int min = -10;
	private int max = 10;
	private float[] bands = new float[0];

	public EqualizerView(Context context) {
		this(context, null);
	}

	public EqualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setColor(Color.RED);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4);
		axisPaint.setColor(Color.GRAY);
	}

	/**
	 * The level range and the bands' centre frequencies; the curve starts flat.
	 */
	public void setRange(int min, int max, float[] bandFreqs) {
		this.min = min;
		this.max = max;
		bands = new float[bandFreqs.length];
		invalidate();
	}

	public void setBands(float[] levels) {
		// A copy is kept, so later changes to the caller's array do not show until setBands is
		// called again.
		bands = levels.clone();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float zero = levelY(0);
		canvas.drawLine(0, zero, getWidth(), zero, axisPaint);
		if (bands.length == 0 || max <= min) {
			return;
		}
		Path path = new Path();
		float step = getWidth() / (float) bands.length;
		for (int i = 0; i < bands.length; i++) {
			// Each point sits mid-slot: width 500 with 5 bands gives x at 50, 150, 250, 350 and
			// 450.
			float x = step * i + step / 2;
			if (i == 0) {
				path.moveTo(x, levelY(bands[i]));
			} else {
				path.lineTo(x, levelY(bands[i]));
			}
		}
		canvas.drawPath(path, linePaint);
	}

	private float levelY(float level) {
		float clamped = Math.max(min, Math.min(max, level));
		// The minimum maps to the bottom and the maximum to the top; with range -10 to 10 and
		// height 200, level 5 gives y 50, and 15 is clamped to 10, giving 0.
		return getHeight() - (clamped - min) * getHeight() / (float) (max - min);
	}
}
