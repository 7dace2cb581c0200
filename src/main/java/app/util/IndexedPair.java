/*
 * Immutable pair of ZXing ResultPoint values plus an index. toString joins the two points and the
 * index with '/'.
 */
package app.util;

import com.google.zxing.ResultPoint;

public final class IndexedPair {
    public final ResultPoint first;
    public final ResultPoint second;
    public final int index;

    public IndexedPair(ResultPoint app1State, ResultPoint app2State, int index) {
        this.first = app1State;
        this.second = app2State;
        this.index = index;
    }

    @Override
    public final String toString() {
        return this.first + "/" + this.second + "/" + this.index;
    }
}
