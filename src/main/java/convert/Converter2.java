package convert;

/**
 * Marks the converters (see AbstractConverter).
 */
public interface Converter2 {
}
