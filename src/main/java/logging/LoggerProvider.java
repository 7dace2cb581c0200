package logging;

import logger.Logger2;

/**
 * Something that has a logger for what it does.
 */
public interface LoggerProvider {
    Logger2 getLogger();
}
