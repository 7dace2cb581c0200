package receipt;

/**
 * A value that can be looked up by its name (such values keep a registry of all instances).
 */
public interface EnumLookup {
}
