/*
 * Walks a directory tree and adds each visited file that appears in a given set to a zip archive.
 * Each file is named by its path relative to a root. Directory visits pass through unchanged. A
 * failure reported for a directory or a file is rethrown, which ends the walk.
 */
package app.files;

import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public final class ZipFileVisitor implements FileVisitor<Path> {

    public final HashSet includedFiles;
    public final Path rootPath;
    public final ZipHelper zipHelper;

    public ZipFileVisitor(ZipHelper zipFileHelper, HashSet includedFiles, Path rootPath) {

        this.zipHelper = zipFileHelper;
        this.includedFiles = includedFiles;
        this.rootPath = rootPath;

    }

    @Override public final FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {

        if (e != null) {

            throw e;

        }

        return FileVisitResult.CONTINUE;

    }

    @Override public final FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {

        return FileVisitResult.CONTINUE;

    }

    @Override public final FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {

        FileVisitResult result = FileVisitResult.CONTINUE;

        File file = path.toFile();

        // Membership is tested with the File built from the walked path, so the set must hold File
        // objects whose paths equal the ones the walk produces; any other file is skipped.
        if (!includedFiles.contains(file)) {

            return result;

        }

        // Example: with root /data and file /data/a/b.txt the entry name is a/b.txt, written with
        // the platform separator.
        String relative = rootPath.relativize(path).toString();

        zipHelper.addFile(file, relative);

        return result;

    }

    @Override public final FileVisitResult visitFileFailed(Path file, IOException e) throws IOException {

        if (e != null) {

            throw e;

        }

        return FileVisitResult.CONTINUE;

    }
}
