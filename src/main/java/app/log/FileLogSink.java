/*
 * Writes log calls through java.util.logging's FileHandler into rotating text files in one
 * directory, formatted by LogFormatter. Priorities map onto the AppLevel levels. close releases
 * the handler, then removes lock files, .log files and near-empty .txt files from the directory.
 * Two sinks with the same directory string are equal.
 */
package app.log;

import java.nio.file.Files;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import enums.BarcodeTypes;

public final class FileLogSink implements LogSink {

    public final String directory;

    public final FileHandler fileHandler;

    public FileLogSink(String str) throws IOException {
        this.directory = str;
        // A slash is added only for building the pattern. The stored directory keeps the caller's
        // form, and equals and hashCode use that form.
        if (!str.endsWith("/")) {
            str = str.concat("/");
        }
        // In FileHandler patterns, %u is a unique number and %g the rotation generation. Each file
        // holds up to 2097152 bytes, 4 files rotate, and writes append. An IOException from
        // creating the handler propagates to the caller.
        this.fileHandler = new FileHandler(aavax.xml.stream.a_2.h(str, "cashbox-log-%u-%g.txt"), 2097152, 4, true);
        this.fileHandler.setFormatter(new LogFormatter());
    }

    @Override // app.log.LogSink
    public final void log(int i, String str, String str2, Throwable th) {
        AppLevel debugLevel = AppLevel.DEBUG;
        Level appLevel;
        // Same ordinal mapping as AndroidLogSink: 0 INFO, 1 DEBUG, 2 WARNING, 3 ERROR, anything
        // else CRITICAL.
        switch (BarcodeTypes.ordinal(i)) {
            case 0:
                appLevel = Level.INFO;
                break;
            case 1:
                appLevel = AppLevel.DEBUG;
                break;
            case 2:
                appLevel = AppLevel.warningLevel;
                break;
            case 3:
                appLevel = AppLevel.ERROR;
                break;
            default:
                appLevel = AppLevel.CRITICAL;
                break;
        }
        LogRecord logRecord = new LogRecord(appLevel, str2);
        // The tag is stored as the source class name, which LogFormatter prints in that column.
        logRecord.setSourceClassName(str);
        if (th != null) {
            logRecord.setThrown(th);
        }
        this.fileHandler.publish(logRecord);
    }

    @Override // app.log.LogSink
    public final void close() {
        this.fileHandler.close();
        try {
            // The handler is closed first, then cleanup runs. Cleanup errors are swallowed, so
            // close finishes once the handler is closed.
            Files.walkFileTree(new File(this.directory).toPath(), new FileDeletingVisitor(0));
        } catch (Exception e) {
        }
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || FileLogSink.class != obj.getClass()) {
            return false;
        }
        return Objects.equals(this.directory, ((FileLogSink) obj).directory);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Objects.hash(this.directory);
    }
}
