/*
 * Small value with two shared instances; kind 1 prints as "hidden.kotlin.Unit", while any other
 * kind uses Object's default text.
 */
package util.pair;

public final class UnitType {
    public static final UnitType ZERO = new UnitType(0);
    public static final UnitType INSTANCE = new UnitType(1);
    public final int kind;

    public UnitType(int kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        switch(this.kind) {
            case 1:
                return "hidden.kotlin.Unit";
            default:
                return super.toString();
        }
    }
}
