package logging;

/**
 * Four-level logging contract; each call takes a ready-built message string.
 */
public interface Logger2 {
    void info(String message);
    void debug(String message);
    void warn(String message);
    void error(String message);
}
