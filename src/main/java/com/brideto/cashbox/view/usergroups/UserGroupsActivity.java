/*
 * Runs the screen for managing user groups: a sorted list of groups, a form for the selected group
 * (name, status, memo, admin flag, permissions, cashboxes) and buttons to create, copy, delete,
 * reorder and view the protocol. The shared state is currentUserGroup, where a groupId of -1
 * stands for no selection. onResume calls reloadList, which rebuilds the list and may reset that
 * selection, and then updateDetails, which fills the form from it. Form edits reach the group only
 * through saveInput, so every handler that changes the selection or the order calls it first, as
 * does onPause.
 */
package com.brideto.cashbox.view.usergroups;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.group.UserGroup;
import app.group.UserPermission;
import app.group.SortComparator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.ui.usergroups.ModeListAdapter;
import app.ui.usergroups.UserGroupAdapter;
import app.ui.usergroups.UserGroupsCallbacks;
import app.ui.usergroups.UserGroupDismissListener;

import app.notification.ThemedActivity;

import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;

import app.ui.handlers.ItemClickHandler;
import app.timerecord.FieldFocusHandler;
import app.report.PdfTextWalker;
import app.ui.usergroups.UserGroupsClickListener;
import app.ui.usergroups.ToggleCheckedListener;

import java.util.List;
import java.util.Map;

import app.settings3.SettingKey;
import app.settings3.EntityType;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;

import app.ui.helpers.AppUtils;

import app.cashbox.data.ProtocolEntry;
import app.cashbox.data.Cashbox;

import app.helper.DbUtility;
import app.sync.ServiceSyncManager;
import app.database.DBManager;

import text.util.StringUtils;

public class UserGroupsActivity extends ThemedActivity {

    public static final int                      NO_SELECTION_INDEX   = 0;

    public TextView                              warningText;
    public ListView                              userGroupListView;
    public View                                  detailsTable;
    public EditTextWithLabel                     nameInput;
    public ToggleButtonWithScaledImage           activeStatusButton;
    public ToggleButtonWithScaledImage           inactiveStatusButton;
    public ToggleButtonWithScaledImage           hiddenStatusButton;
    public SelectionButtonWithLabel              cashboxSelection;
    public EditTextWithLabel                     memoInput;
    public SwitchWithLabel                       adminSwitch;
    public ListViewWithoutScrolling              permissionList;
    public TextView                              entityInfoText;
    public ButtonWithScaledImage                 newButton;
    public ButtonWithScaledImage                 copyButton;
    public ButtonWithScaledImage                 deleteButton;
    public ButtonWithScaledImage                 protocolButton;

    /**
     * Starts as the group returned for id -1, the same value reloadList falls back to, so every
     * handler first sees the "nothing selected" case.
     */
    public UserGroup                             currentUserGroup     = UserGroup.getById (-1L);

    /**
     * Set while reloadList is running so that a nested call during the reload returns at once
     * instead of rebuilding the list again.
     */
    public boolean                               isReloading          = false;
    /**
     * Kept in one final field because onPause must remove the same instance that onResume
     * registers with ServiceSyncManager.
     */
    public final UserGroupsCallbacks             changeListener       = new UserGroupsCallbacks(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_usergroups);

        warningText = findViewById (R.id.userMgmtWarningTextView);
        userGroupListView = findViewById (R.id.userGroupListView);
        detailsTable = findViewById (R.id.detailsTable);

        nameInput = findViewById (R.id.userGroupTextInput);
        activeStatusButton = findViewById (R.id.userGroupStatusActiveTgBtn);
        inactiveStatusButton = findViewById (R.id.userGroupStatusInactiveTgBtn);
        hiddenStatusButton = findViewById (R.id.userGroupStatusHiddenTgBtn);
        cashboxSelection = findViewById (R.id.cashboxesSelectionBtn);
        memoInput = findViewById (R.id.memoEditText);
        adminSwitch = findViewById (R.id.isAdminSwitch);
        permissionList = findViewById (R.id.permissionListView);

        entityInfoText = findViewById (R.id.entityInfoText);

        ButtonWithScaledImage closeButton = findViewById (R.id.closeBtn);
        newButton = findViewById (R.id.newBtn);
        copyButton = findViewById (R.id.copyBtn);
        deleteButton = findViewById (R.id.deleteBtn);
        ButtonWithScaledImage moveUpButton = findViewById (R.id.moveUpBtn);
        ButtonWithScaledImage moveDownButton = findViewById (R.id.moveDownBtn);
        protocolButton = findViewById (R.id.protocolBtn);

        // reloadList, onUpBtnClick and onDownBtnClick cast this adapter to UserGroupAdapter, so it
        // must stay of that type.
        userGroupListView.setAdapter (new UserGroupAdapter (this));
        userGroupListView.setOnItemClickListener (new ItemClickHandler(7, this));

        nameInput.setOnFocusChangeListener (new FieldFocusHandler(1, this));

        adminSwitch.setOnCheckedChangeListener (new ToggleCheckedListener(0, this));

        // The cashbox names are loaded once here, and updateDetails later matches each group's
        // stored names against this list.
        cashboxSelection.setupEntities (EntityType.CASHBOX, Cashbox.loadCashboxNames (false), Cashbox.NONE);
        cashboxSelection.setMultiselect (true);
        cashboxSelection.showFilter = true;
        cashboxSelection.setAdditionalButtonLabel (getString (R.string.lbl_refresh));
        cashboxSelection.setAdditionalButtonDrawable (UIUtility.getDrawableSafe (this, R.drawable.refresh));
        cashboxSelection.setOnAdditionalButtonClickListener (new UserGroupsCallbacks(this));
        cashboxSelection.setOnSelectionChangedListener (new PdfTextWalker(9, this));

        activeStatusButton.setOnClickListener (new UserGroupsClickListener(this, 8));
        inactiveStatusButton.setOnClickListener (new UserGroupsClickListener(this, 9));
        hiddenStatusButton.setOnClickListener (new UserGroupsClickListener(this, 0));

        closeButton.setOnClickListener (new UserGroupsClickListener(this, 1));
        newButton.setOnClickListener (new UserGroupsClickListener(this, 2));
        copyButton.setOnClickListener (new UserGroupsClickListener(this, 3));
        deleteButton.setOnClickListener (new UserGroupsClickListener(this, 4));
        moveUpButton.setOnClickListener (new UserGroupsClickListener(this, 5));
        moveDownButton.setOnClickListener (new UserGroupsClickListener(this, 6));
        protocolButton.setOnClickListener (new UserGroupsClickListener(this, 7));

        // wieder herstellen
        if (savedInstanceState != null) {
            currentUserGroup = UserGroup.getById (savedInstanceState.getLong ("currUserGroupID"));
        }
    }

    @Override
    public final void onPause() {
        // Removes the listener added in onResume, so the two calls stay paired across pause and
        // resume.
        ServiceSyncManager.removeOnSyncFinishedListener (this, changeListener);
        super.onPause ();

        // Writes any pending form edits into the current group before the screen leaves the
        // foreground.
        saveInput ();
        DBManager.cleanupCaches ();
    }

    @Override
    public final void onResume() {
        super.onResume ();

        // Must run before updateDetails: if the selected group is no longer in the list,
        // reloadList resets it and updateDetails then hides the form.
        reloadList ();
        updateDetails ();
        ServiceSyncManager.setOnSyncFinishedListener (this, changeListener);
    }

    private void onCloseBtnClick(@SuppressWarnings ("unused") View v) {
        // If confirmClose(true) returns true, the screen stays open; a selected group's edits are
        // saved and the form and list are refreshed. Otherwise the screen closes, but a warning
        // comes first while user setup is incomplete.
        if (confirmClose(true)) {
            if (currentUserGroup.groupId != -1L) {
                saveInput ();
                updateDetails ();
                reloadList ();
            }
        } else {
            if (!User.isSetupComplete ()){
                // The dialog is not closeable on its own, so the user must pick one of its two
                // buttons; what follows is left to the dismiss listener built with mode 0.
                AlertDialog alertDialog = new AlertDialog (this);
                alertDialog.setCloseable (false);
                alertDialog.setNegativeButtonText (R.string.lbl_cancel);
                alertDialog.setPositiveButtonText (R.string.txt_acceptRiskAndContinue);
                alertDialog.setMessageText (R.string.txt_userAdminMissingWarning);
                alertDialog.setStyle (18);

                alertDialog.setOnDismissListener (new UserGroupDismissListener(this, alertDialog, 0));
                alertDialog.show ();

            }else{
                finish ();
            }
        }
    }

    /**
     * Clones the selected group together with its permissions. saveInput runs first so that
     * unsaved edits are part of the copy.
     */
    private void onCopyBtnClick(@SuppressWarnings ("unused") View v) {
        if (currentUserGroup.groupId == -1L) {
            AppUtils.showToastWithDuration (this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            saveInput ();
            UserGroup oldUserGroup = currentUserGroup;
            ProtocolEntry.logCopied (oldUserGroup.groupId, oldUserGroup.text, EntityType.USERGROUP);

            UserGroup newUserGroup = UserGroup.createNew ();
            newUserGroup.text = oldUserGroup.text;
            // Places the copy one sortIndex above the original; for example, an original at 4
            // gives a copy at 5.
            newUserGroup.sortIndex = oldUserGroup.sortIndex + 1;
            newUserGroup.status = oldUserGroup.status;
            newUserGroup.memo = oldUserGroup.memo;
            newUserGroup.isAdmin = oldUserGroup.isAdmin;
            newUserGroup.cashboxes = oldUserGroup.cashboxes;
            newUserGroup.cashboxMatch = oldUserGroup.cashboxMatch;

            Map<String, UserPermission> permissionsMapOld = UserPermission.getForGroup (oldUserGroup.groupId);
            Map<String, UserPermission> permissionsMapNew = UserPermission.getForGroup (oldUserGroup.groupId);
            // For each permission key, a key with no stored entry gets an unsaved default from the
            // key's defaultAction. An entry with a non-null permission is logged, copied with the
            // same value and saved. An entry whose permission is null is skipped.
            for (PermissionKey pk : PermissionKey.values ()) {
                UserPermission oldUp = permissionsMapOld.get (pk.permissionName);
                if (oldUp == null) {
                    permissionsMapNew.put (pk.permissionName, new UserPermission(newUserGroup.groupId, -1L, pk, pk.defaultAction.code));
                } else if (oldUp.permission != null) {
                    ProtocolEntry.logCopied (oldUserGroup.groupId, DbUtility.resolveResourceString (DbUtility.resources, R.string.lbl_permission) + " "
                            + oldUp.getDescriptionText (), EntityType.USERGROUP);

                    UserPermission newUp = new UserPermission(newUserGroup.groupId, -1L, oldUp.permission, oldUp.value);
                    newUp.save ();
                    permissionsMapNew.put (oldUp.permission.permissionName, newUp);
                }
            }
            // Puts the map under the new group id in the shared permission cache while holding
            // UserPermission.LOCK, so lookups for the copy find these entries.
            synchronized (UserPermission.LOCK) {
                UserPermission.cache.put (newUserGroup.groupId, permissionsMapNew);
            }

            newUserGroup.save ();

            currentUserGroup = newUserGroup;

            String copyString = DbUtility.resolveResourceString (DbUtility.resources, R.string.lbl_copy);
            String txt = currentUserGroup.text;
            // Adds the localized copy label once. A name that already ends with it is left as is,
            // so copying "X Copy" again gives "X Copy" again, not "X Copy Copy".
            if (!txt.endsWith (copyString)) {
                txt = StringUtils.joinWithSeparator (txt, " ", copyString);
                currentUserGroup.setText (txt.trim ());
            }
            reloadList ();
            updateDetails ();
        }
    }

    /**
     * This check compares object identity with the group returned for id -1, unlike the groupId
     * checks in the other handlers.
     */
    private void onDeleteBtnClick(@SuppressWarnings ("unused") View v) {
        if (currentUserGroup == UserGroup.getById (-1L)) {
            AppUtils.showToastWithDuration (this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            boolean canBeDeleted = true;
            // Scans every user returned by listUsers(false); one user in this group is enough to
            // refuse deletion.
            for (User user : (Iterable<User>) User.listUsers (false)) {
                if (user.userGroupId == currentUserGroup.groupId) {
                    canBeDeleted = false;
                    break;
                }
            }
            if (!canBeDeleted) {
                AppUtils.showToast (this, R.string.txt_userGroupStillInUse);
            } else {
                AlertDialog alertDialog = new AlertDialog (this);
                alertDialog.setPositiveButtonText (R.string.lbl_deleteExclamation);
                alertDialog.setNegativeButtonText (R.string.lbl_cancel);
                alertDialog.setMessageText (R.string.txt_dataDeleteWarning);
                alertDialog.show ();
                // The deletion itself is left to the dismiss listener built with mode 1, which
                // receives the dialog so it can read the user's choice.
                alertDialog.setOnDismissListener (new UserGroupDismissListener(this, alertDialog, 1));
            }
        }
    }

    private void onDownBtnClick(@SuppressWarnings ("unused") View v) {
        if (currentUserGroup.groupId == -1L) {
            AppUtils.showToastWithDuration (this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            saveInput ();

            // Finds the group directly after the selected one in the adapter's current order. If
            // the selected group is last, nextItem stays null and nothing changes.
            UserGroupAdapter adapter = (UserGroupAdapter) userGroupListView.getAdapter ();
            UserGroup nextItem = null;
            boolean makeNext = false;
            for (UserGroup group : (Iterable<UserGroup>) adapter.items) {
                if (makeNext) {
                    nextItem = group;
                    break;
                }
                if (group.groupId == currentUserGroup.groupId) {
                    makeNext = true;
                }
            }

            if (nextItem != null) {
                int tempSortIndex = nextItem.sortIndex;
                // Swapping two equal indices would change nothing, so the selected group is
                // lowered first. With both at 5: the current group becomes 4, the next one takes
                // 4, and the current one ends at 5.
                if (nextItem.sortIndex == currentUserGroup.sortIndex) {
                    currentUserGroup.setSortIndex (currentUserGroup.sortIndex - 1);
                }
                nextItem.setSortIndex (currentUserGroup.sortIndex);
                currentUserGroup.setSortIndex (tempSortIndex);

                reloadList ();
                updateDetails ();
            }
        }
    }

    /**
     * The previous group's edits are saved before the selection is replaced; the new group starts
     * as an admin group named with the admin label.
     */
    private void onNewBtnClick(@SuppressWarnings ("unused") View v) {
        saveInput ();
        currentUserGroup = UserGroup.createNew ();
        currentUserGroup.setAdmin (true);
        currentUserGroup.setText (getString (R.string.lbl_userGroupAdmin));
        reloadList ();
        updateDetails ();
    }

    private void onProtocolBtnClick(@SuppressWarnings ("unused") View v) {
        if (currentUserGroup.groupId == -1L) {
            AppUtils.showToastWithDuration (this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            Intent myIntent = new Intent(this, ProtocolActivity.class);
            // ProtocolActivity receives the entity type code 8 and the group id as extras to
            // select the entries it shows.
            myIntent.putExtra ("entityTypeID", 8);
            myIntent.putExtra ("entityID", currentUserGroup.groupId);
            startActivity (myIntent);
        }
    }

    /**
     * Mirrors onDownBtnClick, but prevItem is the group just before the selected one and stays
     * null when the selected group is first.
     */
    private void onUpBtnClick(@SuppressWarnings ("unused") View v) {
        if (currentUserGroup.groupId == -1L) {
            AppUtils.showToastWithDuration (this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            saveInput ();

            UserGroupAdapter adapter = (UserGroupAdapter) userGroupListView.getAdapter ();
            UserGroup prevItem = null;
            for (UserGroup group : (Iterable<UserGroup>) adapter.items) {
                if (group.groupId == currentUserGroup.groupId) {
                    break;
                }
                prevItem = group;
            }

            if (prevItem != null) {
                int tempSortIndex = prevItem.sortIndex;
                // Handles equal indices by raising the current group first. With both at 5: the
                // current group becomes 6, the previous one takes 6, and the current one ends at
                // 5.
                if (prevItem.sortIndex == currentUserGroup.sortIndex) {
                    currentUserGroup.setSortIndex (currentUserGroup.sortIndex + 1);
                }
                prevItem.setSortIndex (currentUserGroup.sortIndex);
                currentUserGroup.setSortIndex (tempSortIndex);

                reloadList ();
                updateDetails ();
            }
        }
    }

    /**
     * Builds up to two messages, joined by a newline. The first appears when no admin exists, the
     * second when SECURITY_HANDLING is not 2. The view is GONE when neither applies.
     */
    public final void updateWarningText() {
        String warningString = "";
        if (!User.hasAdmin ()) {
            warningString = getString (R.string.txt_userAdminMissingWarning);
        }
        if (SettingKey.SECURITY_HANDLING.getIntValue () != 2) {
            if (!warningString.isEmpty ()) {
                warningString += "\n";
            }
            warningString = StringUtils.createBuilder (warningString).append (getString (R.string.txt_userMgmtNotActive)).toString ();
        }

        // The text is set as HTML with links before the visibility is chosen, and link clicks go
        // to a UserGroupsCallbacks.
        UIUtility.setHtmlTextWithLinks (warningText, warningString, new UserGroupsCallbacks(this));
        if (!warningString.isEmpty ()) {
            warningText.setVisibility (View.VISIBLE);
        } else {
            warningText.setVisibility (View.GONE);
        }
    }

    public final void reloadList() {
        if (!isReloading) {
            isReloading = true;

            updateWarningText ();

            ListAdapter adapter = userGroupListView.getAdapter ();
            if (adapter instanceof UserGroupAdapter) {
                // Records the first visible position and its pixel offset below the top padding,
                // so the scroll position can be restored after the items are replaced.
                int firstPos = userGroupListView.getFirstVisiblePosition ();
                View anchorView = userGroupListView.getChildAt (0);
                int top = anchorView == null ? 0
                        : (anchorView.getTop () - userGroupListView.getPaddingTop ());
                UserGroupAdapter generalAdapter = (UserGroupAdapter) adapter;

                // Replaces the items with a fresh list from UserGroup.getAll, sorted with
                // SortComparator(2), before the adapter is told to redraw.
                generalAdapter.items = UserGroup.getAll ();
                generalAdapter.items.sort (new SortComparator(2));
                generalAdapter.notifyDataSetChanged ();

                // select list element
                int selectPos = -1;
                int i = -1;
                UserGroup selectObj = currentUserGroup;
                for (UserGroup item : (Iterable<UserGroup>) generalAdapter.items) {
                    i++;
                    // The match uses object identity, so the selection is kept only if getAll
                    // returns the same instance that currentUserGroup holds; otherwise the
                    // selection is reset to id -1.
                    if (item == selectObj) {
                        selectPos = i;
                        break;
                    }
                }
                if (selectPos >= 0) {
                    userGroupListView.setItemChecked (selectPos, true);
                } else {
                    currentUserGroup = UserGroup.getById (-1L);
                }

                userGroupListView.setSelectionFromTop (firstPos, top);
            }
            isReloading = false;
        }
    }

    /**
     * Writes back only the fields their widgets flag as edited, so unchanged fields are not set
     * again; with no selection it does nothing.
     */
    public final void saveInput() {
        if (currentUserGroup.groupId != -1L) {
            if (nameInput.pendingUserEdit) {
                currentUserGroup.setText (nameInput.getTextSilently (true).toString ());
            }
            if (memoInput.pendingUserEdit) {
                currentUserGroup.setMemo (memoInput.getTextSilently (true).toString ());
            }
            if (adminSwitch.dirty) {
                currentUserGroup.setAdmin (adminSwitch.isChecked (true));
            }
            if (cashboxSelection.isRefreshNeeded ()) {
                // Stores the chosen cashboxes as one string separated by newlines, the form that
                // updateDetails splits for display.
                currentUserGroup.setCashboxes (cashboxSelection.buildSelectionText ("\n"));
            }
        }
    }

    public final void updateDetails() {
        updateWarningText();

        // All four buttons are first made visible, and each one is hidden again when the current
        // user lacks its permission. CREATE covers both new and copy.
        newButton.setVisibility (View.VISIBLE);
        copyButton.setVisibility (View.VISIBLE);
        deleteButton.setVisibility (View.VISIBLE);
        protocolButton.setVisibility (View.VISIBLE);

        if (!User.currentUser ().hasPermission (PermissionKey.USER_GROUPS, PermissionAction.CREATE)) {
            newButton.setVisibility (View.GONE);
            copyButton.setVisibility (View.GONE);
        }
        if (!User.currentUser ().hasPermission (PermissionKey.USER_GROUPS, PermissionAction.DELETE)) {
            deleteButton.setVisibility (View.GONE);
        }
        if (!User.currentUser ().hasPermission (PermissionKey.PROTOCOL, PermissionAction.ALLOWED)) {
            protocolButton.setVisibility (View.GONE);
        }

        if (currentUserGroup.groupId == -1L) {
            // INVISIBLE rather than GONE, so the empty form keeps its space in the layout.
            detailsTable.setVisibility (View.INVISIBLE);
        } else {
            findViewById (R.id.detailsTable).setVisibility (View.VISIBLE);

            entityInfoText.setText (currentUserGroup.getEntityInfo ());

            nameInput.setTextKeepSelection (currentUserGroup.text, true);
            memoInput.setTextKeepSelection (currentUserGroup.memo, true);

            // Checks exactly one toggle for the three listed statuses; any other status leaves the
            // toggles as they were.
            switch (currentUserGroup.status) {
                case ACTIVE :
                    activeStatusButton.setChecked (true);
                    inactiveStatusButton.setChecked (false);
                    hiddenStatusButton.setChecked (false);
                    break;

                case INACTIVE :
                    activeStatusButton.setChecked (false);
                    inactiveStatusButton.setChecked (true);
                    hiddenStatusButton.setChecked (false);
                    break;

                case INVISIBLE :
                    activeStatusButton.setChecked (false);
                    inactiveStatusButton.setChecked (false);
                    hiddenStatusButton.setChecked (true);
                    break;
            }

            adminSwitch.setChecked (currentUserGroup.isAdmin, true);
            // Admin groups hide the permission list. Other groups get a new ModeListAdapter for
            // their id on each call.
            if (currentUserGroup.isAdmin) {
                permissionList.setVisibility (View.GONE);
            } else {
                permissionList.setVisibility (View.VISIBLE);
                ModeListAdapter adapter = new ModeListAdapter(currentUserGroup.groupId);
                permissionList.setAdapter (adapter);
            }

            // The cashbox selector appears only when LicenseManager reports feature 4 and a
            // license version of at least VERSION_3_6.
            if (LicenseManager.hasLicensedFeature (4)
                    && LicenseManager.getLicenseVersion ().isAtLeast (AndroidVersion.VERSION_3_6)) {
                cashboxSelection.setVisibility (View.VISIBLE);
                final SelectionButtonWithLabel separator = cashboxSelection;
                final List entities = separator.getEntityList ();
                final List selection = Cashbox.filterByNames (currentUserGroup.cashboxes, entities);
                separator.setSelectedEntities(selection, true);

                // For display, "A\nB" becomes "A, B" and the NONE entry's name is replaced by the
                // nothing-selected label. An empty string leaves the button text as it is.
                if (!currentUserGroup.cashboxes.isEmpty ()) {
                    String txt = currentUserGroup.cashboxes.replace ("\n", ", ");
                    txt = txt.replace (Cashbox.NONE.name, getString (R.string.lbl_nothingSelected));
                    cashboxSelection.setText (txt);
                }
            } else {
                cashboxSelection.setVisibility (View.GONE);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState (outState);

        // The id is read back in onCreate after the activity is recreated.
        outState.putLong ("currUserGroupID", currentUserGroup.groupId);
    }

    /**
     * These static handlers give listener classes outside the activity access to the private click
     * methods.
     */
    public static void handleCloseClick(UserGroupsActivity activity, View view) {
        activity.onCloseBtnClick (view);
    }

    public static void handleProtocolClick(UserGroupsActivity activity, View view) {
        activity.onProtocolBtnClick (view);
    }

    public static void handleUpClick(UserGroupsActivity activity, View view) {
        activity.onUpBtnClick (view);
    }

    public static void handleDeleteClick(UserGroupsActivity activity, View view) {
        activity.onDeleteBtnClick (view);
    }

    public static void handleDownClick(UserGroupsActivity activity, View view) {
        activity.onDownBtnClick (view);
    }

    public static void handleNewClick(UserGroupsActivity activity, View view) {
        activity.onNewBtnClick (view);
    }

    public static void handleCopyClick(UserGroupsActivity activity, View view) {
        activity.onCopyBtnClick (view);
    }
}
