/*
 * Click handler for the buttons of ImageSelectionDialog. The action code picks removal (0), close
 * (1), camera capture (2) or, for any other value, the gallery picker.
 */
package app.imagepicker;

import android.view.View;

import com.brideto.cashbox.view.general.camera.CameraImageCaptureHelper;
import com.brideto.cashbox.view.general.imagepicker.ImageSelectionGalleryPickHelper;

public final class ButtonClickListener implements View.OnClickListener {
	public final int action;
	public final ImageSelectionDialog owner;

	public ButtonClickListener(ImageSelectionDialog owner, int context) {
		super();
		action = context;
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		if (action == 0) {
			// Removal stores an empty string rather than null, and onDismiss later passes that
			// value to the result listener.
			owner.selectedPath = "";
			owner.L(false, false);
		} else if (action == 1) {
			// Type 4 is the colour-selection button, so closing while it is selected takes the
			// picked colour as the result.
			if (((ImageSelectionDialog) owner).selectedButton != null && ((ImageSelectionDialog) owner).selectedButton.type == 4) {
				((ImageSelectionDialog) owner).selectedPath = ((ImageSelectionDialog) owner).colorPicker.getColorString();
			}

			((ImageSelectionDialog) owner).L(false, false);
		} else if (action == 2) {
			if (((ImageSelectionDialog) owner).cameraHelper != null) {
				((ImageSelectionDialog) owner).cameraHelper.captureImage();
			}

		} else if (((ImageSelectionDialog) owner).galleryPickHelper != null) {
			((ImageSelectionDialog) owner).galleryPickHelper.pickImageFromGallery();
		}
	}
}
