package logging;

/**
 * Supplies the log level for what it describes; null leaves the default level.
 */
public interface LogLevelProvider {
    Integer getLevel();
}
