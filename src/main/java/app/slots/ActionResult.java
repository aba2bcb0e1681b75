package app.slots;

import app.frame.Packet;
import game.card.CardInfo;

/**
 * What the battle screen's play button gets back from the move checks of BattleActions.
 */
public final class ActionResult {

	/** 1 accepted (action is sent), 2 rejected (message is shown), 3 a target or card to pick. */
	public int code;
	public String message;
	/** Help text shown while the targets are offered. */
	public String hint;
	/** The request to send. */
	public Packet action;
	/** Seats that can be picked (code 3). */
	public BattleUnit[] targets;
	/** Cards that can be picked (code 3). */
	public CardInfo[] candidates;
	/** The card played, when the action does not carry it. */
	public int index = -1;
}
