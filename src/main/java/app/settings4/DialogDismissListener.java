/*
 * Dismiss listener that, for every action id, calls updateAboutTexts on the host fragment, so the
 * host redraws those texts after a dialog it opened closes.
 */
package app.settings4;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int actionId;
    public final BasicSettingsGeneralFragment host;

    public DialogDismissListener(BasicSettingsGeneralFragment host, int actionId) {
        this.actionId = actionId;
        this.host = host;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (actionId) {
            case 0:
                host.updateAboutTexts();
                break;
            default:
                host.updateAboutTexts();
                break;
        }
    }
}
