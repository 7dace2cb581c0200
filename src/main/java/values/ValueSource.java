package values;

/** A value that a scope registers as a session field under its text form. */
public interface ValueSource {
    String getText();
}
