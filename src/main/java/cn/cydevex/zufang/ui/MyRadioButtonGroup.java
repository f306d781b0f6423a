package cn.cydevex.zufang.ui;

import android.widget.CompoundButton;

import java.util.TreeMap;

/**
 * Keeps at most one checked button among those added, keyed by view id; duplicate ids are
 * rejected.
 */
public class MyRadioButtonGroup implements CompoundButton.OnCheckedChangeListener {
	private TreeMap<Integer, CompoundButton> buttons;
	private CompoundButton currentCheckedButton = null;
	private CheckChangedListener listener;

	public MyRadioButtonGroup() {
		buttons = new TreeMap<Integer, CompoundButton>();
	}

	public boolean check(int id) {
		boolean found = false;
		if (buttons.containsKey(id)) {
			found = true;

			if (currentCheckedButton != null) {
				currentCheckedButton.setChecked(false);
			}

			currentCheckedButton = buttons.get(id);
			currentCheckedButton.setChecked(true);
		}
		return found;
	}

	public boolean hasChecked() {
		return (currentCheckedButton != null);
	}

	/**
	 * Throws if nothing is checked; call hasChecked first.
	 */
	public int getCheck() {
		return currentCheckedButton.getId();
	}

	public void clean() {
		if (currentCheckedButton != null) {
			currentCheckedButton.setChecked(false);
			currentCheckedButton = null;
		}
	}

	public void setOnCheckedChangeListener(CheckChangedListener listener) {
		this.listener = listener;
	}

	public boolean addButton(CompoundButton button) {
		boolean added = false;

		if (!buttons.containsKey(button.getId())) {
			added = true;

			buttons.put(button.getId(), button);
			button.setOnCheckedChangeListener(this);

			// keep at most one checked button in the group
			if (button.isChecked()) {
				if (currentCheckedButton != null) {
					// Unchecking here fires onCheckedChanged with false, which changes no group
					// state.
					button.setChecked(false);
				} else {
					currentCheckedButton = button;
				}
			}
		}

		return added;
	}

	public interface CheckChangedListener {
		public void onChechChanged(MyRadioButtonGroup group, int id);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (checked) {
			// Unchecking the old button re-enters this listener with checked false, which is
			// ignored.
			if (currentCheckedButton != null && currentCheckedButton != button) {
				currentCheckedButton.setChecked(false);
			}

			currentCheckedButton = button;

			if (listener != null) {
				// Fires only on a new check, also when check() is called, never on uncheck or
				// clean().
				listener.onChechChanged(MyRadioButtonGroup.this, button.getId());
			}
		}
	}
}
