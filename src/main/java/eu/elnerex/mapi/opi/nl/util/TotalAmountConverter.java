/*
 * Reads and writes a TotalAmount as an XML element with the currency in its Currency attribute and
 * the amount as text with two decimals and a dot separator. One DecimalFormat is built per
 * converter and reused for every write.
 */
package eu.elnerex.mapi.opi.nl.util;

import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TotalAmountConverter implements Converter<TotalAmount> {
    private final DecimalFormat decimalFormat;

    public TotalAmountConverter() {
        this.decimalFormat = new DecimalFormat("########.##", DecimalFormatSymbols.getInstance(Locale.US));
        this.decimalFormat.setDecimalSeparatorAlwaysShown(true);
        this.decimalFormat.setMaximumFractionDigits(2);
        this.decimalFormat.setMinimumFractionDigits(2);
    }

    public TotalAmount read(InputNode node) throws Exception {
        String currency = node.getAttribute("Currency").getValue();
        String value = node.getValue();
        // BigDecimal parsing keeps the scale given in the XML, so "12.5" is read as 12.5, not
        // 12.50. Malformed text throws NumberFormatException.
        return new TotalAmount(currency, new BigDecimal(value));
    }

    public void write(OutputNode node, TotalAmount amount) throws Exception {
        node.setAttribute("Currency", amount.currency());
        BigDecimal decimal = amount.amount().setScale(2, RoundingMode.HALF_UP);
        node.setValue(this.decimalFormat.format(decimal));
    }
}
