/*
 * Routes a check change in a RuleEditDialog to its updateVisibilities method. The action code
 * picks a switch branch, but code 0 and every other code make the same single call, so the
 * compound button and its new state are not used.
 */
package app.settings4;

import android.widget.CompoundButton;

import app.products.view.RuleEditDialog;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{

    public final RuleEditDialog dialog;
    public final int action;

    public CheckedChangeListener(RuleEditDialog dialog, int action)
    {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked)
    {

        switch(action)
        {
            case 0:
            {
                    dialog.updateVisibilities();
                    return;
               
            }

            default:
            {
                    dialog.updateVisibilities();
            }
        }
    }

}
