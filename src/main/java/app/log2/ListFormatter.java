/*
 * Renders a list as a short preview showing only items from its two ends, and falls back to the
 * plain toString() of the value otherwise.
 */
package app.log2;

import aavax.xml.stream.a_2;

import functions.Factory;

import logging.LevelFilter;
import logging.ValueRenderer;

import java.util.List;
import java.util.Locale;

import support.types.BaseTask;

public final class ListFormatter implements ValueRenderer {
	public final BaseTask source;
	public final int maxItems;

	public ListFormatter(final Factory factory) {
		super();
		this.source = (BaseTask) factory;
		// With maxItems 4, at most two items are shown at each end.
		maxItems = 4;
	}

	@Override
	public final String format(final Locale ctx, final LevelFilter data,
	                           final int received, final String thrown,
	                           final Object maxDepth, final boolean receiver,
	                           final Integer transform) {
		if (receiver) {
			final List list = (List) ((Factory) this.source).create(maxDepth);
			if (list != null) {
				final int size = list.size();
				final int maxItems = this.maxItems;
				// Half the smaller of size and maxItems: size 3 gives 1, size 20 gives 2, size 1
				// gives 0.
				final int shownIndices = ((size > maxItems) ? maxItems : size) >> 1;
				String result;
				// The size is prefixed only for lists of at least maxItems * 3 items, which is 12
				// here.
				if (size >= maxItems * 3) {
					result = String.valueOf(size);
					result = result + ':' + '[';
				} else {
					result = "[";
				}
				for (int i = 0; i < shownIndices; i++) {
					result = result + String.valueOf(list.get(i)) + ',';
				}
				result = a_2.h(result, "..");
				// j counts down so the tail items come out in list order; for size 20 with two
				// shown, that is index 18 and then 19.
				int j = shownIndices - 1;
				while (j > -1) {
					result = result + ',' + String.valueOf(list.get(size - j - 1));
					j--;
				}
				result = a_2.h(result, "]");
				if (result != null) {
					return result;
				}
			}
		}
		// Used when receiver is false or the factory yields no list.
		return maxDepth.toString();
	}

	@Override
	public final String toString() {
		return a_2.f(this.maxItems, "[", "]");
	}
}
