/*
 * Picks a ReflectionFactory once at class load by trying ReflectionFactoryImpl by name and
 * ignoring the four caught exceptions. getOrCreateKotlinClass builds a new ClassReference on every
 * call.
 */
package support.types;

import kotlin.jvm.internal.ClassReference;

public abstract class Reflection {
	public static final kotlin.jvm.internal.ReflectionFactory factory;
	static {
		kotlin.jvm.internal.ReflectionFactory instance = null;
		try {
			instance = (kotlin.jvm.internal.ReflectionFactory)Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
		} catch (ClassCastException ignored) {
		} catch (ClassNotFoundException ignored) {
		} catch (InstantiationException ignored) {
		} catch (IllegalAccessException ignored)
		{}
		// fall back to the plain factory when the full reflection implementation is unavailable
		factory = (kotlin.jvm.internal.ReflectionFactory)(instance == null?new kotlin.jvm.internal.ReflectionFactory():instance);
	}

	public static ClassReference getOrCreateKotlinClass(Class jClass) {
		return new ClassReference(jClass);
	}
}
