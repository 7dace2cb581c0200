package periodformat;

import java.util.ArrayList;
import java.util.List;

import formatting.PeriodFormatter;

/**
 * Builds a period formatter from fields (3 days, 4 hours, 5 minutes, 6 seconds, 7 milliseconds),
 * each taking the print-zero setting and minimum digits current when it is appended, the suffix
 * appended after it and the separator appended before it.
 */
public final class PeriodFormatterBuilder {
    public int printZeroSetting = PeriodFormatter.PRINT_ZERO_RARELY_LAST;
    /** The least digits a field is printed with, padded with leading zeros. */
    public int minPrintedDigits = 1;
    private final List<PeriodFormatter.Field> fields = new ArrayList<>();
    private String pendingSeparator;

    public PeriodFormatterBuilder appendField(int fieldType) {
        PeriodFormatter.Field field = new PeriodFormatter.Field(fieldType, printZeroSetting);
        field.minDigits = minPrintedDigits;
        field.separator = pendingSeparator;
        pendingSeparator = null;
        fields.add(field);
        return this;
    }

    public PeriodFormatterBuilder appendSuffix(String suffix) {
        if (fields.isEmpty()) {
            throw new IllegalStateException("No field to apply suffix to");
        }
        fields.get(fields.size() - 1).suffix = suffix;
        return this;
    }

    /**
     * Separates the field before from the next one: text between two printed fields, finalText
     * before the last printed one. The separator is printed only when fields on both sides are
     * (onlyBetween is the one mode offered).
     */
    public PeriodFormatterBuilder appendSeparator(String text, String finalText, boolean onlyBetween) {
        if (fields.isEmpty()) {
            throw new IllegalStateException("No field to separate");
        }
        pendingSeparator = text;
        fields.get(fields.size() - 1).finalSeparator = finalText;
        return this;
    }

    public PeriodFormatter toFormatter() {
        return new PeriodFormatter(new ArrayList<>(fields));
    }
}
