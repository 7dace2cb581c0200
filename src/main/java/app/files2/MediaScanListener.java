/*
 * Receives media scanner results for FileHelper.updateFileInMediaStore and logs a tagged error
 * when a path yields no URI; successful scans are ignored.
 */
package app.files2;

import android.media.MediaScannerConnection;
import android.net.Uri;

import app.log.AppLogger;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

	@Override
	public final void onScanCompleted(String path, Uri uri) {
		if (uri == null) {
			AppLogger.errorTagged("Speedy", "FileHelper.updateFileInMediaStore: scanning path " + path + " failed!");
		}
	}
}
