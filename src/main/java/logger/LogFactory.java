package logger;

/**
 * Hands out the logger of a component.
 */
public interface LogFactory {
    Logger2 getLogger();
}
