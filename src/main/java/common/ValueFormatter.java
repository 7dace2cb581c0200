package common;

/**
 * Turns a value into the text that AppStartup.appendValue appends; appendValue takes one, but
 * appends characters, character sequences and the String.valueOf of other values itself.
 */
public interface ValueFormatter {
}
