package com.brideto.cashbox.model.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;

import app.log.AppLogger;

import app.files2.Utility;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Der ContentProvider {@link AssetsFileProvider} stellt Dateien aus den Assets der App nur lesend bereit.
 */
public class AssetsFileProvider extends ContentProvider {
    public static final int FLAGS_NONE = 0x00000000;

    @Override
    public final boolean onCreate() {
        // No setup is needed here; the context is fetched on each call instead.
        return true;
    }

    @Override
    public final String getType(final Uri uri) {
        final String filename = uri.getLastPathSegment();
        if(filename==null){ return null; }
        return Utility.getMimeType(filename);
    }

    @Override
    public final Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("This ContentProvider is read-only");
    }

    @Override
    public final int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("This ContentProvider is read-only");
    }

    @Override
    public final int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("This ContentProvider is read-only");
    }

    @Override
    public final Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        // The older signature drops selection, selection arguments and sort order and delegates to
        // the Bundle variant with null query arguments.
        return AssetsFileProvider.this.query(uri, projection, null, null);
    }

    @Override
    public final Cursor query(final Uri uri, final String[] projection, final Bundle queryArgs, final CancellationSignal cancellationSignal) {
        final Context context = getContext();
        if (context == null) {
            AppLogger.wtf("AssetsFileProvider.query: context is null.");
            return null;
        }
        // Decoding before parsing turns escapes such as %20 into literal characters, so the path
        // matches the asset name as stored.
        final Uri decodedUri = Uri.parse(Uri.decode(uri.toString()));
        String filePathName = decodedUri.getPath();
        if(filePathName==null || filePathName.isEmpty()) {
            return null;
        }
        if(filePathName.startsWith("/")){
            filePathName = filePathName.substring(1);    // Remove leading "/" of the Uri path
        }
        final AssetManager am = context.getAssets();
        // try-with-resources closes the descriptor once its length is read; a missing or
        // unopenable asset raises IOException and the query returns null.
        try (AssetFileDescriptor afd = am.openFd(filePathName)) {
            final long fileDescriptorSize = afd.getLength();
            final MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            // The display name is the whole relative asset path, e.g. "docs/a.pdf", not just its
            // last segment.
            cursor.addRow(new Object[] { filePathName, fileDescriptorSize });
            return cursor;
        } catch (IOException iox) {
            AppLogger.errorException("AssetsFileProvider.openAssetFile: openFd failed.", iox);
            return null;
        }
    }

    /**
     * The mode is ignored and the descriptor is returned open, so the caller owns closing it;
     * every failure surfaces as a FileNotFoundException without message, and the underlying
     * IOException is only logged.
     */
    @Override
    public final AssetFileDescriptor openAssetFile (final Uri uri,
                                              final String mode) throws FileNotFoundException {
        AppLogger.debug("AssetsFileProvider.openAssetFile: called with URI '"+uri.toString()+"'.");
        final Context context = getContext();
        if (context == null) {
            AppLogger.wtf("AssetsFileProvider.openAssetFile: context is null.");
            throw new FileNotFoundException();
        }
        final Uri decodedUri = Uri.parse(Uri.decode(uri.toString()));
        final String filePath = decodedUri.getPath();
        if(filePath==null || filePath.isEmpty()) {
            AppLogger.wtfTagged("Speedy", "AssetsFileProvider.openAssetFile: file name is null or empty.");
            throw new FileNotFoundException();
        }
        final String filePathName = (filePath.startsWith("/"))?filePath.substring(1):filePath;    // Remove leading "/" of the Uri path

        final AssetManager am = context.getAssets();
        AssetFileDescriptor assetFileDescriptor=null;

        try {
            /* Generates a descriptor and opens an asset */
            assetFileDescriptor = am.openFd(filePathName);

        } catch (IOException x) {
            AppLogger.errorException("AssetsFileProvider.openAssetFile: openFd failed.", x);
            throw new FileNotFoundException();
        }
        return assetFileDescriptor;
    }

}
