package ui.state;

import androidx.lifecycle.p0_2;

import app.report.CommonHelper;

import b0.l;

public class StateHolder extends p0_2 {
    public static final CommonHelper capacity = new CommonHelper(17);
    public final l items = new l();

    @Override
    public final void b() {
        l store = items;
        if (store.r > 0) {
            // a non-empty store is not expected here; the first entry fails the cast
            store.i[0].getClass();
            throw new ClassCastException();
        }
        Object[] values = store.i;
        for (int i = 0; i < store.r; i++) {
            values[i] = null;
        }
        store.r = 0;
    }

}
