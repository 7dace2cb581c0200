/*
 * File-tree visitor for Files.walkFileTree with two modes. Mode 0 deletes only selected log files
 * and leaves directories in place. Any other mode deletes every file, then each directory once its
 * contents are gone, emptying the whole tree including the start directory. Both modes rethrow I/O
 * errors reported for a directory or a failed file, which ends the walk. FileLogSink.close uses
 * mode 0 on its log directory.
 */
package app.log;

import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import java.io.IOException;

public final class FileDeletingVisitor implements FileVisitor {
    public final int mode;

    public FileDeletingVisitor(int i) {
        this.mode = i;
    }

    @Override // java.nio.file.FileVisitor
    public final FileVisitResult postVisitDirectory(Object obj, IOException iOException) throws IOException {
        // This runs after all of a directory's entries are visited, so in the deleting mode the
        // directory is already empty when Files.delete runs.
        switch (this.mode) {
            case 0:
                Path path = (Path) obj;
                if (iOException != null) {
                    throw iOException;
                }
                return FileVisitResult.CONTINUE;
            default:
                Path path2 = (Path) obj;
                if (iOException != null) {
                    throw iOException;
                }
                Files.delete(path2);
                return FileVisitResult.CONTINUE;
        }
    }

    @Override // java.nio.file.FileVisitor
    public final FileVisitResult preVisitDirectory(Object obj, BasicFileAttributes basicFileAttributes) {
        // Both modes enter every directory.
        switch (this.mode) {
            case 0:
                Path path = (Path) obj;
                return FileVisitResult.CONTINUE;
            default:
                Path path2 = (Path) obj;
                return FileVisitResult.CONTINUE;
        }
    }

    @Override // java.nio.file.FileVisitor
    public final FileVisitResult visitFile(Object obj, BasicFileAttributes basicFileAttributes) throws IOException {
        switch (this.mode) {
            case 0:
                // Removes near-empty .txt files as well as .log and .lck files.
                Path path = (Path) obj;
                String path2 = path.toString();
                // The suffix check is on the whole path string. Example: a 5-byte "a.txt" is
                // deleted and a 10-byte one is kept, while "x.log" goes regardless of size.
                if ((path2.endsWith(".txt") && basicFileAttributes.size() < 10) || path2.endsWith(".log") || path2.endsWith(".lck")) {
                    Files.delete(path);
                }
                return FileVisitResult.CONTINUE;
            default:
                Files.delete((Path) obj);
                return FileVisitResult.CONTINUE;
        }
    }

    @Override // java.nio.file.FileVisitor
    public final FileVisitResult visitFileFailed(Object obj, IOException iOException) throws IOException {
        switch (this.mode) {
            case 0:
                Path path = (Path) obj;
                if (iOException != null) {
                    throw iOException;
                }
                return FileVisitResult.CONTINUE;
            default:
                Path path2 = (Path) obj;
                if (iOException != null) {
                    throw iOException;
                }
                return FileVisitResult.CONTINUE;
        }
    }
}
