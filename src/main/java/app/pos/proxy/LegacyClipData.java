package app.pos.proxy;

import app.files2.Message2;
import app.notification.ActionTarget;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.main.MainActivity;

/**
 * Handles the actions on the positions of one receipt display of the main screen. The display it
 * belongs to is the target of its actions; the other display is the source of positions dragged
 * onto it.
 */
public final class LegacyClipData implements ActionTarget {

    public final MainActivity activity;
    public final MainActivity mainActivity;
    public final MainActivity host;
    public final ReceiptDisplay receiptDisplay;
    public final ReceiptDisplay display;
    public final ReceiptDisplay targetDisplay;
    public final ReceiptDisplay sourceDisplay;

    public LegacyClipData(MainActivity activity, ReceiptDisplay targetDisplay, ReceiptDisplay sourceDisplay) {
        this.activity = activity;
        this.mainActivity = activity;
        this.host = activity;
        this.receiptDisplay = targetDisplay;
        this.display = targetDisplay;
        this.targetDisplay = targetDisplay;
        this.sourceDisplay = sourceDisplay;
    }

    /**
     * Sets the quantity of a position of the receipt and shows the result; cancelValidate moves
     * printed quantities to cancelled positions.
     */
    public void setQuantity(long receiptId, long receiptPosId, boolean cancelValidate, double quantity) {
        ReceiptPosition position = ReceiptPosition.find(receiptId, receiptPosId, false);
        if (position == null) {
            return;
        }
        Message2 result = ReceiptPositionProcedures.changeQuantity(position, quantity, cancelValidate);
        this.targetDisplay.refresh();
        if (result.isError()) {
            AppUtils.showMessageToast(this.activity, result, 2500);
        }
    }

    public void onQuantityClick(long receiptId, long receiptPosId, boolean cancelValidate, double quantity) {
        setQuantity(receiptId, receiptPosId, cancelValidate, quantity);
    }

    /**
     * Selects the receipt of the chosen item on the main screen.
     */
    public void selectItem(long receiptId, long itemId) {
        this.activity.selectReceipt(receiptId);
    }
}
