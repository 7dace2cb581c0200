/*
 * Handles clicks on the scale peripheral screen, choosing its action by the mode fixed at
 * construction. Mode 0 saves the fragment's settings, then opens ScaleTestActivity. Any other mode
 * shows a MultiModeDialog whose dismissal is passed to a DismissHandler that holds the fragment
 * and the dialog.
 */
package ui.peripherals;

import app.pelsavio.DismissHandler;

import android.content.Intent;
import android.view.View;

import app.notification.MultiModeDialog;

import com.brideto.cashbox.model.devices.scale.ScaleTestActivity;

public final class ActionClickListener implements View.OnClickListener
{
    public final int mode;
    public final ScalePeripheralFragment fragment;
    public ActionClickListener(ScalePeripheralFragment fragment, int mode)
    {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v)
    {
        switch (mode)
        {
            case 0:
                // Saving runs first, so edits still pending in the fragment are written before the
                // test activity is launched.
                fragment.saveSettings();
                Intent intent = new Intent(v.getContext(), ScaleTestActivity.class);
                v.getContext().startActivity(intent);
                return;
            default:
                MultiModeDialog multiModeDialog = new MultiModeDialog(v.getContext(), 2);
                // The dismiss listener is attached before show(), so even an immediate dismissal
                // reaches the handler.
                multiModeDialog.setOnDismissListener(new DismissHandler(fragment, multiModeDialog, 18));
                multiModeDialog.show();
        }
    }
}
