package ui.state;

import androidx.lifecycle.p0_2;

import app.report.CommonHelper;

import androidx.collection.SparseArrayCompat;

public class StateHolder extends p0_2 {
    public static final CommonHelper capacity = new CommonHelper(17);
    public final SparseArrayCompat items = new SparseArrayCompat();

    @Override
    public final void b() {
        SparseArrayCompat store = items;
        if (store.size() > 0) {
            // a non-empty store is not expected here; the first entry fails the cast
            store.valueAt(0).getClass();
            throw new ClassCastException();
        }
        store.clear();
    }

}
