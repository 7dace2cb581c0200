/*
 * Parcelable description of one picker source: a type code, a label and a path. Equality compares
 * all three, which the builder uses to skip duplicate buttons. Parcelling writes the type as a
 * name followed by the label and the path, and the Parcel constructor reads them back in that
 * order, mapping the names to codes 1 to 5.
 */
package app.imagepicker;

import android.os.Parcel;
import android.os.Parcelable;

import enums.BarcodeTypes;

import java.util.Objects;

public final class SourceButton implements Parcelable {
	/**
	 * In parcel form, codes 1 to 5 are FIX_DIRECTORY, FREE_DIRECTORY_SELECTION, CAMERA,
	 * COLOR_SELECTION and GALLERY.
	 */
	public final int type;
	public final String label;
	public final String path;

	public static final Creator<SourceButton> CREATOR = new androidx.fragment.app.b_2(12);

	public SourceButton(int type, String label, String path) {
		this.type = type;
		this.label = label;
		this.path = path;
	}

	public SourceButton(int type, String label) {
		this.type = type;
		this.label = label;
		path = "";
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SourceButton)) {
			return false;
		}
		SourceButton that = (SourceButton) other;
		if (type == that.type && Objects.equals(label, that.label) && Objects.equals(path, that.path)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(BarcodeTypes.hashValueOf(type), label, path);
	}

	public SourceButton(Parcel in) {
		String ordinalName = in.readString();
		// Unknown names throw IllegalArgumentException, and a null name, label or path throws
		// NullPointerException. A restored button therefore always has a type from 1 to 5 and
		// non-null strings.
		if (ordinalName == null) {
			throw new NullPointerException("Name is null");
		}
		int item;
		if (ordinalName.equals("FIX_DIRECTORY")) {
			item = 1;
		} else if (ordinalName.equals("FREE_DIRECTORY_SELECTION")) {
			item = 2;
		} else if (ordinalName.equals("CAMERA")) {
			item = 3;
		} else {
			if (ordinalName.equals("COLOR_SELECTION")) {
				item = 4;
			} else if (ordinalName.equals("GALLERY")) {
				item = 5;
			} else {
				throw new IllegalArgumentException("No enum constant com.brideto.cashbox.view.general.imagepicker.ButtonListEntry.ButtonListEntryType." + ordinalName);
			}
		}
		type = item;
		String fieldValue = in.readString();
		Objects.requireNonNull(fieldValue);
		label = fieldValue;
		String fieldValue2 = in.readString();
		Objects.requireNonNull(fieldValue2);
		path = fieldValue2;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		String ordinalName;
		switch (type) {
			case 1:
				ordinalName = "FIX_DIRECTORY";
				break;
			case 2:
				ordinalName = "FREE_DIRECTORY_SELECTION";
				break;
			case 3:
				ordinalName = "CAMERA";
				break;
			case 4:
				ordinalName = "COLOR_SELECTION";
				break;
			case 5:
				ordinalName = "GALLERY";
				break;
			default:
				// Any type outside 1 to 5 throws NullPointerException here, so only those five
				// codes can be parcelled.
				throw null;
		}

		parcel.writeString(ordinalName);
		parcel.writeString(label);
		parcel.writeString(path);
	}
}
