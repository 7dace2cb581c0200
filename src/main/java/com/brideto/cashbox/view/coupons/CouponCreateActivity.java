/*
 * Form for creating a coupon with a number, a description and a validity end. onCreate either
 * fills in a generated, read-only number from the numbering settings or leaves the field editable
 * with a text watcher. It also computes validTo from the configured validity months.
 * isNumberUnique compares a number against existing balances of type 2 and shows a warning on a
 * clash. NFC listening starts in onResume when the license allows and stops in onPause; barcode
 * scans go through barcodeScanner with barcodeResultListener.
 */
package com.brideto.cashbox.view.coupons;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.dialogs.ActivityTextWatcher;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.pepperm.cashbox.demo.R;

import app.notification.ThemedActivity;

import app.files2.Utility;

import app.async.SystemClock2;

import analytics.Sounds;

import app.dispatch2.MultiListener;

import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

import app.network.CommonUtils;

import app.ui.helpers.AppUtils;

import app.receipt.Balance;

import app.coupon.ui.CouponCreateClickListener;

import scanner.ActionDispatcher;
import scanner.ScanTrigger;

import time.DateTime;

public class CouponCreateActivity extends ThemedActivity {
	public static final int DEFAULT_CODE = 0;
	public DateTime validTo = null;
	public TextView numberWarningText;	
	public EditTextWithLabel numberEditText;
	public EditTextWithLabel descriptionEditText;
	public NfcSensorDriver nfcSensor = null;
	public ScanTrigger barcodeScanner = null; 		
	
	/**
	 * The warning is hidden first, so a stale one clears on each check. Stored numbers are trimmed
	 * but the argument is not: stored " A7 " matches "A7", and the warning then reads the template
	 * with "$1" replaced by A7. The first match plays a sound and returns false; with no match the
	 * result is true and the warning stays hidden.
	 */
	public final boolean isNumberUnique(String number) {
		numberWarningText.setVisibility(View.GONE);
	    for(Balance balance : (Iterable<Balance>) Balance.findByType(2) ) {
	    	if( balance.number.trim().equals(number) ) {
	    		numberWarningText.setText( this.getString(R.string.lbl_couponWarningNumberNotUnique).replace("$1", number) );
	    		numberWarningText.setVisibility(View.VISIBLE);
	    		Sounds.soundPlayer.play();
	    		return false;
	    	}         
	    }
	    return true;
	}
	
	/**
	 * Field initializers run before onCreate, so this watcher already exists when onCreate
	 * attaches it to the number field.
	 */
	public final ActivityTextWatcher numberTextListener = new ActivityTextWatcher(20, this);
	
	public final ActionDispatcher barcodeResultListener = new ActionDispatcher(15, this);
	
	public final MultiListener nfcListener = new MultiListener(23, this);
	
	/**
	 * With no driver from CommonUtils, the click does nothing.
	 */
	public void onBarcodeScanBtnClick(View view) {
		if( this.barcodeScanner != null )
			this.barcodeScanner.triggerScan(this, this.barcodeResultListener);
	}
	
	public void onClearNumberBtnClick(View view) {
		// With numbering enabled the field is read-only, so clearing is skipped (the button is
		// also disabled then).
		if( !this.numberEditText.readonly )
			this.numberEditText.setText("");
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the superclass's
		// onCreate runs.
		this.useLocalTheme = true;
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_coupon_create);        
	    this.numberEditText = (EditTextWithLabel) this.findViewById(R.id.numberEditText);
	    View clearNumBtn = this.findViewById(R.id.clearNumberBtn);
	    ButtonWithScaledImage barcodeScanBtn = (ButtonWithScaledImage) this.findViewById(R.id.barcodeScanBtn);
	    this.numberWarningText = (TextView) this.findViewById(R.id.numberWarningText);
	    this.descriptionEditText = (EditTextWithLabel) this.findViewById(R.id.descriptionEditText);
	    TextView validToText = (TextView) this.findViewById(R.id.validToText);
	    ButtonWithScaledImage createBtn = (ButtonWithScaledImage) this.findViewById(R.id.createBtn);
	    ButtonWithScaledImage cancelBtn = (ButtonWithScaledImage) this.findViewById(R.id.cancelBtn);
	    
	    clearNumBtn.setOnClickListener(new CouponCreateClickListener(this, 0));
	    barcodeScanBtn.setOnClickListener(new CouponCreateClickListener(this, 1));
	    createBtn.setOnClickListener(new CouponCreateClickListener(this, 2));
	    cancelBtn.setOnClickListener(new CouponCreateClickListener(this, 3));
	    
	    this.barcodeScanner = CommonUtils.getBarcodeScannerDriver();
	    // Only the camera scanner driver gets a visible scan button; any other driver, or null,
	    // hides it.
	    if( this.barcodeScanner instanceof BarcodeScannerDriverCamera )
	    	barcodeScanBtn.setVisibility(View.VISIBLE);
	    else
	    	barcodeScanBtn.setVisibility(View.GONE);
	    	
	    	
		// Coupon Nummer
	    if( SettingKey.COUPON_ENABLE_NUMBERING.g() ) {
	    	// With numbering on, the next number is formatted with the configured pattern and
	    	// locked. Clear and scan are disabled, and no text watcher is attached.
	    	this.numberEditText.setText( Utility.formatNumber( SettingKey.COUPON_NUMBER_NEXT.k(), SettingKey.COUPON_NUMBER_FORMATTING.n() ));
	    	this.numberEditText.setIsReadonly(true);
	    	clearNumBtn.setEnabled(false);
	    	barcodeScanBtn.setEnabled(false);
	    } else {
	    	this.numberEditText.setIsReadonly(false);
	    	// Manual entry is the only case that gets the text watcher.
	    	this.numberEditText.textWatcher = this.numberTextListener;
	    }
	    // Gültigkeit
	    SettingKey validityKey = SettingKey.COUPON_VALIDITY_MONTHS;
	    // Zero months means unlimited, and validTo stays null. With 12, validTo is now plus 12
	    // months, and the label reads the valid and to strings followed by that date in dot-date
	    // format.
	    if( validityKey.k() != 0 ) {
	    	this.validTo = SystemClock2.getCurrentTime().plusMonths(validityKey.k());
	    	validToText.setText( this.getString(R.string.lbl_valid) + " " + this.getString(R.string.lbl_dateTo)+ " " + Utility.formatDateTimeOrNull( this.validTo, Utility.dotDate, false ) );
	    } else {
	    	this.validTo = null;
	    	validToText.setText( this.getString(R.string.lbl_validUnlimited) );
	    }
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		// nfcSensor stays null unless onResume found a license of version 3.4 or later.
		if(this.nfcSensor != null)
			this.nfcSensor.stopListening(this, this.nfcListener);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		// NFC Sensor auslesen
        if(LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
        	// The driver is built from the configured type and address on each resume, and onPause
        	// stops this same listener.
        	this.nfcSensor = AppUtils.getNfcSensorDriver( SettingKey.NFCSENSOR_DRIVER_TYPE.n(), SettingKey.NFCSENSOR_DRIVER_ADDRESS.n() );
        	this.nfcSensor.startListening(this, this.nfcListener);
        }
	}
}
