package com.priderio.app.smartheadset.android.view;

/**
 * The items a BigWheelView shows.
 */
public interface WheelAdapter {

    int getItemCount();

    String getItem(int index);

    /**
     * The length in chars of the widest item, which sets the width of the wheel.
     */
    int getMaxLength();
}
