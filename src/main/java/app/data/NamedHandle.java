/*
 * A Named holder that ties a name to an owner object. The constructor string is used as both the
 * name and the prefix.
 */
package app.data;

public final class NamedHandle implements Named {
    public final String name;
    public final String prefix;
    public final Object owner;

    public final String getName() {
        return name;
    }

    public final String toString() {
        Object obj = owner;
        // The bare name is returned only when the owner is this handle itself. Otherwise the
        // result is the prefix, ':' and the owner's identity hash code.
        if (obj == this) {
            return name;
        }
        return prefix + ':' + System.identityHashCode(obj);
    }

    public NamedHandle(Object obj, String str) {
        this.owner = obj;
        this.prefix = str;
        this.name = str;
    }
}
