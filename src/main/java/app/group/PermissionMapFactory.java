/*
 * Serves as the computeIfAbsent factory for a group with no stored permission rows: it ignores the
 * Long key and returns a new map that fillDefaults has filled with default permissions for the
 * group id given at construction.
 */
package app.group;

import java.util.HashMap;
import java.util.function.Function;

public final class PermissionMapFactory implements Function {
    public final long groupId;

    public PermissionMapFactory(long j) {
        this.groupId = j;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        Long l = (Long) obj;
        HashMap hashMap = new HashMap();
        UserPermission.fillDefaults(this.groupId, hashMap);
        return hashMap;
    }
}
