package model;

/** How a lazily computed value guards its first computation. */
public enum LockMode {
    SYNCHRONIZED,
    PUBLICATION,
    NONE
}
