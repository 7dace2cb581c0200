/*
 * Keeps cashbox users in a static in-memory cache loaded once from the Users table, and tracks
 * which users are logged in. ensureLoaded fills the cache under lock, and the lookups read from
 * it; clearCache and deleteAll clear it and reset loaded, so the next lookup reloads. Each setter
 * compares the new value, writes a protocol entry for most fields, assigns the value and calls
 * toggleState from PendingTask. execute writes the whole row back with one UPDATE. login and
 * logoff move loggedInUser between NOBODY and a real user, write protocol entries and run the
 * plugin callbacks.
 */
package app.group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.brideto.cashbox.model.plugins.PluginApiUser;
import com.pepperm.cashbox.demo.R;

import app.model.tse.UIUtility;

import app.settings3.LicenseManager;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.settings3.Snapshot;
import app.settings3.EntityType;

import app.async.ItemStatus;

import app.cashbox.data.Cashbox;
import app.cashbox.data.ProtocolEntry;

import app.db.CashboxDbHelper;

import app.files2.Utility;

import app.helper.DbUtility;

import app.log.AppLogger;

import plugin.PluginUserHolder;

import time.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import org.sqlite.database.SQLException;

public final class User extends PendingTask {
    /**
     * fromCursor reads columns by position in this order: UserID is 0, ChangedDateTimeUTC is 10,
     * IsChangedLocally is 11, Cashboxes is 12 and BgColor is 13. Reordering this array breaks
     * fromCursor.
     */
    public static final String [] USER_COLUMNS = new String [] { "UserID", "UserNumber", "UserName", "UserGroupID", "SortIndex", "Status", "MemoText", "Password", "UserImagePath", "Birthday", "ChangedDateTimeUTC", "IsChangedLocally", "Cashboxes", "BgColor" };
    /**
     * Raw list of User objects. ensureLoaded fills it, and create and deleteAll change it.
     */
    public static final ArrayList users = new ArrayList();
    public static boolean loaded = false;
    public static final Object lock = new Object();

    /**
     * Sentinel with id -1. findById, currentUser and create(-1, ...) return it instead of null.
     */
    public static final User NOBODY = new User(-1L);

    public static User loggedInUser = NOBODY;
    /**
     * Users logged in at this cashbox, kept sorted by ORDER. login adds to it, and logoff removes
     * a user only when called with true.
     */
    public static final ArrayList loggedInUsers = new ArrayList();

    /**
     * Each entry is cast to PluginUserHolder in login and logoff, where its callbacks are run.
     */
    public static final ArrayList pluginListeners = new ArrayList();

    public static final SortComparator ORDER = new SortComparator(1);

    /**
     * Returns a new list, so callers can change the result without touching the cache. The order
     * is the order of the database query.
     */
    public static ArrayList listUsers(boolean includeDeleted) {
        ensureLoaded();

        ArrayList result = new ArrayList();
        for (int i = 0, count = users.size(); i < count ; i++) {
            User user = (User)users.get(i);
            if(includeDeleted == false && user.status == ItemStatus.DELETED) continue;
            result.add(user);
        }
        return result;
    }

    public static final boolean hasAdmin() {
        ArrayList all = listUsers(false);
        boolean result = false;
        for (int i = 0, count = all.size(); i < count ; i++) {
            User user = (User)all.get(i);
            // Needs an active user whose group is both active and an admin group. A user who is
            // inactive but not deleted does not count.
            if(user.status == ItemStatus.ACTIVE && UserGroup.getById(user.userGroupId).status == ItemStatus.ACTIVE && UserGroup.getById(user.userGroupId).isAdmin) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static final boolean isLoggedIn() {
        User user = currentUser();
        // NOBODY's id is -1, so both id tests reject the sentinel. The result is false whenever no
        // one is logged in.
        if(user != null && user.getId() != User.NOBODY.getId() && user.getId() != -1) {
            return true;
        } else
            return false;
    }

    public static final User currentUser() {
        return loggedInUser == null ? NOBODY : loggedInUser;
    }

    public static void ensureLoaded() {
        synchronized(lock) {
            // An empty table still sets loaded to true, so no reload happens until clearCache or
            // deleteAll resets the flag. clearCache takes lock again, which works because
            // synchronized blocks are reentrant.
            if(!loaded) {
                clearCache();
                Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query("Users", USER_COLUMNS, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        User user = User.fromCursor(cursor);
                        users.add(user);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                loaded = true;
            }
        }
    }

    public static void setLocked(boolean logoffAllUsers) {
        logoffAll(logoffAllUsers);
    }

    public static final void logoffAll(boolean logoffAllUsers) {
        User.loggedInUser.logoff(logoffAllUsers);
        ArrayList impaired = User.loggedInUsers;
        // Walks backward because logoff(true) removes the user from this list, and removing while
        // walking forward would skip entries.
        for (int l = impaired.size() - 1; l >= 0; l--) {
            User distractions = (User)impaired.get(l);
            distractions.logoff(logoffAllUsers);
        }
    }

    // Without users, user groups or an admin there is nothing to check, so this counts as complete.
    public static final boolean isSetupComplete() {
        if(listUsers(false).isEmpty())
            return true;
        if(UserGroup.getAll().isEmpty())
            return true;
        if(!hasAdmin())
            return true;
        // After the early returns, setup counts as complete only if some admin user has a cashbox
        // value other than "<NONE>" and that user's group does too.
        ArrayList all = listUsers(false);
        for (int i = 0, count = all.size(); i < count ; i++) {
            User user = (User)all.get(i);
            if(UserGroup.getById(user.userGroupId).isAdmin && !user.cashboxes.equals("<NONE>") && !UserGroup.getById(user.userGroupId).cashboxes.equals("<NONE>"))
                return true;
        }
        return false;
    }

    public static void deleteAll() {
        // Every user is logged off and removed from loggedInUsers before the rows are deleted. The
        // protocol entry uses id -1 because no single user is involved.
        logoffAll(true);
        synchronized(lock) {
            String SQL = "DELETE FROM Users";
            CashboxDbHelper.getCheckedDatabase(false).execSQL(SQL);

            users.clear();
            loaded = false;
        }
        ProtocolEntry.log(-1L, "", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted), EntityType.USER);
    }

    public static void clearCache() {
        // Runs any pending work before the cache is dropped.
        runAllPending();
        synchronized(lock) {
            User.users.clear();
            loaded = false;
        }
    }

    public static User createNew() {
        runAllPending();
        // New ids are searched only within the configured range, and the sort index comes only
        // from rows inside that range.
        long minUserId = SettingKey.USER_ID_RANGE_MIN.getLong();
        long maxUserId = SettingKey.NUMBER_RANGE_MAX_ID.getLong();
        int maxSortIndexUser = 0;

        long newNumber = 10;
        long newId = minUserId;
        String[] columns = { "MAX(UserID)", "MAX(SortIndex)" };
        String whereClause = "UserID>=" + minUserId + " AND UserID<=" + maxUserId;
        // An aggregate query always returns one row, so moveToFirst succeeds even on an empty
        // table, and the MAX columns are then null.
        try (Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query("Users", columns, whereClause, null, null, null, null, "1")) {
            if(cursor.moveToFirst()) {
                maxUserId = cursor.isNull(0) ? minUserId : cursor.getLong(0);
                // With a minimum of 1000: no rows gives maxUserId 1000 and newId 1001, while a
                // largest id of 1005 gives 1006. Only a minimum of 0 with no rows yields the
                // minimum itself.
                newId = maxUserId == 0 ? minUserId : (maxUserId + 1);
                maxSortIndexUser = cursor.isNull(1) ? 0 : cursor.getInt(1);
                // The sort index is spaced 10 above the largest one in range. For example, 30
                // becomes 40, and no rows give 10.
                newNumber = 10 + maxSortIndexUser;
            }
        }
        return create(newId, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_new), "file:///android_asset/icons/basic2-103.png", (int)newNumber);
    }

    public static User create(long id, String text, String imagePath, int sortIndex) {
        // An id of -1 inserts nothing and returns the shared sentinel.
        if(id == -1)
            return NOBODY;
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserID", id);
        contentValues.put("UserName", text);
        contentValues.put("SortIndex", sortIndex);
        contentValues.put("UserImagePath", imagePath);
        // Only four columns are set, so the row's other columns take the table defaults. The
        // in-memory user takes its values from the field initializers, for example status ACTIVE.
        CashboxDbHelper.getCheckedDatabase(false).insert("Users", null, contentValues);
        User user = new User(id);
        user.userName = (text == null ? "" : text);
        user.sortIndex = sortIndex;
        user.imagePath = imagePath;
        user.toggleState();
        // The user is added even when the cache is not loaded. The next ensureLoaded then clears
        // the cache and reloads, and the reload includes this inserted row.
        users.add(user);
        ProtocolEntry.logCreated(id, user.getName(), EntityType.USER);
        return user;
    }

    public static User fromCursor(Cursor cursor)  {
        // NULL columns become "", -1 or 0, so the string fields are never null after loading.
        long userID = cursor.isNull(0) ? -1 : cursor.getLong(0);
        User result = new User(userID);
        result.userNumber = cursor.isNull(1) ? "" : cursor.getString(1);
        result.userName = cursor.isNull(2) ? "" : cursor.getString(2);
        result.userGroupId = cursor.isNull(3) ? -1 : cursor.getLong(3);
        result.sortIndex = cursor.isNull(4) ? 0 : cursor.getInt(4);
        result.status = ItemStatus.fromCode(cursor.isNull(5) ? 0 : cursor.getInt(5));
        result.memoText = cursor.isNull(6) ? "" : cursor.getString(6);
        result.password = cursor.isNull(7) ? "" : cursor.getString(7);
        result.imagePath = cursor.isNull(8) ? "" : cursor.getString(8);
        result.birthday = Utility.parseDateTime(cursor.isNull(9) ? null : cursor.getString(9), Utility.dotDate, true);
        result.cashboxes = cursor.isNull(12) ? "" : cursor.getString(12);
        // The derived caches are left null so that isCashboxAssigned and the color methods compute
        // them on first use.
        result.cashboxMatch = null;
        result.bgColor = cursor.isNull(13) ? "" : cursor.getString(13);
        result.colorValue = null;
        result.colorDrawable = null;
        // Column 11 gives the local change counter and column 10 the UTC change time. Both go into
        // the state that execute writes back.
        Snapshot changedInfo = new Snapshot(cursor.isNull(11) ? 0 : cursor.getInt(11), Utility.parseDateTimeDbUtc(cursor.isNull(10) ? null : cursor.getString(10), false));
        result.state.set(changedInfo);
        return result;
    }

    /**
     * Linear scan of the cache; returns NOBODY for an unknown id and never returns null.
     */
    public static User findById(long id)  {
        ensureLoaded();
        User tmp = null;
        for (int i = 0, count = users.size(); i < count ; i++) {
            User user = (User)users.get(i);
            if (user.getId() == id) {
                tmp = user;
                break;
            }
        }
        return (tmp == null ? NOBODY : tmp );
    }

    public final Integer getColor(Context context, int backgroundResId)  {
        Integer result;
        if (colorValue == null) {
            String local = bgColor;
            // A bgColor that is empty or does not parse gives 0, which later code treats as "no
            // color".
            colorValue = Utility.parseColorOrDefault(0, local);
        }
        int int0 = colorValue.intValue();
        if (int0 == 0) {
            // With no color set, the caller's argument is returned unchanged.
            return backgroundResId;
        } else {
            if (colorDrawable == null) {
                int currentColor = UIUtility.getColorSafe(context, R.color.my_white);
                int altColor = UIUtility.getColorSafe(context, R.color.my_black);
                // Picks white or black text, whichever contrasts with the background. The result
                // is cached until setBgColor clears it.
                colorDrawable = UIUtility.pickTextColor(colorValue.intValue(), currentColor, altColor);
            }
            result = colorDrawable;
        }
        return result;
    }

    public final  String getImagePath() {
        String result;
        if(this.imagePath == null) {
            result = "";
        } else
            result = this.imagePath;
        return result;
    }

    public final  String getName()  {
        return this.userName != null ? this.userName : "";
    }

    public final  String getUserNumber()  {
        return this.userNumber == null ? "" : this.userNumber;
    }

    /**
     * Checks for an exact match of the action code. Unlike hasPermission, this returns false for
     * admin groups, for users with no group, and whenever feature 3 is not licensed or
     * SECURITY_HANDLING is not 2.
     */
    public final boolean checkPermission(PermissionKey component, PermissionAction action) {
        boolean permitted = false;
        int requiredValue = action.code;
        if (LicenseManager.hasLicensedFeature(3) && SettingKey.SECURITY_HANDLING.getInt() == 2) {
            if (hasAdmin()) {
                // Passes unless both the current user and this user are NOBODY.
                if(loggedInUser.getId() != User.NOBODY.getId() || this.getId() != User.NOBODY.getId()) {
                    if(this.userGroupId != -1 && UserGroup.getById(this.userGroupId).isAdmin == false) {
                        UserPermission result = (UserPermission)UserPermission.getForGroup(this.userGroupId).get(component.permissionName);
                        UserPermission defaultPermission = UserPermission.EMPTY;
                        if (result == null) {
                            // When the group has no entry for this permission name,
                            // UserPermission.EMPTY is used instead.
                            result = (UserPermission)Objects.requireNonNull(defaultPermission, "defaultObj");
                        }
                        if(result.userId == -1 && result.groupId == -1) {
                            // An entry with neither a user nor a group falls back to the
                            // component's default. For example, a default code of 2 matches a
                            // required 2 but not a required 1.
                            if(component.defaultAction.code == requiredValue) {
                                permitted = true;
                            }
                        } else if(result.value == requiredValue) {
                            permitted = true;
                        }
                    }
                }
            }
        }
        return permitted;
    }

    /**
     * Grants access unless security is active: feature 3 licensed, SECURITY_HANDLING set to 2, an
     * admin defined and someone identified. Those missing cases log an error and still permit. A
     * user without a group (-1) is refused.
     */
    public final boolean hasPermission(PermissionKey component, PermissionAction action) {
        boolean permitted = false;
        int requiredValue = action.code;
        if (LicenseManager.hasLicensedFeature(3) && SettingKey.SECURITY_HANDLING.getInt() == 2) {
            if (hasAdmin()) {
                if (loggedInUser.getId() != User.NOBODY.getId() || this.getId() != User.NOBODY.getId()) {
                    if (this.userGroupId != -1) {
                        if (UserGroup.getById(this.userGroupId).isAdmin) {
                            permitted = true;
                        } else {
                            UserPermission result = (UserPermission)UserPermission.getForGroup(this.userGroupId).get(component.permissionName);
                            UserPermission defaultPermission = UserPermission.EMPTY;
                            if (result == null) {
                                result = (UserPermission)Objects.requireNonNull(defaultPermission, "defaultObj");
                            }
                            if (result.userId != -1 || result.groupId != -1) {
                                // This is a threshold, not an exact match: a stored value of 3
                                // allows a required 2, but a stored value of 1 does not.
                                if (result.value >= requiredValue) {
                                    permitted = true;
                                }
                            } else if (component.defaultAction.code >= requiredValue) {
                                permitted = true;
                            }
                        }
                    }
                } else {
                    AppLogger.error("User.hasPermission: No user logged in.");
                    permitted = true;
                }
            } else {
                AppLogger.error("User.hasPermission: No admin user defined.");
                permitted = true;
            }
        } else
            permitted = true;
        return permitted;
    }

    /**
     * Treats userNumber as a newline-separated list and matches whole lines only. For "A\nB\nC",
     * "B" matches through the middle check, but "AB" does not. A null or empty argument gives
     * false.
     */
    public final boolean hasCashbox(String cashbox) {
        boolean result = false;
        if (cashbox != null && cashbox.length() != 0) {
            if (this.userNumber.length() == 0) {
                result = false;
            } else {
                result = false;
                if (!this.userNumber.equals(cashbox)) {
                    if (this.userNumber.startsWith(cashbox + "\n")) {
                        result = true;
                    } else if (this.userNumber.endsWith("\n".concat(cashbox))) {
                        result = true;
                    } else if (this.userNumber.contains("\n" + cashbox + "\n")) {
                        result = true;
                    }
                } else
                    result = true;
            }
            return result;
        }
        return false;
    }

    public final  boolean isAdmin()  {
        return UserGroup.getById(userGroupId).isAdmin;
    }

    public final boolean isCurrent() {
        User user = loggedInUser;
        // Compares ids, so NOBODY counts as current when no one is logged in.
        return this.userId == user.userId;
    }

    public final boolean isCashboxAssigned() {
        // The result is cached in cashboxMatch until setCashboxes or fromCursor resets it. A later
        // change to CASHBOX_NAME does not clear it.
        if (this.cashboxMatch == null) {
            if (this.cashboxes == null || this.cashboxes.trim().length() == 0) {
                // A blank cashbox list means the user is allowed on every cashbox.
                this.cashboxMatch = true;
            } else if (this.cashboxes != null) {
                String[] cashboxesList = this.cashboxes.split("\n");
                String currentCashbox = SettingKey.CASHBOX_NAME.getString().trim();
                this.cashboxMatch = false;

                for(int i = 0; i < cashboxesList.length; i++) {
                    // Both sides are trimmed. For example, "Bar\n Terrace " matches a cashbox
                    // named "Terrace".
                    if (cashboxesList[i].trim().equals(currentCashbox)) {
                        this.cashboxMatch = true;
                    }
                }
            }
        }
        return this.cashboxMatch;
    }

    public final void login(boolean logoffAllUsers) {
        // Logging in the user who is already current only writes a warning: there is no protocol
        // entry and no plugin callback.
        if (loggedInUser.getId() == this.getId()) {
            AppLogger.warn("User.login: CASE ONE nothing changed");
        } else {
            if (logoffAllUsers) {
                logoffAll(logoffAllUsers);
            } else {
                // Without logoffAllUsers, the previous user stays in loggedInUsers while this user
                // becomes current.
                loggedInUser.logoff(logoffAllUsers);
            }
            AppLogger.warnTagged("Speedy", "User.login: loggedinUser set to " + this);
            loggedInUser = this;
            if (!loggedInUsers.contains(this)) {
                loggedInUsers.add(this);
                // The list is re-sorted only when a new user joins it.
                Collections.sort(loggedInUsers, ORDER);
            }
            String message = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_userLoggedIn) + " " + SettingKey.CASHBOX_NAME.getString();
            ProtocolEntry.log(this.getId(), this.getName(), message, EntityType.USER);
            Iterator iterator = pluginListeners.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                // A failing plugin is logged and skipped, so the remaining listeners still run.
                try {
                    PluginApiUser userCopy = ((PluginUserHolder) obj).user;
                    if (PluginApiUser.getUserLoginCallbackFunction(userCopy) != null) {
                        String callback = PluginApiUser.getUserLoginCallbackFunction(userCopy);
                        int length = callback.length();
                        int codePoint;
                        // the callback is only run if its name is not blank
                        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                            codePoint = callback.codePointAt(i);
                            if (!Character.isWhitespace(codePoint)) {
                                userCopy.getPluginRuntime().callFunction(PluginApiUser.getUserLoginCallbackFunction(userCopy));
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.wtfException("User.login: callback of listener.onUserLoggedIn failed ", e);
                }
            }
        }
    }

    /**
     * The protocol entry is skipped for id -1, so logging off NOBODY writes nothing. The current
     * user resets to NOBODY, and logoff callbacks run, only when this user is current. A
     * non-current user is at most removed from the list.
     */
    public final void logoff(boolean flag) {
        long originalId = this.userId;
        if (originalId != -1) {
            String message = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_userLoggedOff) + " " + SettingKey.CASHBOX_NAME.getString();
            ProtocolEntry.log(originalId, this.getName(), message, EntityType.USER);
        }

        // When flag is false, the user stays in loggedInUsers.
        if (flag) {
            loggedInUsers.remove(this);
        }

        if (loggedInUser.getId() == originalId) {
            AppLogger.warnTagged("Speedy", "User.logoff: loggedinUser was " + loggedInUser);
            loggedInUser = NOBODY;
            Iterator iterator = pluginListeners.iterator();
            while(iterator.hasNext()) {
                Object obj = iterator.next();
                try {
                    PluginApiUser userCopy = ((PluginUserHolder) obj).user;
                    if (PluginApiUser.getUserLogoffCallbackFunction(userCopy) != null) {
                        String callback = PluginApiUser.getUserLogoffCallbackFunction(userCopy);
                        int length = callback.length();
                        int codePoint;
                        // the callback is only run if its name is not blank
                        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                            codePoint = callback.codePointAt(i);
                            if (!Character.isWhitespace(codePoint)) {
                                userCopy.getPluginRuntime().callFunction(PluginApiUser.getUserLogoffCallbackFunction(userCopy));
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.wtfException("User.login: callback of listener.onUserLoggedIn failed ", e);
                }
            }
        }
    }

    public final void setBgColor(String s) {
        String input = s == null ? "" : s;
        // Like setSortIndex, this writes no protocol entry. Clearing both color caches makes the
        // next color call parse the new value.
        if (this.bgColor.equals(input) == true) {
            return;
        }
        this.bgColor = input;
        this.colorValue = null;
        this.colorDrawable = null;
        this.toggleState();
    }

    public final void setCashboxes(String s) {
        if (this.cashboxes == null) {
            this.cashboxes = "";
        }
        String newCashboxes = s == null ? "" : s;
        if (this.cashboxes.equals(newCashboxes) == true) {
            return;
        }

        String name = this.userName;
        // The protocol shows the old and new lists separated by commas, and only the new list has
        // Cashbox.NONE's name replaced by its display name.
        String prev = this.cashboxes.replace("\n", ", ");
        String current = newCashboxes.replace("\n", ", ");
        current = current.replace(Cashbox.NONE.name, Cashbox.NONE.getDisplayName());
        ProtocolEntry.logWithResource(R.string.lbl_cashboxes, this.getId(), name, prev, current, EntityType.USER);
        this.cashboxes = newCashboxes;
        // Resetting the cache makes isCashboxAssigned compare against the new list.
        this.cashboxMatch = null;
        this.toggleState();
    }

    public final void setMemoText(String s) {
        // Every setter below follows one order: treat null as "", return early if unchanged, log
        // the old and new values, assign, then call toggleState.
        String newMemoText = s == null ? "" : s;
        if (this.memoText.equals(newMemoText) == true) {
            return;
        }

        String name = this.userName;
        String prev = this.memoText;
        ProtocolEntry.logWithResource(R.string.lbl_memoText, this.getId(), name, prev, newMemoText, EntityType.USER);
        this.memoText = newMemoText;
        this.toggleState();
    }

    public final void setSortIndex(int n)  {
        if (this.sortIndex == n) {
            return;
        }
        this.sortIndex = n;
        this.toggleState();
    }

    public final void setStatus(ItemStatus n)  {
        if (this.status == n) {
            return;
        }

        String name = this.userName;
        String prevLabel = this.status.getLabel();
        String newLabel = n.getLabel();
        ProtocolEntry.logWithResource(R.string.lbl_status, this.getId(), name, prevLabel, newLabel, EntityType.USER);
        this.status = n;
        this.toggleState();
    }

    public final void setUserGroupId(long n) {
        if (this.userGroupId == n) {
            return;
        }

        String name = this.userName;
        // The protocol records the groups' texts, looked up by the old and new ids, rather than
        // the ids themselves.
        String prevText = UserGroup.getById(this.userGroupId).text;
        String newText = UserGroup.getById(n).text;
        ProtocolEntry.logWithResource(R.string.lbl_userGroup, this.getId(), name, prevText, newText, EntityType.USER);
        this.userGroupId = n;
        this.toggleState();
    }

    public final void setImagePath(String s) {
        String newImagePath = s == null ? "" : s;
        // Calling equals on the new value works even if imagePath is null.
        if (newImagePath.equals(this.imagePath) == true) {
            return;
        }

        String name = this.userName;
        String prev = this.imagePath;
        ProtocolEntry.logWithResource(R.string.lbl_image, this.getId(), name, prev, newImagePath, EntityType.USER);
        this.imagePath = newImagePath;
        this.toggleState();
    }

    public final  void setName(String s) {
        String newName = s == null ? "" : s;
        if (this.userName.equals(newName) == true) {
            return;
        }

        String prev = this.userName;
        // Unlike the other setters, the entry is logged under the new name.
        ProtocolEntry.logWithResource(R.string.lbl_name, this.getId(), newName, prev, newName, EntityType.USER);
        this.userName = newName;
        this.toggleState();
    }

    public final void setUserNumber(String s) {
        String newUserNumber = s == null ? "" : s;
        if (this.userNumber.equals(newUserNumber) == true) {
            return;
        }

        String name = this.userName;
        String prev = this.userNumber;
        ProtocolEntry.logWithResource(R.string.lbl_userNumber, this.getId(), name, prev, newUserNumber, EntityType.USER);
        this.userNumber = newUserNumber;
        this.toggleState();
    }

    @Override
    public final String getLabel() {
        return this.getName();
    }

    @Override
    public final long getId()  {
        return this.userId;
    }

    @Override
    public final EntityType getKind() {
        return EntityType.USER;
    }

    @Override
    public final void execute() {
        try {
            // The change time and revision come from the PendingTask state, so they reflect the
            // last toggleState.
            Snapshot changedInfo = (Snapshot)this.state.get();

            String sqlStatement = "UPDATE Users SET" +
                    "  UserNumber=" + Utility.sqlEscape(this.userNumber) +
                    ", UserName=" + Utility.sqlEscape(this.userName) +
                    ", UserGroupID=" + this.userGroupId +
                    ", SortIndex=" + this.sortIndex +
                    ", Status=" + this.status.code +
                    ", MemoText=" + Utility.sqlEscape(this.memoText) +
                    ", Password=" + Utility.sqlEscape(this.password) +
                    ", UserImagePath=" + Utility.sqlEscape(this.imagePath) +
                    ", Birthday='" + Utility.formatDateTimeMillis(this.birthday) + "'" +
                    ", ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(changedInfo.stamp) + "'" +
                    ", IsChangedLocally=" + changedInfo.revision +
                    ", Cashboxes=" + Utility.sqlEscape(this.cashboxes) +
                    ", BgColor=" + Utility.sqlEscape(this.bgColor) +
                    "  WHERE UserID=" + this.userId;
            // Every column is rewritten from the fields, so values set directly on the public
            // fields are saved as well.
            CashboxDbHelper.getCheckedDatabase(false).execSQL(sqlStatement);
        } catch (SQLException e) {
            // Only this SQLException type is caught. It is logged and not rethrown, so the caller
            // sees no failure and the row stays as it was; other exceptions propagate.
            AppLogger.wtfTagged("Speedy", "SaveToDB: " + e.getClass().toString() + "! " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("User{userID=").append(this.userId).append(", userGroupID=").append(this.userGroupId).append(", userName='");
        builder.append(this.userName).append("'}");
        return builder.toString();
    }

    public final int getBackgroundColor(int defaultColor) {
        // Uses the same lazy parse as getColor. A color whose int value is 0 is treated as unset,
        // and the default is returned.
        if (colorValue == null) {
            String local = bgColor;
            colorValue = Utility.parseColorOrDefault(0, local);
        }
        int color = colorValue.intValue();
        if (color == 0) {
            return defaultColor;
        }
        return color;
    }

    /**
     * Builds the object only: nothing is inserted into the table or added to the cache.
     */
    public User(long userID) {
        this.userId = userID;
        this.id = userID;
    }

    public String userNumber = "";
    public String userName = "";
    public long userGroupId = -1;
    public int sortIndex = 0;
    public ItemStatus status = ItemStatus.ACTIVE;
    public String memoText = "";
    public String password = "";
    public String imagePath = "";
    public DateTime birthday = null;
    public String cashboxes = "";
    /**
     * Null means not yet computed for the current cashboxes.
     */
    public Boolean cashboxMatch = null;
    public String bgColor = "";
    /**
     * Null until first parsed; 0 means no background color.
     */
    public Integer colorValue = null;
    // text color that contrasts with the background color
    public Integer colorDrawable = null;
    public final long userId;
    public final long id; // the same as userId, under the name many callers use

    // under the names the callers use

    public static ArrayList getAll(boolean includeDeleted) {
        return listUsers(includeDeleted);
    }

    public static ArrayList getUsers(boolean includeDeleted) {
        return listUsers(includeDeleted);
    }

    public static User getById(long id) {
        return findById(id);
    }

    public static User getCurrent() {
        return currentUser();
    }

    public static User getCurrentUser() {
        return currentUser();
    }

    public final int getColorOrDefault(int defaultColor) {
        return getBackgroundColor(defaultColor);
    }

    public final time.DateTime getChangedDateTime() {
        return getStamp();
    }

    public final void save() {
        // Only calls toggleState, the same step each setter ends with.
        toggleState();
    }
}
