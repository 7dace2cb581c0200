/*
 * Logger2 backed by the log4j root logger. If the root logger has no appenders, the constructor
 * installs a console appender and a daily rolling file appender that share one layout, sets both
 * to DEBUG, and logs a notice. An existing configuration is left untouched. The four methods
 * forward to the matching root logger levels.
 */
package logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public final class Log4jLogger implements Logger2 {
    public final Logger logger = LogManager.getRootLogger();

    public Log4jLogger() {
        if (!logger.getAllAppenders().hasMoreElements()) {
            PatternLayout layout = new PatternLayout();
            // Timestamp, thread name, level left-aligned in five characters, then the message and
            // a line break.
            layout.setConversionPattern("%d [%t] %-5p - %m%n");

            ConsoleAppender consoleAppender = new ConsoleAppender();
            consoleAppender.setLayout(layout);
            consoleAppender.setThreshold(Level.DEBUG);
            consoleAppender.activateOptions();

            DailyRollingFileAppender fileAppender = new DailyRollingFileAppender();
            fileAppender.setName("fileappender");
            fileAppender.setFile("log/ecr");
            // The base file log/ecr is rolled daily, and the date pattern supplies the dated .log
            // suffix of rolled files.
            fileAppender.setDatePattern("'-'yyyy-MM-dd'.log'");
            fileAppender.setLayout(layout);
            fileAppender.setThreshold(Level.DEBUG);
            fileAppender.setAppend(true);
            fileAppender.activateOptions();

            logger.addAppender(consoleAppender);
            logger.addAppender(fileAppender);
            logger.setLevel(Level.DEBUG);
            logger.info("LOG4J config file is missing, using default appenders");
        }
    }

    @Override
    public final void info(String message) {
        logger.info(message);
    }

    @Override
    public final void debug(String message) {
        logger.debug(message);
    }

    @Override
    public final void warn(String message) {
        logger.warn(message);
    }

    @Override
    public final void error(String message) {
        logger.error(message);
    }
}
