/*
 * Turns a Boolean result into a gallery action: true launches the gallery picker, false reports no
 * image by passing null to the helper's path consumer.
 */
package app.imagepicker;

import com.brideto.cashbox.view.general.imagepicker.ImageSelectionGalleryPickHelper;

import java.util.function.Consumer;

public final class BooleanConsumer implements Consumer {
	public final ImageSelectionGalleryPickHelper pickHelper;

	public BooleanConsumer(ImageSelectionGalleryPickHelper pickHelper) {
		super();
		this.pickHelper = pickHelper;
	}

	@Override
	public void accept(Object value) {
		if (((Boolean) value).booleanValue()) {
			pickHelper.pickImageFromGallery();
		} else {
			pickHelper.pathConsumer.accept(null);
		}
	}
}
