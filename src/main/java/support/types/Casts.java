/*
 * asMutableSet returns its set unchanged unless the set implements ClientSubscriber, which
 * throwCastFailure rejects.
 */
package support.types;

import support.markers.ClientSubscriber;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class Casts {
	public static Set asMutableSet(LinkedHashSet set) {
		if (set instanceof ClientSubscriber) {
			throwCastFailure(set, "kotlin.collections.MutableSet");
		}

		return set;
	}

	/**
	 * Always ends by throwing; the message is the value's class name, or null, followed by cannot
	 * be cast to and typeName.
	 */
	public static void throwCastFailure(Object value, String typeName) {
		String className;
		if (value == null) {
			className = "null";
		} else {
			className = value.getClass().getName();
		}

		StringBuilder message = new StringBuilder();
		message.append(className);
		message.append(" cannot be cast to ");
		message.append(typeName);
		ClassCastException exception = new ClassCastException(message.toString());
		ObjectUtils.sanitizeStackTrace(exception, Casts.class.getName());
		throw exception;
	}
}
