/*
 * Lets the user choose a digital receipt provider, decide where the receipt appears and edit its
 * hint text, each kept under a DIGITAL_RECEIPT SettingKey. t binds the widget fields. C loads the
 * stored provider id and data into the selection and then calls updateFields. y refreshes the
 * switches, the hint text and the provider panel, and x writes back only the changed values
 * through saveSettings. The provider panel is built from the selection's current driver rather
 * than from the stored driver setting. u clears every widget reference, so the other methods need
 * t to have run since.
 */
package ui.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.b0_2;

import app.pelsavio.ViewActionListener;
import app.db.CommonUtils;
import app.files2.ImageHelper;
import app.receipts.DigitalReceiptDriverType;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.devicedriverlib.drivers.DriverType;
import com.pepperm.cashbox.demo.R;

/**
 * Stellt die Fragment-Ansicht zur Konfiguration und Steuerung eines digitalen Belegs zur Verfügung.
 * <br>
 *
 */
public class DigitalReceiptFragment extends b0_2 {

    /**
     * The three display switches are each stored only when their own dirty flag is set.
     */
    public SwitchWithLabel showOnCashboxDisplaySwitch;
    public SwitchWithLabel showOnCustomerDisplaySwitch;
    public SwitchWithLabel showOnPrintoutSwitch;
    public EditTextWithLabel hintEditText;
    public DeviceDriverSelection providerSelection;
    public ImageView providerImage;
    public TextView providerTextView;
    /**
     * Shown only for one provider constant and hidden for every other provider.
     */
    public ButtonWithScaledImage functionTestButton;

	/**
	 * Standard Constructor
	 */
	public DigitalReceiptFragment() {
	}

	/**
	 * Initialisiert die Anbieterauswahl und die Anzeigefelder der Ansicht.
	 */
	@Override
	public final void C(View view, Bundle savedInstanceState) {
        functionTestButton.setOnClickListener(new ViewActionListener(25, this));
        providerSelection.setDriverList(DigitalReceiptDriverType.values());
        providerSelection.setDriverSelectListener(driverSelectionListener);
        // The stored id and data are loaded into the selection only here. updateFields does not
        // reload them, so a later y call keeps whatever provider is currently selected.
        String driverId = SettingKey.DIGITAL_RECEIPT_DRIVER_TYPE.getStringValue();
        String driverAddress = SettingKey.DIGITAL_RECEIPT_DRIVER_DATA.getStringValue();
        providerSelection.setDriverId(driverId);
        providerSelection.setAddress(driverAddress);
        // Runs last, so the provider panel matches the provider just loaded.
        updateFields();
	}

    /**
     * Speichert alle aktuellen Konfigurationseinstellungen.
     */
    public final void saveSettings() {
        // Each switch value is read with isChecked(true) and stored only if that switch changed.
        if(showOnCashboxDisplaySwitch.dirty) {
            SettingKey.DIGITAL_RECEIPT_SHOW_ON_CASHBOX_DISPLAY.setBooleanValue(showOnCashboxDisplaySwitch.isChecked(true));
        }
        if(showOnCustomerDisplaySwitch.dirty) {
            SettingKey.DIGITAL_RECEIPT_SHOW_ON_CUSTOMER_DISPLAY.setBooleanValue(showOnCustomerDisplaySwitch.isChecked(true));
        }
        if(showOnPrintoutSwitch.dirty) {
            SettingKey.DIGITAL_RECEIPT_SHOW_ON_PRINTOUT.setBooleanValue(showOnPrintoutSwitch.isChecked(true));
        }
        if(hintEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(hintEditText, true, SettingKey.DIGITAL_RECEIPT_HINT_TEXT, true);
        }

        // Provider id and data are always written together, and only when the selection reports a
        // change.
        if(providerSelection.isChanged()) {
            SettingKey.DIGITAL_RECEIPT_DRIVER_TYPE.setStringValue(providerSelection.getSelectedDriver(true).getDriverId(), true);
            SettingKey.DIGITAL_RECEIPT_DRIVER_DATA.setStringValue(providerSelection.getAddress(true), true);
        }
    }

	/**
	 * Aktualisiert alle Anzeigefelder mit den aktuellen Werten der zugehörigen Konfigurationseinstellungen.
	 */
    public final void updateFields() {
        showOnCashboxDisplaySwitch.setChecked(SettingKey.DIGITAL_RECEIPT_SHOW_ON_CASHBOX_DISPLAY.getBooleanValue(), true);
        showOnCustomerDisplaySwitch.setChecked(SettingKey.DIGITAL_RECEIPT_SHOW_ON_CUSTOMER_DISPLAY.getBooleanValue(), true);
        showOnPrintoutSwitch.setChecked(SettingKey.DIGITAL_RECEIPT_SHOW_ON_PRINTOUT.getBooleanValue(), true);
        hintEditText.setTextKeepSelection(SettingKey.DIGITAL_RECEIPT_HINT_TEXT.getStringValue(), true);

        // A driver that is not a DigitalReceiptDriverType, or null, skips the whole provider
        // panel, leaving the image, text and button as they were.
        DriverType driverType = providerSelection.getSelectedDriver(false);
        if (driverType instanceof DigitalReceiptDriverType) {
            DigitalReceiptDriverType digitalReceiptDriverType = (DigitalReceiptDriverType) driverType;
            final Context ctx = H();
            String url = digitalReceiptDriverType.imageAssetUrl;
            // An empty URL hides the image. Any other URL is loaded through ImageHelper using ctx.
            if(url.isEmpty()) {
                providerImage.setVisibility(View.GONE);
            } else {
                providerImage.setVisibility(View.VISIBLE);
                providerImage.setImageBitmap(ImageHelper.loadImage(ctx, url, -1, -1, true));
            }

            // The description resource is resolved on each call, and an empty text hides the view.
            CharSequence message = ctx.getText(digitalReceiptDriverType.descriptionResId);
            if(message.length() > 0) {
                providerTextView.setVisibility(View.VISIBLE);
                providerTextView.setText(message);
            } else {
                providerTextView.setVisibility(View.GONE);
            }

            // An identity comparison is enough because enum constants are singletons.
            if(driverType == DigitalReceiptDriverType.ANYBILL) {
                functionTestButton.setVisibility(View.VISIBLE);
            } else {
                functionTestButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Erstellt die eigene Fragment-Ansicht.
	 * @param inflater ein LayoutInflater aus dem die Views der Ansicht instanziert werden können
	 * @param container ein optionaler Container, wenn die Ansicht Teil einer anderen Ansicht ist
	 * @return die View-Instanz der Fragment-Ansicht
	 */
	@Override
	public final View t(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot is false, so the inflated view is returned without being added to
		// container.
		View view = inflater.inflate(R.layout.fragment_peripheral_digital_receipt, container, false);
		//
		// Initialize the view members with corresponding sub views from the layout definition.
		//
        showOnCashboxDisplaySwitch = view.findViewById(R.id.showDigitalReceiptOnCashboxDisplaySwitch);
        showOnCustomerDisplaySwitch = view.findViewById(R.id.showDigitalReceiptOnCustomerDisplaySwitch);
        showOnPrintoutSwitch = view.findViewById(R.id.showDigitalReceiptOnPrintoutSwitch);
        hintEditText = view.findViewById(R.id.digitalReceiptHintEditText);
        providerSelection = view.findViewById(R.id.digitalReceiptProviderSelection);
        providerImage = view.findViewById(R.id.digitalReceiptProviderImageView);
        providerTextView = view.findViewById(R.id.digitalReceiptProviderTextView);
        functionTestButton = view.findViewById(R.id.functionTestBtn);

		return view;
	}

	/**
	 * Gibt die Referenzen auf die Views der Ansicht frei.
	 */
	@Override
	public final void u() {
		// After this call every widget field is null, until t binds them again.
		a0 = true;
		showOnCashboxDisplaySwitch = null;
		showOnCustomerDisplaySwitch = null;
		showOnPrintoutSwitch = null;
		hintEditText = null;
		providerSelection = null;
		providerImage = null;
		providerTextView = null;
		functionTestButton = null;
	}

	/**
	 * Speichert die Einstellungen.
	 */
	@Override
	public final void x() {
		a0 = true;
        saveSettings();
	}

	/**
	 * Aktualisiert die Anzeigefelder.
	 */
	@Override
	public final void y() {
		// Sets a0, then refreshes the switches, the hint text and the provider panel.
		a0 = true;
        updateFields();
	}

	/**
	 * Listener für den Wechsel des Anbieters in der Auswahl.
	 */
	public final SelectionListener driverSelectionListener = new SelectionListener(3, this);
}
