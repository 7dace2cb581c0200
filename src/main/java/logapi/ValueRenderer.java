package logapi;

import java.util.Locale;

import app.log3.IntLeveler;

/**
 * Renders one log argument as text for the format given; null when it has no rendering of its own
 * for the value.
 */
public interface ValueRenderer {

    String render(Locale locale, IntLeveler leveler, int index, String format, Object value, boolean lowerCase, Integer position);
}
