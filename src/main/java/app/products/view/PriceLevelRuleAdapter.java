/*
 * Shows price level rules as list rows, each with a one-line description, the name of its price
 * level and four action buttons. setRules must run before rows are drawn, because it creates the
 * inflater, the two formatters and the shared button listeners that getView uses. The selected
 * rule, compared by identity, is the only row whose button box is visible. Every
 * notifyDataSetChanged, including the one from setSelectedRule, replaces items with
 * ProductPricingRule.getInactiveRules() before the view refreshes.
 */
package app.products.view;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.view.products.ProductPriceLevelRuleEditActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import app.async.ItemStatus;
import app.product.PriceLevel;
import app.product.ProductPricingRule;
import app.settings3.SelectableItem;
import logging.ExceptionLogger;

import java.util.List;

public final class PriceLevelRuleAdapter extends BaseAdapter {
    public List items;

    public ProductPriceLevelRuleEditActivity activity;
    public LayoutInflater inflater;
    public ProductPricingRule selectedRule;

    public DateFormatter quantityFormat;
    public DateFormatter priceFormat;
    public PriceLevelRuleButtonListener editListener;
    public PriceLevelRuleButtonListener moveUpListener;
    public PriceLevelRuleButtonListener moveDownListener;
    public PriceLevelRuleButtonListener deleteListener;

    /**
     * Sets the adapter up for the activity: its inflater, the date (dd.MM.yyyy) and time (HH:mm)
     * formats of the rule texts, the listeners of the row buttons (edit, move up, move down,
     * delete) and the rules to show.
     */
    public final void setRules(List rules, ProductPriceLevelRuleEditActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.priceFormat = DateFormatFactory.forPattern("dd.MM.yyyy");
        this.quantityFormat = DateFormatFactory.forPattern("HH:mm");
        // The mode numbers select the action in PriceLevelRuleButtonListener: 0 edit, 1 move up, 2
        // move down, and 3 falls into its default branch, which deletes.
        this.editListener = new PriceLevelRuleButtonListener(this, 0);
        this.moveUpListener = new PriceLevelRuleButtonListener(this, 1);
        this.moveDownListener = new PriceLevelRuleButtonListener(this, 2);
        this.deleteListener = new PriceLevelRuleButtonListener(this, 3);
        this.items = rules;
    }

    /**
     * Going through the overridden notifyDataSetChanged means that selecting a rule also reloads
     * the rule list.
     */
    public final void setSelectedRule(ProductPricingRule rule) {
        selectedRule = rule;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // A null list counts as empty, so the view can be drawn before any rules are set.
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return ((ProductPricingRule) items.get(position)).id;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final DateFormatter quantityFormat = this.quantityFormat;
        final DateFormatter priceFormat = this.priceFormat;
        View v = convertView;
        // Only a null convertView is inflated; otherwise the passed view is reused and every field
        // below is overwritten for the new rule.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_product_pricelevel_rule_listitem, parent, false);
        }
        final TextView descriptionView = v.findViewById(R.id.descriptionTextView);
        final TextView priceLevelView = v.findViewById(R.id.priceLevelTextView);
        final View buttonBox = v.findViewById(R.id.btnBox);
        final ButtonWithScaledImage editButton = v.findViewById(R.id.editBtn);
        final ButtonWithScaledImage moveUpButton = v.findViewById(R.id.moveUpBtn);
        final ButtonWithScaledImage moveDownButton = v.findViewById(R.id.moveDownBtn);
        final ButtonWithScaledImage deleteButton = v.findViewById(R.id.deleteBtn);

        // get the element
        final ProductPricingRule item = (ProductPricingRule) items.get(position);
        // The description joins the labels of groups, products, customer groups, customers, user
        // groups and users, then the keywords, the date range, the time range and the weekday
        // names, separated by ", ". For example, one product group "Drinks" plus the keywords
        // "happy" give "Drinks, happy". Line breaks in labels become spaces so the text stays on
        // one line.
        final StringBuilder descriptionBuilder = new StringBuilder();
        for(SelectableItem si : item.productGroups) {
            // The separator is added only once the builder holds text, so the first part has no
            // leading comma.
            descriptionBuilder.append(descriptionBuilder.length()>0 ? ", " : "");
            descriptionBuilder.append(si.getLabel().replace("\n", " "));
        }
        for(SelectableItem si : item.products) {
            descriptionBuilder.append(descriptionBuilder.length()>0 ? ", " : "");
            descriptionBuilder.append(si.getLabel().replace("\n", " "));
        }
        for(SelectableItem si : item.customerGroups) {
            descriptionBuilder.append(descriptionBuilder.length()>0 ? ", " : "");
            descriptionBuilder.append(si.getLabel().replace("\n", " "));
        }
        for(SelectableItem si : item.customers) {
            descriptionBuilder.append(descriptionBuilder.length()>0 ? ", " : "");
            descriptionBuilder.append(si.getLabel().replace("\n", " "));
        }
        for(SelectableItem si : item.userGroups) {
            descriptionBuilder.append(descriptionBuilder.length()>0 ? ", " : "");
            descriptionBuilder.append(si.getLabel().replace("\n", " "));
        }
        for(SelectableItem si : item.users) {
            descriptionBuilder.append(descriptionBuilder.length()>0 ? ", " : "");
            descriptionBuilder.append(si.getLabel().replace("\n", " "));
        }
        if(item.keywords.length() > 0) {
            descriptionBuilder.append(descriptionBuilder.length()>0 ? ", " : "");
            descriptionBuilder.append(item.keywords);
        }
        if(item.hasDateRange) {
            descriptionBuilder.append(descriptionBuilder.length()>0 ? ", " : "");
            // The start value goes through ExceptionLogger.appendRange with "-" as separator, and
            // the end value is then appended in the same pattern: dates use dd.MM.yyyy and times
            // HH:mm.
            ExceptionLogger.appendRange(item.startDate, priceFormat, descriptionBuilder, "-");
            descriptionBuilder.append(item.endDate.format(priceFormat));
        }
        if(item.hasTimeRange) {
            descriptionBuilder.append(descriptionBuilder.length()>0 ? ", " : "");
            ExceptionLogger.appendRange(item.startTime, quantityFormat, descriptionBuilder, "-");
            descriptionBuilder.append(item.endTime.format(quantityFormat));
        }
        String weekDaysString  = item.daysToNames();
        if(weekDaysString.length() > 0) {
            descriptionBuilder.append(descriptionBuilder.length()>0 ? ", " : "");
            descriptionBuilder.append(weekDaysString);
        }
        descriptionView.setText(descriptionBuilder.toString());

        // The level number is turned into a display name through PriceLevel.getByLevel.
        priceLevelView.setText(PriceLevel.getByLevel(item.priceLevel).getName());
        if(item.status == ItemStatus.ACTIVE) {
            descriptionView.setPaintFlags(descriptionView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG );
            priceLevelView.setPaintFlags(descriptionView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG );
        } else {
            descriptionView.setPaintFlags(descriptionView.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
            priceLevelView.setPaintFlags(descriptionView.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Each button carries its rule as the tag, which is how the shared listeners know which
        // row was clicked.
        editButton.setTag(item);
        moveUpButton.setTag(item);
        moveDownButton.setTag(item);
        deleteButton.setTag(item);
        // Selection is checked by reference, so the rule passed to setSelectedRule must be the
        // same object as the one in items.
        if(item == selectedRule) {
            buttonBox.setVisibility(View.VISIBLE);
            v.setSelected(true);
            // Selecting the row view also marks its children as selected, so the buttons are reset
            // to keep them from drawing in the selected state.
            editButton.setSelected(false);
            moveUpButton.setSelected(false);
            moveDownButton.setSelected(false);
            deleteButton.setSelected(false);
        } else {
            // INVISIBLE rather than GONE keeps the button box's space, so row heights do not
            // change when the selection moves.
            buttonBox.setVisibility(View.INVISIBLE);
            v.setSelected(false);
        }

        // The same four listener objects are attached to every row; they act on the tag of the
        // clicked button.
        editButton.setOnClickListener(editListener);
        moveUpButton.setOnClickListener(moveUpListener);
        moveDownButton.setOnClickListener(moveDownListener);
        deleteButton.setOnClickListener(deleteListener);

        return v;
    }

    @Override
    public final void notifyDataSetChanged() {
        // Every refresh reloads the list from the rule store, so changes made by the move and
        // delete actions show up without any call to setRules.
        items = ProductPricingRule.getInactiveRules();
        super.notifyDataSetChanged();
    }
}
