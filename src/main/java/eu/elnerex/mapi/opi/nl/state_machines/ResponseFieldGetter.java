/*
 * A Function whose behaviour is picked by an integer selector fixed at construction, so one class
 * serves as many unrelated callbacks: field accessors on amount, authorisation, terminal, header
 * and tender objects, display text conversions, settings item and lookup helpers, string
 * conversions, and a discount insert into a SQLite database. apply casts its argument to the type
 * the selected case expects, so a mismatched input throws ClassCastException. A few cases return
 * the input unchanged or replace it before the shared return at the end.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import android.database.Cursor;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;

import app.cashbox.data.Discount;

import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.payment.eReceipt.EReceiptAdditionalTextRequest;
import eu.elnerex.mapi.core.terminal.TerminalDisplayText;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.state_machines.SaleStateMachine.UnattendedSaleOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.transfer_objects.OriginalHeader;
import eu.elnerex.mapi.opi.nl.transfer_objects.PreAuthorisationRecord;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tender;
import eu.elnerex.mapi.opi.nl.transfer_objects.TerminalResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Function;

import org.sqlite.database.sqlite.SQLiteDatabase;

import payment.driver.PaymentProvider;

import app.product.ProductGroup;

import app.receipt.Receipt;

import app.settings3.SelectableItem;
import app.settings3.SettingKey;

public final class ResponseFieldGetter implements Function {
    public final int _switchField;

    public ResponseFieldGetter(int i) {
        this._switchField = i;
    }

    // Applies the accessor or conversion selected by _switchField
    @Override
    public final Object apply(Object input) {
        switch (this._switchField) {
            case 0x00: return ((TotalAmount) input).currency();
            case 0x01: return ((TotalAmount) input).amount();
            case 0x02: return ((AuthorisationResponse) input).approvalCode();
            case 0x03: return ((AuthorisationResponse) input).cardToken();
            case 0x04: return ((AuthorisationResponse) input).cardCircuit();
            case 0x05: return ((TerminalResponse) input).terminalId();
            case 0x06: return ((AuthorisationResponse) input).maskedCardNumber();
            case 0x07: return ((AuthorisationResponse) input).acquirerBatch();
            case 0x08: return ((AuthorisationResponse) input).timestamp();
            case 0x09: return ((TerminalResponse) input).stan();
            case 0x0A: return ((OriginalHeader) input).workstationId();
            case 0x0B: return ((Tender) input).authorisationResponse();
            case 0x0C: return ((AuthorisationResponse) input).token();
            case 0x0D: return ((AuthorisationResponse) input).trxReferenceNumber();
            case 0x0E: return PreAuthorisationStateMachine.toWindow((TerminalDisplayText) input);
            case 0x0F: return UnattendedSaleOpiNlStateMachine.toWindow((TerminalDisplayText) input);
            case 0x10: return StatusStateMachine.toOpenPreAuthorisation((PreAuthorisationRecord) input);
            case 0x11: return ((SelectableItem) input).getId();
            // Case 0x12 hands the item back unchanged and case 0x14 falls through to the final
            // return, so both act as identity on their input.
            case 0x12: {
                SelectableItem item = (SelectableItem) input;
                int i = SelectionButtonWithLabel.DEFAULT_VALUE;
                return item;
            }
            case 0x13: return input.hashCode();
            case 0x14: break;
            // Replaces the input with the receipt looked up by its Long ID and breaks to the final
            // return, which then yields that receipt.
            case 0x15: input = Receipt.getById((Long) input); break;
            case 0x16: return ((SelectableItem) input).getLabel();
            case 0x17: return ProductGroup.getById((Long) input);
            case 0x18: return PrivateData.PrivateDataBuilder.toAdditionalText((String) input);
            case 0x19: return PrivateData.PrivateDataBuilder.toEReceiptAdditionalText((EReceiptAdditionalTextRequest) input);
            // A null input becomes an empty string here rather than the text null.
            case 0x1A: return Objects.toString(input, "");
            case 0x1B: return ((PaymentProvider) input).getName();
            case 0x1C: return ((StringJoiner) input).toString();
            // Every selector above 0x1C or below zero reaches this discount insert, so its input
            // must be a SQLiteDatabase.
            default:   {
                // Inserts a discount using the next free ID within the configured number range
                SQLiteDatabase database = (SQLiteDatabase) input;
                long rangeMin = SettingKey.NUMBER_RANGE_MIN_ID.getLongValue();
                long rangeMax = SettingKey.NUMBER_RANGE_MAX_ID.getLongValue();
                long nextDiscountId;

                // Asks for the largest discount ID within the inclusive configured range; the
                // cursor is closed by the try block before the insert runs.
                try (Cursor cursor = database.query("Discounts", new String[]{"MAX(DiscountID)"},
                        "DiscountID>=? AND DiscountID<=?", new String[]{Long.toString(rangeMin), Long.toString(rangeMax)},
                        null, null, null, "1")) {
                    nextDiscountId = rangeMin;
                    if (cursor.moveToFirst()) {
                        // With range 1000 to 1999 and highest existing ID 1005, the next ID is
                        // 1006; when no ID lies in the range MAX is NULL, the range minimum is
                        // used as the max, and the next ID becomes 1001. Only a max of zero leaves
                        // the ID at the range minimum.
                        long maxExistingId = cursor.isNull(0) ? rangeMin : cursor.getLong(0);
                        if (maxExistingId != 0) {
                            nextDiscountId = maxExistingId + 1;
                        }
                    }
                }
                // The new discount is inserted with the computed ID and an empty string, and
                // whatever the insert returns becomes the function result.
                return Discount.insertDiscount(database, nextDiscountId, "");
            }
        }
        return input;
    }
}
