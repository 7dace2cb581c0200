/*
 * Builds a compound view holding up to two labelled spinners, turning their selection into a
 * DateIntervalEnum. The picker type chooses the layout and adapters: a list of interval choices, a
 * year, or a month and a year. setupSpinners inflates the layout, fills the adapters and restores
 * the remembered choice from the SELECTED_DATE_INTERVAL setting or picks a default. It then sets
 * the labels and attaches item listeners. notifySelectionChanged refreshes the labels, saves the
 * choice back as "position;value" and passes getDateInterval to the selection listener.
 * startLastDaysPicker opens DateIntervalLastDaysActivity with request code 1 and registers a
 * result listener on the host activity.
 */
package com.brideto.cashbox.view.general.dateintervalpicker;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Adapter;
import android.widget.LinearLayout;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.pepperm.cashbox.demo.R;

import app.async.DateIntervalEnum;
import app.async.SystemClock2;

import app.notification.ThemedActivity;

import app.ui.payment.ActivityResultListener;
import app.ui.payment.ChoiceAdapter;
import app.ui.payment.NumberRangeAdapter;
import app.ui.payment.ValueSelectedListener;

import app.model.tse.UIUtility;

import app.settings3.SettingKey;

import app.helper.DbUtility;

import app.db.CashboxDbHelper;

import app.report.PdfTextWalker;
import app.misc.TaggedAdapter;

import time.DateTime;

import text.util.StringUtils;

public class DateIntervalPicker extends LinearLayout {
    /**
     * Used for inflating, adapter styling and finding the host activity; only the two-argument
     * constructor assigns it.
     */
    public Context context;

    public SpinnerWithLabel intervalSpinner = null;
    /**
     * Only the month/year layout is expected to provide this spinner; elsewhere findViewById
     * leaves it null, hence the null checks wherever it is used.
     */
    public SpinnerWithLabel intervalSpinner2 = null;
    public ValueSelectedListener dateSelectionListener;

    private static final int TYPE_DATEINTERVAL = 0;
    private static final int TYPE_EXACT_YEAR = 1;
    private static final int TYPE_EXACT_MONTH_YEAR = 2;
    /**
     * Selects both the layout and the meaning of the spinner items; setupSpinners reads it, so it
     * must be set before that call.
     */
    public int pickerType = TYPE_DATEINTERVAL;
    /**
     * When true in interval mode, the selection is read from and written to the
     * SELECTED_DATE_INTERVAL setting.
     */
    public boolean restoreSelection;
    public DateTime startDate;
    public DateTime endDate;

    public DateIntervalPicker(Context context) {
        super(context);
    }
    /**
     * Constructor used for layout inflation; restoreSelection and context are assigned first
     * because setupSpinners reads both.
     */
    public DateIntervalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.restoreSelection = true;
        this.context = context;
        setupSpinners();
    }

    public static ThemedActivity activityContextOf(DateIntervalPicker picker) {
        return picker.getActivityContext();
    }

    /**
     * Returns the context itself when it is a ThemedActivity; otherwise it unwraps one
     * ContextWrapper level and casts its base context. Any other context gives null.
     */
    private ThemedActivity getActivityContext() {
        if(context instanceof ThemedActivity) {
            return (ThemedActivity)context;
        }
        else if(context instanceof ContextWrapper) {
            return (ThemedActivity)((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public final void setupSpinners() {
        LayoutInflater layoutInflater = (LayoutInflater.from(context));
        if (pickerType == TYPE_EXACT_MONTH_YEAR) {
            layoutInflater.inflate(R.layout.fragment_dateintervaldoublepicker, this);
        }
        else {
            layoutInflater.inflate(R.layout.fragment_dateintervalpicker, this);
        }
        // In the layout editor preview it stops right after inflating, so no adapters, settings or
        // listeners are touched.
        if (isInEditMode()) {
            return;
        }

        intervalSpinner = findViewById(R.id.dateIntervalSpinner);
        intervalSpinner2 = findViewById(R.id.dateIntervalSpinner2);

        switch (pickerType) {
            case TYPE_DATEINTERVAL: {
                ChoiceAdapter choiceAdapter = new ChoiceAdapter(0);
                choiceAdapter.context = context;
                // These style values are assigned through the class, so they are shared by every
                // ChoiceAdapter, not only the one created here.
                ChoiceAdapter.paddingEntry = UIUtility.dpToPx(10);
                ChoiceAdapter.textSizeEntry = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
                ChoiceAdapter.textColorEntry = UIUtility.getThemeColor(context, R.attr.controlTextColor);
                intervalSpinner.setAdapter(choiceAdapter);
                break;
            }
            case TYPE_EXACT_YEAR: {
                intervalSpinner.setAdapter(new NumberRangeAdapter(context));
                break;
            }
            case TYPE_EXACT_MONTH_YEAR: {
                // month range 1..12
                NumberRangeAdapter monthAdapter = new NumberRangeAdapter();
                monthAdapter.minValue = 1;
                monthAdapter.maxValue = 12;
                monthAdapter.context = context;
                // Like the ChoiceAdapter values above, these are class-wide, so every
                // NumberRangeAdapter picks up this padding, text size and color.
                NumberRangeAdapter.padding = UIUtility.dpToPx(10);
                NumberRangeAdapter.textSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
                NumberRangeAdapter.textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);
                intervalSpinner.setAdapter(monthAdapter);
                if (intervalSpinner2 != null) {
                    intervalSpinner2.setAdapter(new NumberRangeAdapter(context));
                }
                break;
            }
        }

        // stored as "<position>;<interval value>"
        String selectedDateIntervalStr = SettingKey.SELECTED_DATE_INTERVAL.getStringValue();
        // Restores a saved "position;value" string. For example, "3;14" selects position 3 and
        // writes "14" into the value of the enum constant at ordinal 3. A stored position of 99
        // falls back to 0, and a non-numeric position such as "x;5" is caught and also selects 0.
        // An empty setting, restoreSelection false or another picker type goes to the defaults
        // below.
        if (restoreSelection && pickerType == TYPE_DATEINTERVAL && !selectedDateIntervalStr.isEmpty()) {
            String[] fields = selectedDateIntervalStr.split(";");
            try {
                int pos = Integer.parseInt(fields[0]);
                if (pos < 0 || pos >= DateIntervalEnum.values().length) {
                    pos = 0;
                }
                intervalSpinner.setSelectedPosition(pos, false, true);
                if (fields.length > 1) {
                    String valueStr = fields[1];
                    DateIntervalEnum.values()[pos].value = valueStr;
                }
            } catch (NumberFormatException numberFormatException) {
                intervalSpinner.setSelectedPosition(0, false, true);
            }
        }
        else {
            switch (pickerType) {
                case TYPE_EXACT_YEAR: {
                    intervalSpinner.setSelectedPosition(0, false, true);
                    break;
                }
                case TYPE_EXACT_MONTH_YEAR: {
                    // getMonthOfYear is 1-based while spinner positions are 0-based, so March (3)
                    // selects position 2.
                    intervalSpinner.setSelectedPosition(SystemClock2.getCurrentTime().getMonthOfYear() - 1, false, true);
                    if (intervalSpinner2 != null) {
                        intervalSpinner2.setSelectedPosition(0, false, true);
                    }
                    break;
                }
                default:
                    intervalSpinner.setSelectedPosition(0, false, true);
            }
        }
        // Runs after the selection is set, so the interval label reflects the restored choice.
        updateLabels();

        // Listeners are attached last, after the first selection and labels are in place.
        intervalSpinner.setOnItemSelectedListener(new PdfTextWalker(19, this));
        if(intervalSpinner2 != null) {
            intervalSpinner2.setOnItemSelectedListener(new TaggedAdapter(13, this));
        }
    }

    /**
     * Registers the result listener before starting the activity with request code 1. The "number"
     * extra comes from LAST_DAYS.value: "7" sends 7, a non-numeric "abc" sends 1, and a null or
     * empty value sends no extra, so the activity falls back to its own default of 1.
     */
    public static void startLastDaysPicker(DateIntervalPicker dateIntervalPicker) {
        dateIntervalPicker.getActivityContext().registerResultListener(new ActivityResultListener(0, dateIntervalPicker));
        Intent intent = new Intent(dateIntervalPicker.context, DateIntervalLastDaysActivity.class);

        String value = DateIntervalEnum.LAST_DAYS.value;
        if((value == null ? "" : value).length() > 0) {
            int number;
            String numberStr = DateIntervalEnum.LAST_DAYS.value;
            try {
                number = Integer.parseInt(numberStr != null ? numberStr : "");
            } catch (NumberFormatException numberFormatException) {
                number = 1;
            }
            intent.putExtra("number", number);
        }
        dateIntervalPicker.getActivityContext().startActivityForResult(intent,1);
    }

    /**
     * Year and month/year modes use fixed resource labels. Interval mode shows the selected
     * interval's label text, or lbl_dateInterval when that text is empty.
     */
    public final void updateLabels() {
        switch (pickerType) {
            case TYPE_EXACT_YEAR: {
                intervalSpinner.setLabelText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_year));
                break;
            }
            case TYPE_EXACT_MONTH_YEAR: {
                intervalSpinner.setLabelText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_month));
                if (intervalSpinner2 != null) {
                    intervalSpinner2.setLabelText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_year));
                }
                break;
            }
            default: {
                String labelText = getDateInterval().getLabelText();
                if (labelText.length() > 0) {
                    intervalSpinner.setLabelText(labelText);
                }
                else {
                    intervalSpinner.setLabelText(getContext().getString(R.string.lbl_dateInterval));
                }
            }
        }
    }

    /**
     * Saves the choice as position, ";" and value, with a null value written as empty; position 2
     * with a null value is stored as "2;". The listener then gets the same DateIntervalEnum that
     * getDateInterval returns.
     */
    public static void notifySelectionChanged(DateIntervalPicker datePicker) {
        datePicker.updateLabels();
        if (datePicker.restoreSelection && datePicker.pickerType == TYPE_DATEINTERVAL) {
            int position = datePicker.intervalSpinner.getSelectedItemPosition();
            String value = datePicker.getDateInterval().value;
            SettingKey.SELECTED_DATE_INTERVAL.setStringValue(Integer.toString(position) + ";" + (value == null ? "" : value), true);
        }
        if (datePicker.dateSelectionListener != null) {
            datePicker.dateSelectionListener.onSelected(datePicker.getDateInterval());
        }
    }

    /**
     * Interval mode returns the selected constant, or TODAY when nothing is selected. Year and
     * month/year modes build a start DateTime from the selection and the BUSINESS_DAY_SHIFT_HOURS
     * setting, and an end one year or one month later. They write "start,end" in
     * CashboxDbHelper.timestampFormat into the value of the shared INDIVIDUAL constant and return
     * it, so each call overwrites that value. Any other picker type returns ALL.
     */
    public DateIntervalEnum getDateInterval() {
        switch (pickerType) {
            case TYPE_DATEINTERVAL: {
                DateIntervalEnum dateInterval = (DateIntervalEnum) intervalSpinner.getSelectedItem();
                return dateInterval == null ? DateIntervalEnum.TODAY : dateInterval;
            }
            case TYPE_EXACT_YEAR: {
                // The selected item is unboxed to int, so a year must be selected; a null item
                // would throw here.
                int year = (Integer) intervalSpinner.getSelectedItem();
                DateTime from = new DateTime(year, 1, SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
                DateTime to = from.withMillis(from.chronology.years().add(1, from.millis));
                DateIntervalEnum dateInterval = DateIntervalEnum.INDIVIDUAL;
                dateInterval.value = StringUtils.appendDate(to, CashboxDbHelper.timestampFormat, new StringBuilder().append(from.toString(CashboxDbHelper.timestampFormat)).append(','));
                return dateInterval;
            }
            case TYPE_EXACT_MONTH_YEAR: {
                int month = (Integer) intervalSpinner.getSelectedItem();
                // Both spinners must hold a selection in this mode; intervalSpinner2 is
                // dereferenced without a null check.
                int year = (Integer) intervalSpinner2.getSelectedItem();
                DateTime from = new DateTime(year, month, SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
                DateTime to = from.plusMonths(1);
                DateIntervalEnum dateInterval = DateIntervalEnum.INDIVIDUAL;
                dateInterval.value = StringUtils.appendDate(to, CashboxDbHelper.timestampFormat, new StringBuilder().append(from.toString(CashboxDbHelper.timestampFormat)).append(','));
                return dateInterval;
            }
        }
        return DateIntervalEnum.ALL;
    }

    /**
     * Casts every adapter item to DateIntervalEnum, so it suits only interval mode. Every matching
     * position is selected in turn, so the last match wins. With no match the selection is left as
     * it was, but the labels are refreshed either way.
     */
    public void setDateInterval(DateIntervalEnum dateIntervalEnum) {
        Adapter adapter = intervalSpinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); ++i) {
            if ((DateIntervalEnum) adapter.getItem(i) == dateIntervalEnum) {
                intervalSpinner.setSelectedPosition(i, false, true);
            }
        }
        updateLabels();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling the view also makes both spinners read-only.
        intervalSpinner.setIsReadonly(!enabled);
        if (intervalSpinner2 != null) {
            intervalSpinner2.setIsReadonly(!enabled);
        }
    }

    public void setOnDateSelectionChangeListener(ValueSelectedListener listener) {
        dateSelectionListener = listener;
    }
}
