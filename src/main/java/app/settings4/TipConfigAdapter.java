/*
 * List adapter for the tip amounts of one PaymentMethod. The flag given at construction picks the
 * fixed-amount list or the percentage list, and notifyDataSetChanged reselects it so a replaced
 * list object is picked up. Each row binds a BookingValues to a one-star favorite toggle, a number
 * picker and a delete button tagged with the row position. Edits go to listener objects built with
 * this adapter and the row's BookingValues, and toJsonArray serializes the current list.
 */
package app.settings4;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import aavax.xml.stream.a_2;
import app.files2.Utility;
import app.timerecord.ViewClickHandler;
import app.settings3.BookingValues;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.cashbox.view.general.RatingBar;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TipConfigAdapter extends BaseAdapter
{
    public final PaymentMethod settings;
    /**
     * true selects fixTips, two decimals and the currency suffix; false selects percentageTips,
     * whole numbers and a percent sign.
     */
    public final boolean amountInCurrency;
    public final RefreshListener refresher;
    /**
     * Holds the same list object as settings, so entries added there appear after
     * notifyDataSetChanged; getCount treats null as empty.
     */
    public ArrayList items;
    /**
     * One handler for every delete button; the row's position travels in the button tag set in
     * getView.
     */
    public final ViewClickHandler clickListener;

    public TipConfigAdapter(boolean amountInCurrency, PaymentMethod settings, RefreshListener refresher)
    {

        this.clickListener = new ViewClickHandler(16, this);
        this.amountInCurrency = amountInCurrency;
        this.settings = settings;
        this.refresher = refresher;
        if (amountInCurrency)
        {
            items = settings.fixTips;
        }
        else
        {
            items = settings.percentageTips;
        }
    }

    /**
     * Each tip becomes {"favorite": favorite, "value": amount}, in list order; an empty list yields
     * [].
     */
    public final JSONArray toJsonArray()
    {
        JSONArray jsArray = new JSONArray();
        Iterator<BookingValues> iNextPaymentMethod = items.iterator();

        while (iNextPaymentMethod.hasNext())
        {
            BookingValues values = iNextPaymentMethod.next();
            JSONObject jsnTip = new JSONObject();
            AppUtils.putBoolean(jsnTip, "favorite", values.favorite);
            AppUtils.putObject(jsnTip, "value", values.amount);

            jsArray.put(jsnTip);
        }

        return jsArray;
    }

    @Override
    public final int getCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public final Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position)
    {
        // Every row reports id 0, so rows can only be told apart by position.
        return 0L;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {

        View view;

        RatingBar ratingView;
        NumberPickerWithLabel numberPicker;
        ButtonWithScaledImage btnDelete;

        // Setup that does not depend on the row runs only for a new view. A recycled view keeps
        // that setup and only has its widgets looked up again.
        if (convertView == null)
        {
            view = a_2.b(parent, R.layout.fragment_tip_config_dialog_listitem, parent, false);
            ratingView = (com.brideto.cashbox.view.general.RatingBar) view.findViewById(R.id.favoriteBtn);
            numberPicker = (NumberPickerWithLabel) view.findViewById(R.id.tipAmountNumberPicker);

            btnDelete = (ButtonWithScaledImage) view.findViewById(R.id.deleteBtn);

            // A maximum of 1 makes the rating bar a single favorite toggle: rating 1 means
            // favorite and 0 means not, as set from values.favorite below.
            ratingView.setMaxRating(1);
            ratingView.showRatingText = false;
            ratingView.updateStars(ratingView.rating, false);
            numberPicker.setOutputFormatter(Utility.upToTwoDecimalsFormat);
            numberPicker.setButtonsVisible(false);
            numberPicker.setStrikeThroughLabel(false);

            SettingKey curr = SettingKey.CURRENCY;
            // The currency suffix set here is replaced by % in percentage mode below.
            numberPicker.setSuffixText(curr.getString());
            numberPicker.setButtonsVisible(false);
            // The 0 to 1,000,000 range applies to both amounts and percentages.
            numberPicker.setMaxValue(1000000);
            numberPicker.setMinValue(0);
            numberPicker.setMinimumHeight(R.attr.fieldMinimumHeight);
            numberPicker.ignoreTextChange = true;

            if (amountInCurrency)
            {
                numberPicker.setNumberOfAllowedDecimalPlaces(2);
                numberPicker.setSuffixText(curr.getString());
            }
            else
            {
                numberPicker.setNumberOfAllowedDecimalPlaces(0);
                numberPicker.setSuffixText("%");
            }

            btnDelete.setOnClickListener(clickListener);
        }
        else
        {
            view = convertView;
            ratingView = (com.brideto.cashbox.view.general.RatingBar) view.findViewById(R.id.favoriteBtn);
            numberPicker = (NumberPickerWithLabel) view.findViewById(R.id.tipAmountNumberPicker);
            btnDelete = (ButtonWithScaledImage) view.findViewById(R.id.deleteBtn);
        }

        BookingValues values = (BookingValues) items.get(position);
        // Tag and both listeners are set on every bind, because a recycled view may last have
        // shown another position and another BookingValues.
        btnDelete.setTag(Integer.valueOf(position));
        ratingView.setOnRatingChangedListener(new MultiPurposeCallback(this, values, 21));

        ratingView.setRating(values.favorite ? 1 : 0);
        numberPicker.setValue(values.amount, false, true);
        numberPicker.setOnValueChangedListener(new eu.elnerex.mapi.opi.nl.payment.e_2(7, this, values, numberPicker));

        return view;
    }

    /**
     * Re-reads the list from settings before notifying, so the adapter follows a list that was
     * replaced on the settings object.
     */
    @Override
    public final void notifyDataSetChanged()
    {
        if (amountInCurrency)
        {
            items = settings.fixTips;
        }
        else
        {
            items = settings.percentageTips;
        }

        super.notifyDataSetChanged();
    }
}
