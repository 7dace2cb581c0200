/*
 * Runs one of twelve deferred actions chosen by kind, using three untyped objects captured at
 * construction. Each case casts target, arg1 and arg2 to the types its action needs and calls into
 * an activity, device driver, payment delegate, settings screen or library. The creator must
 * therefore pair each kind with objects of exactly those types, or run throws ClassCastException.
 * Any kind outside the listed constants takes the credits-message branch.
 */
package app.handlers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.l;

import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.files2.Message2;
import app.report.PdfTextWalker;
import app.settings3.EntityType;
import app.settings3.SettingKey;
import app.startup2.AppStartup;
import app.timerecord.AppBroadcastReceiver;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.model.plugins.PluginApiBasicSettings;
import com.brideto.cashbox.view.basicsettings.CreditsActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;

import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.Menu;
import eu.elnerex.mapi.core.MenuInputCallback;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.opi.nl.payment.OpiPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.payment.OpiPaymentDelegate;
import eu.elnerex.mapi.opi.nl.payment.StateMachineManager;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractStateMachine;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Der TaskRunner führt je nach Art (kind) eine von mehreren Aktionen mit den übergebenen
 * Objekten aus.
 */
public final class TaskRunner implements Runnable
{
    /**
     * Values 0 to 11 each select one switch case in run and carry no other meaning.
     */
    public final static int SELECTIONBUTTON_SHOW_DIALOG = 0;
    public final static int PLUGINAPI_INIT_EMOJIS = 1;
    public final static int FRAGMENT_END_VIEW_TRANSITION = 2;
    public final static int DEVICEDRIVERUSB_REQUEST_USB_PERMISSION = 3;
    public final static int OPI_PAYMENT_ADMINISTRATION_DELEGATE_I = 4;
    public final static int OPI_PAYMENT_ADMINISTRATION_DELEGATE_P = 5;
    public final static int OPI_PAYMENT_DELEGATE_D = 6;
    public final static int STATE_MACHINE_MANAGER_START_MACHINE = 7;
    public final static int RECEIPTSSELECTION_SHOW_DIALOG = 8;
    public final static int SETTINGS_OPERATOR_NOTES_RUN_SET_VALUE = 9;
    public final static int APPBROADCASTRECEIVER_USB_PERMISSION_CONTROL = 10;
    public final static int CREDITS_SHOW_MESSAGE = 11;

    // Parameter und Daten zum Task
    public final Object target;
    /**
     * What target, arg1 and arg2 hold depends entirely on kind; all fields are final, so one
     * runner is bound to a single action.
     */
    public final Object arg1;
    public final Object arg2;
    public final int kind;

    /**
     * Nothing is checked here, so a mismatched kind and objects only fails when run executes.
     */
    public TaskRunner(int kind, Object target, Object arg1, Object arg2) {
        super();
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (kind) {

            // Because default shares this branch, an unknown kind also casts target to
            // CreditsActivity and arg1 to AlertDialog.
            case CREDITS_SHOW_MESSAGE:
            default: {
                CreditsActivity creditsActivity = (CreditsActivity) target;
                AlertDialog progressDialog = (AlertDialog) arg1;
                Message2 errorMsg = (Message2) arg2;

                int unusedFlag = CreditsActivity.DEACTIVATE_PROGRESS_AND_SHOW_MESSAGE;
                // The progress dialog is always dismissed, but the message toast is shown only
                // while the activity is not finishing.
                progressDialog.dismiss();
                if (!creditsActivity.isFinishing()) {
                    AppUtils.showMessageToast(creditsActivity, errorMsg, 0);
                }
                break;
            }

            // Entities are set up before the selection dialog opens, and the progress dialog, if
            // one exists, is dismissed before the selection dialog is shown.
            case SELECTIONBUTTON_SHOW_DIALOG: {
                SelectionButtonWithLabel selBtn = (SelectionButtonWithLabel) target;
                HashSet selectedIds = (HashSet) arg1;
                ProductsTurnoverActivity activity = (ProductsTurnoverActivity) arg2;

                selBtn.setupEntities(EntityType.CASHBOX, selectedIds, null);
                if (activity.progressDialog != null) { activity.progressDialog.dismiss(); }
                selBtn.showSelectionDialog();

                break;
            }

            case DEVICEDRIVERUSB_REQUEST_USB_PERMISSION: {
                DeviceDriverUSB driver = (DeviceDriverUSB) target;
                UsbDevice device = (UsbDevice) arg1;
                PendingIntent pendingIntent = (PendingIntent) arg2;

                // The driver, device and pending intent are passed on unchanged to the static
                // helper.
                DeviceDriverUSB.requestUsbPermission(driver, device, pendingIntent);

                break;
            }

            case OPI_PAYMENT_ADMINISTRATION_DELEGATE_I: {
                OpiPaymentAdministrationDelegate delegate = (OpiPaymentAdministrationDelegate) target;
                CashierInput input = (CashierInput) arg1;
                InputCallback callback = (InputCallback) arg2;

                // The delegate, cashier input and callback are passed on unchanged.
                OpiPaymentAdministrationDelegate.i(delegate, input, callback);

                break;
            }

            case OPI_PAYMENT_ADMINISTRATION_DELEGATE_P: {
                OpiPaymentAdministrationDelegate delegate = (OpiPaymentAdministrationDelegate) target;
                MenuInputCallback input = (MenuInputCallback) arg1;
                Menu callback = (Menu) arg2;

                OpiPaymentAdministrationDelegate.p(delegate, input, callback);

                break;
            }

            case OPI_PAYMENT_DELEGATE_D: {
                OpiPaymentDelegate delegate = (OpiPaymentDelegate) target;
                CashierInput input = (CashierInput) arg1;
                InputCallback callback = (InputCallback) arg2;

                OpiPaymentDelegate.d(delegate, input, callback);

                break;
            }

            case STATE_MACHINE_MANAGER_START_MACHINE: {
                StateMachineManager statemachineManager = (StateMachineManager) target;
                AbstractStateMachine machine = (AbstractStateMachine) arg1;
                ErrorDelegate errorDelegate = (ErrorDelegate) arg2;

                StateMachineManager.a(statemachineManager, machine, errorDelegate);

                break;
            }

            case RECEIPTSSELECTION_SHOW_DIALOG: {
                ReceiptsSelectionActivity activity = (ReceiptsSelectionActivity) target;
                HashSet selectedIds = (HashSet) arg1;
                Collection selectedItems = (Collection) arg2;

                // Same sequence as the selection-button case, except that the selected items are
                // preset with false as the second argument before the list is dismissed and the
                // dialog shown.
                activity.cashboxSelectionButton.setupEntities(EntityType.CASHBOX, selectedIds, null);
                activity.cashboxSelectionButton.setSelectedItems(selectedItems, false);
                if (activity.cashboxList != null) { activity.cashboxList.dismiss(); }
                activity.cashboxSelectionButton.showSelectionDialog();

                break;
            }

            case PLUGINAPI_INIT_EMOJIS: {
                PdfTextWalker plugin = (PdfTextWalker) target;
                AppStartup initResult = (AppStartup) arg1;
                ThreadPoolExecutor threadPool = (ThreadPoolExecutor) arg2;

                try {
                    // A null config is turned into an exception inside the try block, so a missing
                    // font provider is handled like any init failure: initResult.onFailure
                    // receives it and the thread pool is shut down. On success, loading runs on
                    // the given pool.
                    FontRequestEmojiCompatConfig config = AppUtils.createEmojiConfig((Context) plugin.context);
                    if (config != null) {
                        config.setLoadingExecutor(threadPool);
                        EmojiCompat.init(config.registerInitCallback(new l(initResult, threadPool)));
                    } else {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                } catch (Throwable t) {
                    initResult.onFailure(t);
                    threadPool.shutdown();
                }

                break;
            }

            case SETTINGS_OPERATOR_NOTES_RUN_SET_VALUE: {
                PluginApiBasicSettings listActivity = (PluginApiBasicSettings) target;
                SettingKey setting = (SettingKey) arg1;
                String value = (String) arg2;

                PluginApiBasicSettings.runSetValue(listActivity, setting, value);

                break;
            }

            case APPBROADCASTRECEIVER_USB_PERMISSION_CONTROL: {
                AppBroadcastReceiver appBroadcastReceiver = (AppBroadcastReceiver) target;
                Context context = (Context) arg1;
                Intent startIntent = (Intent) arg2;

                // The start intent is broadcast again only while the receiver's AtomicBoolean is
                // still false; once the flag is set, this task does nothing.
                if (!((AtomicBoolean) appBroadcastReceiver.target).get()) {
                    context.sendBroadcast(startIntent);
                    AppLogger.wtf("TSEDriver_SwissbitV2.initWormStoreIfNeeded: resent USB permission request.");
                }

                break;
            }

            case FRAGMENT_END_VIEW_TRANSITION: {
                ViewGroup container = (ViewGroup) target;
                View viewToAnimate = (View) arg1;
                // The fragment library's transition-end step is internal to it; the caller hands
                // it in as a Runnable.
                Runnable completeEffect = (Runnable) arg2;

                // endViewTransition runs before the completion runnable, so the view's transition
                // has ended by the time completion runs.
                container.endViewTransition(viewToAnimate);
                completeEffect.run();

                break;
            }
        }
    }
}
