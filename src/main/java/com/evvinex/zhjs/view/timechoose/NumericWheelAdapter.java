/*
 * A fixed range of integers for a WheelView. The wheel gets the row count from getItemsCount and
 * each row's text from getItem. An index out of range gives null, which the wheel skips when
 * drawing. The optional format is applied to each value.
 */
package com.evvinex.zhjs.view.timechoose;

/**
 * Wheel adapter for the whole numbers from min to max, each shown with the given format.
 */
public class NumericWheelAdapter implements WheelAdapter {

	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// Both ends count. For example, 1 to 12 gives 12 items, and 0 to 59 gives 60.
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		// With "%02d", value 5 shows as "05". Without a format, it shows as "5".
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	public int getMaximumLength() {
		// The width of the widest plain number, ignoring format, plus one for a minus sign. For
		// -5..12: 12 has 2 digits, and the minus makes 3.
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int len = Integer.toString(max).length();
		if (minValue < 0) {
			len++;
		}
		return len;
	}
}
