/*
 * Selectable card that remembers which player slot it was given and the end points of the line
 * CardPickScreen draws to that slot.
 */
package app.ui;

import app.game.GameState;

final class PickCard extends Tooltip {
	public PickCard(CardPickScreen owner, int type) {
		super(null, type);

		this.owner = owner;
	}

	public final void setSlot(int slot) {
		// A negative slot marks the card unassigned and leaves the old line ends, which draw then
		// ignores; any other value must be a valid index into GameState.popupAd.units.
		slotIndex = slot;
		if (slotIndex >= 0) {
			// 打牌连线
			final SelectableSlot s = GameState.popupAd.units[slotIndex];
			lineEndX = s.contentX + 35;
			lineEndY = s.contentY + 23;
		}
	}

	public int slotIndex = -1;
	final CardPickScreen owner;

	public int lineStartX;
	public int lineEndX;
	public int lineStartY;
	public int lineEndY;

	// 重写设置位置, 用于计算连线
	@Override
	public final void moveTo(int x, int y) {
		super.moveTo(x, y);
		// The start point follows the card's centre each time the card is moved.
		lineStartX = this.x + (width >> 1);
		lineStartY = this.y + (height >> 1);
	}
}
