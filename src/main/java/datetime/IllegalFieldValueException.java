package datetime;

/**
 * Thrown when a date or time field is given a value outside its range.
 */
public class IllegalFieldValueException extends IllegalArgumentException {
    public final DateTimeFieldType fieldType;
    public final Number value;
    public final Number lowerBound;
    public final Number upperBound;

    public IllegalFieldValueException(DateTimeFieldType fieldType, Number value, Number lowerBound, Number upperBound) {
        super("Value " + value + " for " + (fieldType == null ? "field" : fieldType.getName())
                + " must be in the range [" + lowerBound + "," + upperBound + "]");
        this.fieldType = fieldType;
        this.value = value;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
}
