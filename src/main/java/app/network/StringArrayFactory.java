/*
 * Creates an empty String array of the requested length for IntFunction callers.
 */
package app.network;

import java.util.function.IntFunction;

public final class StringArrayFactory implements IntFunction<String[]> {

    @Override
    public String[] apply(int i) {
        return new String[i];
    }
}
