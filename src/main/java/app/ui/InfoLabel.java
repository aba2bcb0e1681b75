package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;

/**
 * The wrapped description under the shop's lists (ShopScreen2). Setting a text also shows the
 * label; the shop hides it when nothing is selected.
 */
public final class InfoLabel extends TextWidget {

	public InfoLabel(Container parent, int maxWidth, TextStyle style) {
		super(parent, null, maxWidth, 0xffffffff, style);
		// Text only: it lies over the buy button when it wraps, and the button must still take the tap.
		setEnabled(false);
	}

	@Override
	public final void setText(String text) {
		super.setText(text);
		setVisible(true);
	}
}
