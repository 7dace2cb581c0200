package app.dispatch;

/**
 * A rule that a field of a request must meet before the request is sent; each rule is a LogConfig
 * (level, retained count, limits, filter and the versions it applies from).
 */
public interface FieldRequirement {
}
