package game.action;

import app.frame.FlagIntRecord;
import app.game.GameState;

public final class PendingDispatcher extends FlagIntRecord {
    public PendingDispatcher(byte seat) { super(seat); }

    /**
     * The handler removes the record under the current event code from the queue and then resumes
     * it. Each cast assumes that code holds the matching class, and codes not listed are left in
     * the queue.
     */
    public static void dispatchPending() {
        switch (GameState.session.eventQueue.peekState()) {
            case 41:
                ((ResettableAction) GameState.session.eventQueue.popToState(41)).resetState();
                return;
            case 42:
                LightningJudge judge = (LightningJudge) GameState.session.eventQueue.popToState(42);
                if (judge.step == 1) {
                    judge.passLightning();
                    return;
                } else {
                    judge.finishLightning();
                    return;
                }
            case 114:
                ((PlayAction) GameState.session.eventQueue.popToState(114)).finishPlay();
                return;
            case 133:
                ((DeclineAction) GameState.session.eventQueue.popToState(133)).onDecline();
                return;
            case 137:
                ((ResponseAction) GameState.session.eventQueue.popToState(137)).handleResponse(GameState.session.eventQueue.peekState());
                return;
            case 143:
                ((JudgeAction) GameState.session.eventQueue.popToState(143)).skipJudge();
                return;
            case 180:
                ((RetryAction) GameState.session.eventQueue.popToState(180)).checkRetry();
                return;
            default:
                return;
        }
    }
}
