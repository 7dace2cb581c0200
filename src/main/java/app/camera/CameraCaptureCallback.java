package app.camera;

import com.brideto.cashbox.view.general.camera.CameraImageCaptureHelper;

import java.util.function.Consumer;

/**
 * A {@link Consumer} which will trigger the image capture after the camera permission handling has succeeded.
 */
public final class CameraCaptureCallback implements Consumer<Boolean> {

    /**
     * A marker to simplify linking lambda callbacks.
     */
    public final int mode;

    /**
     * The {@link CameraImageCaptureHelper} which is linked to this object.
     */
    public final CameraImageCaptureHelper helper;

    /**
     * Create the instance with the given arguments.
     *
     * @param helper The associated helper.
     * @param mode   The mode, which is implied by the callers reference.
     */
    public CameraCaptureCallback(final CameraImageCaptureHelper helper, final int mode) {
        this.mode = mode;
        this.helper = helper;
    }

    @Override
    public void accept(final Boolean ok) {
        // every mode handles the result the same way
        final var result = ok;
        final var helper = this.helper;

        // A null Boolean throws a NullPointerException on unboxing here.
        if (result) {
            helper.captureImage();
        }
        else {
            // Without permission no capture happens and the result callback receives null, so that
            // callback must accept a null value.
            helper.resultCallback.accept(null);
        }
    }
}
