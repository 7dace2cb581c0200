package ui.peripherals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.b0_2;

import app.torratec.TorratecDriverType;
import app.files2.ImageHelper;
import app.helper.DbUtility;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.pepperm.cashbox.demo.R;

/**
 * Stellt die Fragment-Ansicht zur Konfiguration und Steuerung eines Dallas Keys zur Verfügung.
 * <br>
 *
 */
public class TorraTecFragment extends b0_2 {

    public DeviceDriverSelection driverSelection;
    public TextView messageTextView;
    public ImageView torratecImage;
    public TextView driverHintTextView;

	/**
	 * Initialisiert die Treiberauswahl der Ansicht.
	 */
	@Override
	public final void C(View view, Bundle savedInstanceState) {
        // Nothing in this class makes the message view visible again.
        messageTextView.setVisibility(View.GONE);

        // Initialisierung des Konfigurationsbereichs
        driverSelection.setDriverList(TorratecDriverType.values());
        driverSelection.setDriverLabelText(j(R.string.lbl_driverType));
        driverSelection.setAddressLabelText(j(R.string.lbl_driverAddress));
        driverSelection.setDriverSelectListener(new SelectionListener(2, this));
	}

	/**
	 * Speichert die Konfigurationseinstellungen, welche der Benutzer mit den Feldern in der Ansicht editiert hat.
	 */
    public final void saveSettings() {
        // Driver type and address are written together, and only when the selection reports a
        // change.
        if(driverSelection.isChanged()) {
            SettingKey.TORRATEC_DRIVER_TYPE.setStringValue(driverSelection.getSelectedDriver(true).getDriverId(), true);
            SettingKey.TORRATEC_DRIVER_ADDRESS.setStringValue(driverSelection.getAddress(true), true);
        }
    }

	/**
	 * Aktualisiert alle Anzeigefelder mit den aktuellen Werten der zugehörigen Konfigurationseinstellungen.
	 */
    public final void updateFields() {
        driverSelection.setDriverId(SettingKey.TORRATEC_DRIVER_TYPE.getStringValue());
        driverSelection.setAddress(SettingKey.TORRATEC_DRIVER_ADDRESS.getStringValue());
        // NONE is kept when the stored id matches no driverId, including when it is null.
        TorratecDriverType type = TorratecDriverType.NONE;
        for(TorratecDriverType t: TorratecDriverType.values()) {
            if(t.driverId.equals(SettingKey.TORRATEC_DRIVER_TYPE.getStringValue())) {
                type = t;
                break;
            }
        }

        this.messageTextView.setVisibility(View.GONE);
        // The hint is hidden when the resolved text is empty, so types without a message leave no
        // blank line.
        this.driverHintTextView.setText(DbUtility.resolveResourceString(DbUtility.resources, type.messageId));
        if(this.driverHintTextView.getText().length() == 0) {
            this.driverHintTextView.setVisibility(View.GONE);
        } else {
            this.driverHintTextView.setVisibility(View.VISIBLE);
        }

        // An empty image URL hides the picture instead of loading it.
        String url = type.imageUrl;
        if(url.length() > 0) {
            torratecImage.setVisibility(View.VISIBLE);
            torratecImage.setImageBitmap(ImageHelper.loadImage(H(), url, -1, -1, true));
        } else {
            torratecImage.setVisibility(View.GONE);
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
		// attachToRoot is false, so the caller attaches the returned view.
		View view = inflater.inflate(R.layout.fragment_peripherals_torratec, container, false);
		//
		// Initialize the view members with corresponding sub views from the layout definition.
		//
        messageTextView = view.findViewById(R.id.messageTextView);
        driverHintTextView = view.findViewById(R.id.driverSpecificHintTextView);
        driverSelection = view.findViewById(R.id.driverSelectionView);
        torratecImage = view.findViewById(R.id.torratecImageView);
		return view;
	}

	/**
	 * Gibt die Referenzen auf die Views der Ansicht frei.
	 */
	@Override
	public final void u() {
		a0 = true;
		// After this all view fields are null. saveSettings and updateFields may only run between
		// t and u.
		messageTextView = null;
		driverHintTextView = null;
		torratecImage = null;
		driverSelection = null;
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
		a0 = true;
        updateFields();
	}
}
