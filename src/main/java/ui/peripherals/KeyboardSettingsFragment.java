/*
 * Edits the keyboard settings: the keyboard type, which entry fields are enabled, a one-character
 * delimiter for each field, and which product attributes search covers. t inflates the layout and
 * stores every widget in a field. onViewCreated fills the type spinner and attaches listeners. y
 * loads the stored values into the widgets, x writes changed values back, and u drops all widget
 * references. saveSettings and loadSettings use the widget fields without null checks, so they
 * only work after t and before u. Only widgets flagged as changed are written, and the DBManager
 * caches are cleared after every save.
 */
package ui.peripherals;

import static app.settings3.SettingKey.*;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.DBManager;
import app.files2.ImageHelper;
import app.model.tse.UIUtility;
import app.notification.IconTextAdapter;
import app.ui.usergroups.ToggleCheckedListener;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import eu.elnerex.mapi.opi.ch.a_2;

import enums.BarcodeTypes;

public class KeyboardSettingsFragment extends androidx.fragment.app.b0_2
{
    /**
     * Spinner positions match BarcodeTypes.values(3) index for index; both saveSettings and
     * loadSettings convert between position and type code through that array.
     */
    public SpinnerWithLabel keyboardTypeSpinner;
    public ImageView keyboardImageView;
    public TextView hardwareSettingsHint;

    /**
     * Each switch in this group maps to the KEYBOARD_* boolean key of the same name and is saved
     * only when its dirty flag is set.
     */
    public SwitchWithLabel enterCustomerSwitch;
    public SwitchWithLabel enterPriceSwitch;
    public SwitchWithLabel enterQuantitySwitch;
    public SwitchWithLabel enterDiscountSwitch;
    public SwitchWithLabel enterBookingtextSwitch;
    public SwitchWithLabel enterProductSwitch;
    public SwitchWithLabel priceNoDecimalSwitch;

    /**
     * Each delimiter edit stores only its first character in its KEYBOARD_DELIMITER_* key.
     */
    public EditTextWithLabel delimiterCustomerEdit;
    public EditTextWithLabel delimiterPriceEdit;
    public EditTextWithLabel delimiterQuantityEdit;
    public EditTextWithLabel delimiterDiscountEdit;
    public EditTextWithLabel delimiterBookingtextEdit;
    public EditTextWithLabel delimiterProductEdit;

    /**
     * These switches map to the SEARCH_BY_PRODUCT_* keys; the exact-number switch is hidden unless
     * number search is checked when settings load.
     */
    public SwitchWithLabel searchByProductNumberSwitch;
    public SwitchWithLabel searchByProductNumberExactlySwitch;
    public SwitchWithLabel searchByProductTextShortSwitch;
    public SwitchWithLabel searchByProductTextLongSwitch;
    public SwitchWithLabel searchByProductMemotextSwitch;
    public SwitchWithLabel searchByProductSalesPriceSwitch;


    /**
     * Inflates fragment_peripherals_keyboard without attaching it to container and binds all
     * widget fields; every other method here dereferences these fields unchecked.
     */
    @Override
    public final android.view.View t(LayoutInflater inflater, ViewGroup container)
    {
        View savedInstanceView = inflater.inflate(R.layout.fragment_peripherals_keyboard, container, false);

        keyboardTypeSpinner = savedInstanceView.findViewById(R.id.keyboardSpinner);
        keyboardImageView = savedInstanceView.findViewById(R.id.imageView);
        hardwareSettingsHint = savedInstanceView.findViewById(R.id.hardwareSettingsHint);

        enterCustomerSwitch = savedInstanceView.findViewById(R.id.keyboardEnterCustomerSwitch);
        enterPriceSwitch = savedInstanceView.findViewById(R.id.keyboardEnterPriceSwitch);
        enterQuantitySwitch = savedInstanceView.findViewById(R.id.keyboardEnterQuantitySwitch);
        enterDiscountSwitch = savedInstanceView.findViewById(R.id.keyboardEnterDiscountSwitch);
        enterBookingtextSwitch = savedInstanceView.findViewById(R.id.keyboardEnterBookingtextSwitch);
        enterProductSwitch = savedInstanceView.findViewById(R.id.keyboardEnterProductSwitch);
        priceNoDecimalSwitch = savedInstanceView.findViewById(R.id.keyboardPriceNoDecimal);

        delimiterCustomerEdit = savedInstanceView.findViewById(R.id.keyboardDelimiterCustomerEdit);
        delimiterPriceEdit = savedInstanceView.findViewById(R.id.keyboardDelimiterPriceEdit);
        delimiterQuantityEdit = savedInstanceView.findViewById(R.id.keyboardDelimiterQuantityEdit);
        delimiterDiscountEdit = savedInstanceView.findViewById(R.id.keyboardDelimiterDiscountEdit);
        delimiterBookingtextEdit = savedInstanceView.findViewById(R.id.keyboardDelimiterBookingtextEdit);
        delimiterProductEdit = savedInstanceView.findViewById(R.id.keyboardDelimiterProductEdit);

        searchByProductNumberSwitch = savedInstanceView.findViewById(R.id.searchByProductNumberSwitch);
        searchByProductNumberExactlySwitch = savedInstanceView.findViewById(R.id.searchByProductNumberExactlySwitch);
        searchByProductTextShortSwitch = savedInstanceView.findViewById(R.id.searchByProductTextShortSwitch);
        searchByProductTextLongSwitch = savedInstanceView.findViewById(R.id.searchByProductTextLongSwitch);
        searchByProductMemotextSwitch = savedInstanceView.findViewById(R.id.searchByProductMemotextSwitch);
        searchByProductSalesPriceSwitch = savedInstanceView.findViewById(R.id.searchByProductSalesPriceSwitch);

        return savedInstanceView;
    }


    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The hint string is rendered with clickable links, and link clicks go to a
        // PeripheralKeyboardListener bound to this fragment.
        UIUtility.setHtmlTextWithLinks(hardwareSettingsHint, getString(R.string.txt_keyboardAndroidSettings), new PeripheralKeyboardListener(this));
        // Spinner labels follow the order of BarcodeTypes.values(3); for example, {1, 3} yields
        // the labels None then Full at positions 0 and 1.
        final int[] MODES = BarcodeTypes.values(3);
        int[] keyboardTypeNames = new int[MODES.length];

        for (int i = 0; i < MODES.length; i++)
        {
            switch (MODES[i])
            {
                case 1:
                    keyboardTypeNames[i] = R.string.lbl_keyboardTypeNone;
                    break;
                case 2:
                    keyboardTypeNames[i] = R.string.lbl_keyboardTypeNumeric;
                    break;
                case 3:
                    keyboardTypeNames[i] = R.string.lbl_keyboardTypeFull;
                    break;
                default:
                    // Any code other than 1, 2 or 3 ends here with a NullPointerException, because
                    // throw null throws one, so the array may hold only those three codes.
                    throw null;
            }
        }

        // The label array is in the same order as MODES, which keeps spinner position i equal to
        // type MODES[i].
        keyboardTypeSpinner.setAdapter(new IconTextAdapter(e(), keyboardTypeNames));
        keyboardTypeSpinner.setOnItemSelectedListener(new PeripheralKeyboardListener(this));
        // Only the product-number switch gets a change listener here; the other switches are read
        // only when settings are saved.
        searchByProductNumberSwitch.setOnCheckedChangeListener(new ToggleCheckedListener(4, this));
    }


    /**
     * Nulls every widget reference so the fragment no longer holds the inflated views;
     * saveSettings and loadSettings must not run after this.
     */
    @Override
    public final void u()
    {
        a0 = true;

        keyboardTypeSpinner = null;
        keyboardImageView = null;
        hardwareSettingsHint = null;

        enterCustomerSwitch = null;
        enterPriceSwitch = null;
        enterQuantitySwitch = null;
        enterDiscountSwitch = null;
        enterBookingtextSwitch = null;
        enterProductSwitch = null;
        priceNoDecimalSwitch = null;

        delimiterCustomerEdit = null;
        delimiterPriceEdit = null;
        delimiterQuantityEdit = null;
        delimiterDiscountEdit = null;
        delimiterBookingtextEdit = null;
        delimiterProductEdit = null;

        searchByProductNumberSwitch = null;
        searchByProductNumberExactlySwitch = null;
        searchByProductTextShortSwitch = null;
        searchByProductTextLongSwitch = null;
        searchByProductMemotextSwitch = null;
        searchByProductSalesPriceSwitch = null;
    }


    /**
     * Writes any changed widget values to the settings store.
     */
    @Override
    public final void x()
    {
        a0 = true;

        saveSettings();
    }


    /**
     * Fills all widgets from the stored settings.
     */
    @Override
    public final void y()
    {
        a0 = true;

        loadSettings();
    }

    /**
     * Writes back only the widgets whose change flags are set (refreshNeeded, dirty,
     * pendingUserEdit); unchanged settings keep their stored values.
     */
    public final void saveSettings()
    {
        if (keyboardTypeSpinner.refreshNeeded)
        {
            int keyboardType;
            // The selected spinner position indexes the same BarcodeTypes.values(3) array that
            // built the labels.
            int position = keyboardTypeSpinner.findSelectedPosition(true);

            try
            {
                // A position outside the array throws and is caught; for example, -1 with nothing
                // selected falls back to type 1.
                keyboardType = BarcodeTypes.values(3)[position];
            }
            catch (Exception ignored)
            {
                keyboardType = 1;
            }

            // The type code is stored as a string produced by a_2.p; loadSettings reads it back
            // through a_2.a and looks the result up in the same array.
            KEYBOARD_TYPE.setString(a_2.p(keyboardType), true);
        }

        // The same rule applies to every boolean switch below: a key is rewritten only when its
        // switch reports dirty.
        if (enterCustomerSwitch.dirty)
        {
            KEYBOARD_ENTER_CUSTOMER.setBoolean(enterCustomerSwitch.isChecked(true));
        }

        if (enterPriceSwitch.dirty)
        {
            KEYBOARD_ENTER_PRICE.setBoolean(enterPriceSwitch.isChecked(true));
        }

        if (enterQuantitySwitch.dirty)
        {
            KEYBOARD_ENTER_QUANTITY.setBoolean(enterQuantitySwitch.isChecked(true));
        }

        if (enterDiscountSwitch.dirty)
        {
            KEYBOARD_ENTER_DISCOUNT.setBoolean(enterDiscountSwitch.isChecked(true));
        }

        if (enterBookingtextSwitch.dirty)
        {
            KEYBOARD_ENTER_BOOKINGTEXT.setBoolean(enterBookingtextSwitch.isChecked(true));
        }

        if (enterProductSwitch.dirty)
        {
            KEYBOARD_ENTER_PRODUCT.setBoolean(enterProductSwitch.isChecked(true));
        }

        if (priceNoDecimalSwitch.dirty)
        {
            KEYBOARD_PRICE_NO_DECIMAL.setBoolean(priceNoDecimalSwitch.isChecked(true));
        }

        // The same rule applies to each delimiter: only a pending user edit is saved, and only its
        // first character, so typing ";;" stores ";". An empty field writes nothing and keeps the
        // old delimiter.
        if (delimiterCustomerEdit.pendingUserEdit)
        {
            final String hint = delimiterCustomerEdit.getTextSilently(true).toString();
            if (hint.length() > 0)
            {
                KEYBOARD_DELIMITER_CUSTOMER.setString(hint.substring(0, 1), true);
            }
        }

        if (delimiterPriceEdit.pendingUserEdit)
        {
            final String hint = delimiterPriceEdit.getTextSilently(true).toString();
            if (hint.length() > 0)
            {
                KEYBOARD_DELIMITER_PRICE.setString(hint.substring(0, 1), true);
            }
        }

        if (delimiterQuantityEdit.pendingUserEdit)
        {
            final String hint = delimiterQuantityEdit.getTextSilently(true).toString();
            if (hint.length() > 0)
            {
                KEYBOARD_DELIMITER_QUANTITY.setString(hint.substring(0, 1), true);
            }
        }

        if (delimiterDiscountEdit.pendingUserEdit)
        {
            final String hint = delimiterDiscountEdit.getTextSilently(true).toString();
            if (hint.length() > 0)
            {
                KEYBOARD_DELIMITER_DISCOUNT.setString(hint.substring(0, 1), true);
            }
        }

        if (delimiterBookingtextEdit.pendingUserEdit)
        {
            final String hint = delimiterBookingtextEdit.getTextSilently(true).toString();
            if (hint.length() > 0)
            {
                KEYBOARD_DELIMITER_BOOKINGTEXT.setString(hint.substring(0, 1), true);
            }
        }

        if (delimiterProductEdit.pendingUserEdit)
        {
            final String hint = delimiterProductEdit.getTextSilently(true).toString();
            if (hint.length() > 0)
            {
                KEYBOARD_DELIMITER_PRODUCT.setString(hint.substring(0, 1), true);
            }
        }

        // Search switches use the same dirty-flag rule as the entry switches.
        if (searchByProductNumberSwitch.dirty)
        {
            SEARCH_BY_PRODUCT_NUMBER.setBoolean(searchByProductNumberSwitch.isChecked(true));
        }
        if (searchByProductNumberExactlySwitch.dirty)
        {
            SEARCH_BY_PRODUCT_NUMBER_EXACTLY.setBoolean(searchByProductNumberExactlySwitch.isChecked(true));
        }
        if (searchByProductTextShortSwitch.dirty)
        {
            SEARCH_BY_PRODUCT_TEXTSHORT.setBoolean(searchByProductTextShortSwitch.isChecked(true));
        }
        if (searchByProductTextLongSwitch.dirty)
        {
            SEARCH_BY_PRODUCT_TEXTLONG.setBoolean(searchByProductTextLongSwitch.isChecked(true));
        }
        if (searchByProductMemotextSwitch.dirty)
        {
            SEARCH_BY_PRODUCT_MEMOTEXT.setBoolean(searchByProductMemotextSwitch.isChecked(true));
        }
        if (searchByProductSalesPriceSwitch.dirty)
        {
            SEARCH_BY_PRODUCT_SALESPRICE.setBoolean(searchByProductSalesPriceSwitch.isChecked(true));
        }
        // Caches are cleared on every call, even when no widget was changed.
        DBManager.cleanupCaches();
    }

    /**
     * Sets every widget from its stored key, starting with the spinner and preview image so the
     * type code can be checked first.
     */
    public final void loadSettings()
    {
        // The stored string is turned into a type code with a_2.a before it is looked up in the
        // spinner order.
        int keyboardType = a_2.a(KEYBOARD_TYPE.getString());

        // position of the stored keyboard type in the spinner, -1 if not found
        int[] modes = BarcodeTypes.values(3);
        int position = -1;
        for (int i = 0; i < modes.length; i++)
        {
            if (modes[i] == keyboardType)
            {
                position = i;
                break;
            }
        }
        // A -1 position is passed through unchanged when the stored code is missing from the
        // array.
        keyboardTypeSpinner.setSelectedPosition(position, false, true);

        final String imagePath;
        // Picks a bundled preview image for codes 1 to 3. Any other code throws here, after the
        // spinner was already set but before any switch or delimiter is loaded.
        switch (keyboardType)
        {
            case 1:
                imagePath = "file:///android_asset/misc/keyboardNone.jpg";
                break;
            case 2:
                imagePath = "file:///android_asset/misc/keyboardNumeric.jpg";
                break;
            case 3:
                imagePath = "file:///android_asset/misc/keyboard.jpg";
                break;
            default:
                throw null;
        }
        // Each of the three paths is non-empty, so the image is always shown; an empty path would
        // hide the view instead.
        if (imagePath.length() > 0)
        {
            keyboardImageView.setVisibility(View.VISIBLE);
            keyboardImageView.setImageBitmap(ImageHelper.loadImage(keyboardImageView.getContext(), imagePath, -1, -1, true));
        }
        else
        {
            keyboardImageView.setVisibility(View.GONE);
        }

        enterCustomerSwitch.setChecked(KEYBOARD_ENTER_CUSTOMER.getBoolean(), true);
        enterPriceSwitch.setChecked(KEYBOARD_ENTER_PRICE.getBoolean(), true);
        enterQuantitySwitch.setChecked(KEYBOARD_ENTER_QUANTITY.getBoolean(), true);
        enterDiscountSwitch.setChecked(KEYBOARD_ENTER_DISCOUNT.getBoolean(), true);
        enterBookingtextSwitch.setChecked(KEYBOARD_ENTER_BOOKINGTEXT.getBoolean(), true);
        enterProductSwitch.setChecked(KEYBOARD_ENTER_PRODUCT.getBoolean(), true);
        priceNoDecimalSwitch.setChecked(KEYBOARD_PRICE_NO_DECIMAL.getBoolean(), true);

        delimiterCustomerEdit.setTextKeepSelection(KEYBOARD_DELIMITER_CUSTOMER.getString(), true);
        delimiterPriceEdit.setTextKeepSelection(KEYBOARD_DELIMITER_PRICE.getString(), true);
        delimiterQuantityEdit.setTextKeepSelection(KEYBOARD_DELIMITER_QUANTITY.getString(), true);
        delimiterDiscountEdit.setTextKeepSelection(KEYBOARD_DELIMITER_DISCOUNT.getString(), true);
        delimiterBookingtextEdit.setTextKeepSelection(KEYBOARD_DELIMITER_BOOKINGTEXT.getString(), true);
        delimiterProductEdit.setTextKeepSelection(KEYBOARD_DELIMITER_PRODUCT.getString(), true);

        searchByProductNumberSwitch.setChecked(SEARCH_BY_PRODUCT_NUMBER.getBoolean(), true);
        searchByProductNumberExactlySwitch.setChecked(SEARCH_BY_PRODUCT_NUMBER_EXACTLY.getBoolean(), true);
        searchByProductTextShortSwitch.setChecked(SEARCH_BY_PRODUCT_TEXTSHORT.getBoolean(), true);
        searchByProductTextLongSwitch.setChecked(SEARCH_BY_PRODUCT_TEXTLONG.getBoolean(), true);
        searchByProductMemotextSwitch.setChecked(SEARCH_BY_PRODUCT_MEMOTEXT.getBoolean(), true);
        searchByProductSalesPriceSwitch.setChecked(SEARCH_BY_PRODUCT_SALESPRICE.getBoolean(), true);

        // The exact-number switch's visibility follows the loaded number-search state; later
        // changes go to the ToggleCheckedListener set in onViewCreated.
        if (searchByProductNumberSwitch.isChecked(false))
        {
            searchByProductNumberExactlySwitch.setVisibility(View.VISIBLE);
        }
        else
        {
            searchByProductNumberExactlySwitch.setVisibility(View.GONE);
        }
    }

}
