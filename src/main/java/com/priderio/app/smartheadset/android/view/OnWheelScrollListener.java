package com.priderio.app.smartheadset.android.view;

/**
 * Wheel scrolled listener interface.
 */
public interface OnWheelScrollListener {
    /**
     * Callback for “scrolling started” event
     * 
     * @param wheel
     *            the wheel view whose state has changed
     */
    void onScrollStart(BigWheelView wheel);

    /**
     * Callback for “scrolling ended” event
     * 
     * @param wheel
     *            the wheel view whose state has changed
     */
    void onScrollEnd(BigWheelView wheel);
}
