/*
 * Redraws a PelsaVioDisplayView from its pendingLayoutData when run. Kind 0 and every other kind
 * make the same call.
 */
package app.pelsavio;

import com.brideto.cashbox.view.pelsavio.PelsaVioDisplayView;

public final class DisplayRefreshRunnable implements Runnable {
    public final int kind;
    public final PelsaVioDisplayView view;

    public DisplayRefreshRunnable(PelsaVioDisplayView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                PelsaVioDisplayView displayView = this.view;
                // pendingLayoutData is read when run() executes, not when the runnable is built,
                // so the most recently stored data is drawn.
                displayView.redrawLayoutNow(displayView.pendingLayoutData);
            } break;
            case 0: {
                PelsaVioDisplayView displayView = this.view;
                displayView.redrawLayoutNow(displayView.pendingLayoutData);
            } break;
        }
    }
}
