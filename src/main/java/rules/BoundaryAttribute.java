package rules;

/**
 * Marks a field that sits on the boundary of a merged group; like padding it applies only at the
 * group's edge, so it is not passed on to the group's inner templates.
 */
public final class BoundaryAttribute extends Attribute2 {

    public BoundaryAttribute() {
        super("boundary", 195, 0);
    }
}
