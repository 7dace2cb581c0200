/*
 * Lists the font directories to search for the given platform kind; no entry is checked for
 * existence, and each call builds a new list.
 */
package app.fonts;

import java.io.File;
import java.util.ArrayList;

/**
 * The font directories of a platform other than Windows: kind 0 Android, 1 Mac OS, 2 OS/400 and
 * 3 any other Unix.
 */
public final class DefaultFileFinder implements FileFinder {
    public final int kind;

    public DefaultFileFinder(int kind) {
        this.kind = kind;
    }

    @Override
    public ArrayList<File> getDirectories() {
        ArrayList<File> directories = new ArrayList<>();
        // Without a user.home property, the per-user directories of Mac OS and Unix are left out.
        String home = System.getProperty("user.home");
        switch (this.kind) {
            case 0:
                directories.add(new File("/system/fonts"));
                break;
            case 1:
                if (home != null) {
                    // On Mac OS the user's own directory comes first, before the system-wide ones.
                    directories.add(new File(home, "Library/Fonts"));
                }
                directories.add(new File("/Library/Fonts"));
                directories.add(new File("/System/Library/Fonts"));
                directories.add(new File("/Network/Library/Fonts"));
                break;
            case 2:
                directories.add(new File("/QIBM/ProdData/OS400/Fonts"));
                break;
            // Kind 3 and every other value, negative ones included, get the Unix directories, with
            // the per-user ones last.
            default:
                directories.add(new File("/usr/local/fonts"));
                directories.add(new File("/usr/local/share/fonts"));
                directories.add(new File("/usr/share/fonts"));
                directories.add(new File("/usr/X11R6/lib/X11/fonts"));
                if (home != null) {
                    directories.add(new File(home, ".fonts"));
                    directories.add(new File(home, ".local/share/fonts"));
                }
                break;
        }
        return directories;
    }
}
