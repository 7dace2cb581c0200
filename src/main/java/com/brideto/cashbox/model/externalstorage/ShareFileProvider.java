/*
 * Gives other apps read access to single files in the app's cache directory through content URIs
 * built by buildShareUri. query and openFile both decode the URI, keep only its last path segment,
 * resolve it inside the canonical cache directory and refuse any result whose canonical path does
 * not start with that directory. query reports the name and size of an existing file, openFile
 * opens it read-only, and the write methods change nothing, returning null or 0.
 */
package com.brideto.cashbox.model.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.log.AppLogger;

import app.files2.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Mittels des ContentProviders {@link ShareFileProvider} kann die App anderen Apps Lesezugriff auf eine Datei
 * im Cache-Verzeichnis geben.<br>
 * Die zugehörige Uri wird über {@link #buildShareUri(Context, String)} erzeugt.
 */
public class ShareFileProvider extends ContentProvider {

    public static final int FLAGS_NONE = 0x00000000;
    /** Read by PdfFileHelper, which thereby loads this class; it carries no value of its own. */
    public static int initState;
    public ShareFileProvider(){}

    public static Uri buildShareUri(final Context context, final String filenameInCacheDirectory) {
        return Uri.parse("content://" + context.getApplicationContext().getPackageName() + File.separator + filenameInCacheDirectory);
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final String getType(final Uri uri) {
        final String filename = uri.getLastPathSegment();
        if (filename == null) {
            return null;
        }
        return Utility.getMimeType(filename);
    }

    /**
     * Writes are accepted without effect: insert returns null, and update and delete report zero
     * rows.
     */
    @Override
    public final Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public final int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public final Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        // Delegates to the Bundle variant with null query arguments; selection and sort order are
        // ignored.
        return ShareFileProvider.this.query(uri, projection, null, null);
    }

    @Override
    public final Cursor query(final Uri uri, final String[] projection, final Bundle queryArgs, final CancellationSignal cancellationSignal) {
        final Context context = getContext();
        if (context == null) {
            AppLogger.wtf("ExImportCachedFileProvider.query: context is null.");
            return null;
        }
        final File cacheDir = context.getCacheDir();
        final Uri decodedUri = Uri.parse(Uri.decode(uri.toString()));
        final String filename = decodedUri.getLastPathSegment();
        if (filename != null && !filename.isEmpty()) {
            try {
                final File file = new File(cacheDir.getCanonicalPath(), filename);
                // A segment such as ".." canonicalizes to the cache's parent, fails this prefix
                // test and is refused.
                if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath())) {
                    AppLogger.wtf("ExImportCachedFileProvider.query: refuse URI '" + uri + "'.");
                    return null;
                }
                // A file that does not exist, like any IOException, ends in the null return below
                // rather than an empty cursor.
                if (file.exists()) {
                    final MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
                    cursor.addRow(new Object[] { filename, file.length() });
                    return cursor;
                }
            } catch (IOException x) {
                AppLogger.wtfException("ExImportCachedFileProvider.query: error querying file '" + uri + "'.", x);
            }
        }
        return null;
    }

    @Override
    public final ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {

        AppLogger.debug("ExImportCachedFileProvider.openFile: called with uri '" + uri + "'.");
        final Context context = getContext();
        if (context == null) {
            AppLogger.wtf("ExImportCachedFileProvider.openFile: context is null.");
            throw new FileNotFoundException("Provider context is null.");
        }

        try {
            final File cacheDir = context.getCacheDir();
            final Uri decodedUri = Uri.parse(Uri.decode(uri.toString()));
            final String filename = decodedUri.getLastPathSegment();
            if(filename == null || filename.isEmpty()) {
                throw new FileNotFoundException();
            }
            final File destinationFile = new File(cacheDir.getCanonicalPath(), filename);
            if(!destinationFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath())) {
                AppLogger.wtf("ExImportCachedFileProvider.openFile: refuse URI '" + uri + "'.");
                throw new FileNotFoundException();
            }
            // The mode argument is ignored; the file always opens read-only, and a missing file
            // makes open throw FileNotFoundException.
            return ParcelFileDescriptor.open(destinationFile, ParcelFileDescriptor.MODE_READ_ONLY);

        } catch (Exception x) {
            // This catch also covers the FileNotFoundExceptions thrown above, so every failure is
            // logged and rethrown as a new FileNotFoundException without message.
            AppLogger.wtfException("ExImportCachedFileProvider.openFile: failed.", x);
            throw new FileNotFoundException();
        }
    }


}
