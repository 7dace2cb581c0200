package app.util;

import app.state.AppState;

/**
 * Holds two app states and an index in final fields; toString joins all three with "/".
 */
public final class IndexedPair {
    public final AppState first;
    public final AppState second;
    public final int index;

    public IndexedPair(AppState app1State, AppState app2State, int index) {
        this.first = app1State;
        this.second = app2State;
        this.index = index;
    }

    @Override
    public final String toString() {
        return this.first + "/" + this.second + "/" + this.index;
    }
}
