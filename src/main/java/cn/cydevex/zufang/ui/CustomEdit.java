/*
 * setChecked stores the flag and asks for a drawable-state refresh. onCreateDrawableState reserves
 * one extra slot so state_checked can be merged in, which lets a selector background change while
 * the field is checked.
 */
package cn.cydevex.zufang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field that marks itself as filled through the checked drawable state.
 */
public class CustomEdit extends EditText {
	private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
	private boolean m_checked;

	public CustomEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChecked(boolean checked) {
		m_checked = checked;
		refreshDrawableState();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (m_checked)
			mergeDrawableStates(state, CHECKED_STATE);
		return state;
	}
}
