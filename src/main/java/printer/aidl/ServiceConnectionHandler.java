/*
 * Handles connect and disconnect events for three services, picked by kind: 0 is the printer
 * service, 1 is a TSE watchdog service, and any other value is a messenger-based terminal service.
 * target is cast according to kind, so the two must match or the casts throw ClassCastException.
 * On printer connect, it stores a CardReader, registers the package name to get a registration id,
 * and, if a driver is pending, sends that id and has the driver determine the printer model.
 * Disconnect undoes each case.
 */
package printer.aidl;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import app.core.TypedHolder;
import app.log.AppLogger;
import app.model.tse2.SwissbitWatchdogThread;
import app.model.tse2.WatchdogServiceBinder;

import com.brideto.cashbox.model.devices.printer.PrinterDriverNativeIminV2;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.tse.TSEDriver_Swissbit;
import com.brideto.devicedriverlib.tse.TSEDriver_Swissbit_WatchdogService;

import garnomex.link.TerminalServiceClient;

public final class ServiceConnectionHandler implements ServiceConnection {
    public final int kind;
    public final Object target;

    public ServiceConnectionHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        int idx = this.kind;
        Object obj = this.target;
        boolean result = true;
        switch (idx) {
            case 0:
                // A null binder leaves the printer state untouched.
                if (binder != null) {
                    int defaultCode = PrinterServiceBase.SUCCESS_CODE;
                    // A local interface comes back only when the service lives in this process.
                    // Otherwise the binder is wrapped in a new proxy.
                    IInterface baseInterface = binder.queryLocalInterface("com.imin.printer.INeoPrinterService");

                    CardReader cardReader;

                    if (baseInterface == null || !(baseInterface instanceof CardReader)) {
                        PrinterServiceProxy proxy = new PrinterServiceProxy();
                        cardReader = proxy;
                        proxy.remote = binder;
                    } else {
                        cardReader = (CardReader) baseInterface;
                    }

                    PrinterServiceManager.printerService = cardReader;
                    Log.d("NeoPrinterLibrary_PrinterHelper", "绑定AIDL服务成功");
                    PrinterServiceManager helper = (PrinterServiceManager) obj;
                    String packageName = helper.context.getApplicationContext().getPackageName();
                    StringBuilder sb = new StringBuilder("绑定服务成功");
                    // result starts true and becomes false only with a stored service and a
                    // non-empty package name. Registration below runs under the same test, so a
                    // logged true means no registration was attempted.
                    if (PrinterServiceManager.printerService != null && packageName != null && !packageName.equals("") && packageName.length() != 0) {
                        result = false;
                    }
                    Log.d("NeoPrinterLibrary_PrinterHelper", sb.append(result).append("    ").append(packageName).toString());
                    if (PrinterServiceManager.printerService != null && packageName != null && !packageName.equals("") && packageName.length() != 0) {
                        try {
                            helper.registrationId = ((PrinterServiceProxy) PrinterServiceManager.printerService).printText(packageName);
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // pending holds the printer connection in first and the driver in second.
                    TypedHolder scannerProviderPending = PrinterServiceManager.pending;
                    if (scannerProviderPending != null) {
                        PrinterServiceManager instance = PrinterServiceManager.instance;
                        CardReader printer = PrinterServiceManager.printerService;
                        if (printer != null) {
                            try {
                                int registrationId = instance.registrationId;
                                PrinterServiceProxy printerProxy = (PrinterServiceProxy) printer;
                                // Sends the registration id under code 2, inline, with the same
                                // token, exception check and Parcel recycling as the proxy
                                // methods.
                                Parcel data = Parcel.obtain();
                                Parcel reply = Parcel.obtain();
                                try {
                                    data.writeInterfaceToken("com.imin.printer.INeoPrinterService");
                                    data.writeInt(registrationId);
                                    if (!printerProxy.remote.transact(2, data, reply, 0)) {
                                        int ignored = PrinterServiceBase.SUCCESS_CODE;
                                    }
                                    reply.readException();
                                } finally {
                                    reply.recycle();
                                    data.recycle();
                                }
                            } catch (RemoteException ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Runs even when printerService is null or the code-2 call failed, because
                        // it sits outside both the null check and the catch.
                        PrinterDriverNativeIminV2.callDeterminePrinterModel((PrinterDriverNativeIminV2) scannerProviderPending.second, (PrinterConnection) scannerProviderPending.first);
                    }
                }
                return;
            case 1:
                AppLogger.warn("TSEDriver_Swissbit: watchdog service bound.");
                TSEDriver_Swissbit swissbit = (TSEDriver_Swissbit) obj;
                // The binder is cast to WatchdogServiceBinder, which works only when the service
                // runs in this process and returns that object.
                TSEDriver_Swissbit.setWatchdogService(swissbit, (WatchdogServiceBinder) binder);
                TSEDriver_Swissbit_WatchdogService watchdogService = (TSEDriver_Swissbit_WatchdogService) TSEDriver_Swissbit.getWatchdogService(swissbit).serviceRef.get();
                if (watchdogService != null) {
                    // The thread starts at most once per service object; a later bind finds it set
                    // and only logs.
                    if (watchdogService.watchdogThread == null) {
                        AppLogger.warn("TSEDriver_Swissbit_WatchdogService.initService: initialize and start thread.");
                        watchdogService.watchdogThread = new SwissbitWatchdogThread(watchdogService, swissbit);
                        watchdogService.watchdogThread.start();
                    } else {
                        AppLogger.warn("TSEDriver_Swissbit_WatchdogService.initService: already initialized.");
                    }
                } else {
                    AppLogger.warn("TSEDriver_Swissbit_WatchdogService.LocalBinder.initService: service not available anymore.");
                }
                return;
            default:
                TerminalServiceClient client = (TerminalServiceClient) obj;
                // service and bound are set before message 0 is sent and onConnected runs, so the
                // callback sees a bound client.
                client.service = new Messenger(binder);
                client.bound = true;
                client.send(Message.obtain((Handler) null, 0));
                client.callback.onConnected();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        switch (this.kind) {
            case 0:
                // Clearing the shared service lets later code see that the printer is gone.
                PrinterServiceManager.printerService = null;
                TypedHolder pending = PrinterServiceManager.pending;
                if (pending != null) {
                    // The pending driver is reset: its binding and connected flags go false, its
                    // model is emptied and its queued jobs are discarded.
                    PrinterDriverNativeIminV2 driver = (PrinterDriverNativeIminV2) pending.second;
                    PrinterDriverNativeIminV2.getBindingFlag(driver).set(false);
                    PrinterDriverNativeIminV2.getConnectedFlag(driver).set(false);
                    PrinterDriverNativeIminV2.getPrinterModel(driver).set("");
                    PrinterDriverNativeIminV2.getJobQueue(driver).clear();
                    AppLogger.errorTagged("Print", "PrinterDriverNativeIminV2.writeData: service disconnected.");
                }
                Log.d("NeoPrinterLibrary_PrinterHelper", "AIDL服务已断开");
                return;
            case 1:
                // Drops the driver's watchdog reference; the watchdog thread is not touched here.
                TSEDriver_Swissbit.setWatchdogService((TSEDriver_Swissbit) this.target, null);
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit: watchdog service disconnected/unbound");
                return;
            default:
                TerminalServiceClient client = (TerminalServiceClient) this.target;
                // bound is cleared before onDisconnected, so the callback sees an unbound client.
                client.bound = false;
                client.callback.onDisconnected();
        }
    }
}
