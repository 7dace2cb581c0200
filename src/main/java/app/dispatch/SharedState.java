package app.dispatch;

import app.state.StateHolder;

/**
 * Holds the process-wide StateHolder that dispatch tasks read.
 */
public final class SharedState {
    public static final StateHolder instance = new StateHolder();
}
