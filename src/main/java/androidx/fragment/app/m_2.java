package androidx.fragment.app;

import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Shared base of two families: the creation extras (app.extras), where b is the map of extra
 * values, and the component resolvers (app.resolver), where b is the owner that gives the
 * application and the resolver's type says which components it looks up. A resolver overrides
 * a (the component of a resolve result) and b (the resolve results of an intent).
 */
public class m_2 {

    public final int type;
    public final Object b;

    /** Extras: an empty map of values. */
    public m_2() {
        this.type = 0;
        this.b = new LinkedHashMap();
    }

    /** A resolver of the given type for the owner. */
    public m_2(int type, Object owner) {
        this.type = type;
        this.b = owner;
    }

    /** The component that the resolve result names. */
    public ComponentInfo a(ResolveInfo info) {
        throw new UnsupportedOperationException("Not a resolver");
    }

    /** The components that answer the intent. */
    public List b(Intent intent) {
        throw new UnsupportedOperationException("Not a resolver");
    }
}
