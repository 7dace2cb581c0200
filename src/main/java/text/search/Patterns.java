package text.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log3.AppController;

/**
 * A compiled regular expression.
 */
public final class Patterns {
    public final Pattern pattern;

    public Patterns(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /**
     * The match of the whole input, or null when the input as a whole does not match.
     */
    public static AppController match(Patterns patterns, CharSequence input) {
        Matcher matcher = patterns.pattern.matcher(input);
        return matcher.matches() ? new AppController(matcher.toMatchResult()) : null;
    }

    @Override
    public String toString() {
        return pattern.toString();
    }
}
