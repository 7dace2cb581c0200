package rules;

/**
 * A line of a receipt template; the lines a template is built from are its groups.
 */
public interface Line {
}
