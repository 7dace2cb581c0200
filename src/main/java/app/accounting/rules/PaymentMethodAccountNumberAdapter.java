/*
 * Adapter listing one editable account-number field for each AccountType whose group equals the
 * given accountType, in enum order. Each row is an EditTextWithLabel that accepts only digits. It
 * shows the type's label, its default account number as the hint, and its user-configured number
 * as the text when that is above zero. The row's tag holds its AccountType, and each newly built
 * field gets an EditTextWatcher with code 1.
 */
package app.accounting.rules;

import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

import app.notification.ZeroPaddingAdapter;

import app.model.tse.UIUtility;
import app.model.tse.EditTextWatcher;
import app.helper.DbUtility;
import accounting.AccountType;

import java.util.ArrayList;

public final class PaymentMethodAccountNumberAdapter extends ZeroPaddingAdapter {
    /**
     * Fixed at construction; the rows never change until a new adapter is built.
     */
    public final ArrayList paymentMethods;
    public final int padding;

    public PaymentMethodAccountNumberAdapter(Context context, int accountType) {
        super();
        // Top and bottom margin of each field: 1 dp converted to pixels.
        this.padding = UIUtility.dpToPxWithContext(context, 1);
        final AccountType receivableCash = AccountType.CASH;
        final ArrayList list = new ArrayList();
        // Filters all enum values by group; an accountType that matches no group gives an empty
        // list and no rows.
        for (AccountType type : AccountType.values()) {
            if (type.group == accountType) {
                list.add(type);
            }
        }
        this.paymentMethods = list;
    }

    @Override
    public final int getCount() {
        return this.paymentMethods.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.paymentMethods.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Positions work as ids because the list never changes.
        return position;
    }

    @Override public final View getView(int position, View convertView, ViewGroup parent) {
        final EditTextWithLabel input;
        if (convertView instanceof EditTextWithLabel) {
            input = (EditTextWithLabel) convertView;
        } else {
            // a recycled input keeps the setup done here
            input = new EditTextWithLabel(parent.getContext(), null);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = padding;
            layoutParams.bottomMargin = padding;
            input.setLayoutParams(layoutParams);
            input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setPrefixText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_accountingAccountNumber));
            input.setIsReadonly(false);
            input.setTextWatcher(new EditTextWatcher(input, 1));
        }
        final AccountType accountingAccount = (AccountType) this.paymentMethods.get(position);
        // The tag is set on every bind, so a recycled field always carries its current
        // AccountType.
        input.setTag(accountingAccount);
        input.setLabel(accountingAccount.label);
        input.setHint(Integer.toString(accountingAccount.getDefaultAccountNumber()));
        // A value of zero or less counts as not configured, so the text is cleared and the hint
        // shows the default. For example, default 1200 with no user value shows an empty field
        // hinted 1200.
        if (accountingAccount.getUserConfiguredAccountNumber() > 0) {
            input.setText(Integer.toString(accountingAccount.getUserConfiguredAccountNumber()));
        } else {
            input.setText("");
        }
        return input;
    }
}
