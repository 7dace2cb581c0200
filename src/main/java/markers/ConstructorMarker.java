package markers;

/**
 * Distinguishes a constructor that takes default arguments from the others; never instantiated
 * (callers pass null).
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
