/*
 * Chooses entries for File.listFiles in FileHelper. One class serves three filters by switching on
 * the mode fixed at construction, and it logs rejected hidden or unreadable directories and hidden
 * files at debug level.
 */
package app.files2;

import app.log.AppLogger;

import java.io.File;
import java.io.FileFilter;

/**
 * Mode 0 accepts readable, visible directories, mode 1 accepts visible files,
 * any other mode accepts readable image files.
 */
public final class FileHelperFilter implements FileFilter {

	public final int mode;

	public FileHelperFilter(int mode) {
		this.mode = mode;
	}

	@Override
	public boolean accept(File pathname) {
		switch (mode) {
			case 0:
				// /mnt/obb and /mnt/asec are rejected before any other check, compared
				// case-insensitively by absolute path.
				if (pathname.isDirectory()
					&& !"/mnt/obb".equalsIgnoreCase(pathname.getAbsolutePath())
					&& !"/mnt/asec".equalsIgnoreCase(pathname.getAbsolutePath())) {
					// Hidden is tested before readability, so a hidden and unreadable directory
					// logs only the hidden message.
					if (!pathname.isHidden()) {
						if (pathname.canRead()) {
							return true;
						}

						AppLogger.debugSpeedy("FileHelper.directoryFileFilter: dir '" + pathname.getAbsolutePath() + "' is not readable!");
						return false;
					}

					AppLogger.debugSpeedy("FileHelper.directoryFileFilter: dir '" + pathname.getAbsolutePath() + "' is hidden!");
					return false;
				}

				return false;
			case 1:
				// Unlike the other modes, readability is not checked here.
				if (!pathname.isDirectory()) {
					if (!pathname.isHidden()) {
						return true;
					} else {
						AppLogger.debugSpeedy("FileHelper.fileFileFilter: file '" + pathname.getAbsolutePath() + "' is hidden!");
						return false;
					}
				}

				return false;
			default:
				if (!pathname.isDirectory()
					&& !pathname.isHidden()
					&& pathname.canRead()
					&& pathname.exists()) {

					final String name = pathname.getName().toLowerCase();
					// The name is lower-cased first, so "IMG.JPG" matches; other image types such
					// as .gif are rejected.
					return name.endsWith(".jpg")
						|| name.endsWith(".jpeg")
						|| name.endsWith(".png")
						|| name.endsWith(".bmp");
				}

				return false;
		}
	}
}
