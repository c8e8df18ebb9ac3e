/*
 * Draws text with an outline by keeping a second, private TextView whose paint strokes 4 px in
 * black and drawing it under this view's own filled text. Text is copied over in onMeasure and
 * onDraw when it differs. Measure, layout and layout params are forwarded so both copies occupy
 * the same box.
 */
package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class StrokeTextView extends android.support.v7.widget.AppCompatTextView {

    private TextView textView = null;

    public StrokeTextView(Context context) {
        super(context);
        textView = new TextView(context);
        syncStyle();
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context, attrs);
        syncStyle();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textView = new TextView(context, attrs, defStyle);
        syncStyle();
    }

    /**
     * Gravity is copied at call time, so later gravity changes reach the outline only through
     * another call.
     */
    public void syncStyle() {
        TextPaint p = textView.getPaint();
        p.setStrokeWidth(4F);
        p.setStyle(Paint.Style.STROKE);
        textView.setTextColor(getResources().getColor(android.R.color.black));
        textView.setGravity(getGravity());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence t = textView.getText();
        if (t == null || !t.equals(getText())) {
            textView.setText(getText());
        }
        // The outline is drawn first so the normal fill paints over its inner half.
        textView.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Gives the outline the same size so its gravity places text where this view's text lies.
        textView.layout(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence t1 = textView.getText();
        CharSequence t2 = getText();
        // Text is copied to the outline view only when it differs, during measure and draw.
        if (t1 == null || !t1.equals(t2)) {
            textView.setText(getText());
            postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        textView.setLayoutParams(params);
    }

}
