package logging;

/**
 * Log settings of a context: the offset of its records and its priority; null where it has none.
 */
public interface LogMeta {
    Integer getOffset();

    Integer getPriority();
}
