/*
 * Keeps locks on entities for requesters of this app and decides them. requestLock2 finds or
 * creates the Lock in the shared Lock list. For a fresh request owned by this app and requester,
 * it grants or denies at once based on trust, licensing, a setting and whether the ID lies in this
 * app's number range; otherwise the lock is left to the sync service. revokeLock marks an owned
 * lock revoked or cancels it. Sticky requests wait in stickyEntries, guarded by stickyLock, until
 * a grant or a revoke removes them.
 */
package app.lock;

import java.util.ArrayList;
import java.util.Optional;

import enums.BarcodeTypes;
import app.files2.Utility;
import app.group.User;
import app.log.AppLogger;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.helper.DbUtility;
import app.sync.ServiceSyncManager;

// lock types: 1 = requested, 2 = granted, 3 = revoked, 4 = denied
abstract public  class LockManager
{
    /**
     * Monitor held for every read and write of stickyEntries in this class, since ArrayList itself
     * is not synchronized.
     */
    public static final Object stickyLock = new Object();
    /**
     * Pending sticky requests, at most one per requester, entity type and ID, because requestLock2
     * checks for a match before adding under the same monitor.
     */
    public static final ArrayList<StickyEntry> stickyEntries = new ArrayList<>();

    // check whether there currently exists a lock for entity id. Does not care
    // about ownership; can be any appuuid
    public static Optional<Lock> findLock ( EntityType entity_type, long entity_id )
    {  return Lock.getAllLocks  ().stream().filter (new LockMatcher ( entity_type, entity_id )).findFirst  ();
    }

    // check whether there currently exists a lock for entity id, and where found,
    // whether requester owns it
    public static int  getLockStatus (
            final long entity_id,
            final String requester, // needed for checking lock ownership
            final EntityType entity_type )
    {
        // 1: no lock or revoked, 2: requested, 3: granted to requester, 4: granted to someone else, 5: denied

        int ret = 1;

        // Only the first lock for the entity counts, so a second lock object for the same type and
        // ID never affects the status.
        final var lockO = findLock ( entity_type, entity_id );
        if (lockO.isPresent())
        {
            final int  enumLockType = lockO.get().lockType;
            // With a null requester ownership compares only the app UUID; otherwise the requester
            // string must match too.
            final boolean isOwn             = lockO.get().isOwnedBy(requester);

            // Example: a type 2 lock held by this app for requester "A" gives 3 when asked for "A"
            // and 4 when asked for "B". Type 1 gives 2 whoever asks, type 4 gives 5, and type 3 or
            // any other value leaves 1.
            if (enumLockType == 2 && isOwn)
                ret = 3;
            else if ( enumLockType == 2 )
                ret = 4;
            else if ( enumLockType == 1 )
                ret = 2;
            else if ( enumLockType != 3 && enumLockType == 4 )
                ret = 5;
        }

        return ret;
    }

    public static String describeCashboxLock ()
    {
        // Adds ", " and the current user's name only when the current user ID is not -1; otherwise
        // the cashbox name stands alone.
        return SettingKey.CASHBOX_NAME.getString()
                + (User.currentUser().userId != -1 ? ", " + User.currentUser().getName() : "");
    }

    public static boolean isOwnEntityId ( final long entity_id )
    {

        // Inclusive on both ends: with a range of 100 to 199, IDs 100 and 199 count as own and 200
        // does not.
        return (SettingKey.NUMBER_RANGE_MIN_ID.getLong() <= entity_id && entity_id <= SettingKey.NUMBER_RANGE_MAX_ID.getLong()) ;
    }


    public  static void requestLockFor (
            final String requester,
            final PendingTask pt     ,
            final boolean noUiOperation , final boolean itemIsSticky )
    {
        // Passes the task's kind, ID and label on, so a task whose getKind is EntityType.NONE,
        // such as a Lock, turns the request into a no-op.
        requestLock2( requester, pt.getKind(), pt.getId(), pt.getLabel(), noUiOperation, itemIsSticky );
    }

    /**
     * Sets or reuses the lock for one entity on behalf of requester and decides it at once where
     * the rules allow. Otherwise it records a sticky request when asked and triggers a sync.
     */
    public  static void requestLock2 (
            final String requester,
            final EntityType etype  ,
            final long       id     ,                 // ID of such an entity
            final String     label  ,                 // name of such an entity
            final boolean noUiOperation ,             // the caller claims to be trusted
            final boolean itemIsSticky )              // remember the request until the lock is granted
    {
        AppLogger.warn( "LockManager.requestLock: for " + etype.typeName + " " + id + ", isTrusted=" + Utility.yesNoLabel( noUiOperation )+ ", isSticky=" + Utility.yesNoLabel( itemIsSticky ) + ", requester " + requester  );
        // Returns before touching LOCKS for an entity type of NONE or an ID of -1, so neither
        // reaches createLock or the sticky list.
        if ( etype == EntityType.NONE || id == -1 ) return;

        // Finds any lock for the entity, whoever owns it; only the first match is handled.
        var lockO = findLock ( etype, id );
        Lock lock;
        if ( lockO.isPresent())      // is there an existing lock object?
        {
            lock = lockO.get();
            // The lock is touched only when BarcodeTypes.ordinal gives 2. The else belongs to the
            // inner if, so any other value leaves the lock unchanged. Both branches move the lock
            // to the new requester.
            if ( lock.isOwnedBy(null) )       // does the existing lock belong to my app?
            {
                if ( BarcodeTypes.ordinal ( lock.lockType ) == 2  )
                    if ( lock.trusted && lock.isFailed() )
                    {
                        // Grants directly only when the existing lock was marked trusted and
                        // isFailed reports true. Otherwise the lock goes back to requested (1)
                        // under the new requester and is decided again below.
                        lock.requester = requester;
                        lock.toggleState();
                        lock.setLockType ( 2 );
                    }
                    else
                    {
                        lock.requester = requester;
                        lock.toggleState();
                        lock.setLockType ( 1 );
                    }
            }
            else
            {
                // Exists but belongs to somebody else.
                if (noUiOperation  )
                    AppLogger.wtf( "LockManager.requestLock: BUG!! LockManager detected an invalid situation in requestLock(). isTrusted was set, but there already exists a foreign lock!!" );

                if ( BarcodeTypes.ordinal ( lock.lockType ) != 1 )
                    AppLogger.wtf( "LockManager.requestLock: invalid lock type " + eu.elnerex.mapi.opi.ch.a_2.s( lock.lockType ) + " for foreign lock object!" );
            }
        }
        else
        {    // no existing lock found -> add it.
            var hisNaam = etype.nameResId;
            // The new lock's label is the resolved resource name of the entity type, a space, then
            // the given label; the sticky entry below keeps the bare label.
            var label2 = DbUtility.resolveResourceString( DbUtility.resources, hisNaam ) + " " + label;

            // New locks start as requested (1) and owned by this app's UUID; noUiOperation becomes
            // the lock's trusted flag.
            lock = Lock.createLock (
                    1,
                    id,
                    requester,
                    label2,
                    SettingKey.APP_UUID.getString(),
                    describeCashboxLock(),
                    etype,
                    noUiOperation
            );
        }
        // createLock yields null when it rejects the entity ID, and then nothing is decided,
        // recorded or synced.
        if ( lock == null )
        {
            AppLogger.error( "LockManager.requestLock: lock is NULL! Do nothing..." );
            return;
        }
        else
        {
            // a freshly requested own lock may be decided immediately
            if (lock.lockType == 1 && lock.isOwnedBy(requester))
            {
                // Reached only for a requested lock owned by this app and this requester; a
                // foreign lock skips all decisions and goes straight to sticky handling and sync.
                // A trusted caller also skips every setting and range check.
                if (noUiOperation)
                {
                    AppLogger.warn( "LockManager.requestLock: own entity, caller claims trusted --> immediately grant lock" );
                    lock.setLockType(2);
                }
                else
                {
                    // Feature 4 together with a non-empty service account name selects the
                    // settings-driven path; lacking either, only the ID range decides.
                    if (LicenseManager.hasLicensedFeature( 4 )
                            && ! SettingKey.SERVICE_ACCOUNT_NAME.getString().isEmpty())
                    {
                            // Example: a setting of "  " is all whitespace, so the loop ends with
                            // ALL false and the ID range decides; the first non-whitespace code
                            // point stops the loop at once.
                            var setting = SettingKey.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.getString();

                            var ALL = false;

                            // does the setting contain anything but whitespace?
                            var i             = 0;
                            final var settingLength = setting.length  ();
                            while ( i < settingLength )
                            {
                                final var codePoint = setting.codePointAt (i);
                                if ( !Character.isWhitespace (codePoint) )
                                {
                                    // with network sync enabled the decision is left to the sync
                                    if ( !SettingKey.SERVICE_SYNC_ENABLED.getBoolean() )
                                    {
                                        if ( isOwnEntityId( id ) )
                                        {
                                            AppLogger.warn( "LockManager.requestLock: network sync disabled, own entity --> immediately grant lock" );
                                            lock.setLockType( 2 );
                                        }
                                        else
                                        {
                                            AppLogger.warn( "LockManager.requestLock: network sync disabled, foreign entity --> immediately deny lock" );
                                            lock.setLockType( 4 );
                                        }
                                    }
                                    // With a non-blank setting and sync enabled, the lock stays
                                    // requested (1) and falls through to the sticky handling and
                                    // sync trigger below.
                                    ALL = true;
                                    break;
                                }
                                // Advancing by Character.charCount keeps i on code point
                                // boundaries when the setting holds surrogate pairs.
                                i += Character.charCount (codePoint);
                            }
                            if ( !ALL )
                            {
                                if ( isOwnEntityId( id ) )         // we own item id -> grant lock
                                {
                                    AppLogger.warn( "LockManager.requestLock: own entity, foreign modification not allowed --> immediately grant lock" );
                                    lock.setLockType( 2 );
                                }
                                else                                  // we don't own it -> deny
                                {
                                    AppLogger.warn( "LockManager.requestLock: foreign entity, foreign modification not allowed --> immediately deny lock" );
                                    lock.setLockType( 4 );
                                }
                            }
                    }
                    else
                    {
                        if ( isOwnEntityId ( id ) )         // we own item id -> grant lock
                        {
                            AppLogger.warn ("LockManager.requestLock: network sync not licensed/configured, own entity --> immediately grant lock");
                            lock.setLockType(2);
                        }
                        else                                  // we don't own it -> deny
                        {
                            AppLogger.warn ("LockManager.requestLock: network sync not licensed/configured, foreign entity --> immediately deny lock");
                            lock.setLockType(4);
                        }
                    }
                 }
            }
        }

        // Reads the lock type after every decision above; a lock left at 1, denied as 4, or held
        // by another requester takes the else branch and triggers a sync.
        if (lock.lockType == 2  && lock.isOwnedBy(requester) )
        {
            // the lock is granted to the requester -> a sticky request is no longer needed
            removeFromStickyList ( id, requester, etype );
        }
        else
        {
            // Sticky recording happens only when the lock is not granted to this requester, and
            // the sync trigger below runs whether or not the request is sticky.
            if (itemIsSticky)
                synchronized (stickyLock)
                {
                    // check for duplicates
                    final boolean    entryExists = stickyEntries.stream().anyMatch ( new StickyEntryPredicate( requester, etype, id, 1 ));
                    // The duplicate check and the add run under one stickyLock hold, so two
                    // concurrent calls cannot both add the same entry.
                    if (! entryExists)
                    {
                        // The entry keeps the caller's bare label, not the resource-prefixed label
                        // given to a new Lock.
                        stickyEntries.add(new StickyEntry(id, requester, label, etype));
                        AppLogger.warn( "LockManager.addToStickyList: added entry for requester " + requester + ", entityType " + etype.typeName + ", ID " + id + ", " + label );
                    }
                    else
                        AppLogger.warn( "LockManager.addToStickyList: found existing entry for requester " + requester + ", entityType " + etype.typeName + ", ID " + id + ", " + label );
                }

            AppLogger.warn( "LockManager.requestLock: triggerSyncNow" );
            ServiceSyncManager.triggerSyncNow();
        }
    }

    // revokes the first lock owned by my app
    public  static void revokeOwnLock()
    {
        // Works on a copy from getAllLocks, so LOCKS_MONITOR is not held while setLockType runs.
        final var allLocks = Lock.getAllLocks();
        for ( var lock : allLocks )
            if (lock.isOwnedBy(null))
            {
                // Only the first lock owned by this app's UUID is revoked, whatever its requester
                // or entity; any further own locks keep their state.
                lock.setLockType(3);
                break;
            }
    }

    public  static boolean revokeLock(final long entity_id, final String my_requester, final String entityName, final EntityType entityType )
    {
        AppLogger.warn( "LockManager.revokeLock: called for requester " + my_requester + ", entityType " + entityType.typeName + ", ID " + entity_id + ", " + entityName);
        boolean ret = false;
        // Returns false with no change for an entity type of NONE or an ID of -1.
        if (entityType != EntityType.NONE  && entity_id != -1)
        {
            // The sticky entry is dropped before the lock search, so it goes away even when no
            // lock is found.
            removeFromStickyList(entity_id, my_requester, entityType);

            // Iterating a snapshot lets lock.cancel remove the lock from LOCKS without disturbing
            // this loop.
            final var locks = Lock.getAllLocks();
            var done = false;

            for (var i = 0; i < locks.size(); i++)
            {
                final var lock = locks.get(i);

                // A lock for the same entity held by another app or requester is passed over. If
                // no owned one follows, the fallback below runs.
                if (lock.entityType == entityType && lock.entityId == entity_id)
                    // does the requester own this lock?
                    if (lock.isOwnedBy(my_requester) )
                    {
                        done = true;
                        // With sync licensed and configured, the lock stays in LOCKS as revoked
                        // (3) and a sync is triggered; otherwise cancel removes it from LOCKS and
                        // no sync runs.
                        if (LicenseManager.hasLicensedFeature( 4 )
                                && ! SettingKey.SERVICE_ACCOUNT_NAME.getString().isEmpty())
                        {
                            lock.setLockType(3);
                            ret = true;

                             ServiceSyncManager.triggerSyncNow();
                        }
                        else
                        {   lock.cancel ();
                            ret = true;
                        }
                        break;
                    }
            } // for

            // Reached when no lock for this entity is owned by my_requester, including when only
            // foreign locks for it exist.
            if (!done)
            {
                AppLogger.error("LockManager.revokeLock: did not find a matching lock entry! Maybe this is an old lock, which we don't have in memory anymore? To be sure create a new REVOKED lock object...");
                var hisNaam = entityType.nameResId;
                var label =  DbUtility.resolveResourceString( DbUtility.resources, hisNaam) + " " + entityName;

                // createLock also adds the untrusted type 3 lock to LOCKS, so a later findLock for
                // this entity returns it and getLockStatus reports 1.
                final var success = Lock.createLock( 3, entity_id, my_requester, label, SettingKey.APP_UUID.getString(), describeCashboxLock(), entityType, false ) != null;
                if (success)
                {
                    ServiceSyncManager.triggerSyncNow();
                    ret=true;
                }
            }
        } // if  validEntityID

        // True when an owned lock was revoked or cancelled, or a revoked lock was created; false
        // otherwise.
        return ret;
    }

    // -------------------------------------------------------------------------------------------
    // delete pending sticky requests

    public static void removeFromStickyList (
            final long entity_id,
            final String my_requester,
            final EntityType entityType )
    {
        synchronized (stickyLock)
        {
            // removeIf drops every matching entry and reports whether any existed; matching uses
            // requester, entity type and ID only.
            final boolean existed = stickyEntries.removeIf( new StickyEntryPredicate(my_requester, entityType, entity_id, 0));

            if (existed)
                AppLogger.warn( "LockManager.removeFromStickyList: removed entry for requester " + my_requester + ", entityType " + entityType.typeName + ", ID " + entity_id );
            else
                AppLogger.warn( "LockManager.removeFromStickyList: no entry found for requester " + my_requester + ", entityType " + entityType.typeName + ", ID " + entity_id );
        }
    }

}
