package app.solver;

/**
 * The linear system that variables and rows belong to; rows get it passed when they substitute
 * variables.
 */
public final class ConstraintSystem {
}
