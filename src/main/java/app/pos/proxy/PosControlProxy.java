/*
 * Turns each getter into one blocking binder transaction that asks the POS control service for the
 * binder of a single device service, selected by a fixed transaction code from 2 to 39. Every
 * getter runs the same sequence: obtain two pooled parcels, write the control-service token,
 * transact, rethrow any exception the service reported, read one strong binder, and convert it to
 * a typed interface. A null binder becomes null; a binder that is local to this process yields its
 * own object; any other binder gets a fresh wrapper. The only shared state is the remote field,
 * which must be assigned before any getter runs.
 */
package app.pos.proxy;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side binder proxy of the POS control service; each getter fetches the binder of one device service.
 */
public final class PosControlProxy implements IPosControlSrv {

    /**
     * Binder of the control service, assigned directly by the creator because the class has no
     * constructor; until it is set, every getter throws NullPointerException at transact and
     * asBinder returns null. Getters only read it and never replace it, so one assignment serves
     * every later call.
     */
    public IBinder remote;

    /**
     * Satisfies IInterface so that code holding only the interface can reach the underlying
     * binder, for example to write it into a parcel; the value returned is whatever remote holds
     * at that moment.
     */
    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Fetches the bill acceptor binder with transaction code 4. When the service runs in another
     * process, readStrongBinder gives a remote binder whose queryLocalInterface returns null, so a
     * new PrinterProxyE wraps it. When service and caller share a process, the lookup finds the
     * object attached under the bill acceptor descriptor, and that object is returned with no
     * wrapper. Because the wrapper is assigned to a BillAcceptor, PrinterProxyE must implement
     * that interface. Each call builds a new wrapper, so two calls never return the same wrapper
     * object, even for one binder.
     */
    public BillAcceptor getBillAcceptor() throws RemoteException {
        // Both parcels come from a shared pool and must go back through recycle. The finally block
        // does this on every path, including when transact or readException throws.
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token goes first so the receiving side can check that the request targets the
            // control-service interface. Every getter sends this same token, so only the
            // transaction code tells the requests apart.
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            // Flag 0 makes this a synchronous two-way call: the thread blocks until the service
            // has filled reply, which is why reply can be read right after. The code must match
            // the service's numbering, or the reply carries another device's binder or none.
            remote.transact(4, data, reply, 0);
            // The service writes an exception header ahead of the result, so this read has to come
            // before readStrongBinder. If the header reports an exception, it is rethrown here and
            // the finally block still recycles both parcels.
            reply.readException();
            // Reads the single binder the service placed after the header. The reply holds nothing
            // else, so no further reads follow.
            IBinder binder = reply.readStrongBinder();
            BillAcceptor result;
            // A null binder is handed to the caller as null rather than turned into an exception,
            // so callers must check the result before use.
            if (binder == null) {
                result = null;
            } else {
                // The lookup uses the bill acceptor descriptor, not the control-service token. It
                // returns non-null only for a binder living in this process that was attached
                // under exactly this string.
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IBillAcceptor");
                // The instanceof test guards the cast. A local object registered under this
                // descriptor but of an unrelated type falls through to the wrapping branch instead
                // of raising ClassCastException.
                if (iface != null && iface instanceof BillAcceptor) {
                    result = (BillAcceptor)iface;
                } else {
                    // The wrapper gets its binder through the public remote field right after
                    // construction. The wrapper depends on that field, so it must be set before
                    // the result escapes this method.
                    PrinterProxyE proxy = new PrinterProxyE();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            // The result holds only the binder reference taken from reply, not the parcel. That is
            // why recycling reply afterwards leaves the returned object usable.
            return result;
        } finally {
            // Recycling both parcels here means the getter leaves no pooled objects behind,
            // whether it returns normally or throws.
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the bill dispenser with code 5, one above the bill acceptor. A foreign-process
     * binder is wrapped in a new PrinterProxyJ, which the assignment requires to be a
     * BillDispenser. A same-process BillDispenser is returned directly.
     */
    public BillDispenser getBillDispenser() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            // Code 5 is the only thing that separates this request from the one in
            // getBillAcceptor, since the token written before it is identical.
            remote.transact(5, data, reply, 0);
            reply.readException();
            // A reply with a null binder takes the first branch below and reaches the caller as
            // null.
            IBinder binder = reply.readStrongBinder();
            BillDispenser result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IBillDispenser");
                if (iface != null && iface instanceof BillDispenser) {
                    result = (BillDispenser)iface;
                } else {
                    PrinterProxyJ proxy = new PrinterProxyJ();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Asks for the belt service with code 3, the second-lowest code here, so method order and code
     * order differ. BeltProxy is the wrapper when the binder is not local to this process.
     */
    public Belt getBelt() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            // Code 3 is lower than the codes used by the two getters above it, so the numbering
            // follows the service and not this file's method order.
            remote.transact(3, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            Belt result;
            if (binder == null) {
                result = null;
            } else {
                // The local lookup matches only an object attached under the belt descriptor.
                // Anything else leads to a new BeltProxy.
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IBelt");
                if (iface != null && iface instanceof Belt) {
                    result = (Belt)iface;
                } else {
                    BeltProxy proxy = new BeltProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the biometrics service with code 6. A same-process Biometrics object is returned
     * unchanged. Otherwise a new PrinterProxyO wraps the binder, so each call yields a distinct
     * wrapper.
     */
    public Biometrics getBiometrics() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            // Blocks until the service answers code 6, then the reply is read in
            // header-then-binder order like every other getter.
            remote.transact(6, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            Biometrics result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IBiometrics");
                if (iface != null && iface instanceof Biometrics) {
                    result = (Biometrics)iface;
                } else {
                    PrinterProxyO proxy = new PrinterProxyO();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Obtains the bump bar service with code 7. PrinterProxyS is the fallback wrapper, and it must
     * implement BumpBar for the assignment to compile.
     */
    public BumpBar getBumpBar() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            // Worked case: with a cross-process service and a non-null reply, queryLocalInterface
            // yields null and the method returns a new PrinterProxyS holding that binder.
            remote.transact(7, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            BumpBar result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IBumpBar");
                if (iface != null && iface instanceof BumpBar) {
                    result = (BumpBar)iface;
                } else {
                    PrinterProxyS proxy = new PrinterProxyS();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Fetches the CAT service with code 10, although the next two getters use 8 and 9. Reordering
     * these methods is harmless, but changing any code would route the request to a different
     * device. PrinterProxyX is the cross-process wrapper.
     */
    public CAT getCat() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            // Code 10 is fixed by the service side. Listing order in this file has no effect on
            // which binder comes back.
            remote.transact(10, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            CAT result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.ICAT");
                if (iface != null && iface instanceof CAT) {
                    result = (CAT)iface;
                } else {
                    PrinterProxyX proxy = new PrinterProxyX();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the cash changer with code 8. A foreign binder is wrapped in a new PrinterProxyAB,
     * and a same-process CashChanger is returned directly.
     */
    public CashChanger getCashChanger() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(8, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            CashChanger result;
            if (binder == null) {
                result = null;
            } else {
                // The instanceof check below rejects a local object of the wrong type, which then
                // gets wrapped instead of cast.
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.ICashChanger");
                if (iface != null && iface instanceof CashChanger) {
                    result = (CashChanger)iface;
                } else {
                    PrinterProxyAB proxy = new PrinterProxyAB();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Asks for the cash drawer with code 9. CashDrawerProxy wraps a binder that is not local to
     * this process.
     */
    public CashDrawer getCashDrawer() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            // Code 9 sits between the cash changer's 8 and the CAT's 10. Each code from 2 to 39
            // appears in exactly one getter here.
            remote.transact(9, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            CashDrawer result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.ICashDrawer");
                if (iface != null && iface instanceof CashDrawer) {
                    result = (CashDrawer)iface;
                } else {
                    CashDrawerProxy proxy = new CashDrawerProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Fetches the check scanner with code 11. The fallback wrapper is CashDrawerListenerProxy,
     * which the assignment requires to implement CheckScanner. A same-process CheckScanner
     * bypasses it.
     */
    public CheckScanner getCheckScanner() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(11, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            CheckScanner result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.ICheckScanner");
                if (iface != null && iface instanceof CheckScanner) {
                    result = (CheckScanner)iface;
                } else {
                    // Built only when the lookup fails or returns a non-CheckScanner; the binder
                    // itself is stored unchanged.
                    CashDrawerListenerProxy proxy = new CashDrawerListenerProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the coin acceptor with code 12. PrinterProxyB wraps a cross-process binder, and
     * each call creates a new one.
     */
    public CoinAcceptor getCoinAcceptor() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(12, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            CoinAcceptor result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.ICoinAcceptor");
                if (iface != null && iface instanceof CoinAcceptor) {
                    result = (CoinAcceptor)iface;
                } else {
                    PrinterProxyB proxy = new PrinterProxyB();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Obtains the coin dispenser with code 13. A same-process CoinDispenser is returned directly;
     * otherwise a PrinterProxyF holds the binder.
     */
    public CoinDispenser getCoinDispenser() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            // Any RemoteException from this transact propagates to the caller after the finally
            // block recycles both parcels.
            remote.transact(13, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            CoinDispenser result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.ICoinDispenser");
                if (iface != null && iface instanceof CoinDispenser) {
                    result = (CoinDispenser)iface;
                } else {
                    PrinterProxyF proxy = new PrinterProxyF();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Fetches the electronic journal with code 14. PrinterProxyM is the cross-process wrapper.
     */
    public ElectronicJournal getElectronicJournal() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(14, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            ElectronicJournal result;
            if (binder == null) {
                result = null;
            } else {
                // Matches only an object attached under the electronic journal descriptor. Objects
                // registered under other strings are treated as foreign.
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IElectronicJournal");
                if (iface != null && iface instanceof ElectronicJournal) {
                    result = (ElectronicJournal)iface;
                } else {
                    PrinterProxyM proxy = new PrinterProxyM();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the electronic value reader/writer with code 15. A foreign binder is wrapped in
     * PrinterProxyR, which must implement ElectronicValueRW.
     */
    public ElectronicValueRW getElectronicValueRW() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(15, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            ElectronicValueRW result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IElectronicValueRW");
                if (iface != null && iface instanceof ElectronicValueRW) {
                    result = (ElectronicValueRW)iface;
                } else {
                    PrinterProxyR proxy = new PrinterProxyR();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Asks for the fiscal printer with code 16. A same-process FiscalPrinter object is returned,
     * otherwise a new PrinterProxyV.
     */
    public FiscalPrinter getFiscalPrinter() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(16, data, reply, 0);
            // An exception the service wrote in reply to code 16 surfaces here, before any binder
            // is read.
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            FiscalPrinter result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IFiscalPrinter");
                if (iface != null && iface instanceof FiscalPrinter) {
                    result = (FiscalPrinter)iface;
                } else {
                    PrinterProxyV proxy = new PrinterProxyV();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Fetches the gate service with code 17. PrinterProxyZ wraps a binder from another process.
     */
    public Gate getGate() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(17, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            Gate result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IGate");
                if (iface != null && iface instanceof Gate) {
                    result = (Gate)iface;
                } else {
                    PrinterProxyZ proxy = new PrinterProxyZ();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests hard totals with code 18. The fallback is ResultCallbackProxy, which the assignment
     * requires to implement HardTotals.
     */
    public HardTotals getHardTotals() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(18, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            HardTotals result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IHardTotals");
                if (iface != null && iface instanceof HardTotals) {
                    result = (HardTotals)iface;
                } else {
                    // Built only on the non-local path; the same-process case returns the
                    // registered HardTotals object directly.
                    ResultCallbackProxy proxy = new ResultCallbackProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Obtains the image scanner with code 19. StatusCallbackProxy serves as the wrapper when the
     * binder is not local, so it must implement ImageScanner.
     */
    public ImageScanner getImageScanner() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(19, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            ImageScanner result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IImageScanner");
                if (iface != null && iface instanceof ImageScanner) {
                    result = (ImageScanner)iface;
                } else {
                    StatusCallbackProxy proxy = new StatusCallbackProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the item dispenser with code 20. PrinterProxyC wraps a foreign binder.
     */
    public ItemDispenser getItemDispenser() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            // Worked case: a null binder in the reply to code 20 skips both lookup and wrapping,
            // so the method returns null.
            remote.transact(20, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            ItemDispenser result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IItemDispenser");
                if (iface != null && iface instanceof ItemDispenser) {
                    result = (ItemDispenser)iface;
                } else {
                    PrinterProxyC proxy = new PrinterProxyC();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Fetches the entry populator with code 2, the lowest transaction code in this class.
     * PrinterProxyG is the wrapper for a binder outside this process.
     */
    public JposEntryPopulator getJposEntryPopulator() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            // Code 2 must stay distinct from every other getter's code, because the service routes
            // purely on this number once the token checks out.
            remote.transact(2, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            JposEntryPopulator result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IJposEntryPopulator");
                if (iface != null && iface instanceof JposEntryPopulator) {
                    result = (JposEntryPopulator)iface;
                } else {
                    PrinterProxyG proxy = new PrinterProxyG();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the keylock with code 21. A local Keylock is returned as is; otherwise a new
     * PrinterProxyK holds the binder.
     */
    public Keylock getKeylock() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(21, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            Keylock result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IKeylock");
                if (iface != null && iface instanceof Keylock) {
                    result = (Keylock)iface;
                } else {
                    PrinterProxyK proxy = new PrinterProxyK();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Asks for the lights service with code 22. PrinterProxyP is the cross-process wrapper.
     */
    public Lights getLights() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(22, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            Lights result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.ILights");
                if (iface != null && iface instanceof Lights) {
                    result = (Lights)iface;
                } else {
                    PrinterProxyP proxy = new PrinterProxyP();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Obtains the line display with code 23. LineDisplayProxy wraps a binder that is not local.
     */
    public LineDisplay getLineDisplay() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(23, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            LineDisplay result;
            if (binder == null) {
                result = null;
            } else {
                // A local object must be attached under the line display descriptor and also be a
                // LineDisplay to be returned without wrapping.
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.ILineDisplay");
                if (iface != null && iface instanceof LineDisplay) {
                    result = (LineDisplay)iface;
                } else {
                    LineDisplayProxy proxy = new LineDisplayProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the MICR service with code 24. MICRProxy is the fallback wrapper.
     */
    public MICR getMicr() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(24, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            MICR result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IMICR");
                if (iface != null && iface instanceof MICR) {
                    result = (MICR)iface;
                } else {
                    MICRProxy proxy = new MICRProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Fetches the MSR service with code 26, while the motion sensor getter below uses 25. The
     * codes are not monotonic in this file. MSRProxy wraps a foreign binder.
     */
    public MSR getMsr() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            // Swapping 26 with the motion sensor's 25 would make each getter receive the other
            // device's binder, which then fails the local-type check and gets the wrong wrapper.
            remote.transact(26, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            MSR result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IMSR");
                if (iface != null && iface instanceof MSR) {
                    result = (MSR)iface;
                } else {
                    MSRProxy proxy = new MSRProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the motion sensor with code 25. The fallback wrapper is ErrorCallbackProxy, which
     * must implement MotionSensor for this assignment.
     */
    public MotionSensor getMotionSensor() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(25, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            MotionSensor result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IMotionSensor");
                if (iface != null && iface instanceof MotionSensor) {
                    result = (MotionSensor)iface;
                } else {
                    ErrorCallbackProxy proxy = new ErrorCallbackProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Obtains the PIN pad with code 27. PINPadProxy wraps a binder from another process.
     */
    public PINPad getPinPad() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(27, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            PINPad result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IPINPad");
                if (iface != null && iface instanceof PINPad) {
                    result = (PINPad)iface;
                } else {
                    PINPadProxy proxy = new PINPadProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the point card reader/writer with code 28. PrinterProxyAA is the wrapper on the
     * non-local path.
     */
    public PointCardRW getPointCardRW() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(28, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            PointCardRW result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IPointCardRW");
                if (iface != null && iface instanceof PointCardRW) {
                    result = (PointCardRW)iface;
                } else {
                    PrinterProxyAA proxy = new PrinterProxyAA();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Fetches the power service with code 30. The local lookup uses the IPOSPower descriptor, so
     * only an object attached under that exact string is returned directly. Any other binder goes
     * into a new PowerProxy.
     */
    public Power getPower() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(30, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            Power result;
            if (binder == null) {
                result = null;
            } else {
                // The descriptor string here differs in form from the Power type name. A local
                // object registered under any other string falls through to wrapping.
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IPOSPower");
                if (iface != null && iface instanceof Power) {
                    result = (Power)iface;
                } else {
                    PowerProxy proxy = new PowerProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the POS keyboard with code 29, one below the power service above it. PrinterProxyI
     * wraps a foreign binder.
     */
    public POSKeyboard getKeyboard() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(29, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            POSKeyboard result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IPOSKeyboard");
                if (iface != null && iface instanceof POSKeyboard) {
                    result = (POSKeyboard)iface;
                } else {
                    PrinterProxyI proxy = new PrinterProxyI();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Obtains the printer with code 31. A same-process object registered under the printer
     * descriptor and typed IPosPrinter is returned directly; otherwise a new PosPrinterProxy wraps
     * the binder.
     */
    public IPosPrinter getPrinter() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            // After this call returns, reply holds the exception header followed by the printer
            // binder, read in that order below.
            remote.transact(31, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            IPosPrinter result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IPOSPrinter");
                if (iface != null && iface instanceof IPosPrinter) {
                    result = (IPosPrinter)iface;
                } else {
                    PosPrinterProxy proxy = new PosPrinterProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Fetches the RFID scanner with code 33, while the remote order display below uses 32.
     * EventCallbackProxy is the fallback wrapper and must implement RFIDScanner.
     */
    public RFIDScanner getRfidScanner() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(33, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            RFIDScanner result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IRFIDScanner");
                if (iface != null && iface instanceof RFIDScanner) {
                    result = (RFIDScanner)iface;
                } else {
                    EventCallbackProxy proxy = new EventCallbackProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the remote order display with code 32. RemoteOrderDisplayProxy wraps a binder that
     * is not local.
     */
    public RemoteOrderDisplay getRemoteOrderDisplay() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(32, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            RemoteOrderDisplay result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IRemoteOrderDisplay");
                if (iface != null && iface instanceof RemoteOrderDisplay) {
                    result = (RemoteOrderDisplay)iface;
                } else {
                    RemoteOrderDisplayProxy proxy = new RemoteOrderDisplayProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Obtains the scale with code 34. A same-process Scale object is returned, otherwise a new
     * ScaleProxy.
     */
    public Scale getScale() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(34, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            Scale result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IScale");
                if (iface != null && iface instanceof Scale) {
                    result = (Scale)iface;
                } else {
                    ScaleProxy proxy = new ScaleProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the scanner with code 35. ScannerProxy wraps a binder from another process.
     */
    public Scanner getScanner() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(35, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            Scanner result;
            if (binder == null) {
                result = null;
            } else {
                // A local match needs both the scanner descriptor and the Scanner type; failing
                // either leads to a new ScannerProxy.
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IScanner");
                if (iface != null && iface instanceof Scanner) {
                    result = (Scanner)iface;
                } else {
                    ScannerProxy proxy = new ScannerProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Fetches signature capture with code 36. SignatureCaptureProxy is the cross-process wrapper.
     */
    public SignatureCapture getSignatureCapture() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(36, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            SignatureCapture result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.ISignatureCapture");
                if (iface != null && iface instanceof SignatureCapture) {
                    result = (SignatureCapture)iface;
                } else {
                    SignatureCaptureProxy proxy = new SignatureCaptureProxy();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Requests the smart card reader/writer with code 37. PrinterProxyQ wraps a foreign binder,
     * and each call creates a new wrapper.
     */
    public SmartCardRW getSmartCardRW() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(37, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            SmartCardRW result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.ISmartCardRW");
                if (iface != null && iface instanceof SmartCardRW) {
                    result = (SmartCardRW)iface;
                } else {
                    PrinterProxyQ proxy = new PrinterProxyQ();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Obtains the tone indicator with code 38. A local ToneIndicator is returned directly,
     * otherwise a new PrinterProxyU.
     */
    public ToneIndicator getToneIndicator() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            remote.transact(38, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            ToneIndicator result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IToneIndicator");
                if (iface != null && iface instanceof ToneIndicator) {
                    result = (ToneIndicator)iface;
                } else {
                    PrinterProxyU proxy = new PrinterProxyU();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Fetches the package editor with code 39, the highest code here. PrinterProxyW is the wrapper
     * for a binder outside this process.
     */
    public PackageEditor getPackageEditor() throws RemoteException {
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.hp.android.jaldaza.IPOSControlSrv");
            // As in every getter, the call blocks until the service answers, and any failure still
            // reaches the finally block below.
            remote.transact(39, data, reply, 0);
            reply.readException();
            IBinder binder = reply.readStrongBinder();
            PackageEditor result;
            if (binder == null) {
                result = null;
            } else {
                IInterface iface = binder.queryLocalInterface("com.hp.android.jaldaza.IPackageEditor");
                if (iface != null && iface instanceof PackageEditor) {
                    result = (PackageEditor)iface;
                } else {
                    PrinterProxyW proxy = new PrinterProxyW();
                    proxy.remote = binder;
                    result = proxy;
                }
            }
            return result;
        } finally {
            // The reply is recycled before the request, as in every getter. Both go back to the
            // pool whether the method returned a wrapper, a local object, null or threw.
            reply.recycle();
            data.recycle();
        }
    }
}
