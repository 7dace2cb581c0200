package app.cashbox.ui;

import com.brideto.cashbox.view.main.MainActivity;

import app.cashbox.dialog.PriceRequestCommand;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;

/**
 * Finishes a position that was added with the editor, once the editor is closed: the position is
 * saved and a price request that is not locked ends, as it does for a position added without the
 * editor.
 */
public final class ParkReceiptResultConsumer implements PositionEditListener {
    public final MainActivity activity;
    public final PriceRequestCommand command;
    public final ReceiptPosition position;

    public ParkReceiptResultConsumer(MainActivity activity, PriceRequestCommand command, ReceiptPosition position) {
        this.activity = activity;
        this.command = command;
        this.position = position;
    }

    @Override
    public void accept(int resultCode) {
        if (!command.lockedAdd) {
            command.activeAdd = false;
        }
        ReceiptPositionProcedures.persistPosition(position);
    }
}
