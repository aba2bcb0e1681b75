package app.battle;

import app.slots.BattleUnit;
import app.util.TickListener;

public class Player extends BattleUnit implements TickListener {
	public Player(boolean local) {
	}
	public void applyIndices(int[] socketIds) {}
	public void onIndexChanged(int slotIndex) {}
	public void onTick(long now) {}
	public boolean shouldTick() { return false; }
}
