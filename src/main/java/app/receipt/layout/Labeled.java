package app.receipt.layout;

/**
 * Implemented by Acquirer, whose getName returns the enum constant name.
 */
public interface Labeled {
    String getName();
}
