/*
 * A vertical A to Z plus # index strip that maps touch height to a letter. The strip is split into
 * LETTERS.length equal cells, and a drag reports each newly entered letter to the listener and
 * shows it in an optional hint TextView. Lifting or cancelling clears the selection and hides the
 * hint. Text size is scaled by the scale value in the Message preferences.
 */
package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;

public class SideBar extends View {
    public static String[] LETTERS = new String[] { "A", "B", "C", "D", "E", "F",
            "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z", "#" };

    private LetterChangedListener listener;
    private TextView hintView;
    private int selectedIndex = -1;
    private Paint paint = new Paint();

    private int textSize = 20;
    private float scale = 1.0f;

    public SideBar(Context context) {
        super(context);
        loadPreferences(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadPreferences(context);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadPreferences(context);
    }

    /**
     * Multiplies the base size by the stored scale (default 1) and truncates, so scale 1.5 turns
     * 20 into 30.
     */
    private void loadPreferences(Context context) {
        SharedPreferences msgPreferences = context.getSharedPreferences(
                "Message", Context.MODE_PRIVATE);
        scale = msgPreferences.getFloat("scale", 1);
        textSize = (int) (textSize * scale);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldSelected = selectedIndex;
        final LetterChangedListener listener = this.listener;
        // 根据触摸位置计算字母下标
        final int index = (int) (y / getHeight() * LETTERS.length);
        switch (action) {
        // Lifting or cancelling clears the selection and hides the hint. Every other action,
        // including DOWN and MOVE, selects a letter.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            setBackgroundResource(R.drawable.sortbar_bg);
            selectedIndex = -1;
            invalidate();
            if (hintView != null) {
                hintView.setVisibility(View.INVISIBLE);
            }
            break;

        default:
            setBackgroundResource(R.drawable.sortbar_bg);
            // Only a change of cell notifies the listener and the hint, so a drag within one
            // letter fires once.
            if (oldSelected != index) {
                if (index >= 0 && index < LETTERS.length) {
                    if (listener != null) {
                        listener.onLetterChanged(LETTERS[index]);
                    }
                    if (hintView != null) {
                        hintView.setText(LETTERS[index]);
                        hintView.setVisibility(View.VISIBLE);
                    }

                    selectedIndex = index;
                    invalidate();
                }
            }
            break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();

        // Cells are height / 27 by integer division, and each letter's baseline sits at the bottom
        // of its cell, centered horizontally by its measured width.
        int singleHeight = height / LETTERS.length;

        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(Color.parseColor("#6b6b6b"));
            Typeface tf = Typeface.DEFAULT_BOLD;
            paint.setTypeface(tf);
            paint.setAntiAlias(true);
            paint.setTextSize(textSize);
            if (i == selectedIndex) {
                paint.setColor(Color.parseColor("#ff2219"));
                paint.setFakeBoldText(true);
            }

            float xPos = width / 2 - paint.measureText(LETTERS[i]) / 2;
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(LETTERS[i], xPos, yPos, paint);
            // reset clears the highlight color and fake bold so they do not carry over to later
            // letters; the loop sets every property again at its top.
            paint.reset();
        }
    }

    public void setOnTouchingLetterChangedListener(
            LetterChangedListener listener) {
        this.listener = listener;
    }

    public void setTextView(TextView textView) {
        this.hintView = textView;
    }

    public interface LetterChangedListener {
        public void onLetterChanged(String letter);
    }
}
