package period;

/**
 * A length of time split into days, hours, minutes, seconds and milliseconds, as a period formatter
 * prints it. A negative length gives negative fields.
 */
public class PeriodFormatterInput {
    public final long millis;

    public PeriodFormatterInput(long millis) {
        this.millis = millis;
    }

    /**
     * The value of a field: 3 days, 4 hours, 5 minutes, 6 seconds, 7 milliseconds; each larger
     * field takes the whole units, the smaller ones the rest.
     */
    public long getValue(int fieldType) {
        switch (fieldType) {
            case 3:
                return millis / 86400000L;
            case 4:
                return (millis / 3600000L) % 24;
            case 5:
                return (millis / 60000L) % 60;
            case 6:
                return (millis / 1000L) % 60;
            case 7:
                return millis % 1000L;
            default:
                throw new IllegalArgumentException("Unsupported field type " + fieldType);
        }
    }
}
