package core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Values the payment app accepts in a payment request.
 */
public final class Helper {
    /** The tax rates in percent that a payment may carry (the German VAT rates, and 0). */
    public static final Set<Float> validTaxes =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(0.0F, 5.0F, 7.0F, 16.0F, 19.0F)));

    private Helper() {
    }
}
