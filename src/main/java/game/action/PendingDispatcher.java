/*
 * Resumes whatever action sits on top of the session event queue. dispatchPending reads the state
 * with peekState and takes the matching record off the queue with popToState or remove. It then
 * casts the record to the type expected for that state and calls its continuation; unknown states
 * are left untouched. Example: state 42 yields a LightningJudge, which continues with
 * passLightning when its step is 1 and with finishLightning otherwise.
 */
package game.action;

import app.frame.FlagIntRecord;
import app.game.GameState;

public final class PendingDispatcher extends FlagIntRecord {
    public PendingDispatcher(byte seat) { super(seat); }

    public static void dispatchPending() {
        switch (GameState.session.eventQueue.peekState()) {
            case 41:
                ((JudgeAction) GameState.session.eventQueue.popToState(41)).resetState();
                return;
            case 42:
                LightningJudge judge = (LightningJudge) GameState.session.eventQueue.remove(42);
                if (judge.step == 1) {
                    judge.passLightning();
                    return;
                } else {
                    judge.finishLightning();
                    return;
                }
            case 114:
                // 114 holds the TurnHandler that pushed it (was cast to PlayAction).
                ((TurnHandler) GameState.session.eventQueue.popToState(114)).finishPlay();
                return;
            case 133:
                ((MoveAction) GameState.session.eventQueue.popToState(133)).onDecline();
                return;
            case 137:
                // 137 holds the ResponseEffect that pushed it (was cast to ResponseAction).
                ((ResponseEffect) GameState.session.eventQueue.popToState(137)).handleResponse(GameState.session.eventQueue.peekState());
                return;
            case 143:
                // 143 holds the JudgeEffect that pushed it (was cast to JudgeAction).
                ((JudgeEffect) GameState.session.eventQueue.popToState(143)).skipJudge();
                return;
            case 180:
                ((ThunderStrikeAction) GameState.session.eventQueue.popToState(180)).checkRetry();
                return;
            default:
                return;
        }
    }
}
