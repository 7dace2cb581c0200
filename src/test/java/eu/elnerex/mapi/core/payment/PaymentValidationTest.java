/*
 * Exercises the checks a payment passes before it is sent: the amount check on a built SALE
 * payment, including how Money.EUR rounds, and the format check on GermanEichrecht data.
 */
package eu.elnerex.mapi.core.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

/** The checks a payment request passes before it goes to the terminal. */
public class PaymentValidationTest {

    /**
     * Returns checkAmountNotNullAndPositive of a SALE built with the amount; as the assertions
     * below show, true means the amount is refused.
     */
    private static boolean refused(Money amount) {
        return Payment.builder().type(Payment.Type.SALE).amount(amount).build().checkAmountNotNullAndPositive();
    }

    @Test
    public void amountMustBePresentAndPositiveAfterEuroRounding() {
        // 0.005 EUR rounds up to 0.01, which is positive and accepted, while 0.004 stays below a
        // cent and is refused.
        assertFalse(refused(Money.EUR(new BigDecimal("0.005"))));
        assertEquals(new BigDecimal("0.01"), Money.EUR(new BigDecimal("0.005")).value());
        assertTrue(refused(null));
        assertTrue(refused(Money.EUR(new BigDecimal("0.004"))));
        assertTrue(refused(Money.EUR(-5)));
        assertTrue(refused(new Money(null, null)));
    }

    @Test
    public void germanEichrechtNeedsHexKeyAndMeterValue() throws Exception {
        // A null object passes; otherwise the first value must be bare hex digits in any case, so
        // a 0x prefix fails, and a blank second value fails.
        GermanEichrechtValidator.validateGermanEichrecht(null);
        GermanEichrechtValidator.validateGermanEichrecht(new GermanEichrecht("0aF3", "DEADbeef"));
        assertThrows(ValidationException.class,
                () -> GermanEichrechtValidator.validateGermanEichrecht(new GermanEichrecht("0x1F", "00")));
        assertThrows(ValidationException.class,
                () -> GermanEichrechtValidator.validateGermanEichrecht(new GermanEichrecht("00", " ")));
    }
}
