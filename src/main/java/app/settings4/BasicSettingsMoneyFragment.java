/*
 * Settings screen for currency, tax handling, price levels and payment methods. t() inflates the
 * layout and stores each widget in a field, and onViewCreated attaches adapters and listeners. y()
 * fills the widgets from SettingKey values through loadSettings, and x() writes changed widgets
 * back through saveSettings. loadSettings ends with updateVisibility, which shows or hides
 * sections by licensed count, license version, feature 6 and the stored tax settings. u() sets
 * every widget field to null, so onViewCreated, loadSettings, saveSettings and updateVisibility
 * need t() to have run since the last u(), or they throw NullPointerException.
 */
package app.settings4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import app.db.CommonUtils;
import app.dispatch2.MultiListener;
import app.notification.IconTextAdapter;
import app.notification.ZeroPaddingAdapter;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.pelvotec.PaymentProcessModeAdapter;
import scanner.ActionDispatcher;
import ui.peripherals.DispatchCallback;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.pepperm.cashbox.demo.R;

/**
 * Widget fields are set only in t() and cleared in u(). The three listener fields are final and
 * built once per instance, so every view created for this fragment shares the same listener
 * objects.
 */
public class BasicSettingsMoneyFragment extends androidx.fragment.app.b0_2
{

    public EditTextWithLabel currencyEditText;
    public SpinnerWithLabel taxHandlingSpinner;
    public SpinnerWithLabel taxAlternativeHandlingSpinner;
    public EditTextWithLabel taxAlternative1EditText;
    public EditTextWithLabel taxAlternative2EditText;
    public ViewGroup priceLevelContainer;
    public ImageView priceLevelHelpIcon;
    public ListViewWithoutScrolling priceLevelListView;
    public ButtonWithScaledImage priceLevelEditRulesBtn;
    public SpinnerWithLabel priceLevelModeSpinner;
    public SpinnerWithLabel paymentProcessModeSpinner;
    public ViewGroup paymentMethodsContainer;
    public ImageView paymentMethodsHelpIcon;
    public ListViewWithoutScrolling paymentMethodsListView;
    public ButtonWithScaledImage paymentMethodsAddBtn;
    public final ActionDispatcher paymentMethodItemClickListener;
    public final MultiListener priceLevelItemClickListener;
    public final DispatchCallback taxSelectedListener;

    public BasicSettingsMoneyFragment()
    {
        // Each listener gets this fragment and a numeric code. taxSelectedListener serves both tax
        // spinners, so selections in either reach the same object.
        taxSelectedListener = new DispatchCallback(14, this);
        priceLevelItemClickListener = new MultiListener(14, this);
        paymentMethodItemClickListener = new ActionDispatcher(7, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        // Read-only but clickable: the value cannot be typed in, yet taps still reach
        // SettingsClickListener2 with code 0.
        currencyEditText.setClickable(true);
        currencyEditText.setIsReadonly(true);
        // This method gives SettingsClickListener2 each of the codes 0 to 4 once, one per
        // clickable widget.
        currencyEditText.setOnClickListener(new SettingsClickListener2(this, 0));

        // Array order fixes the spinner positions 0, 1 and 2. saveSettings stores the selected
        // position as-is in TAX_HANDLING and loadSettings selects the stored number, so reordering
        // these entries would change what existing stored values mean.
        int[] resourceIds = new int[3];
        resourceIds[0] = R.string.txt_taxHandling_gross_hide;
        resourceIds[1] = R.string.txt_taxHandling_gross;
        resourceIds[2] = R.string.txt_taxHandling_net;
        IconTextAdapter adapter = new IconTextAdapter(H(), resourceIds);
        taxHandlingSpinner.setAdapter(adapter);
        taxHandlingSpinner.setOnItemSelectedListener(taxSelectedListener);

        // The same position-as-value scheme holds for TAX_ALTERNATIVE_HANDLING: position 0 is the
        // switched-off entry, and updateVisibility shows the two label fields only when the stored
        // value is not 0.
        int[] resourceIds2 = new int[4];
        resourceIds2[0] = R.string.lbl_switchedOff;
        resourceIds2[1] = R.string.txt_taxAlternativeHandling_default1;
        resourceIds2[2] = R.string.txt_taxAlternativeHandling_default2;
        resourceIds2[3] = R.string.txt_taxAlternativeHandling_askDuringPayment;

        IconTextAdapter taxAlternativeAdapter = new IconTextAdapter(this.H(), resourceIds2);
        taxAlternativeHandlingSpinner.setAdapter(taxAlternativeAdapter);
        taxAlternativeHandlingSpinner.setOnItemSelectedListener(taxSelectedListener);

        priceLevelHelpIcon.setOnClickListener(new SettingsClickListener2(this, 1));
        priceLevelListView.setAdapter(new PriceLevelAdapter());
        priceLevelListView.setOnItemClickListener(priceLevelItemClickListener);
        priceLevelEditRulesBtn.setOnClickListener(new SettingsClickListener2(this, 2));

        // The two mode spinners store an item value, not a position. saveSettings writes
        // findSelectedItemId, and loadSettings searches the adapter's entries for the stored value
        // to find a position.
        SpinnerWithLabel priceLevelModeSpinner = this.priceLevelModeSpinner;
        EnumListAdapter adapter3 = new EnumListAdapter(this.H());
        // No selection listener is attached to the mode spinners; a change reaches the settings
        // only when saveSettings finds refreshNeeded set.
        priceLevelModeSpinner.setAdapter(adapter3);

        SpinnerWithLabel paymentProcessModeSpinner = this.paymentProcessModeSpinner;
        PaymentProcessModeAdapter adapter4 = new PaymentProcessModeAdapter(this.H());
        paymentProcessModeSpinner.setAdapter(adapter4);

        paymentMethodsHelpIcon.setOnClickListener(new SettingsClickListener2(this, 3));
        paymentMethodsListView.setAdapter(new PaymentMethodAdapter());
        paymentMethodsListView.setOnItemClickListener(paymentMethodItemClickListener);
        paymentMethodsAddBtn.setOnClickListener(new SettingsClickListener2(this, 4));

    }

    /**
     * Hides every controlled section first and then re-shows by license. Each call therefore
     * starts from the same state, and a section shown by an earlier call cannot stay visible after
     * the license or tax settings change.
     */
    public final void updateVisibility()
    {

        currencyEditText.setVisibility(View.GONE);
        taxHandlingSpinner.setVisibility(View.GONE);
        taxAlternativeHandlingSpinner.setVisibility(View.GONE);
        taxAlternative1EditText.setVisibility(View.GONE);
        taxAlternative2EditText.setVisibility(View.GONE);
        priceLevelContainer.setVisibility(View.GONE);
        priceLevelEditRulesBtn.setVisibility(View.GONE);
        priceLevelModeSpinner.setVisibility(View.GONE);
        paymentProcessModeSpinner.setVisibility(View.GONE);
        paymentMethodsContainer.setVisibility(View.GONE);


        // Counts 0 and 1 show only the currency field. A count outside 0 to 3 matches no case and
        // leaves every section hidden, apart from the feature 6 rule below.
        switch (LicenseManager.getLicensedCount())
        {
            case 0:
            case 1:
            {
                currencyEditText.setVisibility(View.VISIBLE);
                break;
            }

            case 2:
            {
                currencyEditText.setVisibility(View.VISIBLE);
                taxHandlingSpinner.setVisibility(View.VISIBLE);

                // The alternative spinner needs TAX_HANDLING non-zero, and the label fields need
                // both settings non-zero. For example, TAX_HANDLING 2 with
                // TAX_ALTERNATIVE_HANDLING 0 shows the spinner but no labels.
                if (SettingKey.TAX_HANDLING.getInt() != 0)
                {
                    taxAlternativeHandlingSpinner.setVisibility(View.VISIBLE);
                    if (SettingKey.TAX_ALTERNATIVE_HANDLING.getInt() != 0)
                    {
                        taxAlternative1EditText.setVisibility(View.VISIBLE);
                        taxAlternative2EditText.setVisibility(View.VISIBLE);
                    }
                }

                // Price-level controls and the payment-process mode spinner need license version
                // 4.0 or later, while the payment methods section is shown for count 2 either way.
                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0))
                {
                    priceLevelContainer.setVisibility(View.VISIBLE);
                    priceLevelEditRulesBtn.setVisibility(View.VISIBLE);
                    priceLevelModeSpinner.setVisibility(View.VISIBLE);
                    paymentProcessModeSpinner.setVisibility(View.VISIBLE);
                }
                paymentMethodsContainer.setVisibility(View.VISIBLE);
                break;
            }

            // Count 3 omits the tax-handling spinner, label fields, edit-rules button and
            // payment-process spinner. The price-level list and mode spinner appear without a
            // version check, and the alternative spinner still follows TAX_HANDLING.
            case 3:
            {
                currencyEditText.setVisibility(View.VISIBLE);

                if (SettingKey.TAX_HANDLING.getInt() != 0)
                {
                    taxAlternativeHandlingSpinner.setVisibility(View.VISIBLE);
                }

                priceLevelContainer.setVisibility(View.VISIBLE);
                priceLevelModeSpinner.setVisibility(View.VISIBLE);

                paymentMethodsContainer.setVisibility(View.VISIBLE);
                break;
            }
        }

        // Applied after the switch, so feature 6 shows the payment methods section on top of any
        // count, including 0 and 1.
        if (LicenseManager.hasLicensedFeature(6))
        {
            paymentMethodsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes back only widgets flagged as changed (refreshNeeded or pendingUserEdit), so untouched
     * settings keep their stored values. The read-only currency field is never written here.
     */
    public final void saveSettings()
    {
        if (taxHandlingSpinner.refreshNeeded)
        {
            SettingKey.TAX_HANDLING.setLong(taxHandlingSpinner.findSelectedPosition(true));
        }
        if (taxAlternativeHandlingSpinner.refreshNeeded)
        {
            SettingKey.TAX_ALTERNATIVE_HANDLING.setLong(taxAlternativeHandlingSpinner.findSelectedPosition(true));
        }
        if (taxAlternative1EditText.pendingUserEdit)
        {
            CommonUtils.saveLabelText(taxAlternative1EditText, true, SettingKey.TAX_ALTERNATIVE_LABEL1, true);
        }
        if (taxAlternative2EditText.pendingUserEdit)
        {
            CommonUtils.saveLabelText(taxAlternative2EditText, true, SettingKey.TAX_ALTERNATIVE_LABEL2, true);
        }
        if (priceLevelModeSpinner.refreshNeeded)
        {
            // The (int) cast keeps only the low 32 bits of the item id before it is stored as a
            // long.
            SettingKey.PRODUCT_PRICE_LEVEL_MODE.setLong((int) priceLevelModeSpinner.findSelectedItemId(true));
        }
        if (paymentProcessModeSpinner.refreshNeeded)
        {
            SettingKey.PAYMENT_PROCESS_MODE.setLong((int) paymentProcessModeSpinner.findSelectedItemId(true));
        }
        // Runs after the spinner writes so it sees the new TAX_HANDLING. With tax handling 0 the
        // alternative handling is reset to 0 whatever its spinner showed, consistent with
        // updateVisibility hiding that spinner in this case.
        if (SettingKey.TAX_HANDLING.getInt() == 0)
        {
            SettingKey.TAX_ALTERNATIVE_HANDLING.setLong(0L);
        }
    }

    /**
     * Fills every widget from SettingKey, then refreshes visibility so sections match the loaded
     * tax values.
     */
    public final void loadSettings()
    {
        currencyEditText.setTextKeepSelection(SettingKey.CURRENCY.getString(), true);
        taxHandlingSpinner.setSelectedPosition(SettingKey.TAX_HANDLING.getInt(), false, true);
        taxAlternativeHandlingSpinner.setSelectedPosition(SettingKey.TAX_ALTERNATIVE_HANDLING.getInt(), false, true);

        // A missing or empty label is replaced by the localized default and written back to the
        // setting first, so the field is filled from a stored, non-empty value.
        if (SettingKey.TAX_ALTERNATIVE_LABEL1.getString() == null || SettingKey.TAX_ALTERNATIVE_LABEL1.getString().isEmpty())
        {
            SettingKey.TAX_ALTERNATIVE_LABEL1.setString(getString(R.string.txt_taxAlternativeLabel1_defaultValue), true);
        }
        if (SettingKey.TAX_ALTERNATIVE_LABEL2.getString() == null || SettingKey.TAX_ALTERNATIVE_LABEL2.getString().isEmpty())
        {
            SettingKey.TAX_ALTERNATIVE_LABEL2.setString(getString(R.string.txt_taxAlternativeLabel2_defaultValue), true);
        }
        taxAlternative1EditText.setTextKeepSelection(SettingKey.TAX_ALTERNATIVE_LABEL1.getString(), true);
        taxAlternative2EditText.setTextKeepSelection(SettingKey.TAX_ALTERNATIVE_LABEL2.getString(), true);

        // instanceof is false for a null or different adapter, and the refresh is then skipped.
        ListAdapter listView = priceLevelListView.getAdapter();
        if (listView instanceof PriceLevelAdapter)
        {
            ((PriceLevelAdapter) listView).notifyDataSetChanged();
        }

        ZeroPaddingAdapter priceLevelAdapter = priceLevelModeSpinner.getAdapter();

        if (priceLevelAdapter instanceof EnumListAdapter)
        {
            EnumListAdapter enumListAdapter = (EnumListAdapter) priceLevelAdapter;
            int priceLevelMode = SettingKey.PRODUCT_PRICE_LEVEL_MODE.getInt();

            int i2;
            // Linear search for the stored mode: with item values 0, 1, 2 and a stored 2, the loop
            // breaks at position 2. A value not in the list leaves i2 equal to the length, which
            // is turned into -1 below.
            for (i2 = 0; i2 < enumListAdapter.items.length; i2++)
            {
                if (enumListAdapter.items[i2].value == priceLevelMode)
                {
                    break;
                }
            }

            if (i2 >= enumListAdapter.items.length)
            {
                i2 = -1;
            }

            priceLevelModeSpinner.setSelectedPosition(i2, false, true);
        }


        ZeroPaddingAdapter paymentProcessModeAdapter = paymentProcessModeSpinner.getAdapter();

        if (paymentProcessModeAdapter instanceof PaymentProcessModeAdapter)
        {
            PaymentProcessModeAdapter modeAdapter = (PaymentProcessModeAdapter) paymentProcessModeAdapter;
            int paymentProcessMode = SettingKey.PAYMENT_PROCESS_MODE.getInt();

            int i2;
            // Same lookup as for the price-level mode, over modes; if values repeat, the first
            // matching entry wins.
            for (i2 = 0; i2 < modeAdapter.modes.length; i2++)
            {
                if (modeAdapter.modes[i2].value == paymentProcessMode)
                {
                    break;
                }
            }

            if (i2 >= modeAdapter.modes.length)
            {
                i2 = -1;
            }

            paymentProcessModeSpinner.setSelectedPosition(i2, false, true);
        }
        updateVisibility();

    }

    /**
     * Inflates without attaching to container and binds each widget field by id. Each cast must
     * match the view type in the layout or it throws ClassCastException, and an id absent from the
     * layout leaves its field null.
     */
    @Override
    public View t(LayoutInflater inflater, ViewGroup container)
    {

        View view = inflater.inflate(R.layout.fragment_basicsettings_money, container, false);
        currencyEditText = (EditTextWithLabel) view.findViewById(R.id.currencyEditText);
        taxHandlingSpinner = (SpinnerWithLabel) view.findViewById(R.id.taxHandlingSpinner);

        taxAlternativeHandlingSpinner = (SpinnerWithLabel) view.findViewById(R.id.taxAlternativeHandlingSpinner);
        taxAlternative1EditText = (EditTextWithLabel) view.findViewById(R.id.taxAlternative1EditText);
        taxAlternative2EditText = (EditTextWithLabel) view.findViewById(R.id.taxAlternative2EditText);
        priceLevelContainer = (ViewGroup) view.findViewById(R.id.priceLevelContainer);
        priceLevelHelpIcon = (ImageView) view.findViewById(R.id.priceLevelHelpIcon);
        priceLevelListView = (ListViewWithoutScrolling) view.findViewById(R.id.priceLevelListView);
        priceLevelEditRulesBtn = (ButtonWithScaledImage) view.findViewById(R.id.priceLevelEditRulesBtn);
        priceLevelModeSpinner = (SpinnerWithLabel) view.findViewById(R.id.priceLevelModeSpinner);
        paymentProcessModeSpinner = (SpinnerWithLabel) view.findViewById(R.id.paymentProcessModeSpinner);
        paymentMethodsContainer = (ViewGroup) view.findViewById(R.id.paymentMethodsContainer);
        paymentMethodsHelpIcon = (ImageView) view.findViewById(R.id.paymentMethodsHelpIcon);
        paymentMethodsListView = (ListViewWithoutScrolling) view.findViewById(R.id.paymentMethodsListView);
        paymentMethodsAddBtn = (ButtonWithScaledImage) view.findViewById(R.id.paymentMethodsAddBtn);
        return view;
    }

    /**
     * Drops every widget reference so the old view tree is not held by this fragment. Any method
     * here that touches a widget needs t() to bind them again.
     */
    @Override
    public void u()
    {
        a0 = true;
        currencyEditText = null;
        taxHandlingSpinner = null;
        taxAlternativeHandlingSpinner = null;
        taxAlternative1EditText = null;
        taxAlternative2EditText = null;
        priceLevelContainer = null;
        priceLevelHelpIcon = null;
        priceLevelListView = null;
        priceLevelEditRulesBtn = null;
        priceLevelModeSpinner = null;
        paymentProcessModeSpinner = null;
        paymentMethodsContainer = null;
        paymentMethodsHelpIcon = null;
        paymentMethodsListView = null;
        paymentMethodsAddBtn = null;
    }

    /**
     * Persists through saveSettings, so its change flags decide what gets written.
     */
    @Override
    public void x()
    {
        a0 = true;
        saveSettings();
    }

    /**
     * Reloads all widgets through loadSettings, which ends with updateVisibility.
     */
    @Override
    public void y()
    {
        a0 = true;
        loadSettings();
    }
}
