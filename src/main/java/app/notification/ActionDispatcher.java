package app.notification;

import app.settings3.Action;

/**
 * kind selects the handler: 0 runs primary, 1 secondary, and any other value tertiary.
 */
public final class ActionDispatcher implements Action {
    public final int kind;
    public final CashboxKeyboard target;

    public ActionDispatcher(CashboxKeyboard param1, int param1Int) {
        this.kind = param1Int;
        this.target = param1;
    }

    @Override
    public final void perform() {
        switch (kind) {
            case 0:
                target.handlePrimary();
                return;
            case 1:
                target.handleSecondary();
                return;
            default:
                target.handleTertiary();
                return;
        }
    }
}
