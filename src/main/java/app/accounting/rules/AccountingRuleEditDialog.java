/*
 * Full-screen dialog that edits one AccountingRule in place. onCreate inflates the layout and
 * wires five multi-select entity pickers, a nullable tax percentage, two text fields, an account
 * number picker and a switch. onStart loads the rule into these widgets and onStop copies them
 * back, so whoever holds the rule sees the edits once the dialog stops. Which widgets show depends
 * on ruleType and on which entity lists the rule already fills. The delete and close buttons go to
 * RuleEditDialogActionListener.
 */
package app.accounting.rules;

import app.pelsavio.BackPressCallback;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import app.model.tse.FullscreenDialog;
import app.settings3.EntityType;
import app.settings3.PaymentMethod;
import app.product.Product;
import app.product.ProductGroup;
import app.customer.Customer;
import app.customer.CustomerGroup;
import accounting.AccountingRule;
import scanner.ActionDispatcher;
import enums.BarcodeTypes;

import java.util.Objects;

public final class AccountingRuleEditDialog extends FullscreenDialog {
    /**
     * The rule being edited; when it is null, readFromRule and writeToRule do nothing.
     */
    public final AccountingRule rule;
    /**
     * Decides which widgets readFromRule shows, through BarcodeTypes.ordinal.
     */
    public final int ruleType;
    public SelectionButtonWithLabel productGroupSelection;
    public SelectionButtonWithLabel productSelection;
    public SelectionButtonWithLabel customerGroupSelection;
    public SelectionButtonWithLabel customerSelection;
    public SelectionButtonWithLabel paymentMethodSelection;
    public NumberPickerWithLabel taxPercentageInput;
    public EditTextWithLabel keywordInput;
    public EditTextWithLabel receiptOriginInput;
    public NumberPickerWithLabel accountNumberPicker;
    public SwitchWithLabel aggregateBookingsSwitch;
    /**
     * One listener instance shared by all five selection buttons.
     */
    public final ActionDispatcher selectionListener = new ActionDispatcher(4, this);

    public AccountingRuleEditDialog(Context context, int ruleType, AccountingRule accountingRule) {
        super(context);
        this.rule = accountingRule;
        this.ruleType = ruleType;
    }

    /**
     * Copies every widget's current value into the rule, hidden widgets included, so fields that
     * readFromRule hid are written back with the values they were loaded with. Null text from
     * either text field is stored as an empty string, not null.
     */
    public final void writeToRule() {
        if (this.rule != null) {
            // Each picker maps to one rule list as written here: productGroupSelection to
            // accounts, productSelection to contacts, customerGroupSelection to articles,
            // customerSelection to articleGroups. readFromRule uses the same mapping, so both
            // methods must change together.
            this.rule.accounts = this.productGroupSelection.getSelectedEntities(true);
            this.rule.contacts = this.productSelection.getSelectedEntities(true);
            this.rule.articles = this.customerGroupSelection.getSelectedEntities(true);
            this.rule.articleGroups = this.customerSelection.getSelectedEntities(true);
            // An empty tax field yields null here, because onCreate sets the picker to allow null.
            this.rule.amount = this.taxPercentageInput.getValueOrNull(true);
            this.rule.tags = this.paymentMethodSelection.getSelectedEntities(true);
            CharSequence text = this.keywordInput.getText();
            if (text == null) {
                text = "";
            }
            this.rule.keyword = text.toString();
            CharSequence text2 = this.receiptOriginInput.getText();
            if (text2 == null) {
                text2 = "";
            }
            this.rule.comment = text2.toString();
            // The picker accepts only whole numbers from 0 to Integer.MAX_VALUE, so the cast to
            // int keeps the value.
            this.rule.priority = (int) this.accountNumberPicker.parseValue(true);
            this.rule.invert = this.aggregateBookingsSwitch.isChecked(true);
        }
    }

    /**
     * Hides every optional widget, shows the set that belongs to ruleType, then loads the rule's
     * values into all widgets. accountNumberPicker is never hidden, so every rule type shows it.
     */
    public final void readFromRule() {
        if (this.rule != null) {
            this.productGroupSelection.setVisibility(View.GONE);
            this.productSelection.setVisibility(View.GONE);
            this.customerGroupSelection.setVisibility(View.GONE);
            this.customerSelection.setVisibility(View.GONE);
            this.taxPercentageInput.setVisibility(View.GONE);
            this.paymentMethodSelection.setVisibility(View.GONE);
            this.keywordInput.setVisibility(View.GONE);
            this.receiptOriginInput.setVisibility(View.GONE);
            this.aggregateBookingsSwitch.setVisibility(View.GONE);
            // Ordinals 0 and 3 show the four entity pickers, tax, keyword and switch. Ordinal 1
            // shows tax, keyword and switch, and ordinal 2 shows payment methods and receipt
            // origin. Any other value leaves all optional widgets hidden.
            switch (BarcodeTypes.ordinal(this.ruleType)) {
                case 0:
                case 3:
                    this.productGroupSelection.setVisibility(View.VISIBLE);
                    this.productSelection.setVisibility(View.VISIBLE);
                    this.customerGroupSelection.setVisibility(View.VISIBLE);
                    this.customerSelection.setVisibility(View.VISIBLE);
                    this.taxPercentageInput.setVisibility(View.VISIBLE);
                    this.keywordInput.setVisibility(View.VISIBLE);
                    this.aggregateBookingsSwitch.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    this.taxPercentageInput.setVisibility(View.VISIBLE);
                    this.keywordInput.setVisibility(View.VISIBLE);
                    this.aggregateBookingsSwitch.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    this.paymentMethodSelection.setVisibility(View.VISIBLE);
                    this.receiptOriginInput.setVisibility(View.VISIBLE);
                    break;
            }
            // Selections are loaded before the visibility checks below, so each picker holds its
            // entities whatever its visibility.
            this.productGroupSelection.selectEntities(this.rule.accounts, true);
            this.productSelection.selectEntities(this.rule.contacts, true);
            this.customerGroupSelection.selectEntities(this.rule.articles, true);
            this.customerSelection.selectEntities(this.rule.articleGroups, true);
            // A filled list overrides the ruleType choice for its pair of pickers. For example, a
            // rule with two accounts shows productGroupSelection and hides productSelection even
            // under ordinal 1 or 2. When both lists of a pair are empty, the switch result stands.
            if (this.rule.accounts.size() > 0) {
                this.productGroupSelection.setVisibility(View.VISIBLE);
                this.productSelection.setVisibility(View.GONE);
            } else if (this.rule.contacts.size() > 0) {
                this.productGroupSelection.setVisibility(View.GONE);
                this.productSelection.setVisibility(View.VISIBLE);
            }
            if (this.rule.articles.size() > 0) {
                this.customerGroupSelection.setVisibility(View.VISIBLE);
                this.customerSelection.setVisibility(View.GONE);
            } else if (this.rule.articleGroups.size() > 0) {
                this.customerGroupSelection.setVisibility(View.GONE);
                this.customerSelection.setVisibility(View.VISIBLE);
            }
            this.taxPercentageInput.setNullableValue(this.rule.amount, true);
            this.paymentMethodSelection.selectEntities(this.rule.tags, true);
            this.keywordInput.setText(this.rule.keyword);
            this.receiptOriginInput.setText(this.rule.comment);
            this.accountNumberPicker.setValue(this.rule.priority, false, true);
            this.aggregateBookingsSwitch.setChecked(this.rule.invert, true);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fragment_accounting_rule_edit_dialog);
        this.productGroupSelection = (SelectionButtonWithLabel) this.findViewById(R.id.productGroupSelection);
        Objects.requireNonNull(this.productGroupSelection);
        this.productSelection = (SelectionButtonWithLabel) this.findViewById(R.id.productSelection);
        Objects.requireNonNull(this.productSelection);
        this.customerGroupSelection = (SelectionButtonWithLabel) this.findViewById(R.id.customerGroupSelection);
        Objects.requireNonNull(this.customerGroupSelection);
        this.customerSelection = (SelectionButtonWithLabel) this.findViewById(R.id.customerSelection);
        Objects.requireNonNull(this.customerSelection);
        this.paymentMethodSelection = (SelectionButtonWithLabel) this.findViewById(R.id.paymentMethodSelection);
        Objects.requireNonNull(this.paymentMethodSelection);
        this.taxPercentageInput = (NumberPickerWithLabel) this.findViewById(R.id.taxPercentageInput);
        Objects.requireNonNull(this.taxPercentageInput);
        this.keywordInput = (EditTextWithLabel) this.findViewById(R.id.keywordEditText);
        Objects.requireNonNull(this.keywordInput);
        this.receiptOriginInput = (EditTextWithLabel) this.findViewById(R.id.receiptOriginEditText);
        Objects.requireNonNull(this.receiptOriginInput);
        this.accountNumberPicker = (NumberPickerWithLabel) this.findViewById(R.id.accountNumberPicker);
        Objects.requireNonNull(this.accountNumberPicker);
        this.aggregateBookingsSwitch = (SwitchWithLabel) this.findViewById(R.id.aggregateBookingsSwitch);
        Objects.requireNonNull(this.aggregateBookingsSwitch);
        final View viewById = (ButtonWithScaledImage) this.findViewById(R.id.deleteBtn);
        Objects.requireNonNull(viewById);
        final View viewById2 = (ButtonWithScaledImage) this.findViewById(R.id.closeBtn);
        Objects.requireNonNull(viewById2);
        // All five pickers are configured the same way except for their entity type and source
        // list.
        this.productGroupSelection.setupEntities(EntityType.PRODUCTGROUP, ProductGroup.getAll(), null);
        this.productGroupSelection.setMultiselect(true);
        this.productGroupSelection.setShowFilter(true);
        this.productGroupSelection.setOnSelectionChangedListener(this.selectionListener);
        this.productSelection.setupEntities(EntityType.PRODUCT, Product.getAll(), null);
        this.productSelection.setMultiselect(true);
        this.productSelection.setShowFilter(true);
        this.productSelection.setOnSelectionChangedListener(this.selectionListener);
        this.customerGroupSelection.setupEntities(EntityType.CUSTOMERGROUP, CustomerGroup.getAll(false), null);
        this.customerGroupSelection.setMultiselect(true);
        this.customerGroupSelection.setShowFilter(true);
        this.customerGroupSelection.setOnSelectionChangedListener(this.selectionListener);
        this.customerSelection.setupEntities(EntityType.CUSTOMER, Customer.getAllCustomers(), null);
        this.customerSelection.setMultiselect(true);
        this.customerSelection.setShowFilter(true);
        this.customerSelection.setOnSelectionChangedListener(this.selectionListener);
        this.paymentMethodSelection.setupEntities(EntityType.PAYMENTMETHOD, PaymentMethod.getFiltered(true, true, true), null);
        this.paymentMethodSelection.setMultiselect(true);
        this.paymentMethodSelection.setShowFilter(true);
        this.paymentMethodSelection.setOnSelectionChangedListener(this.selectionListener);
        // Allowing null lets the rule store no tax percentage; the list adapter then leaves tax
        // out of the row description.
        this.taxPercentageInput.setAllowNull(true);
        // The account number uses no step buttons and whole numbers only, in the range 0 to
        // Integer.MAX_VALUE. The close button rejects 0.
        this.accountNumberPicker.setButtonsVisible(false);
        this.accountNumberPicker.setMinValue(0);
        this.accountNumberPicker.setMaxValue(Integer.MAX_VALUE);
        this.accountNumberPicker.setNumberOfAllowedDecimalPlaces(0);
        // Code 0 opens the delete confirmation; code 1 takes the close branch.
        viewById.setOnClickListener(new RuleEditDialogActionListener(this, 0));
        viewById2.setOnClickListener(new RuleEditDialogActionListener(this, 1));
        // Back presses are routed to a callback bound to this dialog.
        this.getOnBackPressedDispatcher().a(new BackPressCallback(22, this));
    }

    @Override
    public final void onStart() {
        super.onStart();
        this.readFromRule();
    }

    @Override
    public final void onStop() {
        super.onStop();
        this.writeToRule();
    }
}
