package androidx.fragment.app;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brideto.cashbox.model.devices.torratec.TorratecDriverNativeCHD6800;
import com.brideto.cashbox.model.plugins.PluginApiDialog;
import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.cashbox.view.settings.SettingsActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordUserStatusActivity;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_AddressFinderDialog;
import com.pepperm.cashbox.demo.R;

import app.async.SystemClock2;
import app.externalorder2.ExternalOrderEditDialog;
import app.group.User;
import app.log.AppLogger;
import app.misc.TaggedAdapter;
import app.model.tse.SimpleAlertDialog;
import app.settings3.SettingKey;
import app.torratec.TorratecPollThread;
import jaldaza.control.BaseJposControl;
import jaldaza.control.JposException;
import plugin.PluginHost;
import scanner.ActionDispatcher;

/**
 * The small tasks that screens, dialogs and drivers post to a handler or thread; the kind picks
 * the task and the target is the object it works on.
 */
public final class p_2 implements Runnable {

    /** Addresses that an IP scan probes: x.x.x.0 to x.x.x.255. */
    private static final int SCANNED_ADDRESS_COUNT = 256;

    public final int kind;
    public final Object target;
    public final int code;

    public p_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.code = 0;
    }

    /** Tells the font callback that the font could not be loaded, with the reason code. */
    public p_2(TaggedAdapter callbackWrapper, int resultCode) {
        this.kind = 1;
        this.target = callbackWrapper;
        this.code = resultCode;
    }

    /** Closes the wait dialog once the work it waits for has finished. */
    public p_2(SimpleAlertDialog waitDialog) {
        this.kind = 2;
        this.target = waitDialog;
        this.code = 0;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 1:
                // The typeface stays as it is; the failure is only reported.
                AppLogger.warn("Font retrieval failed with reason " + this.code + " for " + this.target);
                return;
            case 2:
                ((SimpleAlertDialog) this.target).dismiss();
                return;
            case 3: {
                // Reloads the status grid every second while the screen is shown.
                TimeRecordUserStatusActivity activity = (TimeRecordUserStatusActivity) this.target;
                BaseAdapter adapter = (BaseAdapter) activity.userGridView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                activity.handler.postDelayed(this, 1000);
                return;
            }
            case 4: {
                // Shows the progress and the hosts found so far, until every address is probed.
                PrinterDriverNetworkPrintServer_AddressFinderDialog dialog = (PrinterDriverNetworkPrintServer_AddressFinderDialog) this.target;
                int probed = PrinterDriverNetworkPrintServer_AddressFinderDialog.getResultListSuccess(dialog).size()
                        + PrinterDriverNetworkPrintServer_AddressFinderDialog.getResultListFailed(dialog).size();
                int percent = Math.min(100, probed * 100 / SCANNED_ADDRESS_COUNT);
                PrinterDriverNetworkPrintServer_AddressFinderDialog.getProgressBar(dialog).setProgress(percent);
                PrinterDriverNetworkPrintServer_AddressFinderDialog.getProgressPercentageTextView(dialog).setText(percent + " %");
                ListView listView = PrinterDriverNetworkPrintServer_AddressFinderDialog.getAddressListView(dialog);
                listView.setAdapter(new ArrayAdapter<>(dialog.getContext(), android.R.layout.simple_list_item_1,
                        new java.util.ArrayList<>(PrinterDriverNetworkPrintServer_AddressFinderDialog.getResultListSuccess(dialog))));
                if (percent < 100) {
                    PrinterDriverNetworkPrintServer_AddressFinderDialog.getUpdateUiHandler(dialog).postDelayed(
                            PrinterDriverNetworkPrintServer_AddressFinderDialog.getUpdateUIRunnable(dialog), 500);
                } else {
                    PrinterDriverNetworkPrintServer_AddressFinderDialog.getScanBtn(dialog).setEnabled(true);
                }
                return;
            }
            case 5: {
                // The clock and the time left tick every second while the dialog is started.
                ExternalOrderEditDialog dialog = (ExternalOrderEditDialog) this.target;
                dialog.currentTimeView.setText(ExternalOrderEditDialog.formatDateTime(SystemClock2.getCurrentTime()));
                dialog.updateTimeLeft(dialog.formState.resolveTarget());
                dialog.currentTimeView.postDelayed(this, 1000L);
                return;
            }
            case 13: {
                // Asks for the lock password; LockscreenActivity.onActivityResult handles request 1.
                LockscreenActivity activity = (LockscreenActivity) this.target;
                Intent intent = new Intent(activity, PasswordActivity.class);
                intent.putExtra("message", R.string.lbl_lockPassword);
                intent.putExtra("pwcompare", SettingKey.LOCK_PASSWORD.getString());
                intent.putExtra("payloadLong", User.currentUser().id);
                activity.startActivityForResult(intent, 1);
                return;
            }
            case 17: {
                // Opens the plugin's web view in a dialog of the requested size.
                PluginApiDialog api = (PluginApiDialog) this.target;
                PluginHost dialog = new PluginHost(api.getPluginRuntime().webView.getContext());
                LinearLayout rootChild = new LinearLayout(dialog.getContext());
                android.view.View webView = api.getPluginRuntime().webView;
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                rootChild.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                dialog.setContentView(rootChild, new ViewGroup.LayoutParams(
                        PluginApiDialog.getWebViewDialogWidth(api), PluginApiDialog.getWebViewDialogHeight(api)));
                PluginApiDialog.setWebViewDialog(api, dialog);
                PluginApiDialog.setWebViewDialogRootChild(api, rootChild);
                dialog.show();
                return;
            }
            case 19: {
                // Status 0 from the key reader: the key was taken away.
                TorratecPollThread pollThread = (TorratecPollThread) this.target;
                TorratecDriverNativeCHD6800.getCallbackListener(pollThread.driver).onCancel2();
                return;
            }
            case 21:
                // Shows the sync state again while a sync is running.
                ((ActionDispatcher) this.target).onSyncEvent(5);
                return;
            case 22:
                ((LicenseActivity) this.target).refreshLicenseViews();
                return;
            case 23: {
                SettingsActivity activity = (SettingsActivity) this.target;
                activity.updateServicesWarning();
                activity.handler.postDelayed(this, 1000);
                return;
            }
            case 26: {
                // After the service came back: open, claim and enable the device again as it was.
                BaseJposControl control = (BaseJposControl) this.target;
                boolean claimed = control.claimed;
                int dataIndex = control.dataIndex;
                boolean enabled = control.enabled;
                try {
                    control.open(control.deviceName);
                    if (claimed) {
                        control.setOption(dataIndex);
                    }
                    if (enabled) {
                        control.enable();
                    }
                    control.recovering = false;
                } catch (JposException e) {
                    Log.e("BaseJposControl", "recover failed", e);
                }
                return;
            }
            default:
                throw new IllegalStateException("No task of kind " + this.kind);
        }
    }
}
