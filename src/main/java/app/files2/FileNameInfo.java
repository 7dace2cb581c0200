/*
 * Immutable value holding a file's base name, extension and MIME type, as FileHelper.getFileInfo
 * builds them, with value-based equality and hashing.
 */
package app.files2;

import app.db.CommonUtils;

import java.util.Objects;

public final class FileNameInfo extends CommonUtils {

	public final String baseName;
	public final String extension;
	public final String mimeType;

	public FileNameInfo(String baseName, String extension, String mimeType) {
		this.baseName = baseName;
		this.extension = extension;
		this.mimeType = mimeType;
	}

	public final boolean equals(Object other) {
		if (!(other instanceof FileNameInfo)) {
			return false;
		} else {
			FileNameInfo that = (FileNameInfo) other;
			// Objects.equals treats two null fields as equal, so partly null instances still
			// compare by value.
			return Objects.equals(baseName, that.baseName) && Objects.equals(extension, that.extension) && Objects.equals(mimeType, that.mimeType);
		}
	}

	public final int hashCode() {
		int result = Objects.hashCode(baseName);
		// Combines the same three fields as equals with the usual 31 multiplier, keeping hashCode
		// consistent with equals.
		result = 31 * result + Objects.hashCode(extension);
		result = 31 * result + Objects.hashCode(mimeType);
		return result;
	}

	public final String toString() {
		Object[] values = new Object[]{baseName, extension, mimeType};
		// Printed labels are a, b and c, paired by position with the values, giving for example
		// FileNameInfo[a=photo, b=jpg, c=image/jpeg].
		String results = "a;b;c";
		String[] array = results.length() == 0 ? new String[0] : results.split(";");

		StringBuilder sb = new StringBuilder();
		sb.append(FileNameInfo.class.getSimpleName()).append("[");
		for (int i = 0; i < array.length; ++i) {
			sb.append(array[i]).append("=").append(values[i]);
			if (i != array.length - 1) {
				sb.append(", ");
			}
		}

		sb.append("]");
		return sb.toString();
	}
}
