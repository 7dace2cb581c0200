/*
 * Static file-system helpers: listing storage roots or a directory's contents for browsing,
 * cleaning and splitting file names, resolving a display name and MIME type for a URI string,
 * copying files, emptying the cache directory and asking the media scanner to index a file. With
 * no parent, getDirectoryList calls itself for /mnt and /storage, then merges platform storage
 * directories through addUnlessNested so that paths under an earlier entry are dropped. The shared
 * FileHelperFilter instances decide what listings include. Most failures are logged or returned as
 * an error Message2 rather than thrown.
 */
package app.files2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import app.log.AppContextHolder;
import app.log.AppLogger;
import app.log.FileDeletingVisitor;

import java.nio.file.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FileHelper {

	/**
	 * Character class of the characters stripped from file names: backslash, slash, colon,
	 * asterisk, question mark, double quote, angle brackets, pipe, at sign, hash and percent;
	 * Pattern.quote keeps each of them literal inside the brackets.
	 */
	public static final Pattern pattern = Pattern.compile("[" + Pattern.quote("\\/:*?\"<>|@#%") + "]");

	public static final FileHelperFilter directoryFilter = new FileHelperFilter(0);
	public static final FileHelperFilter fileFilter      = new FileHelperFilter(1);
	public static final FileHelperFilter mediaFilter     = new FileHelperFilter(2);

	// Adds dir unless its path starts with the path of a directory already in the list.
	public static void addUnlessNested(File dir, ArrayList<File> dirs) {
		// A null dir is ignored, so platform calls that may return null can be passed straight in.
		// Entries already in the list win: with /storage present, /storage/emulated/0 is skipped.
		if (dir != null) {
			for (File directory : dirs) {
				if (dir.getAbsolutePath().startsWith(directory.getAbsolutePath())) {
					return;
				}
			}

			dirs.add(dir);
		}
	}

	public static String sanitizeFileName(String input) {
		// Every matched character is removed before trimming, so "a/b: c?" becomes "ab c"; a null
		// input throws.
		Matcher matcher = pattern.matcher(input);
		return matcher.replaceAll("").trim();
	}

	public static void clearCacheDirectory() {
		File cacheDir = AppContextHolder.INSTANCE.getContext().getCacheDir();

		try {
			Files.walkFileTree(cacheDir.toPath(), new FileDeletingVisitor(1));
		} catch (IOException exception) {
			AppLogger.wtfException("FileHelper.clearCacheDirectory: Deleting files in cache directory failed.", exception);
		}
	}

	public static Message2 copyFile(File source, File dest) {

		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {

			final byte[] buf = new byte[1024];
			int length;
			while ((length = in.read(buf)) > 0) {
				out.write(buf, 0, length);
			}

			out.flush();
			return Message2.newInfo();
		} catch (Exception exception) {
			// Any failure, including a missing source, becomes an error Message2 whose text names
			// source and dest by file name only, instead of an exception.
			Message2 result = Message2.newError();
			aavax.xml.stream.a_2.z(exception, new StringBuilder("Error copying file ").append(source.getName()).append(" to ").append(dest.getName()).append(". "), " ", result);
			return result;
		}
	}

	public static ArrayList<File> getDirectoryList(String parent, boolean withFiles) {
		ArrayList<File> dirs = new ArrayList<>();
		if (parent == null) {
			parent = "";
		}

		if (parent.isEmpty()) {
			// These recursive calls return only the readable, visible subdirectories of /mnt and
			// /storage, added without checks and placed first, so platform directories under them
			// are dropped later.
			dirs.addAll(getDirectoryList("/mnt", false));
			dirs.addAll(getDirectoryList("/storage", false));

			addUnlessNested(Environment.getExternalStorageDirectory(), dirs);
			addUnlessNested(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), dirs);
			addUnlessNested(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), dirs);
			addUnlessNested(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirs);

			AppContextHolder holder = AppContextHolder.INSTANCE;
			// Added without the nesting check, so it is listed even when an earlier root covers
			// it; the loop below then skips its own copy, because a path starts with itself.
			dirs.add(holder.getContext().getExternalFilesDir(null));

			for (File ext : holder.getContext().getExternalFilesDirs(null)) {
				addUnlessNested(ext, dirs);
			}

			if (Build.VERSION.SDK_INT >= 29) {
				holder = AppContextHolder.INSTANCE;
				Context context = holder.getContext();

				for (String volumeName : MediaStore.getExternalVolumeNames(context)) {
					volumeName = volumeName.toUpperCase(Locale.ROOT);
					addUnlessNested(new File(eu.elnerex.mapi.opi.ch.a_2.g("/mnt/media_rw/", volumeName)), dirs);
					addUnlessNested(new File(eu.elnerex.mapi.opi.ch.a_2.g("/storage/", volumeName)), dirs);
				}
			}

			if (Build.VERSION.SDK_INT >= 30) {
				holder = AppContextHolder.INSTANCE;
				Object service = holder.getContext().getSystemService(Context.STORAGE_SERVICE);
				StorageManager storageManager = (StorageManager) service;

				for (StorageVolume volume : storageManager.getStorageVolumes()) {
					if (volume.getState().equals(Environment.MEDIA_MOUNTED)) {
						addUnlessNested(volume.getDirectory(), dirs);
					}
				}
			}
		} else {
			try {
				File dir = new File(parent);
				// listFiles returns null when parent is not a readable directory, which leaves the
				// list empty; directories are added before files, so subdirectories precede plain
				// files in the result.
				File[] dirArray = dir.listFiles(directoryFilter);
				if (dirArray != null) {
					Collections.addAll(dirs, dirArray);
				}

				if (withFiles) {
					File[] filesArray = dir.listFiles(fileFilter);
					if (filesArray != null) {
						Collections.addAll(dirs, filesArray);
					}
				}
			} catch (Exception exception) {
				AppLogger.errorException("FileHelper.getDirectoryList: cannot read sub-directories of '" + parent + "'.", exception);
			}
		}

		return dirs;
	}

	public static FileNameInfo getFileInfo(Context context, String uriString) {
		String displayName = "";
		String mimeType = "";

		Uri uri = Uri.parse(uriString);
		if ("content".equals(uri.getScheme())) {
			// Columns are read by index in this projection order; a null display name becomes
			// empty, and a null MIME type leaves it empty.
			String[] projection = new String[]{
				"_display_name",
				"mime_type"
			};
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(uri, projection, null, null, null);
			if (cursor != null) {
				FileNameInfo fileNameInfo = null;
				try {
					if (cursor.moveToFirst()) {
						displayName = cursor.isNull(0) ? "" : cursor.getString(0);
						if (!cursor.isNull(1)) {
							mimeType = cursor.getString(1);
						}

						String[] splits = splitExtension(displayName);
						fileNameInfo = new FileNameInfo(splits[0], splits[1], mimeType);
					}
				} catch (Throwable throwable) {
					// Closes the cursor and rethrows the original error, attaching any close
					// failure as suppressed, as try-with-resources would.
					try {
						cursor.close();
					} catch (Throwable throwable2) {
						throwable.addSuppressed(throwable2);
					}

					throw throwable;
				}

				cursor.close();
				if (fileNameInfo != null) {
					return fileNameInfo;
				}
			}

			// Reached when the query gives no cursor or no row; the last segment is used unsplit,
			// so the extension is empty and only the MIME type is derived from it.
			String lastPathSegment = uri.getLastPathSegment();
			if (lastPathSegment == null) {
				lastPathSegment = "";
			}

			return new FileNameInfo(lastPathSegment, "", Utility.getMimeType(lastPathSegment));
		} else if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
			String lastPathSegment = uri.getLastPathSegment();
			if (lastPathSegment == null) {
				lastPathSegment = "";
			}
			String[] splits = splitExtension(lastPathSegment);
			return new FileNameInfo(splits[0], splits[1], Utility.getMimeType(lastPathSegment));
		} else {
			File file = new File(uriString);
			String[] splits = splitExtension(file.getName());
			return new FileNameInfo(splits[0], splits[1], Utility.getMimeType(file.getName()));
		}
	}

	public static ArrayList<File> listDirectories(String parent) {
		ArrayList<File> dirs = new ArrayList<>();
		if ("/".equals(parent)) {
			parent = "";
		}

		try {
			File dir = new File(parent);
			// mediaFilter limits the result to readable .jpg, .jpeg, .png and .bmp files directly
			// inside parent; subdirectories are not included.
			File[] filesArray = dir.listFiles(mediaFilter);
			if (filesArray != null) {
				Collections.addAll(dirs, filesArray);
			}
		} catch (Exception exception) {
			AppLogger.errorException("FileHelper.getDirectoryList: cannot read sub-directories of '" + parent + "'.", exception);
		}

		return dirs;
	}

	public static String[] splitExtension(String baseName) {
		// 46 is the character code of '.'. The split is at the last dot, and only when that dot is
		// at index 2 or later: "archive.tar.gz" gives "archive.tar" and "gz", while ".nomedia" and
		// "a.b" come back whole with an empty extension.
		int index = baseName.lastIndexOf(46);
		return index > 1
			? new String[]{baseName.substring(0, index), baseName.substring(index + 1)}
			: new String[]{baseName, ""};
	}

	public static void updateFileInMediaStore(Context context, File file) {
		try {
			// Both the canonical and the absolute path are queued; null MIME types let the scanner
			// infer the type from the extension. Failures, including an IOException from
			// getCanonicalPath, are only logged.
			MediaScannerConnection.scanFile(
				context.getApplicationContext(),
				new String[]{file.getCanonicalPath(), file.getAbsolutePath()},
				null,
				new MediaScanListener()
			);
		} catch (Throwable throwable) {
			AppLogger.wtfException("FileHelper.updateFileInMediaStore: error.", throwable);
		}
	}
}
