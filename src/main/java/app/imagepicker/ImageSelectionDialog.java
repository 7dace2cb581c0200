/*
 * Full-screen dialog for choosing an image from a fixed path, a chosen directory, the camera, the
 * gallery or a colour, and for reporting the result when dismissed. s reads the builder's
 * arguments and registers gallery and camera helpers whose results come back through PathConsumer.
 * t inflates the layout and binds the views, C wires the listeners and restores the selected
 * button, and P shows the panel for the current SourceButton. The result lives in selectedPath,
 * which ButtonClickListener and PathConsumer write and onDismiss hands on.
 */
package app.imagepicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.t_2;

import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.cashbox.view.general.camera.CameraImageCaptureHelper;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerFullControl;
import com.brideto.cashbox.view.general.imagepicker.ImageSelectionGalleryPickHelper;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import androidx.fragment.app.FragmentActivity;
import app.cashbox.data.Document2;
import app.pelsavio.CallbackDispatcher;
import app.db.CommonUtils;
import enums.BarcodeTypes;
import app.files2.FileHelper;
import app.files2.FileNameInfo;
import app.files2.ImageHelper;
import app.log.AppLogger;
import app.model.tse.FullscreenDialog;
import app.model.tse.UIUtility;
import app.report.PdfTextWalker;
import app.settings3.EntityType;
import app.ui.handlers.ItemClickHandler;
import app.ui.helpers.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class ImageSelectionDialog extends t_2 {
	public ButtonWithScaledImage removeBtn;
	public GridView imageGridView;
	public GridView buttonGridView;
	public DirectorySelectionView directorySelector;
	public ColorPickerFullControl colorPicker;
	public ButtonWithScaledImage placeholderView;
	public int colWidth;
	public boolean cropImages;
	public boolean localFileConversion;
	public ArrayList buttons;
	/**
	 * Button whose panel is shown. onDismiss resets it, and P then falls back to the first button.
	 */
	public SourceButton selectedButton;
	/**
	 * Result handed to resultListener on dismiss: null if nothing was chosen, empty after removal,
	 * otherwise a file, colour or document path.
	 */
	public String selectedPath;
	public PathCallback resultListener;
	public EntityType ownerEntityType;
	public int ownerDocumentType;
	public long ownerEntityId;
	public int documentWidthPx;
	public int documentHeightPx;
	public ImageSelectionGalleryPickHelper galleryPickHelper;
	public CameraImageCaptureHelper cameraHelper;

	public ImageSelectionDialog() {
		super();
		selectedButton = null;
		selectedPath = null;
	}

	@Override
	public void A() {
		super.A();
		P(false);
	}

	@Override
	public void C(View view, Bundle savedInstanceState) {
		// Restores the selection by the index z saved. If the state holds no index, the first
		// button is used.
		if (savedInstanceState != null && !buttons.isEmpty()) {
			selectedButton = (SourceButton) buttons.get(savedInstanceState.getInt("selectedButtonIndex", 0));
		}

		directorySelector.setOnSelectionChangedListener(new PdfTextWalker(22, this));
		imageGridView.setColumnWidth(colWidth);
		imageGridView.setOnItemClickListener(new ItemClickHandler(12, this));
		BaseBundle b = G();
		int visibility = b.getBoolean("showRemoveButton") ? 0 : 8;
		removeBtn.setVisibility(visibility);
		removeBtn.setOnClickListener(new ButtonClickListener(this, 0));
		ButtonWithScaledImage closeBtn = (ButtonWithScaledImage) view.findViewById(R.id.closeBtn);
		Objects.requireNonNull(closeBtn);
		closeBtn.setOnClickListener(new ButtonClickListener(this, 1));
	}

	@Override
	public Dialog M() {
		return new FullscreenDialog(H());
	}

	public String toDocumentPath(String path) {
		String result;
		if (!path.startsWith(File.separator) && !path.startsWith("content://")) {
			result = path;
		} else {
			try {
				// The image is loaded scaled to the document target size, encoded, and stored as a
				// Document2 with the owner entity, type and id read in s. Its URI becomes the
				// result.
				Bitmap bmp = ImageHelper.loadImage(H(), path, (int) documentWidthPx, (int) documentHeightPx, false);
				byte[] data = ImageHelper.encodeBitmap(bmp);
				FileNameInfo fi = FileHelper.getFileInfo(H(), path);
				Document2 d = Document2.create(ownerDocumentType, ownerEntityId, fi.baseName, fi.extension, fi.mimeType, ownerEntityType);
				d.setContent(data);
				result = d.getUri();
			} catch (Exception e) {
				AppLogger.errorException("ImageViewWithLabel.onDismissListener: failed to read file " + path + " and write it to Document. ", e);
				String msg = H().getString(R.string.txt_internalError) + " " + String.valueOf(e.getClass());
				AppUtils.showToastShort(H(), msg);
				// Any failure is logged and shown as a toast, and an empty path is returned, the
				// same value that removal uses.
				result = "";
			}
		}

		return result;
	}

	public void P(boolean startPickHelper) {
		// With fewer than two buttons the button row is hidden and the only button, if any, is
		// selected. Otherwise the first button is the default and a new adapter shows the current
		// selection as checked.
		if (buttons.size() < 2) {
			buttonGridView.setVisibility(8);
			if (!buttons.isEmpty()) {
				selectedButton = (SourceButton) buttons.get(0);
			}
		} else {
			if (selectedButton == null) {
				selectedButton = (SourceButton) buttons.get(0);
			}

			buttonGridView.setVisibility(0);
			buttonGridView.setAdapter(new ButtonListAdapter(new CallbackDispatcher(16, this), buttons, selectedButton));
		}

		// All panels are hidden first, so only the panels for the current mode end up visible.
		imageGridView.setVisibility(8);
		directorySelector.setVisibility(8);
		colorPicker.setVisibility(8);
		placeholderView.setVisibility(8);
		SourceButton selected = selectedButton;
		if (selected != null) {
			// The mode comes from BarcodeTypes.ordinalOf on the button type. 0 shows the image
			// grid, 1 adds the directory selector, 2 the camera placeholder, 3 the colour picker
			// and 4 the gallery placeholder; any other value shows nothing.
			int mode = BarcodeTypes.ordinalOf(selected.type);
			if (mode != 0) {
				if (mode != 1) {
					if (mode != 2) {
						if (mode != 3) {
							if (mode == 4) {
								// The gallery is launched at once only when startPickHelper is
								// true. Otherwise the placeholder waits for a tap, which goes to
								// ButtonClickListener action 3.
								if (startPickHelper && galleryPickHelper != null) {
									galleryPickHelper.pickImageFromGallery();
								}

								placeholderView.setVisibility(View.VISIBLE);
								Drawable d = UIUtility.getDrawable(H(), R.drawable.picture);
								placeholderView.setDrawable(d);
								placeholderView.setDrawablePosition(1);
								placeholderView.setText(R.string.lbl_imageGallery);
								placeholderView.setOnClickListener(new ButtonClickListener(this, 3));
							}
						} else {
							colorPicker.setVisibility(View.VISIBLE);
						}
					} else {
						// As in the gallery branch, the camera starts at once only when asked to,
						// and otherwise starts when the placeholder is tapped (action 2).
						if (startPickHelper && cameraHelper != null) {
							cameraHelper.captureImage();
						}

						placeholderView.setVisibility(View.VISIBLE);
						Drawable d = UIUtility.getDrawable(H(), R.drawable.camera);
						placeholderView.setDrawable(d);
						placeholderView.setDrawablePosition(1);
						placeholderView.setText(R.string.lbl_camera);
						placeholderView.setOnClickListener(new ButtonClickListener(this, 2));
					}
				} else {
					directorySelector.setText(selectedButton.path);
					directorySelector.setVisibility(View.VISIBLE);
					imageGridView.setVisibility(View.VISIBLE);
					imageGridView.setAdapter(new ImageSelectionGridAdapter(selectedButton.path, colWidth, cropImages));
				}
			} else {
				imageGridView.setVisibility(View.VISIBLE);
				imageGridView.setAdapter(new ImageSelectionGridAdapter(selectedButton.path, colWidth, cropImages));
			}
		} else {
			// With no selection, only the picture placeholder is shown, and no click listener is
			// set on it here.
			placeholderView.setVisibility(View.VISIBLE);
			Drawable d = UIUtility.getDrawable(H(), R.drawable.picture);
			placeholderView.setDrawableByPriority(null, d, null, null);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (resultListener != null) {
			resultListener.onPathSelected(selectedPath);
		}

		// Clearing the selection makes the next P fall back to the first button.
		selectedButton = null;
	}

	@Override
	public void s(Bundle savedInstanceState) {
		super.s(savedInstanceState);
		if (Log.isLoggable("FragmentManager", 2)) {
			Log.d("FragmentManager", "Setting style and theme for DialogFragment " + this + " to 2, 0");
		}
		w0 = 2;
		x0 = android.R.style.Theme_Panel;
		Bundle b = G();
		// Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the dp width becomes pixels: 100 dp on a
		// density-2.0 screen gives 200 px.
		colWidth = (int) TypedValue.applyDimension(1, b.getInt("colWidthDp"), H().getResources().getDisplayMetrics());
		cropImages = b.getBoolean("cropImages");
		localFileConversion = b.getBoolean("localFileConversionEnabled");
		String ownerEntityTypeName = (b).getString("defaultOwnerEntityType");
		EntityType[] types = EntityType.values();
		int count = types.length;
		EntityType et = null;
		// Linear scan for the entity type whose key equals the stored name. A null or unknown name
		// leaves ownerEntityType null.
		for (int index = 0; index < count; ++index) {
			EntityType entityType = types[index];
			if ((entityType).key.equals(ownerEntityTypeName)) {
				et = entityType;
				break;
			}
		}

		ownerEntityType = et;
		ownerDocumentType = CommonUtils.typeFromName((b).getString("defaultOwnerDocumentType"));
		this.ownerEntityId = b.getLong("defaultOwnerEntityID");
		documentHeightPx = b.getInt("documentTargetHeightPx");
		documentWidthPx = b.getInt("documentTargetWidthPx");
		this.buttons = (ArrayList) (b).getParcelableArrayList("sourceButtons");
		FragmentActivity galleryHost = F();
		// Gallery and camera results arrive through PathConsumer with modes 0 and 1. Both helpers
		// use the activity's result registry and are added as observers of its lifecycle.
		ImageSelectionGalleryPickHelper pickHelper = new ImageSelectionGalleryPickHelper(galleryHost.getActivityResultRegistry(), new PathConsumer(this, 0));
		galleryHost.getLifecycle().addObserver(pickHelper);
		galleryPickHelper = pickHelper;
		FragmentActivity cameraHost = F();
		CameraImageCaptureHelper captureHelper = new CameraImageCaptureHelper(cameraHost.getActivityResultRegistry(), new PathConsumer(this, 1));
		cameraHost.getLifecycle().addObserver(captureHelper);
		cameraHelper = captureHelper;
		cameraHelper.maxHeight = documentHeightPx;
		cameraHelper.maxWidth = documentWidthPx;
	}

	@Override
	public View t(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.activity_image_selection_dialog, container, false);
		// Each view is required, so a layout lacking one fails here with NullPointerException
		// rather than later.
		GridView _buttonGridView = (GridView) view.findViewById(R.id.buttonGridView);
		Objects.requireNonNull(_buttonGridView);
		buttonGridView = _buttonGridView;
		DirectorySelectionView _directorySelector = (DirectorySelectionView) view.findViewById(R.id.directorySelector);
		Objects.requireNonNull(_directorySelector);
		directorySelector = _directorySelector;
		GridView _imageGridView = (GridView) view.findViewById(R.id.imageGridView);
		Objects.requireNonNull(_imageGridView);
		imageGridView = _imageGridView;
		ColorPickerFullControl _colorPicker = (ColorPickerFullControl) view.findViewById(R.id.colorPicker);
		Objects.requireNonNull(_colorPicker);
		colorPicker = _colorPicker;
		ButtonWithScaledImage _placeholderView = (ButtonWithScaledImage) view.findViewById(R.id.placeholderView);
		Objects.requireNonNull(_placeholderView);
		placeholderView = _placeholderView;
		ButtonWithScaledImage _removeBtn = (ButtonWithScaledImage) view.findViewById(R.id.removeBtn);
		Objects.requireNonNull(_removeBtn);
		removeBtn = _removeBtn;
		return view;
	}

	@Override
	public void z(Bundle outState) {
		super.z(outState);
		// Saves the selection's position in buttons so that C can restore it after recreation.
		// Nothing is saved when the list is empty or nothing is selected.
		if (!buttons.isEmpty()) {
			SourceButton selected = selectedButton;
			if (selected != null) {
				outState.putInt("selectedButtonIndex", buttons.indexOf(selected));
			}
		}
	}
}
