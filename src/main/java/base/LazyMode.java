package base;

/**
 * How a lazy value guards its initialization: SYNCHRONIZED locks, PUBLICATION lets several threads
 * compute but keeps the first result, NONE does not guard at all. The order is used by ordinal.
 */
public enum LazyMode {
    SYNCHRONIZED,
    PUBLICATION,
    NONE
}
