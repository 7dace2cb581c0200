package logging;

import java.util.Locale;

/**
 * Renders one log argument as text for the format given; null when it has no rendering of its own
 * for the value, so the value's toString is used.
 */
public interface ValueRenderer {

    String format(Locale locale, LevelFilter filter, int index, String format, Object value, boolean lowerCase, Integer width);
}
