/*
 * Collects picker options and source buttons, then packs them into the arguments Bundle of a new
 * ImageSelectionDialog, whose s method reads them back under the same keys. Each add method
 * appends its SourceButton only if no equal button (same type, label and path) is already listed,
 * so repeated calls leave a single entry.
 */
package app.imagepicker;

import android.os.Bundle;

import com.pepperm.cashbox.demo.R;

import app.db.CommonUtils;
import app.helper.DbUtility;
import app.settings3.EntityType;
import app.settings3.SettingKey;

import java.util.ArrayList;

public final class ImagePickerBuilder {
	public int colWidth;
	public String initialImagePath;
	public boolean cropImages;
	public boolean showRemoveButton;
	public boolean localFileConversionEnabled;
	public EntityType defaultOwnerEntityType;
	/**
	 * 0 means no document type and is written to the bundle as null.
	 */
	public int defaultOwnerDocumentType;
	public long defaultOwnerEntityID;
	public int documentTargetHeightPx;
	public int documentTargetWidthPx;
	public final ArrayList sourceButtons;

	public ImagePickerBuilder() {
		super();
		colWidth = 100;
		initialImagePath = null;
		cropImages = true;
		showRemoveButton = false;
		localFileConversionEnabled = false;
		defaultOwnerEntityType = null;
		defaultOwnerDocumentType = 0;
		defaultOwnerEntityID = -1L;
		documentTargetHeightPx = 250;
		documentTargetWidthPx = 250;
		sourceButtons = new ArrayList();
	}

	public void addAssetFile(String assetPath, String label) {
		String path = assetPath.startsWith("file:///android_asset/") ? assetPath : "file:///android_asset/" + assetPath;
		if (label == null) {
			label = path;
		}

		SourceButton btn = new SourceButton(1, label, path);
		if (!sourceButtons.contains(btn)) {
			sourceButtons.add(btn);
		}
	}

	/** Offers the images of an asset folder (a category) under the label. */
	public void addCategory(String assetFolder, String label) {
		addAssetFile(assetFolder, label);
	}

	/** Closes the list of categories: after them, a directory of the device can be chosen too. */
	public void finishCategories() {
		addDirectoryChoice();
	}

	/**
	 * Only appends the directory-choice button through finishCategories. No option is reset and
	 * existing buttons stay.
	 */
	public void resetOptions() {
		finishCategories();
	}

	public void addDirectoryChoice() {
		// Type 2 button whose path is the SELECTED_IMAGE_DIR setting as read at call time.
		SourceButton btn = new SourceButton(2, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_directoryChoose), SettingKey.SELECTED_IMAGE_DIR.getStringValue());
		if (!sourceButtons.contains(btn)) {
			sourceButtons.add(btn);
		}
	}

	public void addDocumentOwnerButton(EntityType ownerEntityType, String label) {
		if (ownerEntityType != EntityType.NONE) {
			String path = "file:///documents/" + ownerEntityType.key + "/" + "image";
			SourceButton btn = new SourceButton(1, label, path);
			if (!sourceButtons.contains(btn)) {
				sourceButtons.add(btn);
			}
		}
	}

	public ImageSelectionDialog build() {
		return buildFragment();
	}

	public ImageSelectionDialog buildFragment() {
		ImageSelectionDialog fragment = new ImageSelectionDialog();
		Bundle b = new Bundle();
		b.putInt("colWidthDp", colWidth);
		b.putString("initialImagePath", initialImagePath);
		b.putBoolean("cropImages", cropImages);
		b.putBoolean("showRemoveButton", showRemoveButton);
		b.putBoolean("localFileConversionEnabled", localFileConversionEnabled);
		(b).putString("defaultOwnerEntityType", defaultOwnerEntityType == null ? null : (defaultOwnerEntityType).key);
		(b).putString("defaultOwnerDocumentType", defaultOwnerDocumentType == 0 ? null : CommonUtils.attachmentTypeName(defaultOwnerDocumentType));
		b.putLong("defaultOwnerEntityID", defaultOwnerEntityID);
		b.putInt("documentTargetHeightPx", documentTargetHeightPx);
		b.putInt("documentTargetWidthPx", documentTargetWidthPx);
		b.putParcelableArrayList("sourceButtons", sourceButtons);
		fragment.K(b);
		return fragment;
	}
}
