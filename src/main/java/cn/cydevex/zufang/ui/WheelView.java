/*
 * Draws three rows: the item before, the current item in black with the label, and the item after
 * in gray. Each row is 1.6 times the 24dp text size, and onMeasure sets the height to fit all
 * three. Touch moves change the current item through setCurrentItem, which ignores out-of-range
 * indexes.
 */
package cn.cydevex.zufang.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wheel of the adapter's items with a label after the current one; dragging up or down turns it
 * one item for each item height.
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 3;

	private WheelAdapter m_adapter;
	private String m_label;
	private int m_current;
	private float m_last_y;
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_paint.setTextAlign(Paint.Align.CENTER);
		m_paint.setTextSize(24 * getResources().getDisplayMetrics().density);
	}

	public void setAdapter(WheelAdapter adapter) {
		m_adapter = adapter;
		invalidate();
	}

	public void setLabel(String label) {
		m_label = label;
		invalidate();
	}

	public void setCurrentItem(int index) {
		if (m_adapter != null && index >= 0 && index < m_adapter.getItemsCount()) {
			m_current = index;
			invalidate();
		}
	}

	public int getCurrentItem() {
		return m_current;
	}

	private float itemHeight() {
		return m_paint.getTextSize() * 1.6f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				(int) (itemHeight() * VISIBLE_ITEMS));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_adapter == null)
			return;
		float h = itemHeight();
		// getItem gives null before the first item and after the last, so those rows are left
		// empty.
		for (int i = -1; i <= 1; ++i) {
			String item = m_adapter.getItem(m_current + i);
			if (item == null)
				continue;
			m_paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			if (i == 0 && m_label != null)
				item += m_label;
			// Each row's baseline sits 0.7 of a row below the row's top, which roughly centres the
			// text.
			canvas.drawText(item, getWidth() / 2, h * (i + 1) + h * 0.7f, m_paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			m_last_y = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Truncation keeps a drag of less than one row from turning the wheel. At density 1 a
			// row is 38.4px, so an 80px upward drag gives 2 steps forward. m_last_y resets only
			// after a step, so short moves add up.
			int steps = (int) ((m_last_y - event.getY()) / itemHeight());
			if (steps != 0) {
				setCurrentItem(Math.max(0, Math.min(m_adapter.getItemsCount() - 1, m_current + steps)));
				m_last_y = event.getY();
			}
		}
		return true;
	}
}
