/*
 * A key made of a name and a Class. Two keys are equal only when both parts match, and hashCode
 * combines both parts as the type's hash plus 31 times the name's hash, so equal keys hash alike
 * in sets and maps. toString gives the name.
 */
package app.keys;

import support.types.ObjectUtils;

public final class HashedKey {

    public final String name;
    public final Class type;

    public HashedKey(Class cls, String str) {
        this.name = str;
        this.type = cls;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof HashedKey) {
                HashedKey hashedKey = (HashedKey) obj;
                if (ObjectUtils.areEqual(this.name, hashedKey.name) && ObjectUtils.areEqual(this.type, hashedKey.type)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Dereferences both fields, so a key with a null name or a null type throws here.
        return this.type.hashCode() + (this.name.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
