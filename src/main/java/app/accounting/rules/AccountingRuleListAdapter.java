/*
 * List adapter for the accounting rules of one category. It loads them through
 * AccountingRule.getRulesByCategory and reloads them on every notifyDataSetChanged. Each row shows
 * a comma-separated description of the rule's entities, payment methods, tax percentage, keyword
 * and comment, plus its account number line. The adapter tracks one selected rule, and only that
 * row shows its buttons. All rows share listener instances created once here, and the move and
 * delete listeners act on selectedRule, not on the row whose button was pressed.
 */
package app.accounting.rules;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.timerecord.ViewClickHandler;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.files2.Utility;
import app.helper.DbUtility;
import app.settings3.PendingTask;
import accounting.AccountingRule;
import text.util.StringUtils;
import logging.ExceptionLogger;

import java.util.ArrayList;
import java.util.Iterator;

public final class AccountingRuleListAdapter extends BaseAdapter {
    /**
     * Category passed to getRulesByCategory at construction and on each refresh.
     */
    public final int accountType;
    /**
     * Replaced, not mutated, by notifyDataSetChanged.
     */
    public ArrayList rules;
    /**
     * Compared by identity in getView, so only this rule's row shows its buttons; null means no
     * row shows them.
     */
    public AccountingRule selectedRule = null;
    public final ViewClickHandler editClickListener = new ViewClickHandler(14, this);
    /**
     * Codes 0, 1 and 2 select move up, move down and delete in RuleListItemActionListener.
     */
    public final RuleListItemActionListener moveUpClickListener = new RuleListItemActionListener(this, 0);
    public final RuleListItemActionListener moveDownClickListener = new RuleListItemActionListener(this, 1);
    public final RuleListItemActionListener deleteClickListener = new RuleListItemActionListener(this, 2);

    public AccountingRuleListAdapter(int accountType) {
        super();
        this.accountType = accountType;
        this.rules = AccountingRule.getRulesByCategory(accountType);
    }

    @Override
    public final int getCount() {
        return this.rules.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.rules.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports -1, so rows have no stable id and position is the only handle.
        return -1L;
    }

    @SuppressWarnings("unchecked")
    @Override public final View getView(int position, View convertView, ViewGroup parent) {
        View inflatedViewIfNoConvertViewIsGiven = convertView;
        if (inflatedViewIfNoConvertViewIsGiven == null) {
            inflatedViewIfNoConvertViewIsGiven = StringUtils.inflate(parent, R.layout.fragment_accounting_rule_listitem, parent, false);
        }

        final TextView descriptionTextView = inflatedViewIfNoConvertViewIsGiven.findViewById(R.id.descriptionTextView);
        final TextView accountNumberTextView = inflatedViewIfNoConvertViewIsGiven.findViewById(R.id.accountNumberTextView);

        final View btnBox = inflatedViewIfNoConvertViewIsGiven.findViewById(R.id.btnBox);
        final ButtonWithScaledImage editBtn = inflatedViewIfNoConvertViewIsGiven.findViewById(R.id.editBtn);
        final ButtonWithScaledImage moveUpBtn = inflatedViewIfNoConvertViewIsGiven.findViewById(R.id.moveUpBtn);
        final ButtonWithScaledImage moveDownBtn = inflatedViewIfNoConvertViewIsGiven.findViewById(R.id.moveDownBtn);
        final ButtonWithScaledImage deleteBtn = inflatedViewIfNoConvertViewIsGiven.findViewById(R.id.deleteBtn);

        final AccountingRule accountingRule = (AccountingRule) this.rules.get(position);
        editBtn.setOnClickListener(this.editClickListener);
        moveUpBtn.setOnClickListener(this.moveUpClickListener);
        moveDownBtn.setOnClickListener(this.moveDownClickListener);
        deleteBtn.setOnClickListener(this.deleteClickListener);
        // Each part gets a ", " prefix only when text already exists, so the description never
        // starts with a separator. Newlines in labels are replaced by spaces. Example: accounts
        // labelled Food and Drinks, no other entities or tags, category not 3, no tax, keyword bar
        // and a blank comment gives "Food, Drinks, bar".
        final StringBuilder descriptionBuilder = new StringBuilder();
        Iterator iterator = accountingRule.accounts.iterator();
        while (iterator.hasNext()) {
            final PendingTask taskToExecute = (PendingTask) iterator.next();
            descriptionBuilder.append(descriptionBuilder.length() > 0 ? ", " : "");
            descriptionBuilder.append(Utility.replaceNewlinesWithSpace(taskToExecute.getLabel()));
        }
        iterator = accountingRule.contacts.iterator();
        while (iterator.hasNext()) {
            final PendingTask taskToExecute2 = (PendingTask) iterator.next();
            descriptionBuilder.append(descriptionBuilder.length() > 0 ? ", " : "");
            descriptionBuilder.append(Utility.replaceNewlinesWithSpace(taskToExecute2.getLabel()));
        }
        iterator = accountingRule.articles.iterator();
        while (iterator.hasNext()) {
            final PendingTask taskToExecute3 = (PendingTask) iterator.next();
            descriptionBuilder.append(descriptionBuilder.length() > 0 ? ", " : "");
            descriptionBuilder.append(Utility.replaceNewlinesWithSpace(taskToExecute3.getLabel()));
        }
        iterator = accountingRule.articleGroups.iterator();
        while (iterator.hasNext()) {
            final PendingTask childTask = (PendingTask) iterator.next();
            descriptionBuilder.append(descriptionBuilder.length() > 0 ? ", " : "");
            descriptionBuilder.append(Utility.replaceNewlinesWithSpace(childTask.getLabel()));
        }
        // Category 3 with no tags gets the all-payment-methods text instead of an empty payment
        // part. Any other case lists the tag labels, which adds nothing when tags is empty.
        final int category = accountingRule.category;
        final int paymentRuleCategory = 3;
        if (category == paymentRuleCategory && accountingRule.tags.isEmpty()) {
            if (descriptionBuilder.length() > 0) {
                descriptionBuilder.append(", ");
            }
            ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_all, descriptionBuilder, " ");
            descriptionBuilder.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_paymentMethods));
        } else {
            iterator = accountingRule.tags.iterator();
            while (iterator.hasNext()) {
                final PendingTask payment = (PendingTask) iterator.next();
                descriptionBuilder.append(descriptionBuilder.length() > 0 ? ", " : "");
                descriptionBuilder.append(Utility.replaceNewlinesWithSpace(payment.getLabel()));
            }
        }
        // Tax appears only when amount is non-null, as the short tax label, the formatted amount
        // and a percent sign.
        if (accountingRule.amount != null) {
            descriptionBuilder.append(descriptionBuilder.length() > 0 ? ", " : "");
            ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_taxPercentageShort, descriptionBuilder, " ");
            descriptionBuilder.append(Utility.formatRounded(accountingRule.amount.doubleValue(), 2, Utility.upToTwoDecimalsFormat));
            descriptionBuilder.append("%");
        }
        final String mKeyword = accountingRule.keyword;
        if (mKeyword != null && mKeyword.length() > 0) {
            descriptionBuilder.append(descriptionBuilder.length() > 0 ? ", " : "");
            descriptionBuilder.append(accountingRule.keyword);
        }
        // The comment is appended unchanged, leading spaces included, only if it contains at least
        // one non-whitespace code point: "  " adds nothing, while " x" adds " x". The scan
        // advances by Character.charCount, so surrogate pairs are read as single code points.
        final String comment = accountingRule.comment;
        if (comment != null) {
            final int length = comment.length();
            int offset = 0;
            while (true) {
                if (offset < length) {
                    final int codePoint = accountingRule.comment.codePointAt(offset);
                    if (!Character.isWhitespace(codePoint)) {
                        if (descriptionBuilder.length() > 0) {
                            descriptionBuilder.append(", ");
                        }
                        descriptionBuilder.append(accountingRule.comment);
                        break;
                    }
                    offset += Character.charCount(codePoint);
                    continue;
                }
                break;
            }
        }

        descriptionTextView.setText((CharSequence)descriptionBuilder.toString());

        // The builder is reset and reused for the second line, which shows the rule's priority
        // field after the account number label.
        descriptionBuilder.setLength(0);
        ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_accountingAccountNumber, descriptionBuilder, " ");
        descriptionBuilder.append(accountingRule.priority);
        accountNumberTextView.setText((CharSequence)descriptionBuilder.toString());

        // INVISIBLE rather than GONE keeps the button area's space, so rows keep their height when
        // the selection moves.
        if (accountingRule == this.selectedRule) {
            btnBox.setVisibility(View.VISIBLE);
        } else {
            btnBox.setVisibility(View.INVISIBLE);
        }
        return inflatedViewIfNoConvertViewIsGiven;
    }

    @Override public final void notifyDataSetChanged() {
        // Reloads the rules before the base call so the redraw uses the current list; the move and
        // delete actions rely on this to show their changes.
        this.rules = AccountingRule.getRulesByCategory(this.accountType);
        super.notifyDataSetChanged();
    }
}
