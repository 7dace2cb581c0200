package formatting;

import java.util.List;

import period.PeriodFormatterInput;

/**
 * Prints a period as the fields that its builder appended, each with its suffix, padded to its
 * minimum digits and separated from the field printed before it by its separator. A field is
 * printed when its value is not zero, or always when it was appended with print-zero setting 4
 * (or 3, "if supported": every field here is); with the default setting 2 a zero field is printed
 * only when it is the last one and nothing was printed before it.
 */
public final class PeriodFormatter {
    public static final int PRINT_ZERO_RARELY_LAST = 2;
    public static final int PRINT_ZERO_IF_SUPPORTED = 3;
    public static final int PRINT_ZERO_ALWAYS = 4;

    /** One appended field: its type, print-zero setting and suffix (null for none). */
    public static final class Field {
        public final int fieldType;
        public final int printZeroSetting;
        public String suffix;
        /** The least digits of the value, padded with leading zeros. */
        public int minDigits = 1;
        /** Printed before the field when a field was printed before it (null for none). */
        public String separator;
        /** The separator before the next field when that one is the last printed (null: separator). */
        public String finalSeparator;

        public Field(int fieldType, int printZeroSetting) {
            this.fieldType = fieldType;
            this.printZeroSetting = printZeroSetting;
        }
    }

    public final List<Field> fields;

    public PeriodFormatter(List<Field> fields) {
        this.fields = fields;
    }

    public String print(PeriodFormatterInput period) {
        StringBuilder sb = new StringBuilder();
        boolean printedAny = false;
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            long value = period.getValue(field.fieldType);
            boolean print;
            if (value != 0 || field.printZeroSetting == PRINT_ZERO_ALWAYS || field.printZeroSetting == PRINT_ZERO_IF_SUPPORTED) {
                print = true;
            } else if (field.printZeroSetting == PRINT_ZERO_RARELY_LAST) {
                print = !printedAny && !laterFieldPrints(period, i + 1);
            } else {
                print = false;
            }
            if (print) {
                if (printedAny && field.separator != null) {
                    Field before = fields.get(i - 1);
                    boolean last = !laterFieldPrints(period, i + 1);
                    sb.append(last && before.finalSeparator != null ? before.finalSeparator : field.separator);
                }
                String digits = Long.toString(Math.abs(value));
                if (value < 0) {
                    sb.append('-');
                }
                for (int pad = digits.length(); pad < field.minDigits; pad++) {
                    sb.append('0');
                }
                sb.append(digits);
                if (field.suffix != null) {
                    sb.append(field.suffix);
                }
                printedAny = true;
            }
        }
        return sb.toString();
    }

    private boolean laterFieldPrints(PeriodFormatterInput period, int from) {
        for (int i = from; i < fields.size(); i++) {
            Field field = fields.get(i);
            if (field.printZeroSetting == PRINT_ZERO_ALWAYS || field.printZeroSetting == PRINT_ZERO_IF_SUPPORTED
                    || period.getValue(field.fieldType) != 0) {
                return true;
            }
        }
        return false;
    }
}
