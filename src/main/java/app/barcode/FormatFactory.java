/*
 * Lazily builds one of six locale-bound formats for a ReceiptFormatter, chosen by kind. Kinds 0
 * and 4 build date and time formats through the shared ByteList. Kinds 1 and 5 go through
 * cloneFormat on the settings' date and time formats. Kind 2 is a plain number format and kind 3 a
 * percent format.
 */
package app.barcode;

import app.dispatch.ByteList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.text.NumberFormat;

public final class FormatFactory extends Lambda implements Function0 {

    public final int kind;
    public final ReceiptFormatter owner;

    public FormatFactory(ReceiptFormatter owner, int kind) {
        // Arity 0 marks the lambda as a no-argument Function0, as LazyKt.lazy expects.
        super(0);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return ByteList.dateFormat$default(ReceiptFormatter.sharedBuilder, owner.settings.locale, 3, null, 12);
            case 1:
                return ByteList.cloneFormat(owner.settings.dateFormat);
            case 2:
                return NumberFormat.getNumberInstance(owner.settings.locale);
            case 3:
                NumberFormat percentInstance = NumberFormat.getPercentInstance(owner.settings.locale);
                // Fixes percents to exactly two decimals, so 0.125 prints as 12.50% in an English
                // locale.
                percentInstance.setMinimumFractionDigits(2);
                percentInstance.setMaximumFractionDigits(2);
                return percentInstance;
            case 4:
                return ByteList.timeFormat$default(ReceiptFormatter.sharedBuilder, owner.settings.locale, 2, null, 12);
            // Every kind outside 0 to 4 lands here, so kind 5 yields the time format.
            default:
                return ByteList.cloneFormat(owner.settings.timeFormat);
        }
    }
}
