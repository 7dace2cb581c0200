/*
 * Forwards value changes from a RuleEditDialog input, and direct refresh calls, to
 * updateWarningVisibility. Action 1 returns after the call and every other code reaches the same
 * call after the switch, so each path calls it once and ignores the view and value.
 */
package app.settings4;

import android.view.View;

import app.model.tse.ValueChangeListener;
import app.products.view.RuleEditDialog;

public final class RefreshListener implements ValueChangeListener
{

    public final RuleEditDialog dialog;
    public final int action;

    public RefreshListener(RuleEditDialog dialog, int action)
    {
        this.action = action;
        this.dialog = dialog;
    }

    public void refresh()
    {
        dialog.updateWarningVisibility();
    }

    @Override
    public void onValueChanged(View view, double value)
    {

        switch(action)
        {
            
            case 1:
            {
                    dialog.updateWarningVisibility();
                    return;
   
            }
        }

        dialog.updateWarningVisibility();
    }

}
