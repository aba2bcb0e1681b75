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
        switch (GameState.session.eventQueue.current()) {
            case 41:
                ((ResettableAction) GameState.session.eventQueue.remove(41)).resetState();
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
                ((PlayAction) GameState.session.eventQueue.remove(114)).finishPlay();
                return;
            case 133:
                ((DeclineAction) GameState.session.eventQueue.remove(133)).onDecline();
                return;
            case 137:
                ((ResponseAction) GameState.session.eventQueue.remove(137)).handleResponse(GameState.session.eventQueue.current());
                return;
            case 143:
                ((JudgeAction) GameState.session.eventQueue.remove(143)).skipJudge();
                return;
            case 180:
                ((RetryAction) GameState.session.eventQueue.remove(180)).checkRetry();
                return;
            default:
                return;
        }
    }
}
