/*
 * Reacts to focus changes on editing screens, with kind choosing which screen and target holding
 * that screen or widget. The discount, printer, product group and customer group screens save the
 * edited fields, then rebuild the list, then refresh the detail views. Some do this on every focus
 * change and some only on focus loss, and the group screens only when the current record's id is
 * not -1. The number picker and the product price field rewrite their typed text when focus
 * leaves.
 */
package app.selection;

import android.view.View;

import com.brideto.cashbox.view.customergroups.CustomerGroupsActivity;
import com.brideto.cashbox.view.discounts.DiscountsActivity;
import com.brideto.cashbox.view.printers.PrintersActivity;
import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.log.AppLogger;

import app.model.tse.UIUtility;
import app.model.tse.ValueChangeListener;

import app.files2.Utility;

import app.products.view.ProductDetailFragment;

import app.settings3.SettingKey;

import logging.ExceptionLogger;

public final class ActivityFocusHandler implements View.OnFocusChangeListener {
    /**
     * Selects the branch in onFocusChange; target must be of the type that branch casts to, or the
     * cast throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public ActivityFocusHandler(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            // Runs on both gaining and losing focus, since z is not checked here.
            case 0:
                DiscountsActivity discountsActivity = (DiscountsActivity) obj;
                int i2 = DiscountsActivity.DEFAULT_FLAG;
                discountsActivity.saveFields();
                discountsActivity.refreshList();
                discountsActivity.updateViews();
                return;
            case 1:
                NumberPickerWithLabel numberPickerWithLabel = (NumberPickerWithLabel) obj;
                // On focus loss the typed text is parsed and written back, so the shown value
                // matches the stored one before the value listener sees it; nullable pickers go
                // through getValueOrNull and setNullableValue instead.
                if (!z) {
                    if (numberPickerWithLabel.allowNull) {
                        numberPickerWithLabel.setNullableValue(numberPickerWithLabel.getValueOrNull(false), false);
                    } else {
                        numberPickerWithLabel.setValue(numberPickerWithLabel.parseValue(false), false, false);
                    }
                    ValueChangeListener valueChangeListener = numberPickerWithLabel.valueChangedListener;
                    if (valueChangeListener != null) {
                        valueChangeListener.onValueChanged(numberPickerWithLabel, numberPickerWithLabel.parseValue(false));
                    }
                }
                // The external listener gets every focus change, gained or lost, with the picker
                // itself passed as the view rather than the inner text view.
                if (numberPickerWithLabel.focusChangeListener != null) {
                    AppLogger.warnTagged("Speedy", "NumberPickerWithLabel.onFocusChange on valueTextView (" + numberPickerWithLabel.label + "): call external focusChangeListener with hasFocus=" + Utility.yesNoLabel(z));
                    numberPickerWithLabel.focusChangeListener.onFocusChange(numberPickerWithLabel, z);
                    return;
                }
                return;
            case 2:
                PrintersActivity printersActivity = (PrintersActivity) obj;
                if (!z) {
                    int i3 = PrintersActivity.DEFAULT_FLAG;
                    printersActivity.saveFields();
                    printersActivity.refreshList();
                    printersActivity.updateViews();
                }
                return;
            case 3:
                ProductGroupsActivity productGroupsActivity = (ProductGroupsActivity) obj;
                // Skipped while the current group has id -1, so fields are only saved for a group
                // with a real id.
                if (productGroupsActivity.currentGroup.id != -1) {
                    productGroupsActivity.saveFields();
                    productGroupsActivity.refreshList();
                    productGroupsActivity.updateViews();
                }
                return;
            case 4:
                ProductDetailFragment productDetailFragment = (ProductDetailFragment) obj;
                if (!z) {
                    EditTextWithLabel editTextWithLabel = (EditTextWithLabel) view;
                    // Non-empty text is parsed with the locale-aware parser and rewritten through
                    // formatRounded with 6 and trailingZeroFormat, so the field holds a normalized
                    // number after editing.
                    if (editTextWithLabel.getTextSilently(false).toString().length() > 0) {
                        editTextWithLabel.setTextKeepSelection(Utility.formatRounded(Utility.parseDoubleLocale(editTextWithLabel.getTextSilently(false).toString(), 0.0d), 6, Utility.trailingZeroFormat), false);
                        // Small screens get only the currency as suffix; wider ones build it from
                        // the currency key, "/" and the product's quantity unit.
                        if (UIUtility.isSmallScreen(productDetailFragment.getContextSafe())) {
                            editTextWithLabel.setSuffixText(SettingKey.CURRENCY.getStringValue());
                            return;
                        }
                        StringBuilder sb = new StringBuilder();
                        ExceptionLogger.appendKey(SettingKey.CURRENCY, sb, "/");
                        sb.append(productDetailFragment.product.getQuantityUnitOrDefault());
                        editTextWithLabel.setSuffixText(sb.toString());
                        return;
                    }
                    // Empty text clears both the text and the suffix, so no unit label stays
                    // beside a blank field.
                    editTextWithLabel.setText("");
                    editTextWithLabel.setSuffixText("");
                    return;
                }
                return;
            default:
                CustomerGroupsActivity customerGroupsActivity = (CustomerGroupsActivity) obj;
                // Same id -1 guard as the product group branch.
                if (customerGroupsActivity.currentCustomerGroup.id != -1) {
                    customerGroupsActivity.saveFields();
                    customerGroupsActivity.refreshList();
                    customerGroupsActivity.updateViews();
                }
                return;
        }
    }
}
