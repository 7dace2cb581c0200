/*
 * Writes the TAR export data that the WormExportTarCallback base passes in to a file opened in the
 * constructor. Each onNewData call appends one chunk, and close() ends the stream. The
 * CancellationSignal is read in both methods: onNewData turns it into its return value, and close
 * deletes the file when the export was cancelled. The variant only chooses the log prefix and
 * which return value onNewData gives after a successful write.
 */
package app.model.tse2;

import android.os.CancellationSignal;

import app.log.AppLogger;

import com.dravozo.wormapi.WormExportTarCallback;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import java.io.IOException;
import java.io.OutputStream;

public final class SwissbitExportTarCallback extends WormExportTarCallback {
    // 0: Swissbit driver, any other value: Swissbit V2 driver
    public final int                   variant;
    public final Path                  file;
    public final CancellationSignal    cancelSignal;
    public final OutputStream          outputStream;

    public SwissbitExportTarCallback(Path file, CancellationSignal cancelSignal, int variant) throws IOException {
        this.variant = variant;
        this.file = file;
        this.cancelSignal = cancelSignal;
        // Opening the file here means a file that cannot be created or written throws out of the
        // constructor, so no callback exists without an open stream; an existing file is emptied
        // first.
        this.outputStream = Files.newOutputStream(file, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    @Override
    public final void close() {
        super.close();
        try {
            outputStream.close();
            // A cancelled export leaves no file behind; if closing the stream throws, this check
            // is skipped and the file stays.
            if( cancelSignal.isCanceled() ) {
                Files.deleteIfExists(file);
            }
        } catch(IOException e) {
            if( variant == 0 ) {
                AppLogger.wtfException("TSEDriver_Swissbit.ExportTarCallback.close: failed to close output stream.", e);
            } else {
                AppLogger.wtfException("TSEDriver_SwissbitV2.ExportTarCallback.close: failed to close output stream.", e);
            }
        }
    }

    @Override
    public final int onNewData(byte[] data) {
        try {
            outputStream.write(data);
        } catch(IOException e) {
            // A failed write is logged and returns -1 whatever the variant and cancel state.
            if( variant == 0 ) {
                AppLogger.wtfException("TSEDriver_Swissbit.ExportTarCallback.onNewData: failed to write to output file.", e);
            } else {
                AppLogger.wtfException("TSEDriver_SwissbitV2.ExportTarCallback.onNewData: failed to write to output file.", e);
            }
            return -1;
        }
        // After a successful write the result depends on the variant and on whether cancellation
        // was requested.
        if( variant == 0 ) {
            return cancelSignal.isCanceled() ? 0: -1;
        }
        return cancelSignal.isCanceled() ? -1: 0;
    }
}
