package filelog;

import app.dispatch.ByteList;

import functions.Callable;

import logging.LogSettings;

import java.io.File;

/**
 * The settings of a log file writer. The four-argument form leaves append, defaultVersion,
 * defaultModule, flushInterval and maxPending at their defaults; its last argument is the mask of
 * those defaulted settings (496, all of them). As LogSettings it answers with the settings it
 * holds.
 */
public final class FileLogConfig implements LogSettings {
    /** Records written before the file is flushed. */
    public static final int DEFAULT_FLUSH_INTERVAL = 20;
    /** Pending records that wake the writer at once. */
    public static final int DEFAULT_MAX_PENDING = 100;
    /** How long old log files of this writer are kept, in milliseconds: seven days. */
    public static final long DEFAULT_RETENTION = 7L * 24 * 60 * 60 * 1000;

    public final String fileNamePrefix;
    public final File logDir;
    public final LogSettings settings;
    public final boolean append;
    public final String defaultVersion;
    public final String defaultModule;
    public final int flushInterval;
    public final int maxPending;
    /** Log files older than this many milliseconds are deleted when the writer starts. */
    public final long retention = DEFAULT_RETENTION;

    public FileLogConfig(String fileNamePrefix, File logDir, LogSettings settings, int defaults) {
        this(fileNamePrefix, logDir, settings, true, null, null, DEFAULT_FLUSH_INTERVAL, DEFAULT_MAX_PENDING);
    }

    public FileLogConfig(String fileNamePrefix, File logDir, LogSettings settings, boolean append,
                         String defaultVersion, String defaultModule, int flushInterval, int maxPending) {
        this.fileNamePrefix = fileNamePrefix;
        this.logDir = logDir;
        this.settings = settings;
        this.append = append;
        this.defaultVersion = defaultVersion;
        this.defaultModule = defaultModule;
        this.flushInterval = flushInterval;
        this.maxPending = maxPending;
    }

    @Override
    public int getLevel() {
        return settings.getLevel();
    }

    @Override
    public String getPlaceholder() {
        return settings.getPlaceholder();
    }

    @Override
    public Integer getTimeoutMillis() {
        return settings.getTimeoutMillis();
    }

    @Override
    public ByteList getLevelNames() {
        return settings.getLevelNames();
    }

    @Override
    public Callable getTransform() {
        return settings.getTransform();
    }

    @Override
    public boolean isEnabled() {
        return settings.isEnabled();
    }
}
