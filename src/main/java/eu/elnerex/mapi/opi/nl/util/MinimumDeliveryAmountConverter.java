/*
 * Reads and writes a MinimumDeliveryAmount as an XML element with the currency in its Currency
 * attribute and the amount as text. The format is built once per converter and reused by every
 * write. Read parses the text with BigDecimal, so any scale is accepted and malformed text throws
 * NumberFormatException.
 */
package eu.elnerex.mapi.opi.nl.util;

import eu.elnerex.mapi.opi.nl.transfer_objects.MinimumDeliveryAmount;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MinimumDeliveryAmountConverter implements Converter<MinimumDeliveryAmount> {
    private final DecimalFormat decimalFormat;

    public MinimumDeliveryAmountConverter() {
        this.decimalFormat = new DecimalFormat("########.##", DecimalFormatSymbols.getInstance(Locale.US));
        this.decimalFormat.setDecimalSeparatorAlwaysShown(true);
        this.decimalFormat.setMaximumFractionDigits(2);
        this.decimalFormat.setMinimumFractionDigits(2);
    }

    public MinimumDeliveryAmount read(InputNode node) throws Exception {
        String currency = node.getAttribute("Currency").getValue();
        String value = node.getValue();
        return new MinimumDeliveryAmount(currency, new BigDecimal(value));
    }

    public void write(OutputNode node, MinimumDeliveryAmount amount) throws Exception {
        node.setAttribute("Currency", amount.currency());
        // Rounds HALF_UP to two places first, so 9.995 is written as "10.00". The pattern requires
        // no integer digit, so 0.5 is written as ".50".
        BigDecimal decimal = amount.amount().setScale(2, RoundingMode.HALF_UP);
        node.setValue(this.decimalFormat.format(decimal));
    }
}
