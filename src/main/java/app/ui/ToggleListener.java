/*
 * Callback that OptionToggle calls with the CheckBox just checked and its new state, which is
 * true.
 */
package app.ui;

import com.rentenix.manager.Widget;

public abstract interface ToggleListener {
	public abstract void onToggleChanged(Widget optionWidget, boolean checked);
}
