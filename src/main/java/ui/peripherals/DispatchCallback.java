/*
 * Routes callbacks from many screens through one listener object that implements about ten
 * callback interfaces. The constructor stores an integer kind and a target object. Each callback
 * method switches on kind, casts target to the screen, fragment, dialog or manager that kind
 * belongs to, and then reads or writes that object's fields and calls its methods. A few methods
 * ignore kind and always cast target to one type. Neither field changes after construction, so
 * each instance serves exactly one pairing of kind and target for its whole life.
 */
package ui.peripherals;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import accounting.AccountingRule;
import app.accounting.rules.AccountingRuleListAdapter;
import app.accounting.rules.AccountingRulesFragment;
import app.imagepicker.ButtonListAdapter;
import app.settings4.BasicSettingsMoneyFragment;
import app.settings4.BasicSettingsOrdersFragment;
import app.settings4.CompanyDataDialog;
import app.settings4.ReceiptSettingsFragment;
import app.daldafen.DaldaFenPrerequisitesLockingFragment;
import app.daldafen.OpenReceiptsAction;
import app.daldafen.OpenReceiptsPrereqFragment;
import app.colorpicker.ColorPickerCallback;
import app.notification.OnSpinnerItemListener;
import app.notification.ThemedActivity;
import androidx.fragment.app.FragmentActivity;
import app.receipt.position.ConfirmationListener;
import app.helper.DbUtility;
import app.customer.CustomerGroup;
import app.async.DateIntervalEnum;
import datetime.DateUtils;
import app.cashbox.dialog.ConfigurableDialog;
import app.dispatch2.MultiListener;
import app.ui.helpers.AppUtils;
import inputcontent.InputContentInfoWrapper;
import app.log.AppLogger;
import app.log.IdCallback;
import app.network.ResponseListener;
import app.products.view.PriceLevelRuleAdapter;
import app.product.ProductGroup;
import app.product.ProductPricingRule;
import app.product.ProductVariant;
import app.scale.ScaleDriverProxy;
import app.scale.ScaleServiceHolder;
import app.ui.payment.ValueSelectedListener;
import app.services.account.ServiceAccountFragment;
import app.services.account.ServiceDeviceListFragment;
import app.services.account.ServicesSyncFragment;
import app.settings3.SettingKey;
import app.softwareupdate.SoftwareUpdateListener;
import app.softwareupdate.SoftwareUpdateManager;
import app.sync.SyncListener;
import enums.BarcodeTypes;
import app.model.tse.ItemIdListener;
import app.model.tse.LinkCallback;
import app.model.tse.UIUtility;
import app.model.tse.ValueChangeListener;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import viewcompat.ContentInfoBuilder;
import viewcompat.ContentInfoBuilderApi31;
import viewcompat.ContentInfoBuilderLegacy;
import viewcompat.ContentReceiver;
import widget.ContentEditText;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptDriverInternalArchive;
import com.brideto.cashbox.view.basicsettings.CreditsActivity;
import com.brideto.cashbox.view.closingruns.DaldaFenOverviewActivity;
import com.brideto.cashbox.view.coupons.CouponSettingsActivity;
import com.brideto.cashbox.view.customergroups.CustomerGroupsActivity;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.brideto.cashbox.view.products.ProductPriceLevelRuleEditActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.settings.DemoDataImportActivity;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The caller picks a kind and passes a target of the type that kind's branch expects. The
 * interface method being called, together with kind, decides which branch runs.
 */
public final class DispatchCallback implements LinkCallback, OnSpinnerItemListener, ColorPickerCallback, ItemIdListener, ResponseListener, ValueSelectedListener, IdCallback, SyncListener, ConfirmationListener, ValueChangeListener {
    /**
     * Branch selector compared in the switch statements: 0, 1, 2, 3, 4, 5, 6, 10, 11, 12, 13, 14
     * and 16 have their own cases. In each method any unmatched value falls to that method's
     * default branch, so a kind only makes sense with the callbacks whose switch names it.
     */
    public final int kind;
    /**
     * Object the selected branch casts and acts on; if its runtime type does not match what the
     * branch expects, the cast throws ClassCastException.
     */
    public final Object target;

    public DispatchCallback(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Converts content committed by an input method into a ContentInfo and hands it to the edit
     * text's receiver. The target must be a ContentEditText, and the listener argument's target
     * must be an InputContentInfoWrapper. The method returns true only when the receiver consumes
     * everything.
     */
    public boolean commitContent(MultiListener inputContentInfoCompat, int i, Bundle bundle) {
        ContentEditText editText = (ContentEditText) this.target;
        int sdkInt = Build.VERSION.SDK_INT;
        // On API level 25 or higher, with bit 0 of the flags set, read permission is requested
        // before anything is built. If that request throws, the failure is logged and false is
        // returned, so no content is inserted.
        if (sdkInt >= 25 && (i & 1) != 0) {
            try {
                ((InputContentInfoWrapper) inputContentInfoCompat.target).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((InputContentInfoWrapper) inputContentInfoCompat.target).getInputContentInfo();
            // A copy is taken instead of writing into the caller's Bundle. With a null bundle the
            // result is a fresh Bundle holding only the input content info entry.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            // Stores the platform content info under the androidx key so a receiver can read it
            // from the extras.
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        InputContentInfoWrapper contentInfo = (InputContentInfoWrapper) inputContentInfoCompat.target;
        // One clip item carries the content URI, labelled with the wrapper's description.
        ClipData clipData = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        ContentInfoBuilder builder;
        // API level 31 and above uses the platform-backed builder. Older levels fill the legacy
        // builder's clip and source fields directly. Both get source 2 so the rest of the code
        // treats them alike.
        if (sdkInt >= 31) {
            builder = new ContentInfoBuilderApi31(clipData, 2);
        } else {
            ContentInfoBuilderLegacy legacyBuilder = new ContentInfoBuilderLegacy();
            builder = legacyBuilder;
            legacyBuilder.clip = clipData;
            legacyBuilder.source = 2;
        }
        builder.setLinkUri(contentInfo.getLinkUri());
        // The bundle can still be null here when the permission branch was skipped, so the extras
        // may be null.
        builder.setExtras(bundle);
        // receiveContent returns whatever was not consumed. A null remainder means all content was
        // taken, giving true.
        return ContentReceiver.receiveContent(editText, builder.build()) == null;
    }

    @Override
    public void onColorChanged() {
        // Every branch first clears the panel's editing flag, then stores the picked color
        // formatted as a string.
        switch (kind) {
            case 2:
                {
                    ProductGroupsActivity activity = (ProductGroupsActivity) this.target;
                    ProductGroup group = activity.currentGroup;
                    ColorPickerPanelView colorView = activity.colorView;
                    colorView.editing = false;
                    group.setBgColor(ColorPickerPanelView.formatColor(colorView.color));
                    ProductGroup currentGroup = activity.currentGroup;
                    // The text color is computed from the background color just stored. That is
                    // why setBgColor has to run before this line.
                    currentGroup.setTextColor(ColorPickerPanelView.formatColor(UIUtility.getTextColorForBackground(currentGroup.getBgColor())));
                    break;
                }
            case 4:
                {
                    ConfigurableDialog dialog = (ConfigurableDialog) this.target;
                    ProductVariant item = (ProductVariant) dialog.item;
                    ColorPickerPanelView colorView = (ColorPickerPanelView) dialog.colorOrOk;
                    colorView.editing = false;
                    item.setColor(ColorPickerPanelView.formatColor(colorView.color));
                    // A variant whose position is -1 is only recolored itself. Otherwise every
                    // variant in the dialog's secondary list at the same position gets the same
                    // color. For example, an item at position 2 recolors each list entry whose
                    // position is 2.
                    if (((ProductVariant) dialog.item).position != -1L) {
                        for (ProductVariant productVariant : (List<ProductVariant>) dialog.secondary) {
                            int position = productVariant.position;
                            ProductVariant current = (ProductVariant) dialog.item;
                            if (position == current.position) {
                                productVariant.setColor(current.getColor());
                            }
                        }
                    }
                    break;
                }
            default:
                {
                    // Any kind other than 2 and 4 lands here, so the target must be a
                    // CustomerGroupsActivity.
                    CustomerGroupsActivity activity = (CustomerGroupsActivity) this.target;
                    CustomerGroup group = activity.currentCustomerGroup;
                    ColorPickerPanelView colorView = activity.colorView;
                    colorView.editing = false;
                    group.setBgColor(ColorPickerPanelView.formatColor(colorView.color));
                    CustomerGroup currentGroup = activity.currentCustomerGroup;
                    // Unlike the product group branch, the customer group's background is read
                    // through getBgColorValue before the text color is derived.
                    currentGroup.setTextColor(ColorPickerPanelView.formatColor(UIUtility.getTextColorForBackground(currentGroup.getBgColorValue())));
                    break;
                }
        }
    }

    @Override
    public void onUserConfirmation(String str, boolean z) {
        // Ignores kind; the target is always an OpenReceiptsPrereqFragment. On confirmation the
        // other two toggles are cleared and cancel is checked before the CANCEL result is returned
        // along with the passed string. On refusal only the cancel toggle is unchecked.
        if (z) {
            ((OpenReceiptsPrereqFragment) this.target).cancelAndReopenToggle.setChecked(false);
            ((OpenReceiptsPrereqFragment) this.target).setCashPaidToggle.setChecked(false);
            ((OpenReceiptsPrereqFragment) this.target).cancelToggle.setChecked(true);
            ((OpenReceiptsPrereqFragment) this.target).returnResult(OpenReceiptsAction.CANCEL, str);
            return;
        }
        ((OpenReceiptsPrereqFragment) this.target).cancelToggle.setChecked(false);
    }

    @Override
    public void onItemId(int i, long j) {
        // Both branches toggle selection by list index i. Tapping the row that is already selected
        // clears the selection, and tapping any other row selects it.
        switch (kind) {
            case 3:
                {
                    PriceLevelRuleAdapter productPriceLevelRuleAdapter = (PriceLevelRuleAdapter) ((ProductPriceLevelRuleEditActivity) this.target).ruleListView.getAdapter();
                    ProductPricingRule productPricingRule = (ProductPricingRule) productPriceLevelRuleAdapter.items.get(i);
                    // The comparison uses reference identity, so only the same rule object counts
                    // as already selected.
                    if (productPriceLevelRuleAdapter.selectedRule == productPricingRule) {
                        productPriceLevelRuleAdapter.setSelectedRule(null);
                    } else {
                        productPriceLevelRuleAdapter.setSelectedRule(productPricingRule);
                    }
                    break;
                }
            default:
                {
                    ListAdapter adapter = ((AccountingRulesFragment) this.target).ruleListView.getAdapter();
                    // Nothing happens unless the list's adapter is an AccountingRuleListAdapter.
                    if (adapter instanceof AccountingRuleListAdapter) {
                        AccountingRuleListAdapter accountingRuleListAdapter = (AccountingRuleListAdapter) adapter;
                        AccountingRule accountingRule = (AccountingRule) accountingRuleListAdapter.rules.get(i);
                        if (accountingRuleListAdapter.selectedRule == accountingRule) {
                            accountingRuleListAdapter.selectedRule = null;
                            // The field is assigned directly, so notifyDataSetChanged is needed to
                            // redraw the highlight.
                            accountingRuleListAdapter.notifyDataSetChanged();
                        } else {
                            accountingRuleListAdapter.selectedRule = accountingRule;
                            accountingRuleListAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
        }
    }

    @Override
    public void onValueChanged(View view, double d) {
        CouponSettingsActivity activity = (CouponSettingsActivity) this.target;
        int defaultCode = CouponSettingsActivity.DEFAULT_CODE;
        activity.updateValidityLabels();
    }

    @Override
    public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int i, long j) {
        // Here i is the selected spinner position, and j is not used by any branch.
        switch (kind) {
            case 1:
                {
                    Fragment fragment = (ScalePeripheralFragment) this.target;
                    ScaleDriverProxy scaleDriverProxy = ScaleServiceHolder.INSTANCE;
                    // getAndSet(null) takes the cached driver out atomically, so it is shut down
                    // once and no later caller receives the old driver.
                    DeviceDriver deviceDriver = (DeviceDriver) scaleDriverProxy.cachedDriver.getAndSet(null);
                    if (deviceDriver != null) {
                        deviceDriver.shutdown();
                    }
                    // The selected position itself is stored as the display mode, then the proxy
                    // is initialized again with the new setting.
                    SettingKey.SCALE_DISPLAY_MODE.setValue(i);
                    scaleDriverProxy.init(fragment.requireContext());
                    Intent intent = new Intent("com.brideto.THEME_CHANGED_BROADCAST");
                    // Limiting the broadcast to this app's package keeps other apps from receiving
                    // it.
                    intent.setPackage(fragment.requireContext().getPackageName());
                    fragment.requireContext().sendBroadcast(intent);
                    break;
                }
            case 11:
                {
                    ServicesSyncFragment servicesSyncFragment = (ServicesSyncFragment) this.target;
                    // Settings are applied before the controls are refreshed, so the controls show
                    // the newly applied values.
                    servicesSyncFragment.applySettings();
                    servicesSyncFragment.refreshControls();
                    break;
                }
            case 12:
                {
                    CompanyDataDialog companyDataDialog = (CompanyDataDialog) this.target;
                    Activity ownerActivity2 = companyDataDialog.getOwnerActivity2();
                    // Saving only happens when the owner activity is a ThemedActivity that is at
                    // least RESUMED. Selection events at other times are ignored. Saving first and
                    // then refreshing reloads the fields from the stored data.
                    if (ownerActivity2 instanceof ThemedActivity && ((ThemedActivity) ownerActivity2).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        companyDataDialog.saveCompanyData();
                        companyDataDialog.refreshFields();
                    }
                    break;
                }
            case 14:
                {
                    BasicSettingsMoneyFragment moneyFragment = (BasicSettingsMoneyFragment) this.target;
                    FragmentActivity activity = moneyFragment.e();
                    // Same resumed-state gate as the company data dialog: the fragment's activity
                    // must be a resumed ThemedActivity before saving and reloading.
                    if (activity instanceof ThemedActivity && ((ThemedActivity) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        moneyFragment.saveSettings();
                        moneyFragment.loadSettings();
                    }
                    break;
                }
            case 16:
                {
                    ReceiptSettingsFragment receiptSettingsFragment = (ReceiptSettingsFragment) this.target;
                    FragmentActivity activity = receiptSettingsFragment.e();
                    // Same gate and save-then-load order, applied to the receipt settings.
                    if (activity instanceof ThemedActivity && ((ThemedActivity) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        receiptSettingsFragment.saveSettings();
                        receiptSettingsFragment.loadSettings();
                    }
                    break;
                }
            default:
                {
                    DemoDataImportActivity activity = (DemoDataImportActivity) this.target;
                    // Position 4 shows the password prompt. Any other position shows the general
                    // prompt, with $1 replaced by the upper-cased import label.
                    if (i == 4) {
                        activity.confirmationEditText.setVisibility(0);
                        activity.confirmationTextView.setVisibility(0);
                        activity.confirmationTextView.setText(activity.getString(R.string.txt_confirmationTextPassword));
                    } else {
                        activity.confirmationEditText.setVisibility(0);
                        activity.confirmationTextView.setVisibility(0);
                        activity.confirmationTextView.setText(activity.getString(R.string.txt_confirmationTextGeneral).replace("$1", activity.getString(R.string.lbl_importDemo).toUpperCase()));
                    }
                    break;
                }
        }
    }

    @Override
    public void onLinkClicked(String str) {
        // The clicked link's string is only checked by kind 13 and the default branch. Kind 0
        // reacts to any link.
        switch (kind) {
            case 0:
                {
                    Fragment fragment = (CustomerDisplayFragment) this.target;
                    try {
                        // Launches the text-to-speech settings screen through the context returned
                        // by DbUtility, not the fragment's context. Any exception, such as no
                        // activity handling the action, is shown as a toast with the exception
                        // class and message.
                        Intent intent = new Intent();
                        intent.setAction("com.android.settings.TTS_SETTINGS");
                        intent.setFlags(268435456);
                        DbUtility.requireContext().startActivity(intent);
                    } catch (Exception e) {
                        AppUtils.showToast(fragment.requireContext(), String.valueOf(e.getClass()) + " " + e.getMessage());
                    }
                    break;
                }
            case 13:
                {
                    View view = (View) this.target;
                    // Only the "openAppInfo" link opens the credits screen; other strings are
                    // ignored.
                    if ("openAppInfo".equals(str)) {
                        view.getContext().startActivity(new Intent(view.getContext(), CreditsActivity.class));
                    }
                    break;
                }
            default:
                {
                    Fragment basicSettingsOrdersFragment = (BasicSettingsOrdersFragment) this.target;
                    if ("activateSyncModeReceiptLocking".equals(str)) {
                        // Without the allowed basic-settings permission, nothing is written and a
                        // toast names the missing permission.
                        if (!User.currentUser().hasPermission(PermissionKey.BASICSETTINGS, PermissionAction.ALLOWED)) {
                            AppUtils.showToast(basicSettingsOrdersFragment.requireContext(), basicSettingsOrdersFragment.getString(R.string.lbl_noPermissionFor).replace("$1", basicSettingsOrdersFragment.getString(R.string.lbl_basicSettings)));
                        } else {
                            // Writes the sync mode and per-entity sync directions. Every direction
                            // gets 3 except protocol, which gets 2. The grant-lock entity list is
                            // set to a fixed value, and a short toast confirms.
                            SettingKey.SERVICE_SYNC_MODE.setValue(30);
                            SettingKey.SERVICE_SYNC_DIR_PRODUCTS.setValue(3L);
                            SettingKey.SERVICE_SYNC_DIR_CUSTOMERS.setValue(3L);
                            SettingKey.SERVICE_SYNC_DIR_USERS.setValue(3L);
                            SettingKey.SERVICE_SYNC_DIR_RECEIPTS.setValue(3L);
                            SettingKey.SERVICE_SYNC_DIR_PROTOCOL.setValue(2L);
                            SettingKey.SERVICE_SYNC_DIR_ADDITIONAL.setValue(3L);
                            SettingKey.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.setText("101;110", true);
                            AppUtils.showToastWithDuration(basicSettingsOrdersFragment.requireContext(), R.string.lbl_enabled, 900);
                        }
                    }
                    break;
                }
        }
    }

    @Override
    public void onRemoved(String str) {
        // Delegates to the archive's static helper with the target archive and the removed string.
        DigitalReceiptDriverInternalArchive.invokeClearFailedReceipts((DigitalReceiptDriverInternalArchive) this.target, str);
    }

    @Override
    public void onResponse(int i, String str, String str2) {
        // For both branches, i is the HTTP status, str is status text and str2 is the response
        // body.
        switch (kind) {
            case 5:
                {
                    SoftwareUpdateManager softwareUpdateManager = (SoftwareUpdateManager) this.target;
                    String empty = "";
                    // A non-200 status only logs the code and text. The manager's fields keep
                    // their previous values.
                    if (i != 200) {
                        AppLogger.logTagged("Speedy", "SoftwareUpdateManager.checkForNewVersions: failed with http error " + i + " " + str);
                    } else {
                        try {
                            JSONObject response = new JSONObject(str2);
                            // Field names do not match the JSON keys. availableVersionName goes to
                            // appName, availableVersionCode to priority, isUpdateAvailable to
                            // hasDeadline, isUpdateRecommended to hasExtra and isUpdateImportant
                            // to important. Missing keys yield "", 0 or false.
                            softwareUpdateManager.appName = AppUtils.getStringOrDefault(response, "availableVersionName", "");
                            softwareUpdateManager.priority = response.optInt("availableVersionCode", 0);
                            softwareUpdateManager.hasDeadline = response.optBoolean("isUpdateAvailable", false);
                            softwareUpdateManager.hasExtra = response.optBoolean("isUpdateRecommended", false);
                            softwareUpdateManager.important = response.optBoolean("isUpdateImportant", false);
                            // A missing updateDeadline key is passed on as null to the parser.
                            softwareUpdateManager.deadline = DateUtils.parse(AppUtils.getStringOrDefault(response, "updateDeadline", null), DateUtils.SERVER_FORMAT, true);
                            softwareUpdateManager.extraNote = AppUtils.getStringOrDefault(response, "updateMessage", "");
                            // The "available" log line is chosen by hasDeadline, which holds
                            // isUpdateAvailable.
                            if (softwareUpdateManager.hasDeadline) {
                                AppLogger.logTagged("Speedy", new StringBuilder("SoftwareUpdateManager.checkForNewVersions: new version ")
                                        .append(softwareUpdateManager.appName).append(" (").append(softwareUpdateManager.priority).append(") available for download!")
                                        .append(softwareUpdateManager.hasExtra ? " Update is recommended!" : "")
                                        .append(softwareUpdateManager.important ? " Update is important!" : empty).append(" Deadline: ")
                                        .append(DateUtils.format(softwareUpdateManager.deadline, DateUtils.DISPLAY_FORMAT, false)).toString());
                            } else {
                                AppLogger.logTagged("Speedy", "SoftwareUpdateManager.checkForNewVersions: no new versions found. We are up-to-date");
                            }
                        } catch (Exception e) {
                            AppLogger.logTagged("Speedy", "SoftwareUpdateManager.checkForNewVersions: parsing response failed with exception " + e.getClass().toString() + " " + e.getMessage());
                        }
                    }
                    // The listener is notified after every outcome, whether success, HTTP error or
                    // parse failure, as long as one is set.
                    SoftwareUpdateListener listener = softwareUpdateManager.listener;
                    if (listener != null) {
                        listener.onUpdateFinished();
                    }
                    break;
                }
            default:
                {
                    ServiceDeviceListFragment serviceDeviceListFragment = (ServiceDeviceListFragment) this.target;
                    // Nothing is shown unless m() is true and e() is non-null.
                    if (serviceDeviceListFragment.m() && serviceDeviceListFragment.e() != null) {
                        if (i == 200) {
                            serviceDeviceListFragment.accountInfoView.setVisibility(8);
                            try {
                                // A missing deviceList key or a non-object body throws
                                // JSONException, which is caught below and shown in the info view.
                                JSONArray jSONArray = new JSONObject(str2).getJSONArray("deviceList");
                                ListView deviceListView = serviceDeviceListFragment.deviceListView;
                                FragmentActivity activity = serviceDeviceListFragment.e();
                                ButtonListAdapter buttonListAdapter = new ButtonListAdapter();
                                buttonListAdapter.host = activity;
                                buttonListAdapter.selected = LayoutInflater.from(activity);
                                buttonListAdapter.devices = jSONArray;
                                deviceListView.setAdapter(buttonListAdapter);
                                // Device descriptions are joined with newlines and stored as the
                                // name list. For example, devices described "A" and "B" give
                                // "A\nB". A device without a Description contributes an empty
                                // string.
                                StringBuilder sb = new StringBuilder();
                                for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                                    if (sb.length() > 0) {
                                        sb.append("\n");
                                    }
                                    sb.append(AppUtils.getStringOrDefault(jSONArray.getJSONObject(i2), "Description", ""));
                                }
                                SettingKey.CASHBOX_NAME_LIST.setText(sb.toString(), true);
                            } catch (JSONException e) {
                                serviceDeviceListFragment.accountInfoView.setText(e.getClass() + ": " + e.getMessage());
                                serviceDeviceListFragment.accountInfoView.setVisibility(0);
                            }
                        } else {
                            // Any status other than 200 shows a warning icon with the status code
                            // and text in orange.
                            serviceDeviceListFragment.accountInfoView.setCompoundDrawablesWithIntrinsicBounds(UIUtility.getDrawableSafe(serviceDeviceListFragment.H(), R.drawable.warning), null, null, null);
                            serviceDeviceListFragment.accountInfoView.setText(i + " " + str);
                            serviceDeviceListFragment.accountInfoView.setTextColor(UIUtility.getColorSafe(serviceDeviceListFragment.H(), R.color.speedy_primary_orange));
                            serviceDeviceListFragment.accountInfoView.setVisibility(0);
                        }
                    }
                    break;
                }
        }
    }

    @Override
    public void onSelected(DateIntervalEnum viewDateIntervalEnum) {
        // Kind 6 stores the chosen interval before reloading. Every other kind ignores the
        // argument and just reloads the overview.
        switch (kind) {
            case 6:
                {
                    ProtocolActivity activity = (ProtocolActivity) this.target;
                    activity.dateInterval = viewDateIntervalEnum;
                    activity.loadProtocol();
                    break;
                }
            default:
                {
                    DaldaFenOverviewActivity activity = (DaldaFenOverviewActivity) this.target;
                    int defaultCode = DaldaFenOverviewActivity.DEFAULT_CODE;
                    activity.loadOverview();
                    break;
                }
        }
    }

    @Override
    public void onSyncEvent(int i) {
        // Kind 10 maps the event through BarcodeTypes.ordinalOf and refreshes server info for
        // mapped values 5 or 6. The default branch compares the raw event to 6 instead.
        switch (kind) {
            case 10:
                {
                    ServiceAccountFragment serviceAccountFragment = (ServiceAccountFragment) this.target;
                    int state = BarcodeTypes.ordinalOf(i);
                    if (state == 5 || state == 6) {
                        serviceAccountFragment.updateServerInfo();
                    }
                    break;
                }
            default:
                {
                    if (i == 6) {
                        ((DaldaFenPrerequisitesLockingFragment) this.target).loadLockingReceipts();
                    }
                    break;
                }
        }
    }
}
