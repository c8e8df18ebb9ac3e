/*
 * Paints an 8-pixel strip centred vertically: a dark grey track across the full width, overlaid by
 * a red bar whose length is the clamped percent of that width.
 */
package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The progress of the current burn-in phase as a bar across the screen: percent 0 to 100 of the
 * screen width given by setScreenW.
 */
public class BurnProgressView extends View {

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int screenW;
	private int progress;

	public BurnProgressView(Context context) {
		this(context, null);
	}

	public BurnProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		trackPaint.setColor(Color.DKGRAY);
		barPaint.setColor(Color.RED);
	}

	public void setScreenW(int screenW) {
		this.screenW = screenW;
		invalidate();
	}

	public void setProgress(int progress) {
		// Values outside 0 to 100 are clamped, e.g. 130 draws a full bar and -5 none.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Falls back to the view's own width until setScreenW gives a positive value; width 1080
		// at 25 percent draws a 270-pixel bar.
		int width = screenW > 0 ? screenW : getWidth();
		float top = getHeight() / 2f - 4;
		float bottom = getHeight() / 2f + 4;
		canvas.drawRect(0, top, width, bottom, trackPaint);
		canvas.drawRect(0, top, width * progress / 100f, bottom, barPaint);
	}
}
