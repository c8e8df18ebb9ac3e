package com.priderio.app.smartheadset.android.view;

/**
 * Scroll start and end callbacks for a BigWheelView, matching OnWheelScrollListener.
 */
public interface BigWheelScrollListener {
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
