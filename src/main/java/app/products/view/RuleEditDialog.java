/*
 * Runs one fullscreen dialog in two modes, chosen by the constructor used: mode 0 edits a
 * ProductPricingRule and mode 1 edits the tip settings of a PaymentMethod. In mode 0 the
 * constructor inflates the rule layout and wires the selection buttons, show() then calls
 * fillForm() to copy the rule held in dataObject into the views, and saveForm() later writes only
 * the changed views back to the rule. In mode 1 onCreate() inflates the tip layout and loads the
 * PaymentMethod's values, onStart() sets which views are shown through updateVisibilities(), and
 * onStop() rebuilds the method's config JSON from the views. The same fields hold different view
 * types in each mode, so every method casts them to the types of its own mode.
 */
package app.products.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.view.general.HeadlineTextView;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import app.model.tse.FullscreenDialog;
import app.model.tse.UIUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONObject;

import app.settings4.TipDialogClickListener;
import app.settings4.RefreshListener;
import app.settings4.CheckedChangeListener;
import app.settings4.TipConfigAdapter;

import app.dialogs.ChoiceListAdapter;
import app.settings3.BookingValues;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.customer.Customer;
import app.customer.CustomerGroup;
import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import app.timerecord.ViewClickHandler;
import app.ui.helpers.AppUtils;
import app.dispatch2.MultiListener;
import app.product.PriceLevel;
import app.product.Product;
import app.product.ProductGroup;
import app.product.ProductPricingRule;
import app.async.ItemStatus;
import app.text.TextUtility;
import app.group.User;
import app.group.UserGroup;
import app.files2.Utility;

public final class RuleEditDialog extends FullscreenDialog
{
    // 0: pricing rule editor, 1: tip configuration; the view fields below are shared by both layouts
    public final int mode;
    /**
     * Mode 0: the ProductPricingRule being edited; the constructor sets it to null, so the caller
     * must assign it before show() or fillForm() does nothing. Mode 1: the container of the
     * percent tip boxes.
     */
    public Object dataObject;
    /**
     * Mode 0: the date formatter that fillForm() uses for the rule's date range. Mode 1: the
     * heading above the terminal tip switch.
     */
    public Object secondaryObject;
    /**
     * Mode 0: the time formatter that fillForm() uses for the rule's time range. Mode 1: the
     * PaymentMethod whose tip config is edited, set by its constructor and read by onCreate(),
     * onStop() and the visibility methods.
     */
    public final Object dataSource;
    /**
     * Mode 0: the product group selection button. Mode 1: the list of percent tip buttons, backed
     * by a TipConfigAdapter.
     */
    public View percentList;
    /**
     * Mode 0: the product selection button. Mode 1: the list of fixed-amount tip buttons, backed
     * by a TipConfigAdapter.
     */
    public View fixList;
    /**
     * Mode 0: the customer group selection button. Mode 1: the picker for the largest tip amount,
     * which updateWarningVisibility() checks the fixed tips against.
     */
    public View maxTotalPicker;
    /**
     * Mode 0: the customer selection button. Mode 1: the picker for the largest tip percentage,
     * which updateWarningVisibility() checks the percent tips against.
     */
    public View maxPercentPicker;
    /**
     * Mode 0: the user group selection button. Mode 1: the warning shown when a tip button exceeds
     * its maximum.
     */
    public TextView warningTextView;
    /**
     * Mode 0: the user selection button. Mode 1: the switch that turns percent tips on and also
     * reveals their pickers and box.
     */
    public View percentSwitch;
    /**
     * Mode 0: the keyword text field. Mode 1: the lower bound of the receipt sum for fixed tips.
     */
    public View amountFixFromPicker;
    /**
     * Mode 0: the button that shows the rule's date range. Mode 1: the lower bound of the receipt
     * sum for percent tips.
     */
    public View percentFromPicker;
    /**
     * Mode 0: the delete button of the date range, visible only while the rule has one. Mode 1:
     * the upper bound of the receipt sum for fixed tips.
     */
    public View fixToPicker;
    /**
     * Mode 0: the button that shows the rule's weekdays. Mode 1: the upper bound of the receipt
     * sum for percent tips.
     */
    public View percentToPicker;
    /**
     * Mode 0: the button that shows the rule's time range. Mode 1: the switch that turns fixed
     * tips on.
     */
    public View fixSwitch;
    /**
     * Mode 0: the delete button of the time range, visible only while the rule has one. Mode 1:
     * the flex tip switch.
     */
    public View flexSwitch;
    /**
     * Mode 0: the price level spinner. Mode 1: the container of the fixed tip boxes.
     */
    public ViewGroup fixBoxContainer;
    /**
     * Mode 0: the switch for whether the rule is active. Mode 1: the terminal tip switch, shown
     * only when the terminal supports it.
     */
    public SwitchWithLabel terminalTipSwitch;

    /**
     * Creates the tip dialog (mode 1); unlike the rule constructor it inflates nothing here,
     * because onCreate() does that when the dialog is first shown.
     */
    public RuleEditDialog(Context context, PaymentMethod paymentMethod) {
        super(context);
        this.mode = 1;
        this.dataSource = paymentMethod;
    }

    /**
     * In mode 0 the form is filled after super.show(), so it shows whatever rule is in dataObject
     * at that moment; mode 1 needs no step here because its values are loaded in onCreate().
     */
    @Override
    public void show() {
        switch (this.mode) {
            case 0:
                super.show();
                this.fillForm();
                return;
            default:
                super.show();
                return;
        }
    }

    /**
     * Delegates to saveForm(); both take the dialog as a parameter, so neither needs an instance
     * to call through.
     */
    public static void applyFormToRule(RuleEditDialog dialog) {
        saveForm(dialog);
    }

    /** Shows the rule's values again, e.g. after its date or time range changed. */
    public void refresh() {
        fillForm();
    }

    /**
     * Copies the edited mode-0 views back into the rule in dataObject. It must only be called on a
     * mode-0 dialog, because in mode 1 these fields hold list views and number pickers and the
     * casts fail.
     */
    public static void saveForm(RuleEditDialog dialog) {
        ProductPricingRule productPricingRule;
        SelectionButtonWithLabel menuButton = (SelectionButtonWithLabel) dialog.percentList;
        SelectionButtonWithLabel selectionButtonWithLabel2 = (SelectionButtonWithLabel) dialog.fixList;
        SelectionButtonWithLabel selectionButtonWithLabel3 = (SelectionButtonWithLabel) dialog.maxTotalPicker;
        SelectionButtonWithLabel selectionButtonWithLabel4 = (SelectionButtonWithLabel) dialog.maxPercentPicker;
        SelectionButtonWithLabel selectionButtonWithLabel5 = (SelectionButtonWithLabel) dialog.warningTextView;
        SelectionButtonWithLabel selectionButtonWithLabel6 = (SelectionButtonWithLabel) dialog.percentSwitch;
        // Without a rule there is nothing to write, so the method ends before touching any view
        // state.
        if ((productPricingRule = (ProductPricingRule) dialog.dataObject) == null) {
            return;
        }
        // Each selection is written only when its button reports a change, so lists the user never
        // touched keep the rule's own values and are not replaced.
        if (menuButton.isSelectionChanged()) {
            productPricingRule.setProductGroups(menuButton.getSelectedObjects(true));
        }
        if (selectionButtonWithLabel2.isSelectionChanged()) {
            productPricingRule.setProducts(selectionButtonWithLabel2.getSelectedObjects(true));
        }
        if (selectionButtonWithLabel3.isSelectionChanged()) {
            productPricingRule.setCustomerGroups(selectionButtonWithLabel3.getSelectedObjects(true));
        }
        if (selectionButtonWithLabel4.isSelectionChanged()) {
            productPricingRule.setCustomers(selectionButtonWithLabel4.getSelectedObjects(true));
        }
        if (selectionButtonWithLabel5.isSelectionChanged()) {
            productPricingRule.setUserGroups(selectionButtonWithLabel5.getSelectedObjects(true));
        }
        if (selectionButtonWithLabel6.isSelectionChanged()) {
            productPricingRule.setUsers(selectionButtonWithLabel6.getSelectedObjects(true));
        }
        EditTextWithLabel keywordEdit = (EditTextWithLabel) dialog.amountFixFromPicker;
        // The keywords are written only while the field has an edit pending, which leaves the
        // rule's text alone when the field was just filled by fillForm().
        if (keywordEdit.pendingUserEdit) {
            productPricingRule.setKeywords(keywordEdit.getText().toString());
        }

        SpinnerWithLabel spinner = (SpinnerWithLabel) dialog.fixBoxContainer;
        // The price level is taken from the spinner's selected value only when the spinner flags
        // that it needs a refresh.
        if (spinner.refreshNeeded) {
            productPricingRule.setPriceLevel((int) spinner.getSelectedValue(true));
        }
        
        SwitchWithLabel order = dialog.terminalTipSwitch;
        // A dirty switch is mapped to ACTIVE when checked and INACTIVE otherwise.
        if (order.dirty) {
            ItemStatus status = ItemStatus.INACTIVE;
            if (order.isChecked(true)) {
                status = ItemStatus.ACTIVE;
            }
            // The rule is marked modified only on a real change: if it was ACTIVE and the switch
            // was toggled off and back on, the switch is dirty but the status still matches, so
            // markModified() is not called.
            if (status != productPricingRule.status) {
                productPricingRule.status = status;
                productPricingRule.markModified();
            }
        }
    }

    /**
     * Only mode 1 builds its views here; mode 0 already set its content view in its constructor,
     * so it just defers to the base class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        switch (this.mode) {
            case 1:{
                super.onCreate(savedInstanceState);
                this.setContentView(R.layout.fragment_tip_config_dialog);
                View closeButton = (ButtonWithScaledImage) this.findViewById(R.id.closeButton);
                // Each lookup is checked at once, so a layout without one of these ids fails here
                // with a NullPointerException rather than later in a cast or listener call.
                Objects.requireNonNull(closeButton);
                this.percentList = (ListViewWithoutScrolling) this.findViewById(R.id.tipPushBtnPercentListView);
                Objects.requireNonNull(this.percentList);
                View percentAddButton = (ButtonWithScaledImage) this.findViewById(R.id.tipPushBtnPercentAddBtn);
                Objects.requireNonNull(percentAddButton);
                this.fixList = (ListViewWithoutScrolling) this.findViewById(R.id.tipPushBtnFixListView);
                Objects.requireNonNull(this.fixList);
                View fixAddButton = (ButtonWithScaledImage) this.findViewById(R.id.tipPushBtnFixAddBtn);
                Objects.requireNonNull(fixAddButton);
                this.maxPercentPicker = (NumberPickerWithLabel) this.findViewById(R.id.tipMaxPercentNumberPicker);
                Objects.requireNonNull(this.maxPercentPicker);
                this.maxTotalPicker = (NumberPickerWithLabel) this.findViewById(R.id.tipMaxTotalNumberPicker);
                Objects.requireNonNull(this.maxTotalPicker);
                this.warningTextView = (TextView) this.findViewById(R.id.unreachableTipButtonsWarningTextView);
                Objects.requireNonNull(this.warningTextView);
                this.terminalTipSwitch = (SwitchWithLabel) this.findViewById(R.id.enableTerminalTip);
                Objects.requireNonNull(this.terminalTipSwitch);
                this.percentSwitch = (SwitchWithLabel) this.findViewById(R.id.enableTipPercentSwitch);
                Objects.requireNonNull(this.percentSwitch);
                this.percentFromPicker = (NumberPickerWithLabel) this.findViewById(R.id.amountPercentFromNumberPicker);
                Objects.requireNonNull(this.percentFromPicker);
                this.percentToPicker = (NumberPickerWithLabel) this.findViewById(R.id.amountPercentToNumberPicker);
                Objects.requireNonNull(this.percentToPicker);
                this.fixSwitch = (SwitchWithLabel) this.findViewById(R.id.enableTipFixSwitch);
                Objects.requireNonNull(this.fixSwitch);
                this.amountFixFromPicker = (NumberPickerWithLabel) this.findViewById(R.id.amountFixFromNumberPicker);
                Objects.requireNonNull(this.amountFixFromPicker);
                this.fixToPicker = (NumberPickerWithLabel) this.findViewById(R.id.amountFixToNumberPicker);
                Objects.requireNonNull(this.fixToPicker);
                this.flexSwitch = (SwitchWithLabel) this.findViewById(R.id.enableFlexTipSwitch);
                Objects.requireNonNull(this.flexSwitch);
                this.fixBoxContainer = (RelativeLayout) this.findViewById(R.id.pushBtnFixBoxContainer);
                Objects.requireNonNull(this.fixBoxContainer);
                // dataObject and secondaryObject hold views in this mode, which is why
                // updateVisibilities() casts them to RelativeLayout and HeadlineTextView.
                this.dataObject = (RelativeLayout) this.findViewById(R.id.pushBtnPercentBoxContainer);
                Objects.requireNonNull(this.dataObject);
                this.secondaryObject = (HeadlineTextView) this.findViewById(R.id.terminalTipText);
                Objects.requireNonNull(this.secondaryObject);
                // The close button and both add buttons share TipDialogClickListener and are told
                // apart by the index passed with the dialog: 0 for close, 1 for adding a percent
                // tip and 2 for adding a fixed tip.
                closeButton.setOnClickListener(new TipDialogClickListener(this, 0));
                PaymentMethod tseState = (PaymentMethod)this.dataSource;
                ListViewWithoutScrolling pagerAdapter = (ListViewWithoutScrolling)this.percentList;
                // The first adapter argument separates the two lists: false for the percent
                // buttons, true for the fixed ones; both adapters share the method and report back
                // through a RefreshListener with index 0.
                pagerAdapter.setAdapter(new TipConfigAdapter(false, tseState, new RefreshListener(this, 0)));
                percentAddButton.setOnClickListener(new TipDialogClickListener(this, 1));
                ListViewWithoutScrolling tseState2 = (ListViewWithoutScrolling)this.fixList;
                tseState2.setAdapter(new TipConfigAdapter(true, tseState, new RefreshListener(this, 0)));
                fixAddButton.setOnClickListener(new TipDialogClickListener(this, 2));
                ((NumberPickerWithLabel)this.maxTotalPicker).setNumberOfAllowedDecimalPlaces(2);
                ((NumberPickerWithLabel)this.maxTotalPicker).setOutputFormatter(Utility.upToTwoDecimalsFormat);
                ((NumberPickerWithLabel)this.maxTotalPicker).setButtonsVisible(false);
                ((NumberPickerWithLabel)this.maxTotalPicker).setStrikeThroughLabel(false);
                ((NumberPickerWithLabel)this.maxTotalPicker).setSuffixText(SettingKey.CURRENCY.getStringValue());
                ((NumberPickerWithLabel)this.maxTotalPicker).setMaxValue(1000000);
                ((NumberPickerWithLabel)this.maxTotalPicker).setMinValue(0);
                ((NumberPickerWithLabel)this.maxTotalPicker).setOnValueChangedListener(new RefreshListener(this, 1));
                ((NumberPickerWithLabel)this.maxTotalPicker).setAllowNull(true);
                ((NumberPickerWithLabel)this.maxPercentPicker).setNumberOfAllowedDecimalPlaces(0);
                ((NumberPickerWithLabel)this.maxPercentPicker).setOutputFormatter(Utility.integerFormat);
                ((NumberPickerWithLabel)this.maxPercentPicker).setButtonsVisible(false);
                ((NumberPickerWithLabel)this.maxPercentPicker).setStrikeThroughLabel(false);
                ((NumberPickerWithLabel)this.maxPercentPicker).setSuffixText("%");
                ((NumberPickerWithLabel)this.maxPercentPicker).setMaxValue(1000);
                ((NumberPickerWithLabel)this.maxPercentPicker).setMinValue(0);
                ((NumberPickerWithLabel)this.maxPercentPicker).setOnValueChangedListener(new RefreshListener(this, 2));
                ((NumberPickerWithLabel)this.maxPercentPicker).setAllowNull(true);
                ((SwitchWithLabel)this.percentSwitch).setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
                ((SwitchWithLabel)this.fixSwitch).setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
                ((NumberPickerWithLabel)this.percentFromPicker).setNumberOfAllowedDecimalPlaces(2);
                ((NumberPickerWithLabel)this.percentFromPicker).setOutputFormatter(Utility.upToTwoDecimalsFormat);
                ((NumberPickerWithLabel)this.percentFromPicker).setButtonsVisible(false);
                ((NumberPickerWithLabel)this.percentFromPicker).setStrikeThroughLabel(false);
                ((NumberPickerWithLabel)this.percentFromPicker).setSuffixText(SettingKey.CURRENCY.getStringValue());
                ((NumberPickerWithLabel)this.percentFromPicker).setMaxValue(1000000);
                ((NumberPickerWithLabel)this.percentFromPicker).setMinValue(0);
                ((NumberPickerWithLabel)this.percentFromPicker).setLabel(this.getContext().getString(R.string.lbl_receiptAmountSum) + " " + this.getContext().getString(R.string.lbl_dateFrom));
                ((NumberPickerWithLabel)this.percentFromPicker).setAllowNull(true);
                ((NumberPickerWithLabel)this.percentToPicker).setNumberOfAllowedDecimalPlaces(2);
                ((NumberPickerWithLabel)this.percentToPicker).setOutputFormatter(Utility.upToTwoDecimalsFormat);
                ((NumberPickerWithLabel)this.percentToPicker).setButtonsVisible(false);
                ((NumberPickerWithLabel)this.percentToPicker).setStrikeThroughLabel(false);
                ((NumberPickerWithLabel)this.percentToPicker).setSuffixText(SettingKey.CURRENCY.getStringValue());
                ((NumberPickerWithLabel)this.percentToPicker).setMaxValue(1000000);
                ((NumberPickerWithLabel)this.percentToPicker).setMinValue(0);
                ((NumberPickerWithLabel)this.percentToPicker).setLabel(this.getContext().getString(R.string.lbl_receiptAmountSum) + " " + this.getContext().getString(R.string.lbl_dateTo));
                ((NumberPickerWithLabel)this.percentToPicker).setAllowNull(true);
                ((NumberPickerWithLabel)this.amountFixFromPicker).setNumberOfAllowedDecimalPlaces(2);
                ((NumberPickerWithLabel)this.amountFixFromPicker).setOutputFormatter(Utility.upToTwoDecimalsFormat);
                ((NumberPickerWithLabel)this.amountFixFromPicker).setButtonsVisible(false);
                ((NumberPickerWithLabel)this.amountFixFromPicker).setStrikeThroughLabel(false);
                ((NumberPickerWithLabel)this.amountFixFromPicker).setSuffixText(SettingKey.CURRENCY.getStringValue());
                ((NumberPickerWithLabel)this.amountFixFromPicker).setMaxValue(1000000);
                ((NumberPickerWithLabel)this.amountFixFromPicker).setMinValue(0);
                ((NumberPickerWithLabel)this.amountFixFromPicker).setLabel(this.getContext().getString(R.string.lbl_receiptAmountSum) + " " + this.getContext().getString(R.string.lbl_dateFrom));
                ((NumberPickerWithLabel)this.amountFixFromPicker).setAllowNull(true);
                ((NumberPickerWithLabel)this.fixToPicker).setNumberOfAllowedDecimalPlaces(2);
                ((NumberPickerWithLabel)this.fixToPicker).setOutputFormatter(Utility.upToTwoDecimalsFormat);
                ((NumberPickerWithLabel)this.fixToPicker).setButtonsVisible(false);
                ((NumberPickerWithLabel)this.fixToPicker).setStrikeThroughLabel(false);
                ((NumberPickerWithLabel)this.fixToPicker).setSuffixText(SettingKey.CURRENCY.getStringValue());
                ((NumberPickerWithLabel)this.fixToPicker).setMaxValue(1000000);
                ((NumberPickerWithLabel)this.fixToPicker).setMinValue(0);
                ((NumberPickerWithLabel)this.fixToPicker).setLabel(this.getContext().getString(R.string.lbl_receiptAmountSum) + " " + this.getContext().getString(R.string.lbl_dateTo));
                ((NumberPickerWithLabel)this.fixToPicker).setAllowNull(true);
                ((NumberPickerWithLabel)this.maxTotalPicker).setNullableValue(Utility.parseDoubleLocale(tseState.getMaxTipTotal(), null), true);
                ((NumberPickerWithLabel)this.maxPercentPicker).setNullableValue(Utility.parseDoubleLocale(tseState.getMaxTipPercent(), null), true);
                ((NumberPickerWithLabel)this.percentFromPicker).setNullableValue(Utility.parseDoubleLocale(AppUtils.getStringOrDefault(tseState.config, "percentageTipFrom", null), null), true);
                ((NumberPickerWithLabel)this.percentToPicker).setNullableValue(Utility.parseDoubleLocale(AppUtils.getStringOrDefault(tseState.config, "percentageTipTo", null), null), true);
                ((NumberPickerWithLabel)this.amountFixFromPicker).setNullableValue(Utility.parseDoubleLocale(AppUtils.getStringOrDefault(tseState.config, "fixTipFrom", null), null), true);
                ((NumberPickerWithLabel)this.fixToPicker).setNullableValue(Utility.parseDoubleLocale(AppUtils.getStringOrDefault(tseState.config, "fixTipTo", null), null), true);
                ((SwitchWithLabel)this.percentSwitch).setChecked(tseState.isPercentageTipEnabled(), true);
                // The percent pickers and list are revealed straight after loading the switch
                // state, so they match the stored setting before onStart() runs
                // updateVisibilities().
                if (((SwitchWithLabel)this.percentSwitch).isChecked(false)) {
                    ((NumberPickerWithLabel)this.percentFromPicker).setVisibility(0);
                    ((NumberPickerWithLabel)this.percentToPicker).setVisibility(0);
                    ((ListViewWithoutScrolling)this.percentList).setVisibility(0);
                }
                ((SwitchWithLabel)this.fixSwitch).setChecked(tseState.isFixTipEnabled(), true);
                // Same reveal for the fixed tip pickers and list, driven by the stored
                // isFixTipEnabled value.
                if (((SwitchWithLabel)this.fixSwitch).isChecked(false)) {
                    ((NumberPickerWithLabel)this.amountFixFromPicker).setVisibility(0);
                    ((NumberPickerWithLabel)this.fixToPicker).setVisibility(0);
                    ((ListViewWithoutScrolling)this.fixList).setVisibility(0);
                }
                ((SwitchWithLabel)this.flexSwitch).setChecked(tseState.config.optBoolean("isFlexTipEnabled", false), true);
                // The flex and terminal tip flags are read from the config with false as default,
                // so a config without these keys leaves both switches off.
                this.terminalTipSwitch.setChecked(tseState.config.optBoolean("isTerminalTipEnabled", false), true);
                return;
            }
            default:{
                super.onCreate(savedInstanceState);
                return;
            }
        }
    }

    /**
     * Each start in mode 1 re-applies the show and hide rules, using the switch states and pickers
     * that onCreate() has already loaded.
     */
    @Override
    public void onStart() 
    {
        switch (this.mode) {
            case 1:{
                super.onStart();
                this.updateVisibilities();
                return;
            }
            default:
                super.onStart();
                return;
        }
    }

    /**
     * In mode 1 the tip settings are saved when the dialog stops, not by a save button, so closing
     * it by any path writes the views back.
     */
    @Override
    public void onStop() 
    {
        switch (this.mode) {
            case 1:{
                super.onStop();
                PaymentMethod tseState = (PaymentMethod)this.dataSource;
                // A fresh object replaces the method's config at the end, so it holds only the
                // twelve keys written below and any other keys in the old config are not kept.
                JSONObject object = new JSONObject();
                AppUtils.putObject(object, "maxTipTotal", ((NumberPickerWithLabel)this.maxTotalPicker).getValue(true));
                AppUtils.putObject(object, "maxTipPercent", ((NumberPickerWithLabel)this.maxPercentPicker).getValue(true));
                AppUtils.putBoolean(object, "isPercentageTipEnabled", ((SwitchWithLabel)this.percentSwitch).isChecked(true));
                AppUtils.putObject(object, "percentageTipFrom", ((NumberPickerWithLabel)this.percentFromPicker).getValue(true));
                AppUtils.putObject(object, "percentageTipTo", ((NumberPickerWithLabel)this.percentToPicker).getValue(true));
                // The button lists are taken from the two adapters as JSON arrays, so edits made
                // in the lists are saved together with the rest.
                AppUtils.putObject(object, "percentageTipBtns", ((TipConfigAdapter)((ListViewWithoutScrolling)this.percentList).getAdapter()).toJsonArray());
                AppUtils.putBoolean(object, "isFixTipEnabled", ((SwitchWithLabel)this.fixSwitch).isChecked(true));
                AppUtils.putObject(object, "fixTipFrom", ((NumberPickerWithLabel)this.amountFixFromPicker).getValue(true));
                AppUtils.putObject(object, "fixTipTo", ((NumberPickerWithLabel)this.fixToPicker).getValue(true));
                AppUtils.putObject(object, "fixTipBtns", ((TipConfigAdapter)((ListViewWithoutScrolling)this.fixList).getAdapter()).toJsonArray());
                AppUtils.putBoolean(object, "isFlexTipEnabled", ((SwitchWithLabel)this.flexSwitch).isChecked(true));
                AppUtils.putBoolean(object, "isTerminalTipEnabled", this.terminalTipSwitch.isChecked(true));
                tseState.config = object;
                return;
            }
            default:{
                super.onStop();
                return;
            }
        }
    }

    /**
     * Copies the mode-0 rule into the views; the locals give the shared fields their mode-0 view
     * types, and refresh() calls this again to redraw after a change.
     */
    public void fillForm() {
        SelectionButtonWithLabel selectionButtonWithLabel = (SelectionButtonWithLabel) this.percentToPicker;
        TextView textView = (SelectionButtonWithLabel) this.percentFromPicker;
        EditTextWithLabel editTextWithLabel = (EditTextWithLabel) this.amountFixFromPicker;
        SelectionButtonWithLabel selectionButtonWithLabel2 = (SelectionButtonWithLabel) this.fixList;
        SelectionButtonWithLabel selectionButtonWithLabel3 = (SelectionButtonWithLabel) this.percentList;
        SelectionButtonWithLabel selectionButtonWithLabel4 = (SelectionButtonWithLabel) this.percentSwitch;
        SelectionButtonWithLabel selectionButtonWithLabel5 = (SelectionButtonWithLabel) this.warningTextView;
        SelectionButtonWithLabel selectionButtonWithLabel6 = (SelectionButtonWithLabel) this.maxPercentPicker;
        SelectionButtonWithLabel selectionButtonWithLabel7 = (SelectionButtonWithLabel) this.maxTotalPicker;
        ProductPricingRule productPricingRule = (ProductPricingRule) this.dataObject;
        ButtonWithScaledImage buttonWithScaledImage = (ButtonWithScaledImage) this.flexSwitch;
        TextView textView2 = (SelectionButtonWithLabel) this.fixSwitch;
        ButtonWithScaledImage buttonWithScaledImage2 = (ButtonWithScaledImage) this.fixToPicker;
        // Nothing is shown until a rule is set, so calling this on a freshly built dialog has no
        // effect.
        if (productPricingRule == null) return;
        ((SelectionButtonWithLabel) selectionButtonWithLabel3).setVisibility(0);
        ((SelectionButtonWithLabel) selectionButtonWithLabel2).setVisibility(0);
        ((SelectionButtonWithLabel) selectionButtonWithLabel7).setVisibility(0);
        ((SelectionButtonWithLabel) selectionButtonWithLabel6).setVisibility(0);
        ((SelectionButtonWithLabel) selectionButtonWithLabel5).setVisibility(0);
        ((SelectionButtonWithLabel) selectionButtonWithLabel4).setVisibility(0);
        ((EditTextWithLabel) editTextWithLabel).setVisibility(0);
        ((SelectionButtonWithLabel) selectionButtonWithLabel3).setSelectedObjects(productPricingRule.productGroups, true);
        ((SelectionButtonWithLabel) selectionButtonWithLabel2).setSelectedObjects(productPricingRule.products, true);
        ((SelectionButtonWithLabel) selectionButtonWithLabel7).setSelectedObjects(productPricingRule.customerGroups, true);
        ((SelectionButtonWithLabel) selectionButtonWithLabel6).setSelectedObjects(productPricingRule.customers, true);
        ((SelectionButtonWithLabel) selectionButtonWithLabel5).setSelectedObjects(productPricingRule.userGroups, true);
        ((SelectionButtonWithLabel) selectionButtonWithLabel4).setSelectedObjects(productPricingRule.users, true);
        // A rule that holds product groups hides the product button and the reverse; if it holds
        // neither, both stay visible from the step above so either can be chosen.
        if (productPricingRule.productGroups.size() > 0) {
            ((SelectionButtonWithLabel) selectionButtonWithLabel3).setVisibility(0);
            ((SelectionButtonWithLabel) selectionButtonWithLabel2).setVisibility(8);
        } else if (productPricingRule.products.size() > 0) {
            ((SelectionButtonWithLabel) selectionButtonWithLabel3).setVisibility(8);
            ((SelectionButtonWithLabel) selectionButtonWithLabel2).setVisibility(0);
        }
        // When the CUSTOMER_HANDLING setting is 0 both customer buttons are hidden whatever the
        // rule holds; otherwise the same one-or-the-other rule as for products applies.
        if (SettingKey.CUSTOMER_HANDLING.getIntValue() == 0) {
            ((SelectionButtonWithLabel) selectionButtonWithLabel7).setVisibility(8);
            ((SelectionButtonWithLabel) selectionButtonWithLabel6).setVisibility(8);
        } else if (productPricingRule.customerGroups.size() > 0) {
            ((SelectionButtonWithLabel) selectionButtonWithLabel7).setVisibility(0);
            ((SelectionButtonWithLabel) selectionButtonWithLabel6).setVisibility(8);
        } else if (productPricingRule.customers.size() > 0) {
            ((SelectionButtonWithLabel) selectionButtonWithLabel7).setVisibility(8);
            ((SelectionButtonWithLabel) selectionButtonWithLabel6).setVisibility(0);
        }
        // The user buttons are offered only when licensed feature 3 is present and
        // SECURITY_HANDLING is 2; in any other case both are hidden.
        if (LicenseManager.hasLicensedFeature(3) && SettingKey.SECURITY_HANDLING.getIntValue() == 2) {
            if (productPricingRule.userGroups.size() > 0) {
                ((SelectionButtonWithLabel) selectionButtonWithLabel5).setVisibility(0);
                ((SelectionButtonWithLabel) selectionButtonWithLabel4).setVisibility(8);
            } else if (productPricingRule.users.size() > 0) {
                ((SelectionButtonWithLabel) selectionButtonWithLabel5).setVisibility(8);
                ((SelectionButtonWithLabel) selectionButtonWithLabel4).setVisibility(0);
            }
        } else {
            ((SelectionButtonWithLabel) selectionButtonWithLabel4).setVisibility(8);
            ((SelectionButtonWithLabel) selectionButtonWithLabel5).setVisibility(8);
        }
        ((EditTextWithLabel) editTextWithLabel).setText((CharSequence) ((ProductPricingRule) this.dataObject).keywords);
        ((SpinnerWithLabel)this.fixBoxContainer).selectPosition(((ProductPricingRule)this.dataObject).priceLevel - 1, false, true);
        // Spinner positions start at 0 while the rule counts price levels from 1, so a rule at
        // level 1 selects position 0, which is why the line above subtracts one. Below, the date
        // text is built by appending the formatted start date through appendFormatted with "-" and
        // then the end date in the same format, and the delete button appears only while a range
        // exists.
        if (productPricingRule.hasDateRange) {
            DateFormatter s = (DateFormatter) this.secondaryObject;
            StringBuilder sb = new StringBuilder();
            TextUtility.appendFormatted(productPricingRule.startDate, s, sb, "-");
            ((SelectionButtonWithLabel) textView).setText(sb.append(productPricingRule.endDate.format(s)).toString());
            ((ButtonWithScaledImage) buttonWithScaledImage2).setVisibility(0);
        } else {
            ((SelectionButtonWithLabel) textView).setText("");
            ((ButtonWithScaledImage) buttonWithScaledImage2).setVisibility(8);
        }
        // The time range follows the same pattern with the time formatter kept in dataSource, and
        // its delete button likewise appears only when the rule has a time range.
        if (productPricingRule.hasTimeRange) {
            DateFormatter format = (DateFormatter) this.dataSource;
            StringBuilder sb = new StringBuilder();
            TextUtility.appendFormatted(productPricingRule.startTime, format, sb, "-");
            ((SelectionButtonWithLabel) textView2).setText(sb.append(productPricingRule.endTime.format(format)).toString());
            ((ButtonWithScaledImage) buttonWithScaledImage).setVisibility(0);
        } else {
            ((SelectionButtonWithLabel) textView2).setText("");
            ((ButtonWithScaledImage) buttonWithScaledImage).setVisibility(8);
        }
        ((SelectionButtonWithLabel) selectionButtonWithLabel).setText(productPricingRule.daysToNames());
        // The active switch is checked exactly when the rule's status is ACTIVE, matching how
        // saveForm() maps it back.
        this.terminalTipSwitch.setChecked(productPricingRule.status == ItemStatus.ACTIVE, true);
    }

    /**
     * Applies the mode-1 show and hide rules on top of the views loaded in onCreate().
     */
    public void updateVisibilities() {
        // Everything that depends on a switch or on the terminal is hidden first, so the checks
        // below only need to reveal and each call ends in the same state whatever was visible
        // before.
        this.terminalTipSwitch.setVisibility(8);
        ((NumberPickerWithLabel)this.fixToPicker).setVisibility(8);
        ((NumberPickerWithLabel)this.amountFixFromPicker).setVisibility(8);
        ((NumberPickerWithLabel)this.percentFromPicker).setVisibility(8);
        ((NumberPickerWithLabel)this.percentToPicker).setVisibility(8);
        ((RelativeLayout)this.dataObject).setVisibility(8);
        ((RelativeLayout)this.fixBoxContainer).setVisibility(8);
        this.warningTextView.setVisibility(8);
        ((HeadlineTextView)this.secondaryObject).setVisibility(8);
        // A checked percent switch reveals its from and to pickers and the box held in dataObject.
        if (((SwitchWithLabel)this.percentSwitch).isChecked(false)) {
            ((NumberPickerWithLabel)this.percentFromPicker).setVisibility(0);
            ((NumberPickerWithLabel)this.percentToPicker).setVisibility(0);
            ((RelativeLayout)this.dataObject).setVisibility(0);
        }
        // A checked fixed switch reveals its from and to pickers and the fixed box container.
        if (((SwitchWithLabel)this.fixSwitch).isChecked(false)) {
            ((NumberPickerWithLabel)this.amountFixFromPicker).setVisibility(0);
            ((NumberPickerWithLabel)this.fixToPicker).setVisibility(0);
            ((RelativeLayout)this.fixBoxContainer).setVisibility(0);
        }
        // The terminal tip switch and its heading are shown only when the payment method's
        // terminal config supports terminal tips.
        if (((PaymentMethod)this.dataSource).getTerminalConfig().supportsTerminalTip) {
            this.terminalTipSwitch.setVisibility(0);
            ((HeadlineTextView)this.secondaryObject).setVisibility(0);
        }
        // The warning is decided last, because the reset above has just hidden it.
        this.updateWarningVisibility();
    }

    /**
     * Shows the warning when any stored tip button is above the maximum set for its kind.
     */
    public void updateWarningVisibility() {
        boolean pushButtonsHasUnreachableTip = false;
        boolean fixButtonsHasUnreachableTip = false;
        PaymentMethod tseState = (PaymentMethod)this.dataSource;
        // The loops read the button values stored on the PaymentMethod, not the entries shown in
        // the list adapters.
        Iterator<BookingValues> iterator = tseState.percentageTips.iterator();
        while (iterator.hasNext()) {
            BookingValues value = iterator.next();
            // A percent button counts as out of reach only when a maximum is set and its amount
            // exceeds it: with a 15 % maximum, buttons of 10 and 20 make the second one flag the
            // warning, while an empty picker means no limit and never flags.
            if (((NumberPickerWithLabel)this.maxPercentPicker).getValueOrNull(false) != null && value.amount > ((NumberPickerWithLabel)this.maxPercentPicker).getDoubleValue(false)) {
                pushButtonsHasUnreachableTip = true;
            }
        }
        iterator = tseState.fixTips.iterator();
        while (iterator.hasNext()) {
            BookingValues value = iterator.next();
            // Same check for the fixed amounts against the largest tip amount; with a maximum of
            // 5.00, a button of 5.00 passes because only amounts above it count.
            if (((NumberPickerWithLabel)this.maxTotalPicker).getValueOrNull(false) != null && value.amount > ((NumberPickerWithLabel)this.maxTotalPicker).getDoubleValue(false)) {
                fixButtonsHasUnreachableTip = true;
            }
        }
        // One out-of-reach button of either kind is enough to show the warning; otherwise it is
        // hidden.
        if (fixButtonsHasUnreachableTip || pushButtonsHasUnreachableTip) {
            this.warningTextView.setVisibility(0);
        } else {
            this.warningTextView.setVisibility(8);
        }
    }

    /**
     * Creates the pricing rule editor (mode 0), inflating and wiring all views here; the rule to
     * edit is assigned to dataObject afterwards and shown by show() or refresh().
     */
    public RuleEditDialog(Context context) {
        super(context);
        this.mode = 0;
        this.dataObject = null;
        // Both formatters are stored in the general object fields, and fillForm() casts them back
        // to DateFormatter.
        this.secondaryObject = DateFormatFactory.forPattern("dd.MM.YYYY");
        this.dataSource = DateFormatFactory.forPattern("HH:mm:SS");
        // One MultiListener is shared by all six selection buttons, registered at the end of this
        // constructor.
        MultiListener selectionListener = new MultiListener(8, this);
        // Feature 1 is Window.FEATURE_NO_TITLE, and Android requires window features to be
        // requested before any content is set, so this call must stay above setContentView().
        this.requestWindowFeature(1);
        this.setContentView(R.layout.fragment_product_pricelevel_rule_edit_dialog);
        SelectionButtonWithLabel productGroupSelection = (SelectionButtonWithLabel) this.findViewById(R.id.productGroupSelection);
        this.percentList = productGroupSelection;
        SelectionButtonWithLabel productSelection = (SelectionButtonWithLabel) this.findViewById(R.id.productSelection);
        this.fixList = productSelection;
        SelectionButtonWithLabel customerGroupSelection = (SelectionButtonWithLabel) this.findViewById(R.id.customerGroupSelection);
        this.maxTotalPicker = customerGroupSelection;
        SelectionButtonWithLabel customerSelection = (SelectionButtonWithLabel) this.findViewById(R.id.customerSelection);
        this.maxPercentPicker = customerSelection;
        SelectionButtonWithLabel userGroupSelection = (SelectionButtonWithLabel) this.findViewById(R.id.userGroupSelection);
        this.warningTextView = userGroupSelection;
        SelectionButtonWithLabel userSelection = (SelectionButtonWithLabel) this.findViewById(R.id.userSelection);
        this.percentSwitch = userSelection;
        this.amountFixFromPicker = (EditTextWithLabel) this.findViewById(R.id.keywordEditText);
        // The chained assignments store each view in its shared field and keep a local of the
        // plain View type for attaching click listeners below.
        View dateTextView = this.percentFromPicker = (SelectionButtonWithLabel) this.findViewById(R.id.dateTextView);
        View dateDeleteButton = this.fixToPicker = (ButtonWithScaledImage) this.findViewById(R.id.dateDeleteBtn);
        View daysTextView = this.percentToPicker = (SelectionButtonWithLabel) this.findViewById(R.id.daysTextView);
        View timeTextView = this.fixSwitch = (SelectionButtonWithLabel) this.findViewById(R.id.timeTextView);
        View timeDeleteButton = this.flexSwitch = (ButtonWithScaledImage) this.findViewById(R.id.timeDeleteBtn);
        SpinnerWithLabel priceLevelSpinner = (SpinnerWithLabel) this.findViewById(R.id.priceLevelEditSpinner);
        this.fixBoxContainer = priceLevelSpinner;
        this.terminalTipSwitch = (SwitchWithLabel) this.findViewById(R.id.activeSwitch);
        View closeButton = (ButtonWithScaledImage) this.findViewById(R.id.closeBtn);
        // The spinner lists the price levels from PriceLevel.levels through a ChoiceListAdapter.
        ChoiceListAdapter priceLevelAdapter = new ChoiceListAdapter(1);
        priceLevelAdapter.context = context;
        // Padding, text size and text color are static fields of ChoiceListAdapter, so setting
        // them here affects every instance of that adapter, not just this spinner's.
        ChoiceListAdapter.itemPadding = UIUtility.dpToPixel(10);
        priceLevelAdapter.items = PriceLevel.levels;
        ChoiceListAdapter.textSize = UIUtility.getAttrDimension(context, R.attr.controlTextSize);
        ChoiceListAdapter.textColor = UIUtility.getAttrColor(context, R.attr.controlTextColor);
        priceLevelSpinner.setAdapter(priceLevelAdapter);
        // The close button is handled by a ViewClickHandler with index 11 and this dialog.
        closeButton.setOnClickListener(new ViewClickHandler(11, this));
        // Each of the six selection buttons is loaded with every entity of its type, allows
        // several entries at once and has allowEmptySelection set, so a rule can be saved with an
        // empty list.
        productGroupSelection.setSelectionList(EntityType.PRODUCTGROUP, ProductGroup.getAll(), null);
        productGroupSelection.setMultiselect(true);
        productGroupSelection.allowEmptySelection = true;
        productSelection.setSelectionList(EntityType.PRODUCT, Product.getAll(), null);
        productSelection.setMultiselect(true);
        productSelection.allowEmptySelection = true;
        ArrayList customerGroups = CustomerGroup.getAll(false);
        customerGroupSelection.setSelectionList(EntityType.CUSTOMERGROUP, customerGroups, null);
        customerGroupSelection.setMultiselect(true);
        customerGroupSelection.allowEmptySelection = true;
        customerSelection.setSelectionList(EntityType.CUSTOMER, Customer.getAllCustomers(), null);
        customerSelection.setMultiselect(true);
        customerSelection.allowEmptySelection = true;
        userGroupSelection.setSelectionList(EntityType.USERGROUP, UserGroup.getAll(), null);
        userGroupSelection.setMultiselect(true);
        userGroupSelection.allowEmptySelection = true;
        userSelection.setSelectionList(EntityType.USER, User.listUsers(false), null);
        userSelection.setMultiselect(true);
        userSelection.allowEmptySelection = true;
        // The day, date and time buttons share DialogButtonClickListener with indices 0, 1 and 2,
        // while the two delete buttons share ApplyClickListener with indices 0 and 1.
        daysTextView.setOnClickListener(new DialogButtonClickListener(this, context, 0));
        dateTextView.setOnClickListener(new DialogButtonClickListener(this, context, 1));
        dateDeleteButton.setOnClickListener(new ApplyClickListener(this, 0));
        timeTextView.setOnClickListener(new DialogButtonClickListener(this, context, 2));
        timeDeleteButton.setOnClickListener(new ApplyClickListener(this, 1));
        // Selection changes from all six buttons go to the shared listener created above.
        productGroupSelection.setOnSelectionChangedListener(selectionListener);
        productSelection.setOnSelectionChangedListener(selectionListener);
        customerGroupSelection.setOnSelectionChangedListener(selectionListener);
        customerSelection.setOnSelectionChangedListener(selectionListener);
        userGroupSelection.setOnSelectionChangedListener(selectionListener);
        userSelection.setOnSelectionChangedListener(selectionListener);
    }
}
