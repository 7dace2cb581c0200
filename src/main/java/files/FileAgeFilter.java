package files;

import java.io.File;
import java.io.FileFilter;

/** Accepts the files whose name starts with the prefix and that were last changed before the cutoff. */
public final class FileAgeFilter implements FileFilter {
    public final long cutoffMillis;
    public final String prefix;

    public FileAgeFilter(long cutoffMillis, String prefix) {
        this.cutoffMillis = cutoffMillis;
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().startsWith(prefix) && file.lastModified() < cutoffMillis;
    }
}
