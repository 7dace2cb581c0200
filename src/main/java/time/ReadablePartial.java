package time;

/**
 * A date or time that is only partly given (e.g. a time of day without a date).
 */
public interface ReadablePartial {
}
