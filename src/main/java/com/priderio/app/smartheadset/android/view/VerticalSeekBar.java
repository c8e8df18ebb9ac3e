/*
 * Turns a horizontal seek bar into a vertical one with the minimum at the bottom, and shows a
 * popup with a value label above the thumb while it is touched. Measurement and size changes reach
 * the base class with width and height swapped, and drawing is rotated. onTouchEvent maps the
 * touch y to progress itself and calls the listener's start and stop tracking. A handler delays
 * showing and hiding the popup; onDraw records the screen location that places it, and showing
 * waits until that location is known.
 */
package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;

public class VerticalSeekBar extends AppCompatSeekBar {
    private int measureWidthSpec;
    private int measureHeightSpec;
    private PopupWindow popup;
    private View popupView;
    private TextView popupText;
    private int popupX;
    private int popupY;
    private LayoutInflater inflater;
    /**
     * Screen position of this view from the last onDraw; both values zero means it is not known
     * yet.
     */
    private int[] location;
    private SeekBar.OnSeekBarChangeListener seekListener;

    /**
     * Message 1 hides the popup and cancels a pending show. Message 2 shows it, retrying every 100
     * ms while both screen location coordinates are zero.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    removeMessages(2);
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }
                    break;
                case 2:
                    if (location[0] != 0 || location[1] != 0) {
                        showPopup();
                    } else {
                        handler.removeMessages(2);
                        handler.sendEmptyMessageDelayed(2, 100);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public VerticalSeekBar(Context context) {
        super(context);
        initPopup(context);
    }

    /**
     * layout定义VerticalSeekBar的时候用到
     * @param context
     * @param attrs
     */
    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPopup(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPopup(context);
    }

    /**
     * 计算传入 View 的测量宽度
     */
    private int measureWidth(View view) {
        // Measures the popup content with unspecified specs, so its natural size is returned.
        if (measureWidthSpec <= 0) {
            measureWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        if (measureHeightSpec <= 0) {
            measureHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        view.measure(measureWidthSpec, measureHeightSpec);
        return view.getMeasuredWidth();
    }

    private int measureHeight(View view) {
        if (measureWidthSpec <= 0) {
            measureWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        if (measureHeightSpec <= 0) {
            measureHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        view.measure(measureWidthSpec, measureHeightSpec);
        return view.getMeasuredHeight();
    }

    private void showPopup() {
        if (location[0] != 0 || location[1] != 0) {
            if (!popup.isShowing()) {
                updatePopupPosition();
                popup.showAtLocation(this, Gravity.NO_GRAVITY, popupX, popupY);
                updatePopup();
            }
        } else {
            // With no known location the popup is hidden and pending shows are cancelled.
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * A screen location with both coordinates zero, a zero popup width or view width counts as not
     * laid out yet, so the popup is hidden instead.
     */
    private void updatePopupPosition() {
        if ((location[0] == 0 && location[1] == 0) || measureWidth(popupView) == 0
                || getWidth() == 0) {
            popupX = 0;
            popupY = 0;
            handler.removeMessages(2);
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
            return;
        }
        // After rotation the left and right paddings lie along the track, so they are subtracted
        // from the height.
        int height = getHeight() - getPaddingLeft() - getPaddingRight();
        int y = (getProgress() * height / getMax());
        popupX = location[0] - ((measureWidth(popupView) - getWidth()) / 2);
        // popupX centres the popup over the bar; popupY puts it 1.5 popup heights above the thumb.
        // With height 500, progress at half of max, location[1] 100, left padding 20 and popup
        // height 40, y is 250 and popupY is 500 - 250 + 120 - 60 = 310.
        popupY = (int) (height - y + (location[1] + getPaddingLeft()) - (measureHeight(popupView) * 1.5));
    }

    private void updatePopup() {
        if (popup != null) {
            try {
                // Any exception from update is caught and ignored, so drawing goes on.
                popup.update(popupX, popupY, measureWidth(popupView), measureHeight(popupView));
            } catch (Exception e) {

            }
        }
    }

    public void refresh() {
        // Re-runs size handling with the current size, which onSizeChanged passes on swapped.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public void initPopup(Context context) {
        inflater = LayoutInflater.from(context);
        popupView = inflater.inflate(R.layout.seekbar_popwindow_layout, null);
        popupText = (TextView) popupView.findViewById(R.id.tvPop);

        // Created with the inflated view's current size, which is zero before layout; updatePopup
        // later sets the measured size.
        popup = new PopupWindow(popupView, popupView.getWidth(), popupView.getHeight(), true);

        popup.setAnimationStyle(R.style.AnimationPreview);
        popup.setFocusable(false);
        location = new int[2];
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Uses the location from the previous frame, since it is only read after drawing.
        updatePopupPosition();
        // Rotating by -90 and shifting left by the height put the bar's start at the bottom edge
        // and its end at the top: a point (x, y) of the horizontal bar lands at (y, height - x).
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);

        super.onDraw(canvas);
        getLocationOnScreen(location);

        updatePopup();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with swapped specs, then the result is swapped back so the bar's length becomes
        // this view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    /**
     * 因为VerticalSeekBar的seekBar是旋转90度，这个地方要取反Seekbar的坐标值
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Inverts y: with max 3000 and height 600, a touch at y 150 gives 3000 - 750 =
                // 2250; values from outside the view are clamped in setProgress.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                if (seekListener != null) {
                    seekListener.onStartTrackingTouch(VerticalSeekBar.this);
                }

                handler.removeMessages(1);
                handler.removeMessages(2);
                // The popup appears 300 ms after the touch begins and is hidden 500 ms after
                // release or cancel; moving cancels a pending hide.
                handler.sendEmptyMessageDelayed(2, 300);
                break;

            case MotionEvent.ACTION_MOVE:
                handler.removeMessages(1);
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;

            case MotionEvent.ACTION_UP:
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                if (seekListener != null) {
                    seekListener.onStopTrackingTouch(VerticalSeekBar.this);
                }

                handler.removeMessages(1);
                handler.removeMessages(2);
                handler.sendEmptyMessageDelayed(1, 500);
                break;

            case MotionEvent.ACTION_CANCEL:
                if (seekListener != null) {
                    seekListener.onStopTrackingTouch(VerticalSeekBar.this);
                }
                handler.removeMessages(1);
                handler.removeMessages(2);
                handler.sendEmptyMessageDelayed(1, 500);
                break;

            default:
                break;
        }
        // Every event is consumed while enabled, and the base class touch handling is never
        // called.
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        // Kept so onTouchEvent can report the start and stop of tracking itself.
        this.seekListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > getMax()) {
            progress = getMax();
        }
        super.setProgress(progress);
        refresh();
        // The label is progress/100 - 15 with integer division: 2250 gives 7, 0 gives -15 and 150
        // gives -14.
        setSeekBarText(String.valueOf((progress/100) - 15));
    }

    public void setSeekBarText(String text){
        if (popupText != null){
            popupText.setText(text);
        }
    }
}
