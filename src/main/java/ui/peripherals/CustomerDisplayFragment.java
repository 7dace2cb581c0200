/*
 * Lets the user pick a customer display driver and edit that driver's display settings, each kept
 * under a CUSTOMER_DISPLAY SettingKey. t inflates the layout and binds every widget field. C then
 * sets labels, value ranges and listeners on those widgets. y reloads the widgets from the stored
 * settings through updateFields, x writes back only the changed values through saveSettings, and u
 * drops every widget reference. The widgets shown depend on the ordinal of the driver type matched
 * against the stored driver setting, so one layout serves every driver. C, updateFields,
 * saveSettings, x and y all read the widget fields, so they rely on t having run and u not having
 * run since.
 */
package ui.peripherals;

import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.b0_2;

import app.pelsavio.ViewActionListener;
import app.db.CommonUtils;
import app.dispatch3.DisplayDispatcher;
import app.dispatch3.SettingsDispatcher;
import app.files2.ImageHelper;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.UIUtility;
import app.database.DBManager;
import app.settings3.EntityType;
import app.settings3.SettingKey;
import app.timerecord.ViewClickHandler;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayDriverType;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.cashbox.view.general.imagepicker.ImageViewWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SeekBarWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

/**
 * Stellt die Fragment-Ansicht zur Konfiguration und Steuerung eines digitalen Kundendisplays zur Verfügung.
 * <br>
 *
 */
public class CustomerDisplayFragment extends b0_2 {

    /**
     * Shown for every driver ordinal except 0. Its clicks go to the ViewActionListener created in
     * C.
     */
    public ButtonWithScaledImage functionTestButton;
    /**
     * Hidden by default. updateFields shows it only for ordinal 8, as a hint, or for ordinals 7,
     * 17 and 18 when overlay drawing is not permitted.
     */
    public TextView messageTextView;
    /**
     * Holds the chosen driver and its address. Its isChanged flag decides whether saveSettings
     * writes both driver settings.
     */
    public DeviceDriverSelection driverSelection;
    /**
     * Shows the image asset of the matched driver type, and is hidden when that asset string is
     * empty.
     */
    public ImageView customerDisplayImage;
    public EditTextWithLabel welcomeEditText;
    public EditTextWithLabel exitEditText;
    public ImageViewWithLabel backgroundImage;
    public DirectorySelectionView promotionDirSelection;
    public ButtonWithScaledImage clearPromotionDirButton;
    public NumberPickerWithLabel promotionCycleNumberPicker;
    public NumberPickerWithLabel fontSizeNumberPicker;
    public NumberPickerWithLabel transparencyNumberPicker;
    /**
     * Its checked state comes from the stored font color rather than from a setting of its own,
     * and saveSettings never writes it.
     */
    public ToggleButtonWithScaledImage themeToggleButton;
    /**
     * Visible only for ordinal 8. It is saved when its programmaticProgress flag is set.
     */
    public SeekBarWithLabel audioVolumeSeekBar;

	/**
	 * Standard Constructor
	 */
	public CustomerDisplayFragment() {
    }

	/**
	 * Initialisiert die Treiberauswahl und die Eingabefelder der Ansicht.
	 */
	@Override
	public final void C(View view, Bundle savedInstanceState) {
        // Hidden at creation, so nothing shows until updateFields decides whether a hint or a
        // warning is needed.
        messageTextView.setVisibility(View.GONE);

        // Initialisierung des Konfigurationsbereichs
        driverSelection.setDriverList(CustomerDisplayDriverType.values());
        driverSelection.setDriverLabelText(j(R.string.lbl_driverType));
        driverSelection.setAddressLabelText(j(R.string.lbl_driverAddress));
        // Driver changes in the selection go to a SelectionListener that receives this fragment.
        driverSelection.setDriverSelectListener(new SelectionListener(1, this));

        // Initialisierung des Funktionstest-Bereichs
        functionTestButton.setOnClickListener(new ViewActionListener(24, this));

        // The label joins the output-text resource with the welcome resource in single quotes. The
        // exit label is built the same way with the thanks resource.
        welcomeEditText.setLabel(j(R.string.lbl_customerDisplayOutputText) + " '" + j(R.string.lbl_welcome) + "'");
        exitEditText.setLabel(j(R.string.lbl_customerDisplayOutputText) + " '" + j(R.string.lbl_thanks) + "'");

        // The launcher, callbacks and option text are set first. The gallery, camera and color
        // options are then added in that order, and resetOptions runs only after all three.
        backgroundImage.setLauncher(EntityType.BASICSETTING, j(R.string.lbl_documents));
        backgroundImage.setCallbacks(EntityType.BASICSETTING);
        backgroundImage.setOptionsText("backgrounds", j(R.string.lbl_images)+ " 1");
        backgroundImage.addGalleryOption();
        backgroundImage.addCameraOption();
        backgroundImage.addColorOption();
        backgroundImage.resetOptions();

        // The clear button for the promotion directory is handled by a ViewClickHandler that
        // receives this fragment.
        clearPromotionDirButton.setOnClickListener(new ViewClickHandler(8, this));

        // A null minValue falls back to 0 and a null maxValue to Integer.MAX_VALUE. A key with
        // minValue null and maxValue 30 therefore yields a 0 to 30 picker. The font size and
        // transparency pickers follow the same rule.
        promotionCycleNumberPicker.setMinValue(SettingKey.CUSTOMER_DISPLAY_PROMOTION_CYCLE.minValue != null ? SettingKey.CUSTOMER_DISPLAY_PROMOTION_CYCLE.minValue : 0);
        promotionCycleNumberPicker.setMaxValue(SettingKey.CUSTOMER_DISPLAY_PROMOTION_CYCLE.maxValue != null ? SettingKey.CUSTOMER_DISPLAY_PROMOTION_CYCLE.maxValue : Integer.MAX_VALUE);
        promotionCycleNumberPicker.setStepSize(1);
        promotionCycleNumberPicker.setSuffixText(j(R.string.lbl_secondsShort));

        fontSizeNumberPicker.setMinValue(SettingKey.CUSTOMER_DISPLAY_FONT_SIZE.minValue != null ? SettingKey.CUSTOMER_DISPLAY_FONT_SIZE.minValue : 0);
        fontSizeNumberPicker.setMaxValue(SettingKey.CUSTOMER_DISPLAY_FONT_SIZE.maxValue != null ? SettingKey.CUSTOMER_DISPLAY_FONT_SIZE.maxValue : Integer.MAX_VALUE);
        fontSizeNumberPicker.setStepSize(1);

        transparencyNumberPicker.setMinValue(SettingKey.CUSTOMER_DISPLAY_TRANSPARENCY.minValue != null ? SettingKey.CUSTOMER_DISPLAY_TRANSPARENCY.minValue : 0);
        transparencyNumberPicker.setMaxValue(SettingKey.CUSTOMER_DISPLAY_TRANSPARENCY.maxValue != null ? SettingKey.CUSTOMER_DISPLAY_TRANSPARENCY.maxValue : Integer.MAX_VALUE);
        // Transparency gets step size 5, while the promotion cycle and font size pickers use 1.
        transparencyNumberPicker.setStepSize(5);
	}

    /**
     * Speichert alle aktuellen Konfigurationseinstellungen.
     */
    public final void saveSettings() {
        // Each block writes its setting only when its widget reports a change, so untouched
        // settings keep their stored value. Driver type and address are always written as a pair.
        if(driverSelection.isChanged() ) {
            SettingKey.CUSTOMER_DISPLAY_DRIVER_TYPE.setStringValue(driverSelection.getSelectedDriver(true).getDriverId(), true);
            SettingKey.CUSTOMER_DISPLAY_DRIVER_ADDRESS.setStringValue(driverSelection.getAddress(true), true);
        }
        // Both text fields are stored through CommonUtils.saveLabelText with their own key.
        if(welcomeEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(welcomeEditText, true, SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME, true);
        }
        if(exitEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(exitEditText, true, SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT, true);
        }
        if(backgroundImage.pathChanged) {
            SettingKey.CUSTOMER_DISPLAY_BACKGROUND.setStringValue(backgroundImage.getPathOrEmpty(true), true);
        }
        if(promotionDirSelection.changed) {
            SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.setStringValue(promotionDirSelection.readText(true), true);
        }
        // The parsed picker value is cast to int before it is stored.
        if(promotionCycleNumberPicker.dirty) {
            SettingKey.CUSTOMER_DISPLAY_PROMOTION_CYCLE.setIntValue((int) promotionCycleNumberPicker.parseValue(true));
        }
        if(fontSizeNumberPicker.dirty) {
            SettingKey.CUSTOMER_DISPLAY_FONT_SIZE.setIntValue((int) fontSizeNumberPicker.parseValue(true));
        }
        if(transparencyNumberPicker.dirty) {
            SettingKey.CUSTOMER_DISPLAY_TRANSPARENCY.setIntValue((int) transparencyNumberPicker.parseValue(true));
        }
        // The seek bar's programmaticProgress flag serves as its change marker here.
        if(audioVolumeSeekBar.programmaticProgress) {
            SettingKey.CUSTOMER_DISPLAY_AUDIO_VOLUME.setIntValue(audioVolumeSeekBar.getProgressValue());
        }
        // Runs at the end of every save, whether or not any setting was written.
        DBManager.cleanupCaches();
    }

    /**
     * Aktualisiert alle Anzeigefelder mit den aktuellen Werten der zugehörigen Konfigurationseinstellungen.
     */
    public final void updateFields() {
        // The selection widget receives the stored id and address. The type that drives the image
        // and the visibility is looked up separately below.
        driverSelection.setDriverId(SettingKey.CUSTOMER_DISPLAY_DRIVER_TYPE.getStringValue());
        driverSelection.setAddress(SettingKey.CUSTOMER_DISPLAY_DRIVER_ADDRESS.getStringValue());
        // Stays NONE when no type's configKey equals the stored driver string, for example an
        // unknown value. Otherwise the first match in values() order is used.
        CustomerDisplayDriverType type = CustomerDisplayDriverType.NONE;
        for(CustomerDisplayDriverType t: CustomerDisplayDriverType.values()) {
            if(t.configKey.equals(SettingKey.CUSTOMER_DISPLAY_DRIVER_TYPE.getStringValue())) {
                type = t;
                break;
            }
        }
        String asset = type.imageAsset;
        // An empty asset hides the image instead of loading one.
        if(asset.length() > 0) {
            customerDisplayImage.setVisibility(View.VISIBLE);
            customerDisplayImage.setImageBitmap(ImageHelper.loadImage(H(), asset, -1, -1, true));
        } else {
            customerDisplayImage.setVisibility(View.GONE);
        }

        // The text fields, background, promotion directory, pickers and volume are all refreshed
        // from their stored settings, whether or not they end up visible.
        welcomeEditText.setTextKeepSelection(SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getStringValue(), true);
        exitEditText.setTextKeepSelection(SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getStringValue(), true);
        backgroundImage.setImagePath(SettingKey.CUSTOMER_DISPLAY_BACKGROUND.getStringValue(), 200, -1, true);
        promotionDirSelection.setDirectoryText(SettingKey.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getStringValue());
        promotionCycleNumberPicker.setValue(SettingKey.CUSTOMER_DISPLAY_PROMOTION_CYCLE.getIntValue(), false, true);
        fontSizeNumberPicker.setValue(SettingKey.CUSTOMER_DISPLAY_FONT_SIZE.getIntValue(), false, true);
        transparencyNumberPicker.setValue(SettingKey.CUSTOMER_DISPLAY_TRANSPARENCY.getIntValue(), false, true);
        audioVolumeSeekBar.setProgressValue(SettingKey.CUSTOMER_DISPLAY_AUDIO_VOLUME.getIntValue());

        String color = SettingKey.CUSTOMER_DISPLAY_FONT_COLOR.getStringValue();
        // Checked for any stored color except null, the empty string or "#ff000000". "#ffffffff"
        // checks it, "#ff000000" unchecks it.
        themeToggleButton.setChecked(color != null && !color.isEmpty() && !"#ff000000".equals(color));
        // The listener is attached after setChecked, so the checked state set just above is not
        // delivered to this new DisplayDispatcher.
        themeToggleButton.setOnCheckedChangeListener(new DisplayDispatcher(19));
        // Every optional widget is hidden first, so widgets of a previously matched driver never
        // stay visible. The switch then shows only what the matched ordinal allows.
        messageTextView.setVisibility(View.GONE);
        functionTestButton.setVisibility(View.GONE);
        welcomeEditText.setVisibility(View.GONE);
        exitEditText.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.GONE);
        promotionDirSelection.setVisibility(View.GONE);
        clearPromotionDirButton.setVisibility(View.GONE);
        promotionCycleNumberPicker.setVisibility(View.GONE);
        fontSizeNumberPicker.setVisibility(View.GONE);
        transparencyNumberPicker.setVisibility(View.GONE);
        themeToggleButton.setVisibility(View.GONE);
        audioVolumeSeekBar.setVisibility(View.GONE);
        // Nur die Felder anzeigen, die der gewählte Treibertyp (nach Ordinalzahl) unterstützt
        switch(type.ordinal()) {
            // Ordinal 0 leaves every optional widget hidden, the test button included.
            case 0:
                break;

            // Ordinal 6 shows every configuration widget except the volume bar and the message.
            case 6:
                functionTestButton.setVisibility(View.VISIBLE);
                welcomeEditText.setVisibility(View.VISIBLE);
                exitEditText.setVisibility(View.VISIBLE);
                backgroundImage.setVisibility(View.VISIBLE);
                promotionDirSelection.setVisibility(View.VISIBLE);
                clearPromotionDirButton.setVisibility(View.VISIBLE);
                promotionCycleNumberPicker.setVisibility(View.VISIBLE);
                fontSizeNumberPicker.setVisibility(View.VISIBLE);
                transparencyNumberPicker.setVisibility(View.VISIBLE);
                themeToggleButton.setVisibility(View.VISIBLE);
                break;

            // Ordinals 7, 17 and 18 show the same set as 6 and also check the overlay permission.
            case 7:
            case 17:
            case 18:
                functionTestButton.setVisibility(View.VISIBLE);
                welcomeEditText.setVisibility(View.VISIBLE);
                exitEditText.setVisibility(View.VISIBLE);
                backgroundImage.setVisibility(View.VISIBLE);
                promotionDirSelection.setVisibility(View.VISIBLE);
                clearPromotionDirButton.setVisibility(View.VISIBLE);
                promotionCycleNumberPicker.setVisibility(View.VISIBLE);
                fontSizeNumberPicker.setVisibility(View.VISIBLE);
                transparencyNumberPicker.setVisibility(View.VISIBLE);
                themeToggleButton.setVisibility(View.VISIBLE);
                
                // Settings.canDrawOverlays tells whether the app may draw over other apps. When it
                // may not, the error is logged and a highlighted warning appears whose links go to
                // a SettingsDispatcher.
                if(!Settings.canDrawOverlays(DbUtility.requireContext())) {
                    AppLogger.errorTagged("Speedy", "CustomerDisplayDriverNativeHPEngage.init: user has revoked overlay permission!");
                    messageTextView.setVisibility(View.VISIBLE);
                    messageTextView.setTextColor(UIUtility.getThemeColor(DbUtility.requireContext(), R.attr.controlTextColorHighlight));
                    UIUtility.setHtmlTextWithLinks(messageTextView, j(R.string.txt_customerDisplayHdmiWarning), new SettingsDispatcher(20));
                }
                break;

            // Ordinal 8 shows only the volume bar, the test button and a hint in the normal
            // control text color, with links handled by a DispatchCallback.
            case 8:
                audioVolumeSeekBar.setVisibility(View.VISIBLE);
                functionTestButton.setVisibility(View.VISIBLE);
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setTextColor(UIUtility.getThemeColor(DbUtility.requireContext(), R.attr.controlTextColor));
                UIUtility.setHtmlTextWithLinks(messageTextView, j(R.string.lbl_customerDisplayText2SpeechHint), new DispatchCallback(0, this));
                break;

            // Ordinals 20 to 23 show the texts, background and theme toggle, but no promotion or
            // font widgets.
            case 20:
            case 21:
            case 22:
            case 23:
                functionTestButton.setVisibility(View.VISIBLE);
                welcomeEditText.setVisibility(View.VISIBLE);
                exitEditText.setVisibility(View.VISIBLE);
                backgroundImage.setVisibility(View.VISIBLE);
                themeToggleButton.setVisibility(View.VISIBLE);
                break;

            // Ordinal 24 shows only the test button.
            case 24:
                functionTestButton.setVisibility(View.VISIBLE);
                break;

            // Any other ordinal, 1 to 5 among them, shows the test button and the two text fields.
            default:
                functionTestButton.setVisibility(View.VISIBLE);
                welcomeEditText.setVisibility(View.VISIBLE);
                exitEditText.setVisibility(View.VISIBLE);
                break;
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
        // attachToRoot is false, so the view is returned without being added to container.
        View view = inflater.inflate(R.layout.fragment_peripherals_customerdisplay, container, false);
        //
        // Initialize the view members with corresponding sub views from the layout definition.
        //
        driverSelection = view.findViewById(R.id.customerDisplayDriverSelectionView);
        // Each field is bound by id. findViewById returns null for an id missing from this layout.
        customerDisplayImage = view.findViewById(R.id.customerDisplayImageView);
        functionTestButton = view.findViewById(R.id.functionTestBtn);
        messageTextView = view.findViewById(R.id.messageTextView);
        welcomeEditText = view.findViewById(R.id.welcomeEditText);
        exitEditText = view.findViewById(R.id.exitEditText);
        backgroundImage = view.findViewById(R.id.backgroundImageView);
        promotionDirSelection = view.findViewById(R.id.promotionDirPathSelection);
        clearPromotionDirButton  = view.findViewById(R.id.promotionDirPathClearBtn);
        promotionCycleNumberPicker = view.findViewById(R.id.promotionCycleNumberPicker);
        fontSizeNumberPicker = view.findViewById(R.id.fontSizeNumberPicker);
        transparencyNumberPicker = view.findViewById(R.id.transparencyNumberPicker);
        themeToggleButton = view.findViewById(R.id.themeToggleBtn);
        audioVolumeSeekBar = view.findViewById(R.id.audioVolume);
        
        return view;
    }

    /**
     * Gibt die Referenzen auf die Views der Ansicht frei.
     */
    @Override
    public final void u() {
        // a0 is set before the references are cleared. Afterwards every widget field is null, so
        // updateFields and saveSettings must not run until t binds the widgets again.
        a0 = true;
        driverSelection = null;
        customerDisplayImage = null;
        functionTestButton = null;
        messageTextView = null;
        welcomeEditText = null;
        exitEditText = null;
        backgroundImage = null;
        promotionDirSelection = null;
        clearPromotionDirButton = null;
        promotionCycleNumberPicker = null;
        fontSizeNumberPicker = null;
        transparencyNumberPicker = null;
        themeToggleButton = null;
        audioVolumeSeekBar = null;
    }

    /**
     * Speichert die Einstellungen.
     */
    @Override
    public final void x() {
        // Sets a0, then writes the changed widget values back through saveSettings.
        a0 = true;
        saveSettings();
    }

    /**
     * Aktualisiert die Anzeigefelder.
     */
    @Override
    public final void y() {
        // Sets a0, then reloads every widget and the driver-dependent visibility from the stored
        // settings.
        a0 = true;
        updateFields();
    }
}
