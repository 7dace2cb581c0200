package app.payment;

/**
 * A privilege that a handler class can require through RequiresPrivileges. The code names no
 * privilege constant.
 */
public enum Privilege {
}
