/*
 * Formats one tagged print form with the Epson and Star helpers, for the first printer the started
 * app lists. The bytes are decoded as ISO-8859-1, so every byte maps to exactly one char. The test
 * then checks that the text survives, that the justified line is spaced, that line breaks exist
 * and that no '<' remains.
 */
package com.brideto.devicedriverlib.printer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import app.cashbox.data.Printer2;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.main.AppStarter;

/** The ESC/POS and Star formats turn the print forms' tags into bytes: none is left as text. */
@RunWith(RobolectricTestRunner.class)
public class FormatHelperTest {

    /**
     * The form uses centre, bold, justify with the <|> split, size, right-align, line break and
     * cut tags.
     */
    private static final String FORM = "<center><bold>Closing 1</bold></center><br>"
            + "<justify>Cash<|><size22>15.40</size22></justify><br><right>Total</right><br><cut>";

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    /**
     * The test fails if formatting takes longer than 60,000 ms.
     */
    @Test(timeout = 60000)
    public void epsonAndStarFormatsLeaveNoTagTextAndBreakTheLines() throws Exception {
        AppStarter.start();
        Printer2 printer = (Printer2) Printer2.listPrinters().get(0);
        for (FormatHelper helper : new FormatHelper[] {new EpsonFormatHelper(), StarFormatHelper.getInstance()}) {
            // ISO-8859-1 decodes any byte value 0–255, so printer control bytes cannot make
            // decoding fail.
            String printed = new String(helper.format(printer, FORM).toByteArray(), StandardCharsets.ISO_8859_1);
            assertTrue(printed, printed.contains("Closing 1"));
            // matches must cover the whole string, hence .* at both ends, and (?s) lets . cross
            // line breaks. "Cash" must be followed by one or more spaces and then 15.40.
            assertTrue(printed, printed.matches("(?s).*Cash +15\\.40.*"));
            assertTrue(printed, printed.contains("\n"));
            assertFalse(printed, printed.contains("<"));
        }
    }
}
