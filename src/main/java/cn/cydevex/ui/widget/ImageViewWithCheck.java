/*
 * The view installs itself as its own click listener. Each click therefore flips m_checked, tells
 * the checked-change listener the new value, and then passes the click on to any listener the
 * caller set. setChecked refreshes the drawable state only on a real change. onCreateDrawableState
 * adds state_checked while the view is checked, so a state-list drawable can show it.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.cydevex.common_lib.R;

/**
 * An image that toggles its checked state on click and shows it through the checked drawable
 * state.
 */
public class ImageViewWithCheck extends ImageView implements View.OnClickListener {
	public interface OnCheckedChangeListener {
		void onCheckedChanged(ImageViewWithCheck view, boolean checked);
	}

	private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
	private boolean m_checked;
	private OnCheckedChangeListener m_listener;
	private View.OnClickListener m_click_listener;

	public ImageViewWithCheck(Context context) {
		this(context, null);
	}

	public ImageViewWithCheck(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableImageButton);
		m_checked = a.getBoolean(R.styleable.CheckableImageButton_is_checked, false);
		a.recycle();
		// Goes through super because the override below only stores the caller's listener; without
		// this call, clicks would never toggle the view.
		super.setOnClickListener(this);
	}

	public void setChecked(boolean checked) {
		if (m_checked != checked) {
			m_checked = checked;
			refreshDrawableState();
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		m_listener = listener;
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		m_click_listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Toggles first so that both listeners see the new value, not the old one.
		setChecked(!m_checked);
		if (m_listener != null)
			m_listener.onCheckedChanged(this, m_checked);
		if (m_click_listener != null)
			m_click_listener.onClick(v);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Asks for one spare slot so that state_checked can be merged in without running past the
		// array.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (m_checked)
			mergeDrawableStates(state, CHECKED_STATE);
		return state;
	}
}
