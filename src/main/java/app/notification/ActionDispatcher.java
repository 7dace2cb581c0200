package app.notification;

import app.settings3.Action;

/**
 * kind selects the handler: 0 (delimiter settings) renews the button tags, 1 (enter settings) the
 * button visibility, any other value (keyboard config) the button colours.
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
                target.updateButtonTags();
                return;
            case 1:
                target.updateButtonVisibility();
                return;
            default:
                target.applyButtonColors();
                return;
        }
    }
}
