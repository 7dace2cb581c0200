/*
 * Robolectric test of the currency look-ups, run with the plain Android Application instead of the
 * app's own. It checks a lower-case alphabetic code, the numeric code 978 and a country locale,
 * and the null or exception each look-up gives when nothing fits.
 */
package app.receipt.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.util.Currency;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Finding the receipt's currency from an ISO code, a numeric code or a locale. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CurrencyLookupTest {

    @Test
    public void currencyIsFoundByAlphabeticOrNumericCodeOrCountry() {
        // requireByCode accepts lower case; for an unknown code findByCode gives null, while
        // requireByCode throws IllegalArgumentException.
        assertEquals(Currency.getInstance("DKK"), CurrencyLookup.requireByCode("dkk"));
        assertEquals(Currency.getInstance("EUR"), CurrencyLookup.findByNumericCode(978));
        assertEquals(Currency.getInstance("CHF"), CurrencyLookup.fromLocale(new Locale("de", "CH")));
        assertNull(CurrencyLookup.findByNumericCode(1));
        assertNull(CurrencyLookup.findByCode("EURO"));
        // A locale with a language but no country yields null.
        assertNull(CurrencyLookup.fromLocale(new Locale("en")));
        assertThrows(IllegalArgumentException.class, () -> CurrencyLookup.requireByCode("XYZ"));
    }
}
