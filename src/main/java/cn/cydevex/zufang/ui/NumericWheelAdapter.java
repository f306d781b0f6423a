/*
 * Index i shows min + i, so min 1 and max 12 give 12 items, index 11 is "12", and indexes outside
 * 0..11 give null. The maximum length is the longer digit count of the two ends.
 */
package cn.cydevex.zufang.ui;

/**
 * The numbers from min to max.
 */
public class NumericWheelAdapter implements WheelAdapter {
	private final int m_min, m_max;

	public NumericWheelAdapter(int min, int max) {
		m_min = min;
		m_max = max;
	}

	@Override
	public int getItemsCount() {
		return m_max - m_min + 1;
	}

	@Override
	public String getItem(int index) {
		return index >= 0 && index < getItemsCount() ? Integer.toString(m_min + index) : null;
	}

	@Override
	public int getMaximumLength() {
		return Math.max(Integer.toString(m_min).length(), Integer.toString(m_max).length());
	}
}
