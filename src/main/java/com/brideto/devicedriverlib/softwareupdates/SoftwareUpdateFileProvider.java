/*
 * Content provider that lets other apps read files from this app's cache directory. openFile takes
 * the last path segment of the decoded URI and resolves it against the canonical cache directory.
 * It opens the file read-only and turns any failure into a FileNotFoundException after logging it.
 * getType guesses the MIME type from the last segment. query reports a file's name and size.
 * Insert, update and delete change nothing.
 */
package com.brideto.devicedriverlib.softwareupdates;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.files2.Utility;
import app.log.AppLogger;

import java.io.File;
import java.io.FileNotFoundException;

public class SoftwareUpdateFileProvider extends ContentProvider {
    public final static int defaultFlags = 0;


    @Override
    public final boolean onCreate() {
        // No setup is needed; returning true reports that the provider loaded.
        return true;
    }

    @Override
    public final String getType(Uri uri) {
        String uriLast = uri.getLastPathSegment();
        String contentType;
        // A URI with no path segments gets a null type instead of a MIME lookup.
        if (uriLast == null) {
            contentType = null;
        }
        else {
            contentType = Utility.getMimeType(uriLast);
        }
        return contentType;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        AppLogger.debugSpeedy("ExImportCachedFileProvider called with uri: '" + uri + "'.");
        try {
            Context ctx = getContext();
            File fMyData = ctx.getCacheDir();

            // Decoding before re-parsing keeps only the final name. For example, ".../a%2Fb.apk"
            // decodes to ".../a/b.apk", whose last segment is "b.apk".
            String filepath = Uri.decode(uri.toString());
            // The canonical cache path is used both here and in the prefix check below, so both
            // sides of the comparison are resolved the same way.
            File fileToReturn = new File(fMyData.getCanonicalPath(), Uri.parse(filepath).getLastPathSegment());
            // refuse paths that escape the cache directory
            if (!fileToReturn.getCanonicalPath().startsWith(fMyData.getCanonicalPath())) {
                AppLogger.wtfTagged("Speedy", "ExImportCachedFileProvider: refuse URI " + uri);
                throw new FileNotFoundException();
            }
            // Opened read-only whatever mode the caller asked for.
            return ParcelFileDescriptor.open(fileToReturn, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            AppLogger.wtfTagged("Speedy", "ExImportCachedFileProvider: uri '" + uri + "', " + e.getClass().getName() + " " + e.getMessage());
            throw new FileNotFoundException();
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] uriProjection, String uriSelection, String[] uriSelectionArgs, String uriSortOrder) {
        // Here the URI path is used directly as a filesystem path, unlike openFile, which resolves
        // the name under the cache directory.
        File file = new File(uri.getPath());
        if (file.exists()) {
            // One row with the display name and byte size, the two columns from OpenableColumns.
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE});
            cursor.addRow(new Object[] {
                    uri.getLastPathSegment(),
                    file.length()
            });

            return cursor;
        }
        else {
            // A missing file gives a null cursor rather than an empty one.
            return null;
        }
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Writes are not supported; 0 reports that no rows changed.
        return 0;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }


}
