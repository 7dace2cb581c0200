package rules;

/**
 * Marks the edge (first or last) element of a template; a following template does not inherit it.
 */
public final class EdgeAttribute extends Attribute2 {

    public EdgeAttribute() {
        super("edge", 196, 0);
    }
}
