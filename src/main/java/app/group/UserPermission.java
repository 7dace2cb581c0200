/*
 * Holds permission values per user group from the UserPermissions table as PendingTask objects.
 * getForGroup loads every row once into CACHE, a map from group id to a map from permission name
 * to UserPermission. It drops rows whose name matches no PermissionKey, adds defaults through
 * fillDefaults for every key that is missing, and builds default-only maps through
 * PermissionMapFactory for groups that have no rows. setValue accepts only codes listed in the
 * key's actions, and execute writes the entry with insert-or-replace. getValueText turns the
 * numeric value into a list of labels.
 */
package app.group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pepperm.cashbox.demo.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.sqlite.database.SQLException;

import aavax.xml.stream.a_2;
import app.cashbox.data.ProtocolEntry;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.Snapshot;

public final class UserPermission extends PendingTask {
    public final long groupId;
    public final long userId;
    public final PermissionKey permission;
    public int value;
    public static final SortComparator mapFactory = new SortComparator(3);
    public static final String[] COLUMNS = {"UserGroupID", "UserID", "PermissionName", "PermissionValue",
            "ChangedDateTimeUTC", "IsChangedLocally"};
    public static final Object LOCK = new Object();
    /**
     * Maps a group id (Long) to a map from permission name to UserPermission; guarded by LOCK.
     */
    public static final HashMap CACHE = new HashMap<>();
    public static boolean loaded = false;
    /**
     * Has ids -1 and a null permission, so getOptions returns null for it and execute writes
     * nothing.
     */
    public static final UserPermission EMPTY = new UserPermission(-1, -1, null, 0);

    public UserPermission(long j, long j2, PermissionKey permissionKey, int i) {
        this.groupId = j;
        this.permission = permissionKey;
        this.value = i;
        this.userId = j2;
    }

    public static void deleteAll() {
        CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM UserPermissions");
        synchronized (LOCK) {
            CACHE.clear();
            loaded = false;
        }
        ProtocolEntry.log(-1L, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_permissions),
                DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted), EntityType.USERGROUP);
    }

    public static void invalidateCache() {
        PendingTask.runAllPending();
        synchronized (LOCK) {
            CACHE.clear();
            loaded = false;
        }
    }

    public static UserPermission read(Cursor cursor, UserPermission userPermission) {
        PermissionKey permissionKey;
        long j = cursor.isNull(0) ? -1L : cursor.getLong(0);
        long j2 = cursor.isNull(1) ? -1L : cursor.getLong(1);
        String string = cursor.isNull(2) ? "" : cursor.getString(2);
        boolean z = false;
        // The passed object is reused only when group, user and permission name all match.
        // Otherwise the name is looked up among the PermissionKey values, and an empty or unknown
        // name gives a null permission, which getForGroup skips.
        if (userPermission != null && (permissionKey = userPermission.permission) != null && userPermission.groupId == j && userPermission.userId == j2 && permissionKey.permissionName.equals(string)) {
            userPermission.value = cursor.isNull(3) ? 0 : cursor.getInt(3);
        } else {
            PermissionKey permissionKey2 = null;
            if (!string.isEmpty()) {
                PermissionKey[] values = PermissionKey.values();
                int length = values.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        permissionKey2 = null;
                        break;
                    }
                    permissionKey2 = values[i];
                    if (permissionKey2.permissionName.equals(string)) {
                        break;
                    }
                    i++;
                }
            }
            userPermission = new UserPermission(j, j2, permissionKey2, cursor.isNull(3) ? 0 : cursor.getInt(3));
        }
        // A NULL revision counts as 0 and a NULL timestamp is passed to the parser as null.
        int i2 = cursor.isNull(5) ? 0 : cursor.getInt(5);
        if (!cursor.isNull(4)) {
            z = true;
        }
        userPermission.state.set(new Snapshot(i2, Utility.parseDateTimeDbUtc(z ? cursor.getString(4) : null, false)));
        return userPermission;
    }

    public static void fillDefaults(long j, Map map) {
        for (PermissionKey permissionKey : PermissionKey.values()) {
            // Only missing names are added, so values loaded from rows are kept. Each default has
            // user id -1 and the key's default action code as its value.
            if (!map.containsKey(permissionKey.permissionName)) {
                map.put(permissionKey.permissionName, new UserPermission(j, -1L, permissionKey, permissionKey.defaultAction.code));
            }
        }
    }

    public static Map getForGroup(long groupId) {
        // The -1 placeholder group gets a new empty map that is never cached.
        if (groupId == -1L) {
            return new HashMap<>();
        }
        boolean isLoaded;
        synchronized (LOCK) {
            isLoaded = loaded;
        }
        if (!isLoaded) {
            // The query runs outside LOCK so that it does not block readers, and loaded is checked
            // again before the result is published.
            PendingTask.runAllPending();
            HashMap byGroup = new HashMap<>();
            try (Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query("UserPermissions", COLUMNS, null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    UserPermission userPermission = read(cursor, null);
                    if (userPermission.permission != null) {
                        ((Map) byGroup.computeIfAbsent(userPermission.groupId, new MappingFunction(0))).put(userPermission.permission.permissionName, userPermission);
                    }
                }
            }
            for (Map.Entry entry : (Set<Map.Entry>) byGroup.entrySet()) {
                fillDefaults((Long) entry.getKey(), (Map) entry.getValue());
            }
            synchronized (LOCK) {
                // Another thread may have filled the cache in the meantime
                if (!loaded) {
                    CACHE.clear();
                    CACHE.putAll(byGroup);
                    loaded = true;
                }
            }
        }
        synchronized (LOCK) {
            // The map returned is the cached one itself, so changes to it are seen by every
            // caller. Groups with no rows get a default map that is built and cached on the first
            // request.
            return (Map) CACHE.computeIfAbsent(groupId, new PermissionMapFactory(groupId));
        }
    }

    public final String getValueText(Context context) {
        PermissionAction[] options = getOptions();
        if (options == null) {
            return "";
        }
        // With value 0, the label of the code-0 option is returned if one exists. Otherwise the
        // loop below skips code 0 and the result is "".
        if (this.value == 0) {
            for (PermissionAction action : options) {
                if (action.code == this.value) {
                    return context.getString(action.labelResId);
                }
            }
        }
        // Lists every granted option up to the current value
        StringBuilder builder = new StringBuilder();
        // The loop stops at the first code above the value, so it relies on the options being in
        // ascending code order. Example: codes 0, 10, 20, 30 with value 20 list the labels for 10
        // and 20. At values of 100 or more, options in SUMMARY_EXCLUDED are left out.
        for (PermissionAction action : options) {
            int code = action.code;
            int current = this.value;
            if (code > current) {
                break;
            }
            if ((current < 100 || !Arrays.asList(PermissionAction.SUMMARY_EXCLUDED).contains(action)) && action.code != 0) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(context.getString(action.labelResId));
            }
        }
        return builder.toString();
    }

    public final void setValue(int value) {
        if (this.value == value) {
            return;
        }
        PermissionAction[] options = getOptions();
        if (options == null) {
            AppLogger.warning("UserPermission.setPermissionValue: empty permission value list. Ignore that.");
            return;
        }
        // A value is accepted only if it equals the code of one of the permission's options. Any
        // other value is logged together with the permission label and the stored value stays
        // unchanged.
        for (PermissionAction action : options) {
            if (action.code == value) {
                this.value = value;
                toggleState();
                return;
            }
        }
        AppLogger.warning(a_2.l(value, "UserPermission.setPermissionValue: invalid value '", "' for ").append(getDescription2())
                .append(". Ignore that.").toString());
    }

    @Override // app.settings3.PendingTask
    public final void execute() {
        PermissionKey permissionKey = this.permission;
        if (permissionKey != null) {
            // Keys without an action list are never written to the table.
            if (permissionKey.actions == null) {
                return;
            }
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("UserGroupID", Long.valueOf(this.groupId));
                contentValues.put("UserID", Long.valueOf(this.userId));
                contentValues.put("PermissionName", permissionKey.permissionName);
                contentValues.put("PermissionValue", Integer.valueOf(this.value));
                Snapshot snapshot = (Snapshot) this.state.get();
                contentValues.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(snapshot.stamp));
                contentValues.put("IsChangedLocally", Integer.valueOf(snapshot.revision));
                // 5 = replace on conflict
                CashboxDbHelper.getCheckedDatabase(false).insertWithOnConflict("UserPermissions", null, contentValues, 5);
            } catch (SQLException e) {
                AppLogger.wtfException("UserPermission.saveToDB: failed.", e);
            }
        }
    }

    public final String getDescription2() {
        PermissionKey permissionKey = this.permission;
        if (permissionKey != null) {
            return DbUtility.resolveResourceString(DbUtility.resources, permissionKey.labelResId);
        }
        return "";
    }

    public final PermissionAction[] getOptions() {
        PermissionKey permissionKey = this.permission;
        if (permissionKey != null) {
            return permissionKey.actions;
        }
        return null;
    }

    @Override // app.settings3.PendingTask
    public final EntityType getKind() {
        return EntityType.USERGROUP;
    }

    @Override // app.settings3.PendingTask
    public final long getId() {
        // Always -1, unlike UserGroup, which returns its group id.
        return -1L;
    }

    @Override // app.settings3.PendingTask
    public final String getLabel() {
        return getDescription2();
    }

    // under the names the callers use

    public static final HashMap cache = CACHE;

    public static void clearCache() {
        invalidateCache();
    }

    public final String getDescriptionText() {
        return getDescription2();
    }

    public final time.DateTime getChangedDateTime() {
        return getStamp();
    }

    /**
     * Only calls toggleState; setValue has already changed the value.
     */
    public final void save() {
        toggleState();
    }
}
