package app.state;

/**
 * The state shared by the dispatch tasks of one process; SharedState holds its one instance.
 */
public final class StateHolder {
}
