package app.camera;

import android.content.Context;
import android.graphics.Bitmap;

import aavax.xml.stream.a_2;

import app.async.BaseAsyncTask;
import app.files2.ImageHelper;
import app.log.AppLogger;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * A {@link BaseAsyncTask} which resizes the given image file and writes the result back into the same file.
 */
public final class ImageResizeTask extends BaseAsyncTask {

    /**
     * A weak reference to the {@link Context} in which the task takes place.
     */
    public final WeakReference contextRef;

    /**
     * The image file which is read and to which the resized image is written.
     */
    public final String path;

    /**
     * The target width of the image.
     */
    public final int width;

    /**
     * The target height of the image.
     */
    public final int height;

    /**
     * Create the instance with the given arguments.
     * @param context The context for the task.
     * @param path The resize target path.
     * @param width The target width.
     * @param height The target height.
     */
    public ImageResizeTask(final Context context, final String path, final int width, final int height) {
        super();

        // Held weakly so a pending task does not keep the context alive; once it is collected the
        // task returns an empty string.
        this.contextRef = new WeakReference<>(context);
        this.path = path;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the path on success and an empty string on every failure, never null.
     */
    @Override
    public final Object doInBackground() {
        final var path = this.path;
        final var context = (Context) this.contextRef.get();

        if (context == null) {
            return "";
        }

        // now load the image from the path and store the resized image back to the same path
        try {
            final var bitmap = ImageHelper.loadImage(context, path, this.width, this.height, false);
            if (bitmap == null) {
                return "";
            }

            // compress the image to JPEG with 80% quality and write it back to the same path
            try (final var fos = new FileOutputStream(path, false)) {
                // Always written as JPEG at quality 80, whatever format the source file had.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            }
            catch (final Exception e) {
                a_2.u(e, new StringBuilder("ImageHelper.saveImageToFile: failed with "), " ", "Speedy");
                return "";
            }
        }
        catch (final Exception e) {
            AppLogger.wtfException("CameraImageCaptureHelper.ImageResizeTask: Error resizing image.", e);
            return "";
        }

        return path;
    }
}
