/*
 * Robolectric tests of users. The first saves a group and two users, reloads them after clearing
 * the cache, and walks through log-in, takeover and log-off of all users. The second sets security
 * handling to 2, denies receipt cancelling to a group, and shows that the unlicensed edition still
 * allows it. The tests reset the settings they change at their end.
 */
package app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.settings3.SettingKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Users, their groups, log-in and log-off, and permission checks. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void savedUserLogsInAndOff() {
        UserGroup group = UserGroup.createNew();
        group.setText("Waiters");
        User anna = User.createNew();
        anna.setName("Anna");
        anna.setUserNumber("17");
        anna.setUserGroupId(group.groupId);
        anna.save();
        User ben = User.createNew();
        ben.setName("Ben");
        ben.save();

        User.clearCache(); // written to the database, read back on the next look-up
        User loaded = User.findById(anna.userId);
        assertNotSame(anna, loaded);
        assertEquals("Anna", loaded.getName());
        assertEquals("17", loaded.getUserNumber());
        assertEquals(group.groupId, loaded.userGroupId);

        // Starts from nobody logged in, whatever earlier tests left behind.
        User.logoffAll(true);
        assertFalse(User.isLoggedIn());
        loaded.login(false);
        assertSame(loaded, User.currentUser());
        assertTrue(User.isLoggedIn());
        User benLoaded = User.findById(ben.userId);
        benLoaded.login(false); // takes over the register, Anna stays in the list of logged-in users
        assertSame(benLoaded, User.currentUser());
        assertTrue(User.loggedInUsers.contains(loaded));
        // logoffAll empties the list of logged-in users and makes NOBODY the current user, not
        // null.
        User.logoffAll(true);
        assertSame(User.NOBODY, User.currentUser());
        assertFalse(User.isLoggedIn());
        assertTrue(User.loggedInUsers.isEmpty());
    }

    @Test
    public void permissionsOfTheLicensedSecurityFeatureAreNotEnforcedInTheDemo() {
        // Security handling is set to 2 for this test only; it is reset at the end.
        SettingKey.SECURITY_HANDLING.setInt(2);
        UserGroup admins = UserGroup.createNew();
        admins.setAdmin(true);
        User boss = User.createNew();
        boss.setUserGroupId(admins.groupId);
        UserGroup waiters = UserGroup.createNew();
        User waiter = User.createNew();
        waiter.setUserGroupId(waiters.groupId);
        // The group's permissions are keyed by permission name, and the entry for receipt
        // cancelling is set to not allowed.
        UserPermission denied = (UserPermission) UserPermission.getForGroup(waiters.groupId).get(PermissionKey.RECEIPT_CANCEL.permissionName);
        denied.setValue(PermissionAction.NOT_ALLOWED.code);
        UserPermission.invalidateCache(); // the denial is stored for the group
        assertEquals(PermissionAction.NOT_ALLOWED.code, ((UserPermission) UserPermission.getForGroup(waiters.groupId).get(PermissionKey.RECEIPT_CANCEL.permissionName)).value);
        // Logging the waiter in makes them the current user whose rights are checked below.
        waiter.login(true);

        // user rights are a licensed feature: the unlicensed edition lets everybody do everything
        assertTrue(User.currentUser().hasPermission(PermissionKey.RECEIPT_CANCEL, PermissionAction.ALLOWED));
        // checkPermission against NOT_ALLOWED gives false here, in line with hasPermission giving
        // true.
        assertFalse(User.currentUser().checkPermission(PermissionKey.RECEIPT_CANCEL, PermissionAction.NOT_ALLOWED));
        User.logoffAll(true);
        SettingKey.SECURITY_HANDLING.resetValue();
    }
}
