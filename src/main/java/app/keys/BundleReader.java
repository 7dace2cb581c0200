/*
 * Default bundle accessors for implementers that are also Request: each casts this to Request and
 * reads a bundle by key, so any other implementer fails with ClassCastException.
 */
package app.keys;

import android.os.PersistableBundle;

import app.PersistableState;

import messages.Request;

public interface BundleReader extends PersistableState {
    BundleKeys keys = BundleKeys.DEFAULT;
    BundleKeys Companion = keys;
    BundleKeys PRIMARY = keys;

    @Override
    default PersistableBundle toBundle() {
        this.keys.getClass();
        HashedKey key = BundleKeys.KEY_669121636;
        PersistableBundle bundle = ((Request) this).getBundle(key);
        // Only toBundle replaces a missing bundle with PersistableBundle.EMPTY; the other two
        // accessors can return null.
        return bundle == null ? PersistableBundle.EMPTY : bundle;
    }

    default PersistableBundle getSecondaryBundle() {
        this.keys.getClass();
        HashedKey key = BundleKeys.KEY_1681019539;
        return ((Request) this).getBundle(key);
    }

    default PersistableBundle getPayload() {
        return ((Request) this).getBundle(BundleKeys.PAYLOAD);
    }
}
