/*
 * Wheel adapter over a consecutive integer range from minValue to maxValue, returning each value
 * as text, optionally formatted with a String.format pattern.
 */
package com.priderio.app.smartheadset.android.view;

public class NumericWheelAdapter implements WheelAdapter {

    private int minValue;

    private int maxValue;

    private String format;

    public NumericWheelAdapter() {
        this(0, 9);
    }

    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemCount() {
        // Both ends count, e.g. 3 to 10 gives 8 items.
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < getItemCount()) {
            int value = minValue + index;
            // Index maps to minValue plus index, e.g. pattern "%02d" with min 3 turns index 4 into
            // "07"; an out-of-range index returns null.
            return format != null ? String.format(format, value) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getMaxLength() {
        int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
        int len = Integer.toString(max).length();
        // Adds one for a minus sign when the range goes below zero, e.g. -12 to 5 gives 3.
        return minValue < 0 ? len + 1 : len;
    }
}
