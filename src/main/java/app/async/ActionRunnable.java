/*
 * Runs one of three reactions to a settings change. The reaction is picked by an integer kind
 * fixed at construction, and the stored target is cast to the type that reaction needs. Kind 0
 * re-initialises custom patterns on an InputProcessing. Kind 1 rescales the receipt display's text
 * to the configured font size. Any other kind stops and then reloads all plugin runtimes through
 * the controller. The cast happens only inside perform, so a target of the wrong type fails with a
 * ClassCastException when the action runs, not when it is built.
 */
package app.async;

import android.widget.ListAdapter;
import android.widget.TextView;

import com.brideto.cashbox.view.general.ReceiptDisplay;

import app.log.AppLogger;
import app.notification.TaxListAdapter;
import app.plugins.AppController;
import app.settings3.Action;
import app.settings3.SettingKey;

public final class ActionRunnable implements Action {
    /**
     * Selects the branch in perform: 0 and 1 have their own cases, and every other value goes to
     * the plugin reload.
     */
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void perform() {
        switch (this.kind) {
            case 0:
                ((InputProcessing) this.target).initCustomPatterns();
                return;
            case 1:
                ReceiptDisplay display = (ReceiptDisplay) this.target;
                int mode = ReceiptDisplay.MODE;
                int sizeOriginal = SettingKey.RECEIPT_FONT_SIZE.getIntValue();
                display.titleText.setTextSize(sizeOriginal + 4);
                display.firstHeadingText.setTextSize(sizeOriginal + 3);
                display.secondHeadingText.setTextSize(sizeOriginal + 3);
                TextView label = display.firstDetailText;
                float sizeNew = (float) (sizeOriginal * 0.9 - 1.0);
                label.setTextSize(sizeNew);
                label = display.secondDetailText;
                label.setTextSize(sizeNew);
                label = display.thirdDetailText;
                label.setTextSize(sizeNew);
                label = display.fourthDetailText;
                label.setTextSize(sizeNew);
                label = display.fifthDetailText;
                label.setTextSize(sizeNew);
                label = display.sixthDetailText;
                label.setTextSize(sizeNew);
                label = display.seventhDetailText;
                label.setTextSize(sizeNew);
                label = display.eighthDetailText;
                label.setTextSize(sizeNew);
                ListAdapter adapter = display.itemList.getAdapter();
                // Only a TaxListAdapter carries its own text size, set to the base size minus 3
                // (11 for 14). Other adapters are left untouched. notifyDataSetChanged makes the
                // list redraw its rows with the new size.
                if (adapter instanceof TaxListAdapter) {
                    TaxListAdapter taxAdapter = (TaxListAdapter) adapter;
                    taxAdapter.textSize = sizeOriginal - 3;
                    taxAdapter.notifyDataSetChanged();
                }
                return;
            default:
                AppController controller = (AppController) this.target;
                AppLogger.warn("PluginManager.basicSetting.addOnValueChangedListener: config has changed. Stop and reload all plugin runtimes...");
                // Stops every runtime first and only then reloads them.
                controller.stopAll();
                controller.reloadAll();
        }
    }
}
