/*
 * Null-safe equality, where the many named variants all route to areEqual, and null checks that
 * throw NullPointerException after sanitizeStackTrace removes this class's own frames, so the top
 * remaining frame is the caller's.
 */
package support.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Null-safe comparisons and null checks used throughout the code.
 */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	public static boolean areEqual(Object first, Object second) {
		// null equals only null; otherwise the first argument's equals decides, so argument order
		// matters when an equals is not symmetric.
		return first == null ? second == null : first.equals(second);
	}

	public static boolean equal(Object first, Object second) {
		return areEqual(first, second);
	}

	public static boolean isEqual(Object first, Object second) {
		return areEqual(first, second);
	}

	public static boolean objectsEqual(Object first, Object second) {
		return areEqual(first, second);
	}

	public static boolean equalsNullSafe(Object first, Object second) {
		return areEqual(first, second);
	}

	public static boolean isEquivalent(Object first, Object second) {
		return areEqual(first, second);
	}

	/** True when both are the same instance. */
	public static boolean isSame(Object first, Object second) {
		return first == second;
	}

	/** True when a value of {@code type} may be assigned to {@code target}. */
	public static boolean isAssignable(Class<?> type, Class<?> target) {
		// A null on either side gives false instead of reaching isAssignableFrom.
		return type != null && target != null && target.isAssignableFrom(type);
	}

	public static void requireNonNull(Object value) {
		if (value == null) {
			throw sanitizeStackTrace(new NullPointerException(), ObjectUtils.class.getName());
		}
	}

	public static void requireNonNull(Object value, String name) {
		if (value == null) {
			throw sanitizeStackTrace(new NullPointerException(name + " must not be null"), ObjectUtils.class.getName());
		}
	}

	public static void checkNotNull(Object value) {
		requireNonNull(value);
	}

	public static void checkNotNullParameter(Object value, String name) {
		if (value == null) {
			throw sanitizeStackTrace(new NullPointerException("Parameter specified as non-null is null: parameter " + name),
					ObjectUtils.class.getName());
		}
	}

	public static void checkParameter(Object value, String name) {
		checkNotNullParameter(value, name);
	}

	public static void checkNotNullExpressionValue(Object value, String expression) {
		if (value == null) {
			throw sanitizeStackTrace(new NullPointerException(expression + " must not be null"), ObjectUtils.class.getName());
		}
	}

	public static void checkExpressionValue(Object value, String expression) {
		checkNotNullExpressionValue(value, expression);
	}

	/** Drops the frames up to and including the last one of {@code className} from the throwable's stack trace. */
	public static <T extends Throwable> T sanitizeStackTrace(T throwable, String className) {
		StackTraceElement[] stackTrace = throwable.getStackTrace();
		// Starting at -1 means that when no frame belongs to className, the subList below keeps
		// the whole trace.
		int last = -1;
		// Scans every frame rather than stopping at the first, so nested calls within the class,
		// such as checkNotNull calling requireNonNull, are all dropped.
		for (int i = 0; i < stackTrace.length; i++) {
			if (className.equals(stackTrace[i].getClassName())) {
				last = i;
			}
		}
		// With frames [requireNonNull, checkNotNull, Caller.run, main], where the first two are in
		// ObjectUtils, last = 1 and the kept trace is [Caller.run, main].
		List<StackTraceElement> kept = new ArrayList<>(Arrays.asList(stackTrace).subList(last + 1, stackTrace.length));
		throwable.setStackTrace(kept.toArray(new StackTraceElement[0]));
		return throwable;
	}
}
