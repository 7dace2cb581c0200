package app.helper;

import android.content.Context;
import android.content.res.Resources;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Temp-file helpers for loading typefaces from streams and resources.
 */
public final class l {

    /** A new empty file in the cache directory, or null when none could be made. */
    public static File L(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        for (int index = 0; index < 100; index++) {
            File file = new File(cacheDir, prefix + index);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /** Copies the stream into the file; false when that failed. */
    public static boolean r(InputStream inputStream, File file) {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Copies the raw resource into the file; false when that failed. */
    public static boolean q(File file, Resources resources, int id) {
        InputStream input = null;
        try {
            input = resources.openRawResource(id);
            return r(input, file);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
