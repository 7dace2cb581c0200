package providers;

import java.util.Locale;

import app.barcode.ReceiptFormatter;
import kotlin.jvm.functions.Function0;

/**
 * Factories for values that are made on first use.
 */
public final class Providers {

    /**
     * The receipt formatter of the device's default locale.
     */
    public static final Function0<ReceiptFormatter> DEFAULT = () -> ReceiptFormatter.forLocale(Locale.getDefault());

    private Providers() {
    }
}
