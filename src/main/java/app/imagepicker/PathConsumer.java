/*
 * Receives a path from the gallery (mode 0) or camera (mode 1) helper, and both modes are handled
 * alike. A path with any non-whitespace character becomes selectedPath, converted to a document
 * URI when localFileConversion is set, and then L is called. A null or all-whitespace path calls L
 * only when the dialog has fewer than two buttons.
 */
package app.imagepicker;

import java.util.function.Consumer;

public final class PathConsumer implements Consumer {
	public final int mode;
	public final ImageSelectionDialog fragment;

	public PathConsumer(ImageSelectionDialog fragment, int mode) {
		super();
		this.mode = mode;
		this.fragment = fragment;
	}

	@Override
	public void accept(Object value) {
		String path = (String) value;
		if (mode == 0 && path != null) {
			int i = 0;

			// Skips leading whitespace code point by code point; reaching the end means the path
			// is blank.
			while (i < path.length()) {
				int cp = path.codePointAt(i);
				if (!Character.isWhitespace(cp)) {
					break;
				}

				i += Character.charCount(cp);
			}

			if (i != path.length()) {
				fragment.selectedPath = path;
				if (fragment.localFileConversion) {
					fragment.selectedPath = ((ImageSelectionDialog) fragment).toDocumentPath(path);
				}

				fragment.L(false, false);
				return;
			}
		} else if (mode != 0 && path != null) {
			int i = 0;

			while (i < path.length()) {
				int cp = path.codePointAt(i);
				if (!Character.isWhitespace(cp)) {
					break;
				}

				i += Character.charCount(cp);
			}

			if (i != path.length()) {
				fragment.selectedPath = path;
				if (fragment.localFileConversion) {
					fragment.selectedPath = ((ImageSelectionDialog) fragment).toDocumentPath(path);
				}

				fragment.L(false, false);
				return;
			}
		}

		if (fragment.buttons.size() < 2) {
			fragment.L(false, false);
		}
	}
}
