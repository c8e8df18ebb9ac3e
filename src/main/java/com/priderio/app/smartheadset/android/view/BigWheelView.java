/*
 * A vertical picker wheel that shows WheelAdapter items as one multi-line StaticLayout. While
 * idle, the current item is drawn separately in a larger paint between two divider lines, under
 * gradient shadows. Drags call scrollBy directly. Flings and snaps run a Scroller that Handler
 * messages step forward (0 for fling, 1 for snap), feeding pixel deltas into scrollBy; a finished
 * fling chains into snapToItem, and a finished snap calls finishScrolling. scrollBy turns the
 * accumulated pixel offset into whole-item steps through scrollToItem and keeps the remainder.
 * Layouts are cached, dropped by clearLayouts when the current item, adapter or cyclic mode
 * changes or scrolling ends, and rebuilt in onDraw.
 */
package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.priderio.app.smartheadset.android.R;

import java.util.LinkedList;
import java.util.List;

public class BigWheelView extends View {

    private int lineSpacing = 90;
    private int textSize = 40;
    private int selectedTextSize = 44;
    private int labelTextSize = 28;
    private int verticalPadding = 35;
    private int extraWidth = 10;
    private int labelOffset = 0; // label下标向偏移量
    private int labelMargin = 15; // label下标间距
    private WheelAdapter adapter = null;
    private int currentItem = 0;
    private int contentWidth = 0;
    private int labelWidth = 30;
    private TextPaint wheelPaint;
    private TextPaint selectedPaint;
    private TextPaint labelPaint;
    private Paint dividerPaint;
    private StaticLayout wheelLayout;
    private StaticLayout selectedLayout;
    private StaticLayout labelLayout;
    private Scroller scroller;

    /**
     * Pixel remainder of the current drag or animation that has not yet become an item step;
     * positive values move the text down, towards earlier items.
     */
    private int scrollOffset;
    /**
     * Last Scroller Y position the handler has applied, used to compute per-step deltas.
     */
    private int lastScrollY;
    private int visibleItems = 5;
    private String label = null;
    private boolean cyclic = true;
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;
    /**
     * True from the first drag or animation until finishScrolling; while set, the wheel layout
     * includes the current item and no separate selected layout is drawn.
     */
    private boolean scrolling;
    private GestureDetector gestureDetector;
    private List<OnBigWheelChangedListener> changeListeners = new LinkedList<>();
    private List<BigWheelScrollListener> scrollListeners = new LinkedList<>();
    private float scale = 1.0f;
    private Integer textOffsetX = 0;

    /**
     * The first colour sits at the outer edge of each shadow, because the top shadow runs
     * top-to-bottom and the bottom one bottom-to-top.
     */
    private static final int[] shadowColors = new int[] { -872415232, 469762048 };

    public BigWheelView(Context context) {
        super(context);
        initPaints(context);

    }

    public BigWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public BigWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    /**
     * Compound assignment on ints truncates: with a scale of 1.5, textSize 40 becomes 60 and
     * labelMargin 15 becomes 22. verticalPadding and labelOffset are not scaled.
     */
    private void initPaints(Context context) {
        scale = context.getSharedPreferences("Message", Context.MODE_PRIVATE).getFloat("scale", 1.0f);
        lineSpacing *= scale;
        textSize *= scale;
        selectedTextSize *= scale;
        labelTextSize *= scale;
        labelMargin *= scale;
        labelWidth *= scale;
        extraWidth *= scale;
        dividerPaint = new Paint();
        dividerPaint.setColor(context.getResources().getColor(R.color.wheel_view_diliver_color));
        dividerPaint.setStrokeWidth(1.0f * scale);
        gestureDetector = new GestureDetector(context, gestureListener);
        // With long press off, a press that lingers before dragging still produces onScroll
        // events.
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
    }

    private void drawDividers(Canvas canvas) {
        // topBound and bottomBound come from drawTexts, which runs on a canvas translated by
        // verticalPadding, so the same shift is added here.
        int top = topBound + verticalPadding;
        int bottom = bottomBound + verticalPadding;

        if (top > 0 && bottom > 0) {
            canvas.drawLine(0, top, getWidth(), top, dividerPaint);
            canvas.drawLine(0, bottom, getWidth(), bottom, dividerPaint);
        }

    }

    private void drawShadows(Canvas canvas) {
        int top = topBound + verticalPadding;
        int bottom = bottomBound + verticalPadding;

        if (top > 0 && bottom > 0) {
            // The shadows cover the areas above the upper divider and below the lower one, leaving
            // the selected band unshaded.
            topShadow.setBounds(0, 0, getWidth(), top);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, bottom, getWidth(), getHeight());
            bottomShadow.draw(canvas);
        }

    }

    /**
     * Paints and shadows are created lazily and only once; the text colours are set again on every
     * frame in drawTexts and drawWheel.
     */
    private void ensurePaints() {
        if (wheelPaint == null) {
            wheelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FAKE_BOLD_TEXT_FLAG);
            wheelPaint.setTextSize(textSize);
        }

        if (selectedPaint == null) {
            selectedPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG | TextPaint.FAKE_BOLD_TEXT_FLAG);
            selectedPaint.setTextSize(selectedTextSize);
            selectedPaint.setShadowLayer(0.1F, 0.0F, 0.1F, -4144960);
        }

        if (labelPaint == null) {
            labelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG | TextPaint.FAKE_BOLD_TEXT_FLAG);
            labelPaint.setTextSize(labelTextSize);
            labelPaint.setShadowLayer(0.1F, 0.0F, 0.1F, -4144960);
        }

        if (topShadow == null) {
            topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
        }

        if (bottomShadow == null) {
            bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
        }
    }

    /**
     * Estimates content width as the character count of the widest item times the width of "0".
     * For example, 3 characters with "0" measuring 22.4 px gives 3 × 23 + 10 = 79. The non-EXACTLY
     * width adds the label and two margins, is at least the suggested minimum, and is capped by an
     * AT_MOST size. Layouts are rebuilt as a side effect.
     */
    private int measureWidth(int size, int mode) {
        int width = 0;

        ensurePaints();

        int maxTextLength = getMaxTextLength();

        if (maxTextLength > 0) {
            // The paint with the larger text size is used so both normal and selected text fit.
            if (textSize >= selectedTextSize) {
                contentWidth = (int) (maxTextLength * (float) Math.ceil(Layout.getDesiredWidth("0", wheelPaint)));
            } else {
                contentWidth = (int) (maxTextLength * (float) Math.ceil(Layout.getDesiredWidth("0", selectedPaint)));
            }
        } else {
            contentWidth = 0;
        }

        contentWidth += extraWidth;

        // Without a label, labelWidth keeps its scaled default of 30, so that space is still
        // reserved.
        if (label != null && label.length() > 0) {
            labelWidth = (int) Math.ceil(Layout.getDesiredWidth(label, labelPaint));
        }

        if (mode == MeasureSpec.EXACTLY) {
            width = size;
        } else {
            width = contentWidth + labelWidth + labelMargin * 2;

            if (labelWidth > 0) {
                width += Math.abs(labelOffset);
            }

            width = Math.max(width, getSuggestedMinimumWidth());

            if (mode == MeasureSpec.AT_MOST && size < width) {
                width = size;
            }
        }

        if (contentWidth > 0) {
            buildLayouts(contentWidth, labelWidth);
        }

        return width;
    }

    /**
     * Each layout is rebuilt when missing or wider than needed, and widened in place otherwise.
     * While scrolling, the wheel text includes the current item and the selected layout is
     * dropped, so everything moves together. While idle, the current line is left blank in the
     * wheel and drawn instead by selectedLayout in the larger paint.
     */
    private void buildLayouts(int widthContent, int widthLabel) {
        Layout.Alignment contentAlign = Layout.Alignment.ALIGN_CENTER;
        Layout.Alignment labelAlign = Layout.Alignment.ALIGN_CENTER;

        if (wheelLayout == null || wheelLayout.getWidth() > widthContent) {
            wheelLayout = new StaticLayout(buildText(scrolling), wheelPaint, widthContent, contentAlign, 0F, lineSpacing, false);
        } else {
            wheelLayout.increaseWidthTo(widthContent);
        }

        if (!scrolling && (selectedLayout == null || selectedLayout.getWidth() > widthContent)) {
            String text = getAdapter() != null ? getAdapter().getItem(currentItem) : null;
            selectedLayout = new StaticLayout(text != null ? text : "", selectedPaint, widthContent, contentAlign, 0F, lineSpacing, false);
        } else if (scrolling) {
            selectedLayout = null;
        } else {
            selectedLayout.increaseWidthTo(widthContent);
        }

        if (widthLabel > 0 && label != null && !label.isEmpty()) {
            if (labelLayout == null || labelLayout.getWidth() > widthLabel) {
                labelLayout = new StaticLayout(label, labelPaint, widthLabel, labelAlign, 0F, lineSpacing, false);
            } else {
                labelLayout.increaseWidthTo(widthLabel);
            }
        }
    }

    /**
     * Returns null when there is no adapter, the adapter is empty, or the index is out of range on
     * a non-cyclic wheel. A cyclic wheel wraps: with 10 items, -3 maps to 7 and 12 maps to 2.
     */
    private String getItemText(int itemIndex) {
        String itemText = null;

        if (adapter != null && adapter.getItemCount() != 0) {
            int itemCount = adapter.getItemCount();

            if (itemIndex >= 0 && itemIndex < itemCount || cyclic) {
                while (itemIndex < 0) {
                    itemIndex += itemCount;
                }

                itemIndex %= itemCount;
                itemText = adapter.getItem(itemIndex);
            }
        }

        return itemText;
    }

    private int getItemHeight() {
        // For example, a height of 400 with padding 35 gives 330 / 5 = 66 px per item.
        return (getHeight() - verticalPadding * 2) / visibleItems;
    }

    /**
     * Integer division gives the whole items passed, truncated toward zero. With items of 66 px,
     * scrollOffset 140 and currentItem 5, count is 2 and pos is 3. The leftover 140 - 132 = 8 px
     * stays in scrollOffset, so the text keeps following the finger.
     */
    private void scrollBy(int y) {
        scrollOffset += y;
        int itemHeight = getItemHeight();
        int count = scrollOffset / itemHeight;
        int pos = currentItem - count;

        if (cyclic && adapter.getItemCount() > 0) {
            while (pos < 0) {
                pos += adapter.getItemCount();
            }

            pos %= adapter.getItemCount();
        } else if (scrolling) {
            if (pos < 0) {
                count = currentItem;
                pos = 0;
            } else if (pos >= adapter.getItemCount()) {
                count = currentItem - adapter.getItemCount() + 1;
                pos = adapter.getItemCount() - 1;
            }
        } else {
            pos = Math.min(Math.max(pos, 0), adapter.getItemCount() - 1);
        }

        // scrollToItem clears the layouts, which zeroes scrollOffset, so the value is saved here
        // and the remainder is restored below.
        int offset = scrollOffset;

        if (pos != currentItem) {
            scrollToItem(pos, false);
        } else {
            invalidate();
        }

        scrollOffset = offset - count * getItemHeight();

        // Folds large offsets back into the range up to twice the height: with a height of 400, an
        // offset of 900 becomes 100 + 400 = 500.
        if (scrollOffset > getHeight()) {
            scrollOffset = scrollOffset % getHeight() + getHeight();
        }
    }

    /**
     * Builds visibleItems/2+1 lines on each side of the current item, so 7 lines for 5 visible,
     * giving one spare line above and below for partial scrolls. When useCurrentValue is false,
     * the current line stays empty but keeps its line break.
     */
    private String buildText(boolean useCurrentValue) {
        StringBuilder sb = new StringBuilder();
        int addItems = visibleItems / 2 + 1;

        for (int n = currentItem - addItems; n <= currentItem + addItems; ++n) {
            if (useCurrentValue || n != currentItem) {
                String text = getItemText(n);

                if (text != null) {
                    sb.append(text);
                }
            }

            if (n < currentItem + addItems) {
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Top and bottom of the selected band in padding-translated coordinates; they stay -1 until
     * drawTexts runs.
     */
    int topBound = -1, bottomBound = -1;

    /**
     * Zero leaves textOffsetX as set. A positive value pushes content and label to the right edge,
     * and a negative value shifts the text right by the label width plus one margin.
     */
    int alignment = 0;

    private void drawTexts(Canvas canvas) {
        selectedPaint.setColor(-855694823);
        selectedPaint.drawableState = getDrawableState();
        labelPaint.setColor(-855694823);
        labelPaint.drawableState = getDrawableState();

        Rect bounds = new Rect();
        wheelLayout.getLineBounds(visibleItems / 2, bounds);

        if (labelLayout != null) {
            canvas.save();
            // The label uses no scrollOffset, so it stays fixed while the selected text follows
            // the scroll.
            canvas.translate(textOffsetX + contentWidth + labelMargin / 3, bounds.top);
            labelLayout.draw(canvas);
            canvas.restore();
        }

        if (selectedLayout != null) {
            canvas.save();
            canvas.translate(textOffsetX, bounds.top + scrollOffset);
            selectedLayout.draw(canvas);
            canvas.restore();
        }

        // The dividers are one line height apart, raised by half the gap between line height and
        // selected text size, because StaticLayout adds the extra spacing below each line's text.
        topBound = bounds.top - (bounds.bottom - bounds.top - selectedTextSize) / 2;
        bottomBound = bounds.bottom - (bounds.bottom - bounds.top - selectedTextSize) / 2;
    }

    private void drawWheel(Canvas canvas) {
        canvas.save();
        // Shifting up by one line hides the spare first line; scrollOffset then moves the text
        // with the drag.
        int top = wheelLayout.getLineTop(1);
        canvas.translate(textOffsetX, -top + scrollOffset);
        wheelPaint.setColor(-855638017);
        wheelPaint.drawableState = getDrawableState();
        wheelLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Layouts are rebuilt lazily after clearLayouts. If the view was never measured, the
        // current width is used as an exact size.
        if (wheelLayout == null) {
            if (contentWidth == 0) {
                measureWidth(getWidth(), MeasureSpec.EXACTLY);
            } else {
                buildLayouts(contentWidth, labelWidth);
            }
        }

        if (alignment != 0) {
            if (alignment > 0) {
                textOffsetX = getWidth() - contentWidth - labelWidth - labelMargin * 2;
            } else {
                textOffsetX = labelMargin + labelWidth;
            }
        }

        // The wheel is drawn first, then the selected text and label, with dividers and shadows on
        // top.
        if (contentWidth > 0) {
            canvas.save();
            canvas.translate(labelMargin, verticalPadding);
            drawWheel(canvas);
            drawTexts(canvas);
            canvas.restore();
        }

        drawDividers(canvas);
        drawShadows(canvas);
    }

    private void cancelMessages() {
        // Removes both message kinds so only one animation loop runs at a time.
        handler.removeMessages(0);
        handler.removeMessages(1);
    }

    /**
     * If the remainder exceeds half an item, the wheel snaps on to the neighbour instead of back.
     * With items of 66 px and an offset of 40, y becomes 40 - 67 = -27. The handler then feeds
     * +27, the offset reaches 67, and one item step leaves 1 px.
     */
    private void snapToItem() {
        if (adapter != null) {
            lastScrollY = 0;
            int y = scrollOffset;
            int h = getItemHeight();
            boolean canScroll = y > 0 ? currentItem < adapter.getItemCount() : currentItem > 0;

            if ((cyclic || canScroll) && Math.abs((float) y) > h / 2F) {
                if (y < 0) {
                    y += h + 1;
                } else {
                    y -= h + 1;
                }
            }

            // Offsets within 1 px finish at once without starting an animation.
            if (Math.abs(y) > 1) {
                scroller.startScroll(0, 0, 0, y, 300);
                setNextMessage(1);
            } else {
                finishScrolling();
            }
        }
    }

    private final int flingMessage = 0;
    private final int snapMessage = 1;
    /**
     * Each message advances the scroller and applies lastScrollY - currY through scrollBy, so a
     * rising scroller Y moves toward later items. It re-posts itself until the scroller finishes,
     * then snaps after a fling or finishes after a snap.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            int delta = lastScrollY - currY;
            lastScrollY = currY;

            if (delta != 0) {
                scrollBy(delta);
            }

            // Being within 1 px of the final position counts as finished.
            if (Math.abs(currY - scroller.getFinalY()) < 1) {
                currY = scroller.getFinalY();
                scroller.forceFinished(true);
            }

            if (!scroller.isFinished()) {
                handler.sendEmptyMessage(msg.what);
            } else if (msg.what == flingMessage) {
                snapToItem();
            } else {
                finishScrolling();
            }
        }
    };

    private void setNextMessage(int message) {
        cancelMessages();
        handler.sendEmptyMessage(message);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getMode(widthMeasureSpec));
        // Height is taken from the spec as given, whatever its mode.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Touching during an animation stops it; the event counts as handled only in that case.
        public boolean onDown(MotionEvent e) {
            boolean retValue = false;

            if (scrolling) {
                scroller.forceFinished(true);
                cancelMessages();
                retValue = true;
            }

            return retValue;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            beginScroll();
            // distanceY is the previous position minus the current one, so negating it gives the
            // finger's downward movement.
            scrollBy((int) -distanceY);
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The fling works in absolute pixels from the first item, unbounded when cyclic and
            // limited to 0..itemCount×itemHeight otherwise. Negating the velocity makes a downward
            // fling lower the scroller Y, which the handler turns into positive scrollBy steps
            // toward earlier items.
            lastScrollY = currentItem * getItemHeight() + scrollOffset;
            int maxY = cyclic ? Integer.MAX_VALUE : (adapter.getItemCount() * getItemHeight());
            int minY = cyclic ? -maxY : 0;
            scroller.fling(0, lastScrollY, 0, (int) -velocityY / 2, 0, 0, minY, maxY);
            setNextMessage(flingMessage);
            return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // An ACTION_UP that the detector did not consume as a fling snaps the wheel; a consumed
        // fling snaps later through the handler. Returning true keeps the gesture's events coming.
        if (getAdapter() != null && !gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            snapToItem();
        }

        return true;
    }

    /**
     * The scroller runs from scrollOffset to items×itemHeight. With scrollOffset 0 and items 2, it
     * feeds a total of -132 px for 66 px items into scrollBy, which advances currentItem by 2.
     * Using the fling message makes a snap follow.
     */
    public void smoothScrollTo(int items, int period) {
        scroller.forceFinished(true);
        lastScrollY = scrollOffset;
        int offset = items * getItemHeight();
        scroller.startScroll(0, lastScrollY, 0, offset - lastScrollY, period);
        setNextMessage(flingMessage);
        beginScroll();
    }

    private void beginScroll() {

        if (!scrolling) {
            scrolling = true;
            notifyScrollStart();
        }

    }

    /**
     * Listeners are told before the flag clears. Dropping the layouts makes the next draw split
     * the selected item out again.
     */
    void finishScrolling() {
        if (scrolling) {
            notifyScrollStop();
            scrolling = false;
        }

        clearLayouts();
        invalidate();
    }

    /**
     * Zeroes scrollOffset as well, so callers that need the remainder must save it first;
     * labelLayout is kept.
     */
    private void clearLayouts() {
        wheelLayout = null;
        selectedLayout = null;
        scrollOffset = 0;
    }

    public void addOnChangedListener(OnBigWheelChangedListener listener) {
        changeListeners.add(listener);
    }

    public void addOnScrollListener(BigWheelScrollListener listener) {
        scrollListeners.add(listener);
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public String getLabel() {
        return label;
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    protected void notifyScrollStart() {

        for (BigWheelScrollListener scrollListener : scrollListeners) {
            scrollListener.onScrollStart(this);
        }
    }

    protected void notifyScrollStop() {

        for (BigWheelScrollListener scrollListener : scrollListeners) {
            scrollListener.onScrollEnd(this);
        }
    }

    protected void notifyItemChanged(int oldItem, int newItem) {

        for (OnBigWheelChangedListener changeListener : changeListeners) {
            changeListener.onChanged(this, oldItem, newItem);
        }
    }

    /**
     * Uses the adapter's declared maximum length if it is positive. Otherwise it takes the longest
     * text in a window from currentItem - visibleItems/2 to currentItem + visibleItems - 1,
     * clamped to the list: with 5 visible items and current 10, that is indices 8 to 14.
     */
    private int getMaxTextLength() {
        int adapterLength = 0;
        WheelAdapter adapter = getAdapter();

        if (adapter != null) {
            adapterLength = adapter.getMaxLength();

            if (adapterLength > 0) {
                return adapterLength;
            }

            String maxText = null;
            int addItems = visibleItems / 2;
            for (int i = Math.max(currentItem - addItems, 0);
                    i < Math.min(currentItem + visibleItems, adapter.getItemCount()); i++) {
                String text = adapter.getItem(i);

                if (text != null) {
                    if (maxText == null || maxText.length() < text.length()) {
                        maxText = text;
                    }
                }
            }

            adapterLength = maxText != null ? maxText.length() : 0;
        }

        return adapterLength;
    }

    public void scrollToItem(int index, boolean animated) {
        if (adapter != null && adapter.getItemCount() != 0) {
            // Out-of-range indices are ignored on a non-cyclic wheel and wrapped on a cyclic one.
            if (index < 0 || index >= adapter.getItemCount()) {
                if (!cyclic) return;
                while (index < 0) {
                    index += adapter.getItemCount();
                }

                index %= adapter.getItemCount();
            }

            if (index != currentItem) {
                // The animated path moves by the index difference over 300 ms; the immediate path
                // swaps items and notifies change listeners right away.
                if (animated) {
                    smoothScrollTo(index - currentItem, 300);
                } else {
                    clearLayouts();
                    int oldItem = currentItem;
                    currentItem = index;
                    notifyItemChanged(oldItem, currentItem);
                    invalidate();
                }
            }
        }
    }

    public void setAdapter(WheelAdapter adapter) {
        // currentItem is left as it was; only the cached layouts are dropped.
        this.adapter = adapter;
        clearLayouts();
        invalidate();
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
        // textOffsetX is recomputed in the next onDraw for a non-zero alignment and stays 0
        // otherwise.
        textOffsetX = 0;
    }

    public void setCurrentItem(int index) {
        scrollToItem(index, false);
    }

    public void setCyclic(boolean isCyclic) {
        this.cyclic = isCyclic;
        invalidate();
        clearLayouts();
    }

    public void setInterpolator(Interpolator interpolator) {
        scroller.forceFinished(true);
        scroller = new Scroller(getContext(), interpolator);
    }

    public void setLabel(String label) {
        // Only the label layout is dropped; its replacement is built by the next buildLayouts
        // call, during measuring or after the wheel layout is cleared.
        if (this.label == null || !this.label.equals(label)) {
            this.label = label;
            labelLayout = null;
            invalidate();
        }
    }

    public void setVisibleItems(int count) {
        // The new count changes item height and line count in layouts built after this; existing
        // layouts are not cleared here.
        visibleItems = count;
        invalidate();
    }
}
