package support.types;

public abstract class Reflection {
	public static final EntityType factory;
	static {
		EntityType instance = null;
		try {
			// Only these four failures fall back. Any other exception from loading or constructing
			// the class fails class initialization.
			instance = (EntityType)Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
		} catch (ClassCastException ignored) {
		} catch (ClassNotFoundException ignored) {
		} catch (InstantiationException ignored) {
		} catch (IllegalAccessException ignored)
		{}
		// fall back to the plain factory when the full reflection implementation is unavailable
		factory = (EntityType)(instance == null?new EntityType():instance);
	}

	/**
	 * A new ClassReference is built on every call; nothing is cached.
	 */
	public static ClassReference getOrCreateKotlinClass(Class jClass) {
		return new ClassReference(jClass);
	}
}
