/*
 * Binds a settings screen's switches, spinners and text fields to stored SettingKey values. Stored
 * values are loaded into the widgets, and only the widgets the user changed are written back. t
 * inflates the layout and caches every widget in a public field, C builds the spinner adapters and
 * attaches listeners, y runs loadSettings, x runs saveSettings, and u drops the cached references.
 * loadSettings and saveSettings depend on the fields from t and the adapters from C, so they can
 * only run after both and before u. The chart code array from
 * BarcodeTypes.getAccountingSystemCodes(3) is the shared mapping between accounting spinner
 * positions and stored chart names.
 */
package app.settings4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.b0_2;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import app.daldafen.OpenReceiptsAction;
import app.daldafen.PaymentStrategy;
import app.attachment.ValueToIntFunction;
import app.settings3.AndroidVersion;
import app.settings3.Conversions;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.group.FilterPredicate;
import app.model.tse.UIUtility;
import app.notification.IconTextAdapter;
import app.ui.usergroups.ToggleCheckedListener;
import enums.BarcodeTypes;
import text.util.StringUtils;

import java.util.stream.Collectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Holds widget references and the live payment strategy between the inflate call and the teardown
 * call. Every widget field is null before t runs and again after u.
 */
public class DaldaFenSettingsFragment extends b0_2 {
    /**
     * Heading over the show-step switches below. loadSettings hides it and reveals it together
     * with them, depending on the license.
     */
    public View stepsTitleView;
    /**
     * Each show switch maps one-to-one to a DALDAFEN_SHOW_* boolean key and is written back only
     * when its dirty flag is set.
     */
    public SwitchWithLabel showOpenReceiptsSwitch;
    public SwitchWithLabel showPreviewSwitch;
    public SwitchWithLabel showCashCountSwitch;
    public SwitchWithLabel showPaymentSwitch;
    public SwitchWithLabel showMemoSwitch;
    public SwitchWithLabel showFinalCheckSwitch;
    public View miscTitleView;
    /**
     * Rows follow the order of openReceiptsActions, and loadSettings selects a row by that list's
     * index.
     */
    public SpinnerWithLabel openReceiptsActionSpinner;
    /**
     * Made visible only when the stored default open-receipts action equals CANCEL's name and the
     * license shows the step section.
     */
    public EditTextWithLabel cancelReasonEditText;
    /**
     * Rows are app.settings4.PaymentStrategy entries from PaymentStrategyAdapter, and the selected
     * entry's strategyKey is what gets stored.
     */
    public SpinnerWithLabel paymentStrategySpinner;
    /**
     * Hosts the editor view built by the current paymentStrategy. loadSettings empties and refills
     * it only when the strategy changes.
     */
    public FrameLayout paymentStrategyContainer;
    public EditTextWithLabel memoEditText;
    /**
     * Positions index into BarcodeTypes.getAccountingSystemCodes(3), so every place that turns a
     * position into a chart code must use that same array.
     */
    public SpinnerWithLabel accountingSystemSpinner;
    /**
     * Its visibility is decided by updateAccountingEditVisibility and is not touched by the
     * license block in loadSettings.
     */
    public ButtonWithScaledImage accountingSystemEditButton;
    public EditTextWithLabel emailAddressEditText;
    /**
     * Its icon reflects DALDAFEN_SEND_FILETYPE: the Excel drawable for "EXCEL" and the CSV
     * drawable for any other value.
     */
    public ButtonWithScaledImage emailFileTypeButton;
    public SwitchWithLabel autoSendSwitch;
    public View printTitleView;
    /**
     * The seventeen print switches together make up one DALDAFEN_PRINTMODE string, so a change to
     * any one of them rewrites the whole string on save.
     */
    public SwitchWithLabel printProductGroupsSwitch;
    public SwitchWithLabel printProductsSwitch;
    public SwitchWithLabel printCustomerGroupsSwitch;
    public SwitchWithLabel printCustomersSwitch;
    public SwitchWithLabel printUsersSwitch;
    public SwitchWithLabel printCancelationsSwitch;
    public SwitchWithLabel printPaymentsSwitch;
    public SwitchWithLabel printMoneyCountSwitch;
    public SwitchWithLabel printCouponsSwitch;
    public SwitchWithLabel printCustomerCreditsSwitch;
    public SwitchWithLabel printAverageTurnoverSwitch;
    public SwitchWithLabel printPaymentMethodsAndTaxSwitch;
    public SwitchWithLabel printEndOfDaySwitch;
    public SwitchWithLabel printTurnoverPerHourSwitch;
    public SwitchWithLabel printPriceLevelsSwitch;
    public SwitchWithLabel printManualPriceSwitch;
    public SwitchWithLabel printDiscountsSwitch;

    /**
     * Filtered OpenReceiptsAction values in spinner row order, built in C. loadSettings calls
     * indexOf on this list to pick the selected row.
     */
    public List<OpenReceiptsAction> openReceiptsActions;
    /**
     * This is the imported app.daldafen type, not the app.settings4 type held by the adapter. Its
     * view lives in paymentStrategyContainer and its getHint() value is saved. It is null until
     * loadSettings creates one and is set back to null by u.
     */
    public PaymentStrategy paymentStrategy = null;


    /**
     * Inflates the screen layout and stores each child widget in its field. The root is returned
     * to the caller and later calls reach the widgets only through these fields.
     */
    @Override
    public final View t(LayoutInflater inflater, ViewGroup container) {
        // The false argument leaves the inflated root unattached to container; the caller receives
        // it through the return value.
        View v = inflater.inflate(R.layout.fragment_basicsettings_daldafen, container, false);

        stepsTitleView = v.findViewById(R.id.daldaFenStepsTitleTextView);
        showOpenReceiptsSwitch = v.findViewById(R.id.daldaFenShowOpenReceiptsSwitch);
        showPreviewSwitch = v.findViewById(R.id.daldaFenShowPreviewSwitch);
        showCashCountSwitch = v.findViewById(R.id.daldaFenShowCashCountSwitch);
        showPaymentSwitch = v.findViewById(R.id.daldaFenShowPaymentSwitch);
        showMemoSwitch = v.findViewById(R.id.daldaFenShowMemoSwitch);
        showFinalCheckSwitch = v.findViewById(R.id.daldaFenShowFinalCheckSwitch);

        miscTitleView = v.findViewById(R.id.daldaFenMiscTitleTextView);
        openReceiptsActionSpinner = v.findViewById(R.id.daldaFenDefaultOpenReceiptsActionSpinner);
        cancelReasonEditText = v.findViewById(R.id.daldaFenDefaultCancelReceiptsReasonEditText);
        paymentStrategySpinner = v.findViewById(R.id.daldaFenPaymentStrategySpinner);
        paymentStrategyContainer = v.findViewById(R.id.daldaFenPaymentStrategyContainer);
        memoEditText = v.findViewById(R.id.daldaFenDefaultMemoEditText);

        accountingSystemSpinner = v.findViewById(R.id.accountingSystemSpinner);
        accountingSystemEditButton = v.findViewById(R.id.accountingSystemEditBtn);
        emailAddressEditText = v.findViewById(R.id.daldaFenEmailAddressEditText);
        emailFileTypeButton = v.findViewById(R.id.daldaFenEmailFileTypeBtn);
        autoSendSwitch = v.findViewById(R.id.enableDaldaFenAutoSendSwitch);

        printTitleView = v.findViewById(R.id.daldaFenPrintTitleTextView);
        printProductGroupsSwitch = v.findViewById(R.id.daldaFenPrintProductGroupsSwitch);
        printProductsSwitch = v.findViewById(R.id.daldaFenPrintProductsSwitch);
        printCustomerGroupsSwitch = v.findViewById(R.id.daldaFenPrintCustomerGroupsSwitch);
        printCustomersSwitch = v.findViewById(R.id.daldaFenPrintCustomersSwitch);
        printUsersSwitch = v.findViewById(R.id.daldaFenPrintUsersSwitch);
        printCancelationsSwitch = v.findViewById(R.id.daldaFenPrintCancelationsSwitch);
        printPaymentsSwitch = v.findViewById(R.id.daldaFenPrintPaymentsSwitch);
        printMoneyCountSwitch = v.findViewById(R.id.daldaFenPrintMoneyCountSwitch);
        printCouponsSwitch = v.findViewById(R.id.daldaFenPrintCoupons);
        printCustomerCreditsSwitch = v.findViewById(R.id.daldaFenPrintCustomerCredits);
        printAverageTurnoverSwitch = v.findViewById(R.id.daldaFenPrintAverageTurnover);
        printPaymentMethodsAndTaxSwitch = v.findViewById(R.id.daldaFenPrintPaymentMethodsAndTax);
        printEndOfDaySwitch = v.findViewById(R.id.daldaFenPrintEndOfDay);
        printTurnoverPerHourSwitch = v.findViewById(R.id.daldaFenPrintTurnoverPerHour);
        printPriceLevelsSwitch = v.findViewById(R.id.daldaFenPrintPriceLevels);
        printManualPriceSwitch = v.findViewById(R.id.daldaFenPrintManualPrice);
        printDiscountsSwitch = v.findViewById(R.id.daldaFenPrintDiscounts);

        return v;
    }


    /**
     * Clears every widget field and the payment strategy so no view reference outlives the layout.
     * After this, loadSettings and saveSettings must not run until t has bound the fields again.
     */
    @Override
    public final void u() {
        a0 = true;

        stepsTitleView = null;
        showOpenReceiptsSwitch = null;
        showPreviewSwitch = null;
        showCashCountSwitch = null;
        showPaymentSwitch = null;
        showMemoSwitch = null;
        showFinalCheckSwitch = null;

        miscTitleView = null;
        openReceiptsActionSpinner = null;
        cancelReasonEditText = null;
        paymentStrategySpinner = null;
        paymentStrategyContainer = null;
        memoEditText = null;

        accountingSystemSpinner = null;
        accountingSystemEditButton = null;
        emailAddressEditText = null;
        emailFileTypeButton = null;
        autoSendSwitch = null;

        printTitleView = null;
        printProductGroupsSwitch = null;
        printProductsSwitch = null;
        printCustomerGroupsSwitch = null;
        printCustomersSwitch = null;
        printUsersSwitch = null;
        printCancelationsSwitch = null;
        printPaymentsSwitch = null;
        printMoneyCountSwitch = null;
        printCouponsSwitch = null;
        printCustomerCreditsSwitch = null;
        printAverageTurnoverSwitch = null;
        printPaymentMethodsAndTaxSwitch = null;
        printEndOfDaySwitch = null;
        printTurnoverPerHourSwitch = null;
        printPriceLevelsSwitch = null;
        printManualPriceSwitch = null;
        printDiscountsSwitch = null;

        // With this cleared, the next loadSettings creates a fresh strategy and editor instead of
        // reusing one built for the old views.
        paymentStrategy = null;
    }

    /**
     * Overwrites each widget with its stored value. The one exception is the payment strategy
     * editor, which is kept when the stored strategy key still matches the current strategy's
     * name.
     */
    @Override
    public final void y() {
        a0 = true;
        loadSettings();
    }


    /**
     * Runs saveSettings, which writes only widgets whose change flags are set. It also writes the
     * payment strategy settings whenever a strategy exists.
     */
    @Override
    public final void x() {
        a0 = true;
        saveSettings();
    }


    /**
     * Builds the three spinner adapters and attaches the listeners. loadSettings casts
     * paymentStrategySpinner's adapter to PaymentStrategyAdapter and indexes openReceiptsActions,
     * so this setup must run before the first load.
     */
    @Override
    public final void C(View view, Bundle savedInstanceState) {

        showPaymentSwitch.setOnCheckedChangeListener(new ToggleCheckedListener(5, this));


        // *********************  Default Open Receipt Action ***************************************
        openReceiptsActions = (List<OpenReceiptsAction>) Arrays
            .stream(OpenReceiptsAction.values())
            .filter(new FilterPredicate(19)).collect(Collectors.toList());

        // Produces one int per action in list order, so adapter row i corresponds to
        // openReceiptsActions.get(i). Keep the two in step if the filter changes.
        int[] value2TextOpenReceiptsActions = openReceiptsActions.stream().mapToInt(new ValueToIntFunction(1)).toArray();
        IconTextAdapter openReceiptsActionsAdapter = new IconTextAdapter(H(), value2TextOpenReceiptsActions);
        openReceiptsActionSpinner.setAdapter(openReceiptsActionsAdapter);

        // Each spinner gets its own SpinnerSelectListener bound to this fragment, with index 0
        // here, 1 for the payment spinner and 2 for the accounting spinner.
        openReceiptsActionSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this, 0));

        // Its entries are the app.settings4.PaymentStrategy rows that loadSettings later searches
        // by strategyKey.
        PaymentStrategyAdapter paymentStrategyAdapter = new PaymentStrategyAdapter(H());
        // paymentEnabled is taken from the stored DALDAFEN_SHOW_PAYMENT value at creation, not
        // from the switch state.
        paymentStrategyAdapter.forceInputStrikeDisabled = SettingKey.DALDAFEN_SHOW_PAYMENT.getBoolean();
        paymentStrategyAdapter.notifyDataSetChanged();
        paymentStrategySpinner.setAdapter(paymentStrategyAdapter);
        paymentStrategySpinner.setOnItemSelectedListener(new SpinnerSelectListener(this, 1));


        // ********************* Accounting System ***************************************
        String chartBaseName = j(R.string.lbl_accountingSystem);
        // saveSettings, loadSettings and updateAccountingEditVisibility pass the same argument 3.
        // Positions only line up if all four calls get the same array in the same order.
        int[] chartCodes = BarcodeTypes.getAccountingSystemCodes(3);
        List<String> chartNames = new ArrayList<>();
        for (int chartCode : chartCodes) {
            // Code 1 gets the switched-off label, and every other code gets the base label, a
            // space, then that chart's own label. The list therefore has one name per code, in
            // array order. For example, an array starting with 1 gives row 0 the switched-off
            // label and row 1 the base label plus the second chart's label.
            if (chartCode == 1) {
                chartNames.add(j(R.string.lbl_switchedOff));
            } else {
                chartNames.add(StringUtils.newBuilderWithSuffix(chartBaseName, " ")
                    .append(j(Conversions.labelResForChart(chartCode))).toString());
            }
        }
        IconTextAdapter accountingSystemAdapter = new IconTextAdapter(H(), chartNames);
        accountingSystemSpinner.setAdapter(accountingSystemAdapter);
        accountingSystemSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this, 2));
        // The edit button and the file-type button share AccountingClickListener with this
        // fragment, with index 0 and index 1 respectively.
        accountingSystemEditButton.setOnClickListener(new AccountingClickListener(this, 0));

        emailFileTypeButton.setOnClickListener(new AccountingClickListener(this, 1));
    }


    /**
     * Writes a setting only when its widget reports a user change through dirty, pendingUserEdit
     * or refreshNeeded, so untouched stored values stay as they are. It needs the fields from t
     * and the adapters from C. The print switches come last because their block can end the method
     * early.
     */
    public final void saveSettings() {
        if (showOpenReceiptsSwitch.dirty) {
            SettingKey.DALDAFEN_SHOW_OPEN_RECEIPTS.setBoolean(showOpenReceiptsSwitch.isChecked(true));
        }

        if (showPreviewSwitch.dirty) {
            SettingKey.DALDAFEN_SHOW_PREVIEW.setBoolean(showPreviewSwitch.isChecked(true));
        }

        if (showCashCountSwitch.dirty) {
            SettingKey.DALDAFEN_SHOW_CASH_COUNT.setBoolean(showCashCountSwitch.isChecked(true));
        }

        if (showPaymentSwitch.dirty) {
            SettingKey.DALDAFEN_SHOW_PAYMENT.setBoolean(showPaymentSwitch.isChecked(true));
        }

        if (showMemoSwitch.dirty) {
            SettingKey.DALDAFEN_SHOW_MEMO.setBoolean(showMemoSwitch.isChecked(true));
        }

        if (showFinalCheckSwitch.dirty) {
            SettingKey.DALDAFEN_SHOW_FINAL_CHECK.setBoolean(showFinalCheckSwitch.isChecked(true));
        }

        if (cancelReasonEditText.pendingUserEdit) {
            // A null text is stored as an empty string, so clearing the field saves "" instead of
            // throwing. The same applies to the memo and email fields below.
            SettingKey.DALDAFEN_DEFAULT_CANCEL_RECEIPTS_REASON.setString(Objects.requireNonNullElse(cancelReasonEditText.getTextSilently(true), "").toString(), true);
        }
        if (memoEditText.pendingUserEdit) {
            SettingKey.DALDAFEN_DEFAULT_MEMO.setString(Objects.requireNonNullElse(memoEditText.getTextSilently(true), "").toString(), true);
        }

        if (paymentStrategySpinner.refreshNeeded) {
            Object selectedItem = paymentStrategySpinner.findSelectedItem(true);
            // A selection that is not a app.settings4.PaymentStrategy leaves the stored strategy key
            // unchanged.
            if (selectedItem instanceof app.settings4.PaymentStrategy) {
                SettingKey.DALDAFEN_PAYMENT_STRATEGY.setString(((app.settings4.PaymentStrategy) selectedItem).strategyKey, true);
            }
        }

        // Unlike the other settings, this has no change check. Once a strategy exists, every save
        // writes its getHint() value.
        if (paymentStrategy != null) {
            SettingKey.DALDAFEN_PAYMENT_STRATEGY_SETTINGS.setString(paymentStrategy.getHint(), true);
        }
        // Turns the spinner position back into a chart code through the same array used in C, then
        // stores that code's name. For example, position 0 of an array starting with 1 stores the
        // name for code 1.
        if (accountingSystemSpinner.refreshNeeded) {
            int[] chartCodes = BarcodeTypes.getAccountingSystemCodes(3);
            int chart = chartCodes[accountingSystemSpinner.getSelectedItemPosition()];
            SettingKey.ACCOUNTING_SYSTEM.setString(Conversions.chartName(chart), true);
        }
        if (autoSendSwitch.dirty) {
            SettingKey.DALDAFEN_AUTO_SEND.setBoolean(autoSendSwitch.isChecked(true));
        }
        if (emailAddressEditText.pendingUserEdit) {
            SettingKey.DALDAFEN_SEND_EMAIL_ADDRESS.setString(Objects.requireNonNullElse(emailAddressEditText.getTextSilently(true), "").toString(), true);
        }

        // If no print switch changed, the method ends here and DALDAFEN_PRINTMODE keeps its stored
        // value. A single changed switch is enough to rebuild the whole string from all seventeen
        // switches.
        if (! printProductGroupsSwitch.dirty
            && ! printProductsSwitch.dirty
            && ! printCustomerGroupsSwitch.dirty
            && ! printCustomersSwitch.dirty
            && ! printUsersSwitch.dirty
            && ! printCancelationsSwitch.dirty
            && ! printPaymentsSwitch.dirty
            && ! printMoneyCountSwitch.dirty
            && ! printTurnoverPerHourSwitch.dirty
            && ! printPriceLevelsSwitch.dirty
            && ! printManualPriceSwitch.dirty
            && ! printDiscountsSwitch.dirty
            && ! printCouponsSwitch.dirty
            && ! printCustomerCreditsSwitch.dirty
            && ! printPaymentMethodsAndTaxSwitch.dirty
            && ! printEndOfDaySwitch.dirty
            && ! printAverageTurnoverSwitch.dirty)
        {
            return;
        }

        // Print mode is stored as a comma-separated list of the enabled report sections
        String s = "";
        // Tokens are appended in a fixed order, and loadSettings reads them back with contains(),
        // so only whether a token appears matters. Spellings must match loadSettings exactly; for
        // example, COUPON and CUSTOMERCREDIT are singular in both places.
        s = StringUtils.newBuilder(s).append((printProductGroupsSwitch.isChecked(true) ? "PRODUCTGROUPS" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printProductsSwitch.isChecked(true) ? "PRODUCTS" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printCustomerGroupsSwitch.isChecked(true) ? "CUSTOMERGROUPS" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printCustomersSwitch.isChecked(true) ? "CUSTOMERS" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printUsersSwitch.isChecked(true) ? "USERS" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printCancelationsSwitch.isChecked(true) ? "CANCELATIONS" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printPaymentsSwitch.isChecked(true) ? "PAYMENTS" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printMoneyCountSwitch.isChecked(true) ? "MONEYCOUNT" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printTurnoverPerHourSwitch.isChecked(true) ? "TURNOVERPERHOUR" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printPriceLevelsSwitch.isChecked(true) ? "PRICELEVELS" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printManualPriceSwitch.isChecked(true) ? "MANUALPRICE" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printDiscountsSwitch.isChecked(true) ? "DISCOUNTS" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printCouponsSwitch.isChecked(true) ? "COUPON" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printCustomerCreditsSwitch.isChecked(true) ? "CUSTOMERCREDIT" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printPaymentMethodsAndTaxSwitch.isChecked(true) ? "PAYMENTMETHODSANDTAX" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printEndOfDaySwitch.isChecked(true) ? "ENDOFDAY" : "")).toString();
        s = StringUtils.newBuilder(s).append((s.length() > 0 ? "," : "")).append((printAverageTurnoverSwitch.isChecked(true) ? "AVERAGETURNOVER" : "")).toString();

        SettingKey.DALDAFEN_PRINTMODE.setString(s, true);
    }


    /**
     * Copies every stored value into its widget and rebuilds the payment strategy editor when
     * needed. It then hides all rows and reveals a subset that depends on the license. Values are
     * loaded even into rows that end up hidden. t and C must have run first.
     */
    public final void loadSettings() {
        showOpenReceiptsSwitch.setChecked(SettingKey.DALDAFEN_SHOW_OPEN_RECEIPTS.getBoolean(), true);
        showPreviewSwitch.setChecked(SettingKey.DALDAFEN_SHOW_PREVIEW.getBoolean(), true);
        showCashCountSwitch.setChecked(SettingKey.DALDAFEN_SHOW_CASH_COUNT.getBoolean(), true);
        showPaymentSwitch.setChecked(SettingKey.DALDAFEN_SHOW_PAYMENT.getBoolean(), true);
        showMemoSwitch.setChecked(SettingKey.DALDAFEN_SHOW_MEMO.getBoolean(), true);
        showFinalCheckSwitch.setChecked(SettingKey.DALDAFEN_SHOW_FINAL_CHECK.getBoolean(), true);

        OpenReceiptsAction openReceiptsAction = OpenReceiptsAction.fromName(SettingKey.DALDAFEN_DEFAULT_OPEN_RECEIPTS_ACTION.getString());
        // If the stored action's mode check fails, the first row is selected. Otherwise the row is
        // the action's index in the filtered list.
        int pos = openReceiptsAction.mode.check() ? openReceiptsActions.indexOf(openReceiptsAction) : 0;
        openReceiptsActionSpinner.setSelectedPosition(pos, false, true);
        cancelReasonEditText.setTextKeepSelection(SettingKey.DALDAFEN_DEFAULT_CANCEL_RECEIPTS_REASON.getString(), true);

        memoEditText.setTextKeepSelection(SettingKey.DALDAFEN_DEFAULT_MEMO.getString(), true);

        String currentPaymentStrategyKey = SettingKey.DALDAFEN_PAYMENT_STRATEGY.getString();
        PaymentStrategyAdapter paymentStrategyAdapter = (PaymentStrategyAdapter) paymentStrategySpinner.getAdapter();
        // Linear search for the row whose strategyKey equals the stored key. The first match wins,
        // and position stays -1 when nothing matches.
        int position = -1;
        for (int i = 0; i < paymentStrategyAdapter.strategies.length; i++) {
            if (paymentStrategyAdapter.strategies[i].strategyKey.equals(currentPaymentStrategyKey)) {
                position = i;
                break;
            }
        }
        paymentStrategySpinner.setSelectedPosition(position, false, true);
        Object selection = paymentStrategySpinner.getAdapter().getItem(position);
        // The editor is rebuilt only when no strategy exists yet or the selected key differs from
        // the current strategy's name. Otherwise the existing editor and whatever was typed into
        // it survive repeated loads.
        if (selection instanceof app.settings4.PaymentStrategy) {
            String strategyName = ((app.settings4.PaymentStrategy)selection).strategyKey;
            if (paymentStrategy == null || !strategyName.equals(paymentStrategy.getName())) {
                // Old editor views are removed before the new strategy adds its own, so the
                // container holds one editor at a time.
                paymentStrategyContainer.removeAllViews();
                String settings = SettingKey.DALDAFEN_PAYMENT_STRATEGY_SETTINGS.getString();
                // The new strategy receives the stored settings string, which is the same value
                // saveSettings writes from getHint().
                paymentStrategy = PaymentStrategy.create(strategyName, settings);
                View view = paymentStrategy.createView(paymentStrategyContainer.getContext(), paymentStrategyContainer);
                paymentStrategyContainer.addView(
                    view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


            }
        }

        // Maps the stored name to a chart code and looks up its position in the code array. pos2
        // stays -1 when the code is not in the array.
        int chart = Conversions.chartFromName(SettingKey.ACCOUNTING_SYSTEM.getString());
        int[] chartCodes = BarcodeTypes.getAccountingSystemCodes(3);
        int pos2 = -1;
        for (int i = 0; i < chartCodes.length; i++) {
            if (chartCodes[i] == chart) {
                pos2 = i;
                break;
            }
        }
        accountingSystemSpinner.setSelectedPosition(pos2, true, true);
        // Must come after the selection above, because it reads the selected position to decide
        // whether the edit button shows.
        updateAccountingEditVisibility();
        emailAddressEditText.setTextKeepSelection(SettingKey.DALDAFEN_SEND_EMAIL_ADDRESS.getString(), true);
        // Putting the constant first means a null setting string falls through to the CSV icon
        // instead of throwing.
        if ("EXCEL".equals(SettingKey.DALDAFEN_SEND_FILETYPE.getString())) {
            emailFileTypeButton.setDrawableByPriority(null, UIUtility.getDrawableSafe(emailFileTypeButton.getContext(), R.drawable.filetype_excel), null, null);
        } else {
            emailFileTypeButton.setDrawableByPriority(null, UIUtility.getDrawableSafe(emailFileTypeButton.getContext(), R.drawable.filetype_csv), null, null);
        }
        autoSendSwitch.setChecked(SettingKey.DALDAFEN_AUTO_SEND.getBoolean(), true);


        // A switch is on when the stored string contains its token as a substring, so order and
        // separators in the stored string do not affect the result.
        printProductGroupsSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("PRODUCTGROUPS"), true);
        printProductsSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("PRODUCTS"), true);
        printCustomerGroupsSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("CUSTOMERGROUPS"), true);
        printCustomersSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("CUSTOMERS"), true);
        printUsersSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("USERS"), true);
        printCancelationsSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("CANCELATIONS"), true);
        printPaymentsSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("PAYMENTS"), true);
        printMoneyCountSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("MONEYCOUNT"), true);
        printCouponsSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("COUPON"), true);
        printCustomerCreditsSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("CUSTOMERCREDIT"), true);
        printAverageTurnoverSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("AVERAGETURNOVER"), true);
        printPaymentMethodsAndTaxSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("PAYMENTMETHODSANDTAX"), true);
        printEndOfDaySwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("ENDOFDAY"), true);
        printTurnoverPerHourSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("TURNOVERPERHOUR"), true);
        printPriceLevelsSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("PRICELEVELS"), true);
        printManualPriceSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("MANUALPRICE"), true);
        printDiscountsSwitch.setChecked(SettingKey.DALDAFEN_PRINTMODE.getString().contains("DISCOUNTS"), true);

        // Every row starts hidden, and the switch below reveals only what the license count and
        // version allow. A count other than 1, 2 or 3 leaves every row hidden. The accounting edit
        // button is not touched here.
        stepsTitleView.setVisibility(View.GONE);
        showOpenReceiptsSwitch.setVisibility(View.GONE);
        showPreviewSwitch.setVisibility(View.GONE);
        showCashCountSwitch.setVisibility(View.GONE);
        showPaymentSwitch.setVisibility(View.GONE);
        showMemoSwitch.setVisibility(View.GONE);
        showFinalCheckSwitch.setVisibility(View.GONE);
        miscTitleView.setVisibility(View.GONE);
        openReceiptsActionSpinner.setVisibility(View.GONE);
        cancelReasonEditText.setVisibility(View.GONE);
        paymentStrategySpinner.setVisibility(View.GONE);
        paymentStrategyContainer.setVisibility(View.GONE);
        memoEditText.setVisibility(View.GONE);
        accountingSystemSpinner.setVisibility(View.GONE);
        emailAddressEditText.setVisibility(View.GONE);
        emailFileTypeButton.setVisibility(View.GONE);
        autoSendSwitch.setVisibility(View.GONE);
        printTitleView.setVisibility(View.GONE);
        printProductGroupsSwitch.setVisibility(View.GONE);
        printProductsSwitch.setVisibility(View.GONE);
        printCustomerGroupsSwitch.setVisibility(View.GONE);
        printCustomersSwitch.setVisibility(View.GONE);
        printUsersSwitch.setVisibility(View.GONE);
        printCancelationsSwitch.setVisibility(View.GONE);
        printPaymentsSwitch.setVisibility(View.GONE);
        printMoneyCountSwitch.setVisibility(View.GONE);
        printCouponsSwitch.setVisibility(View.GONE);
        printCustomerCreditsSwitch.setVisibility(View.GONE);
        printPaymentMethodsAndTaxSwitch.setVisibility(View.GONE);
        printEndOfDaySwitch.setVisibility(View.GONE);
        printAverageTurnoverSwitch.setVisibility(View.GONE);
        printTurnoverPerHourSwitch.setVisibility(View.GONE);
        printPriceLevelsSwitch.setVisibility(View.GONE);
        printManualPriceSwitch.setVisibility(View.GONE);
        printDiscountsSwitch.setVisibility(View.GONE);

        switch (LicenseManager.getLicensedCount()) {
            // Count 3 shows its rows with no version checks, and the accounting condition holds
            // because the count is 3. The misc title is not among the rows this case shows.
            case 3:
                if (LicenseManager.getLicensedCount() == 3
                    || (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5)))
                {
                    accountingSystemSpinner.setVisibility(View.VISIBLE);
                }
                emailAddressEditText.setVisibility(View.VISIBLE);
                emailFileTypeButton.setVisibility(View.VISIBLE);
                autoSendSwitch.setVisibility(View.VISIBLE);
                printTitleView.setVisibility(View.VISIBLE);
                printProductsSwitch.setVisibility(View.VISIBLE);
                printDiscountsSwitch.setVisibility(View.VISIBLE);
                stepsTitleView.setVisibility(View.VISIBLE);
                showOpenReceiptsSwitch.setVisibility(View.VISIBLE);
                showPreviewSwitch.setVisibility(View.VISIBLE);
                showCashCountSwitch.setVisibility(View.VISIBLE);
                showPaymentSwitch.setVisibility(View.VISIBLE);
                showMemoSwitch.setVisibility(View.VISIBLE);
                showFinalCheckSwitch.setVisibility(View.VISIBLE);
                openReceiptsActionSpinner.setVisibility(View.VISIBLE);
                // The cancel reason field follows the stored default action, not the spinner's
                // current row, so it reflects the last saved choice.
                if (SettingKey.DALDAFEN_DEFAULT_OPEN_RECEIPTS_ACTION.getString().equals(OpenReceiptsAction.CANCEL.name())) {
                    cancelReasonEditText.setVisibility(View.VISIBLE);
                }
                paymentStrategySpinner.setVisibility(View.VISIBLE);
                paymentStrategyContainer.setVisibility(View.VISIBLE);
                memoEditText.setVisibility(View.VISIBLE);
                printEndOfDaySwitch.setVisibility(View.VISIBLE);
                break;
            // Count 2 always shows the misc title, the email rows, the print title and the
            // products switch. Further rows depend on version, each check independent: 3.5 adds
            // auto-send and three print sections, 3.6 adds three more, and 4.0 adds the step
            // section and the remaining print switches. For example, version 3.6 without licensed
            // feature 3 shows money count but keeps the users switch hidden.
            case 2:
                miscTitleView.setVisibility(View.VISIBLE);
                if (LicenseManager.getLicensedCount() == 3
                    || (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5)))
                {
                    accountingSystemSpinner.setVisibility(View.VISIBLE);
                }
                emailAddressEditText.setVisibility(View.VISIBLE);
                emailFileTypeButton.setVisibility(View.VISIBLE);
                printTitleView.setVisibility(View.VISIBLE);
                printProductsSwitch.setVisibility(View.VISIBLE);

                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5)) {
                    autoSendSwitch.setVisibility(View.VISIBLE);
                    printProductGroupsSwitch.setVisibility(View.VISIBLE);
                    printCancelationsSwitch.setVisibility(View.VISIBLE);
                    printPaymentsSwitch.setVisibility(View.VISIBLE);
                }

                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)) {
                    printCustomerGroupsSwitch.setVisibility(View.VISIBLE);
                    printCustomersSwitch.setVisibility(View.VISIBLE);
                    printMoneyCountSwitch.setVisibility(View.VISIBLE);
                }
                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6) && LicenseManager.hasLicensedFeature(3)) {
                    printUsersSwitch.setVisibility(View.VISIBLE);
                }

                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
                    stepsTitleView.setVisibility(View.VISIBLE);
                    showOpenReceiptsSwitch.setVisibility(View.VISIBLE);
                    showPreviewSwitch.setVisibility(View.VISIBLE);
                    showCashCountSwitch.setVisibility(View.VISIBLE);
                    showPaymentSwitch.setVisibility(View.VISIBLE);
                    showMemoSwitch.setVisibility(View.VISIBLE);
                    showFinalCheckSwitch.setVisibility(View.VISIBLE);
                    openReceiptsActionSpinner.setVisibility(View.VISIBLE);
                    if (SettingKey.DALDAFEN_DEFAULT_OPEN_RECEIPTS_ACTION.getString().equals(OpenReceiptsAction.CANCEL.name())) {
                        cancelReasonEditText.setVisibility(View.VISIBLE);
                    }
                    paymentStrategySpinner.setVisibility(View.VISIBLE);
                    paymentStrategyContainer.setVisibility(View.VISIBLE);
                    memoEditText.setVisibility(View.VISIBLE);

                    printTurnoverPerHourSwitch.setVisibility(View.VISIBLE);
                    printPriceLevelsSwitch.setVisibility(View.VISIBLE);
                    printManualPriceSwitch.setVisibility(View.VISIBLE);
                    printDiscountsSwitch.setVisibility(View.VISIBLE);
                    printCouponsSwitch.setVisibility(View.VISIBLE);
                    printCustomerCreditsSwitch.setVisibility(View.VISIBLE);
                    printPaymentMethodsAndTaxSwitch.setVisibility(View.VISIBLE);
                    printEndOfDaySwitch.setVisibility(View.VISIBLE);
                    printAverageTurnoverSwitch.setVisibility(View.VISIBLE);
                }
                break;
            // Count 1 reveals only the print title and the products switch.
            case 1:
                printTitleView.setVisibility(View.VISIBLE);
                printProductsSwitch.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Reads the selected accounting row through the code array, so the spinner must already have a
     * valid selection. The button shows only when every clause holds: chart not 1, licensed count
     * 2 and version at least 3.6. For example, count 2 at version 3.6 with any chart other than 1
     * shows it, while chart 1 hides it.
     */
    public final void updateAccountingEditVisibility() {
        int[] chartCodes = BarcodeTypes.getAccountingSystemCodes(3);
        int chart = chartCodes[accountingSystemSpinner.getSelectedItemPosition()];
        if (chart != 1
            && (LicenseManager.getLicensedCount() == 3
            || (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5)))
            && LicenseManager.getLicensedCount() == 2
            && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6))
        {
            accountingSystemEditButton.setVisibility(View.VISIBLE);
        } else {
            accountingSystemEditButton.setVisibility(View.GONE);
        }
    }
}
