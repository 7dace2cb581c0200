package periodformat;

import java.util.ArrayList;
import java.util.List;

import formatting.PeriodFormatter;

/**
 * Builds a period formatter from fields (3 days, 4 hours, 5 minutes, 6 seconds, 7 milliseconds),
 * each taking the print-zero setting current when it is appended and the suffix appended after it.
 */
public final class PeriodFormatterBuilder {
    public int printZeroSetting = PeriodFormatter.PRINT_ZERO_RARELY_LAST;
    private final List<PeriodFormatter.Field> fields = new ArrayList<>();

    public PeriodFormatterBuilder appendField(int fieldType) {
        fields.add(new PeriodFormatter.Field(fieldType, printZeroSetting));
        return this;
    }

    public PeriodFormatterBuilder appendSuffix(String suffix) {
        if (fields.isEmpty()) {
            throw new IllegalStateException("No field to apply suffix to");
        }
        fields.get(fields.size() - 1).suffix = suffix;
        return this;
    }

    public PeriodFormatter toFormatter() {
        return new PeriodFormatter(new ArrayList<>(fields));
    }
}
