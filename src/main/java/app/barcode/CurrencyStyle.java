/*
 * Gives a numeric currency display style; getId returns the same number as style.
 */
package app.barcode;

public interface CurrencyStyle {
    int style();

    default int getId() {
        return style();
    }
}
