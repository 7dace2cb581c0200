/*
 * Edits the coupon settings: validity in months, whether numbering is on, the next number and the
 * number format. onStart loads the stored settings into the widgets and refreshes field visibility
 * and validity labels. onStop writes back only the widgets that report a change. Between the two,
 * registered listeners react to edits, and the numbering switch decides which numbering fields are
 * shown. A single-thread executor and an optional cancellation signal are released in onDestroy.
 */
package com.brideto.cashbox.view.coupons;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.TextView;

import app.dialogs.ActivityTextWatcher;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import app.ui.usergroups.ToggleCheckedListener;

import app.notification.ThemedActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.settings3.SettingKey;

import ui.peripherals.DispatchCallback;

import app.db.CommonUtils;

import app.coupon.ui.CouponSettingsClickListener;

public class CouponSettingsActivity extends ThemedActivity {
	public static final int DEFAULT_CODE = 0;

	public NumberPickerWithLabel validityPeriodPicker;
	public SwitchWithLabel numberingSwitch;
	public NumberPickerWithLabel nextNumberPicker;
	public EditTextWithLabel numberFormattingEdit;
	public TextView numberFormattingHint;
	public EditTextWithLabel numberPreviewEdit;
	public TextView numberFormatWarning;
	/**
	 * One worker thread, shut down in onDestroy. Already queued tasks may still finish, but no new
	 * ones are accepted after that.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Cancellation signal, cancelled when the activity is destroyed */
    public CancellationSignal cancelSignal;

	// Called by the click listener of the close button
	public static void handleButtonClick(CouponSettingsActivity activity, View v) {
		// Whatever view is passed, this only closes the activity, which then runs onStop and saves
		// changed settings.
		activity.onCloseBtnClick(v);
	}

	private void onCloseBtnClick(View v) {
		this.finish();
	}

	/**
	 * The four numbering fields are shown or removed from the layout together. numberFormatWarning
	 * is not touched here.
	 */
	public final void updateFieldVisibility() {
		if (this.numberingSwitch.isChecked(false)) {
			this.nextNumberPicker.setVisibility(View.VISIBLE);
			this.numberFormattingEdit.setVisibility(View.VISIBLE);
			this.numberFormattingHint.setVisibility(View.VISIBLE);
			this.numberPreviewEdit.setVisibility(View.VISIBLE);
		} else {
			this.nextNumberPicker.setVisibility(View.GONE);
			this.numberFormattingEdit.setVisibility(View.GONE);
			this.numberFormattingHint.setVisibility(View.GONE);
			this.numberPreviewEdit.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Zero months shows the unlimited text as prefix with no suffix, just as the create screen
	 * leaves validTo null for 0. With 6, the prefix is empty and the suffix is the months label.
	 */
	public final void updateValidityLabels() {
		double lifeTime = this.validityPeriodPicker.parseValue(false);
		if( lifeTime == 0.0 ) {
			this.validityPeriodPicker.setPrefixText( this.getString(R.string.lbl_validUnlimited) );
			this.validityPeriodPicker.setSuffixText( "" );
		} else {
			this.validityPeriodPicker.setPrefixText( "" );
			this.validityPeriodPicker.setSuffixText( this.getString(R.string.lbl_months) );
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is in place while the superclass's onCreate runs.
		this.useLocalTheme = true;
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_coupon_settings);

		this.validityPeriodPicker = (NumberPickerWithLabel) this.findViewById(R.id.validityPeriodNumberPicker);
		this.numberingSwitch = (SwitchWithLabel) this.findViewById(R.id.enableCouponNumbering);
		this.nextNumberPicker = (NumberPickerWithLabel) this.findViewById(R.id.numberNextNumberPicker);
		this.numberFormattingEdit = (EditTextWithLabel) this.findViewById(R.id.numberFormattingEditText);
		this.numberFormattingHint = (TextView) this.findViewById(R.id.numberFormattingHintText);
		this.numberPreviewEdit = (EditTextWithLabel) this.findViewById(R.id.numberPreviewTextView);
		this.numberFormatWarning = (TextView) this.findViewById(R.id.numberFormatWarningText);

		ButtonWithScaledImage deleteRedeemedCouponsBtn = (ButtonWithScaledImage) this.findViewById(R.id.deleteRedeemedCouponsBtn);
		ButtonWithScaledImage deleteExpiredCouponsBtn = (ButtonWithScaledImage) this.findViewById(R.id.deleteExpiredCouponsBtn);		
		ButtonWithScaledImage closeBtn = (ButtonWithScaledImage) this.findViewById(R.id.closeBtn);

		// Listeners are registered here once; the values they watch are loaded later in onStart.
		this.validityPeriodPicker.setOnValueChangedListener(new DispatchCallback(22, this) );
		this.numberFormattingEdit.textWatcher = new ActivityTextWatcher(21, this);
		
		this.numberingSwitch.setOnCheckedChangeListener( new ToggleCheckedListener(9, this) );
		deleteRedeemedCouponsBtn.setOnClickListener(new CouponSettingsClickListener(this, 0));
		deleteExpiredCouponsBtn.setOnClickListener(new CouponSettingsClickListener(this, 1));
		closeBtn.setOnClickListener(new CouponSettingsClickListener(this, 2));
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (cancelSignal != null) {
            // Cancelled and cleared so the signal cannot fire twice.
            cancelSignal.cancel();
            cancelSignal = null;
        }
        executor.shutdown();
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		// Values are reloaded on every start, so the screen always reflects the stored settings.
		// Visibility and labels are refreshed afterwards so they match the loaded values.
		this.validityPeriodPicker.setValue(SettingKey.COUPON_VALIDITY_MONTHS.k(), false, true);
		this.numberingSwitch.setChecked(SettingKey.COUPON_ENABLE_NUMBERING.g(), true);
		this.nextNumberPicker.setValue(SettingKey.COUPON_NUMBER_NEXT.k(), false, true);
		this.numberFormattingEdit.setTextKeepSelection( SettingKey.COUPON_NUMBER_FORMATTING.n(), true);
		this.updateFieldVisibility();
		this.updateValidityLabels();
	}

	@Override
	public final void onStop() {
		super.onStop();
		// Only widgets marked dirty are written back. Parsed values are doubles cast to int, so
		// 6.0 is stored as 6. The format text is saved only while a user edit is pending.
		if (this.validityPeriodPicker.dirty)
			SettingKey.COUPON_VALIDITY_MONTHS.w((int) this.validityPeriodPicker.parseValue(true) );
		if (this.numberingSwitch.dirty)
			SettingKey.COUPON_ENABLE_NUMBERING.B(this.numberingSwitch.isChecked(true) );
		if (this.nextNumberPicker.dirty)
			SettingKey.COUPON_NUMBER_NEXT.w( (int) this.nextNumberPicker.parseValue(true) );
		if (this.numberFormattingEdit.pendingUserEdit)
		CommonUtils.saveLabelText(this.numberFormattingEdit, true, SettingKey.COUPON_NUMBER_FORMATTING, true);
	}
}
