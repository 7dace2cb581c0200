package app.fonts;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the folders or files to search, for example the font folders of the system. An
 * implementation gives either getDirectories or getExistingFiles; each of the two names answers
 * with the other.
 */
public interface FileFinder {

    default ArrayList<File> getDirectories() {
        return getExistingFiles();
    }

    default ArrayList<File> getExistingFiles() {
        return getDirectories();
    }
}
