/*
 * Currency style 1, which ReceiptFormatter prints as the ISO currency code.
 */
package app.barcode;

public final class CurrencyCodeStyle implements CurrencyStyle {
    @Override
    public final int style() {
        return 1;
    }
}
