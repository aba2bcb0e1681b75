/*
 * Dialog with a panel bitmap, a ToggleBar above it that chooses between two payment order types,
 * four amount buttons, four marker sprites and a back button. Tapping an amount starts an order of
 * that amount, of the type picked by the bar's left toggle; back detaches the dialog.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.DialogWidget;
import com.rentenix.manager.Widget;
import com.rentenix.pay.AlipayOrder;
import com.rentenix.pay.YeepayOrder;

public final class RechargeDialog extends DialogWidget {

	public RechargeDialog() {
		super(true);
		super.setDurations(0, 0);
		Bitmap bmp = BitmapCache.getBitmap(R.drawable.recharge_panel);
		// Without the bitmap, the size stays as the superclass set it.
		if (bmp != null)
			super.setSize(bmp.getWidth(), bmp.getHeight());
		ToggleBar toggle = new ToggleBar(this);
		addChild(toggle);
		// Shifts the dialog down by half the bar's height and puts the bar 5 px above it; every
		// later moveTo reads posX and posY, so this call must come first.
		setPosition(posX, posY + (toggle.height >> 1));
		toggle.moveTo(posX, posY - toggle.height - 5);
		this.titleBar = toggle;
		amount100Button = new IndexedSprite(this, ItemSprites.spriteMm);
		amount100Button.setIndex(0);
		amount300Button = new IndexedSprite(this, ItemSprites.spriteMm);
		amount300Button.setIndex(1);
		amount500Button = new IndexedSprite(this, ItemSprites.spriteMm);
		amount500Button.setIndex(2);
		amount1000Button = new IndexedSprite(this, ItemSprites.spriteMm);
		amount1000Button.setIndex(3);
		// The amount buttons form a 2 by 2 grid, 150 px apart across and 50 px apart down.
		amount100Button.moveTo(posX + 20, posY + 15);
		amount300Button.moveTo(posX + 170, posY + 15);
		amount500Button.moveTo(posX + 20, posY + 65);
		amount1000Button.moveTo(posX + 170, posY + 65);
		addChild(amount100Button);
		addChild(amount300Button);
		addChild(amount500Button);
		addChild(amount1000Button);
		marker0 = new IndexedSprite(this, ItemSprites.spriteNn);
		marker0.setIndex(0);
		marker1 = new IndexedSprite(this, ItemSprites.spriteNn);
		marker1.setIndex(1);
		marker2 = new IndexedSprite(this, ItemSprites.spriteNn);
		marker2.setIndex(2);
		marker3 = new IndexedSprite(this, ItemSprites.spriteNn);
		marker3.setIndex(3);
		marker0.moveTo(posX + 6, posY);
		marker1.moveTo(posX + 160, posY);
		marker2.moveTo(posX + 6, posY + 60);
		marker3.moveTo(posX + 152, posY + 55);
		addChild(marker0);
		addChild(marker1);
		addChild(marker2);
		addChild(marker3);
		backButton = new ToggleOption(this, ItemSprites.spriteT);
		// Centred across the panel, 110 px below its top.
		backButton.moveTo(posX + (width - backButton.width >> 1), posY + 110);
		addChild(backButton);
	}

	@Override
	protected final void onChildAdded(Widget child, int index) {
		super.onChildAdded(child, index);
		int amount = 0;
		// Back closes the dialog and returns before any order is made; the markers leave amount at
		// 0 and start nothing.
		if (child == backButton) {
			detachFromParent();
			return;
		} else if (child == amount100Button)
			amount = 100;
		else if (child == amount300Button)
			amount = 300;
		else if (child == amount500Button)
			amount = 500;
		else if (child == amount1000Button)
			amount = 1000;
		// A checked left toggle picks the first order type and an unchecked one the second; for
		// example, amount300Button starts an order of 300.
		if (amount > 0) {
			(titleBar.leftToggle.checked ? new AlipayOrder(amount) : new YeepayOrder(amount)).startPayment();
		}
	}

	@Override
	protected final void drawSelf(Canvas canvas, Paint paint) {
		Bitmap bmp = BitmapCache.getBitmap(R.drawable.recharge_panel);
		if (bmp != null)
			canvas.drawBitmap(bmp, posX, posY, paint);
	}

	private IndexedSprite amount100Button, amount300Button, amount500Button;
	private IndexedSprite amount1000Button;
	private IndexedSprite marker0, marker1, marker2, marker3;
	private ToggleBar titleBar;
	private Widget backButton;
}
