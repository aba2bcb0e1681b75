package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;

/**
 * The shop's description line (ShopScreen2): white text wrapped at maxWidth. It starts hidden and
 * setting a text shows it; the shop hides it again when the selection is cleared.
 */
final class InfoLabel extends TextWidget {

	InfoLabel(Container parent, int maxWidth, TextStyle style) {
		super(parent, null, maxWidth, 0xffffffff, style);
		setVisible(false);
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		setVisible(true);
	}
}
