/*
 * Per-thread holder whose first value in a thread depends on type: 0 gives an 8192-byte array, 1
 * an 8192-char array, and any other number gives Boolean.TRUE after reading
 * ProtocolEntry.COLUMN_NAMES.
 */
package app.buffers;

import java.util.function.Supplier;

import app.cashbox.data.ProtocolEntry;

public final class BufferLocal extends ThreadLocal {

    public final int type;
    public final Supplier supplier;

    public BufferLocal(Supplier supplier, int i) {
        super();
        this.type = i;
        this.supplier = supplier;
    }

    @Override
    public final Object initialValue() {
        // Each thread builds its own array on its first get, so one buffer is never seen by two
        // threads.
        switch (this.type) {
            case 0:
                return new byte[8192];
            case 1:
                return new char[8192];
            default:
                {
                    // reading the field makes sure the class is loaded
                    String[] names = ProtocolEntry.COLUMN_NAMES;
                    return Boolean.TRUE;
                }
        }
    }
}
