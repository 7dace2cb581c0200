package app.lock;

import java.util.ArrayList;

import app.log.AppLogger;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.SettingKey;

/**
 * A lock on one entity. It sits in LOCKS from createLock until cancel removes it.
 */
public final  class Lock extends PendingTask // represents a lock on an entity
{
    // -------------------------------------------------------------------------------------------
    // static field

    public static final ArrayList<Lock> LOCKS        = new ArrayList<>();
    /**
     * LOCKS is a plain ArrayList, so every read or change must hold this monitor. getAllLocks
     * hands out a copy for iteration outside it.
     */
    public static final Object          LOCKS_MONITOR= new Object();          // guards LOCKS

    // -------------------------------------------------------------------------------------------
    // fields

    public final  EntityType entityType;
    public final  long       entityId;
    public final  String     entityName;

    /**
     * Change this through setLockType so that toggleState runs as well. Assigning the field
     * directly skips that.
     */
    public        int        lockType;                                        // 1 = requested, 2 = granted, 3 = revoked, 4 = denied
    public        boolean    trusted;                                         // do I trust the lock requesting client?
    public        String     appUuid;                                         // owner - UUID of the app
    public        String     description;                                     // description text, e.g. cashbox and user name
    public        String     requester;                                       // owner - string set by the requesting client

    // -------------------------------------------------------------------------------------------
    // factory

    public Lock
    (
            final int         lockType    ,
            final long        entityId    ,                                 // logical ID of the locked entity
            final String      entityName  ,
            final String      appUuid     ,
            final String      description ,                                 // description text for logging and display
            final String      requester   ,
            final EntityType  entityType  ,
            final boolean     isTrusted                                         // the caller trusts this lock request
    )
    {
        // The constructor does not register the lock; only createLock adds it to LOCKS.
        this.entityId    = entityId  ;
        this.entityType  = entityType  ;
        this.entityName  = entityName;
        this.lockType    = lockType  ;
        this.appUuid     = appUuid   ;
        this.description = description  ;
        this.requester   = requester   ;
        this.trusted     = isTrusted  ;
    }

    // creates a lock object for an entity and registers it in LOCKS;
    // returns null for an invalid entity ID.
    public static Lock createLock
    (
        final int         lockType    ,
        final long        entityId    ,
        final String      requester   ,
        final String      entityName  ,
        final String      appUuid     ,
        final String      description ,
        final EntityType  entityType  ,
        final boolean     isTrusted
    )
    {
        Lock ret = null;

        // An id of -1 is rejected: nothing is registered and null is returned, so callers must
        // check the result.
        if ( entityId != -1 )
        {
            synchronized (LOCKS_MONITOR) {

                ret = new Lock(lockType, entityId, entityName, appUuid, description, requester, entityType, isTrusted );
                // The state is toggled before the lock becomes visible in LOCKS.
                ret.toggleState();
                LOCKS.add(ret);
                AppLogger.warn("Lock.createLock: lock instance added for " +   entityType.typeName + " " + entityId + ", isTrusted=" + isTrusted + ", requester " + requester + ". Now " + LOCKS.size() + " locks existing." );
            }
        }
        else
            AppLogger.wtf("Lock.createLock: cannot create lock object, invalid ID!");

        return ret;
    }

    // -------------------------------------------------------------------------------------------
    // access

    public static ArrayList<Lock>   getAllLocks()
    {

        synchronized (LOCKS_MONITOR)
        {
            // A copy of the list, so callers can loop without holding the monitor while other
            // threads add or remove. The Lock objects themselves are shared.
            return new ArrayList<>( LOCKS );
        }
    }

    public  boolean   isOwnedBy(final String requester)
    {
        // A null requester checks only the app UUID, so every requester of this app matches. A
        // non-null requester must also be equal.
        if (requester == null)
        {   // check whether the lock belongs to my own app
            return this.appUuid.equals ( SettingKey.APP_UUID.getString() );
        }
        else
        // check whether the lock belongs to my own app and the given requester
        return this.appUuid.equals  ( SettingKey.APP_UUID.getString() )
                && this.requester.equals(requester);
    }

    public        void        setLockType (final int lockType )
    {
        this.lockType    = lockType ;
        toggleState      ();
    }

    // -----------------------------------------------------------------------------

    @Override public final EntityType getKind ()
    {    return EntityType.NONE;      }

    /**
     * A lock reports kind NONE, id 0 and an empty label. getReceiptNote always throws, so it must
     * not be called on a lock.
     */
    @Override public final long getId ()
    {  return 0;   }

    @Override public final String getLabel ()
    {  return ""; }

    @Override public final String getReceiptNote ()
    {  throw new NullPointerException();   }

    /**
     * Nothing to run; a lock ends only through cancel or a type change.
     */
    @Override public final void execute ()
    {
    }

    /**
     * After this the lock no longer shows up in getAllLocks or findLock.
     */
    @Override public final void cancel ()
    {
        synchronized (LOCKS_MONITOR)
        {
            LOCKS.remove (this);
            AppLogger.warn("Lock.delete: lock instance removed. Now " + LOCKS.size() + " locks remaining." );
        }
    }

}
