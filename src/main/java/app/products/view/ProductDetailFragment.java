/*
 * Presents one Product in an editable form: the product is looked up from the id in the argument
 * bundle, the layout's controls are bound to fields, and the product's values are written into
 * them and later read back. C wires adapters and listeners once; y installs fresh discount and
 * group adapters and then calls updateFieldVisibility, which shows every field, hides fields by
 * license level, unit, product type and settings, and fills the controls from product.
 * saveProductValues copies back only the controls whose change flags are set, logs many changes
 * through ProtocolEntry and marks the product with toggleState. The product field and the view
 * fields are shared state: t must have run before any of these methods, and u releases the views
 * afterwards.
 */
package app.products.view;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.b0_2;
import androidx.fragment.app.p0_2;
import androidx.fragment.app.u_2;
import androidx.fragment.app.x_2;
import androidx.fragment.app.y_2;

import aavax.xml.stream.a_2;

import androidx.fragment.app.FragmentActivity;
import app.async.ItemStatus;
import app.attachment.AttachmentsDismissListener;
import app.pelsavio.DisplayTask;
import app.cashbox.data.Cashbox;
import app.cashbox.data.Discount;
import app.cashbox.data.ProtocolEntry;
import app.database.DBManager;
import app.files2.Message2;
import app.files2.Utility;
import text.StringHelper;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.ui.helpers.AppUtils;
import app.network.CommonUtils;
import app.notification.IconTextAdapter;
import app.ui.payment.ChoiceAdapter;
import ui.peripherals.PreConfiguredTareAdapter;
import app.product.PriceLevel;
import app.product.Product;
import app.product.ProductType;
import app.receipt.Balance;
import scanner.ScanTrigger;
import app.selection.ActivityFocusHandler;
import app.selection.DiscountSpinnerAdapter;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.timerecord.ScannerDialog;
import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.customerdisplay.DialogDismissListener;
import com.brideto.cashbox.view.general.RatingBar;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.imagepicker.ImageViewWithLabel;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The view fields are public and mutable; t assigns them from the layout and u sets them back to
 * null, so saveProductValues, reloadGroupSpinner and updateFieldVisibility all need to run between
 * those two calls or they fail with a NullPointerException.
 */
public class ProductDetailFragment extends b0_2 {

    // ###### Layout-Komponenten

    public ImageViewWithLabel productImageView;
    /**
     * The text edits expose a pendingUserEdit flag; saveProductValues writes a text back to
     * product only while that flag is set, reading it with getTextSilently(true).
     */
    public EditTextWithLabel shortTextEdit;
    public EditTextWithLabel longTextEdit;

    /**
     * Container of the number edit and its buttons; hiding it removes the whole number row, which
     * updateFieldVisibility does for fragmentMode 0 and 1 and for product type ordinal 4.
     */
    public View numberBox;
    public EditTextWithLabel numberEdit;
    public ButtonWithScaledImage numberCreateButton;
    public ButtonWithScaledImage numberNfcButton;
    public ButtonWithScaledImage numberBarcodeButton;
    /**
     * Gets text only when CashboxUtils.validateUniqueNumbers reports an error for the product's
     * number; otherwise updateFieldVisibility sets it to GONE.
     */
    public TextView numberErrorText; // zeigt einen Fehler zur Artikelnummer an

    /**
     * Its adapter is not set in C: reloadGroupSpinner installs a CategoryAdapter, and both
     * reloadGroupSpinner and updateFieldVisibility cast the adapter to that type, so the group
     * list has to be loaded before the form is filled.
     */
    public SpinnerWithLabel productGroupSpinner;
    /**
     * ratingBarBox is what gets hidden, while ratingBar inside it carries the value;
     * updateFieldVisibility sets a maximum of 10, and saveProductValues reads ratingBar.rating
     * only while pendingChange is set.
     */
    public View ratingBarBox;
    public RatingBar ratingBar;

    /**
     * updateFieldVisibility checks exactly one of these toggles, chosen from the ordinal of
     * product.status: 0 checks the active toggle, 1 the inactive one, 2 the hidden one.
     */
    public ToggleButtonWithScaledImage activeStatusToggle;
    public ToggleButtonWithScaledImage inactiveStatusToggle;
    public ToggleButtonWithScaledImage hiddenStatusToggle;

    /**
     * Multi-select list of cashbox names with Cashbox.NONE as default; the chosen names are stored
     * in product.cashboxes joined by "\n".
     */
    public SelectionButtonWithLabel cashboxesSelection; // Auswahl der Kassen

    /**
     * Items come from a ProductTypeAdapter built in C, whose list length depends on licensed
     * feature 5; the hint text below it carries booking warnings and is hidden when there are
     * none.
     */
    public SpinnerWithLabel productTypeSpinner;
    public TextView productTypeHintText;
    /**
     * Single-select list of the balances returned by Balance.listCoupons(true); its hint shows the
     * text of the balance whose id is stored as the default warehouse setting.
     */
    public SelectionButtonWithLabel balanceSelection;

    /**
     * The variants box is hidden for fragmentMode 0 and 1; the list's adapter is a
     * ProductVariantAdapter created lazily in updateFieldVisibility and read back in
     * saveProductValues.
     */
    public View variantsBox;
    public View variantsHelpIcon;
    public ListViewWithoutScrolling variantsList;
    public ButtonWithScaledImage variantsAddButton;

    public EditTextWithLabel memoEditText;

    /**
     * Backed by a NewItemSpinnerAdapter of unit name strings, so a unit is selected by looking its
     * string up in the adapter's items list.
     */
    public SpinnerWithLabel quantityUnitSpinner;

    /**
     * The tare row is shown only for the units "kg" or "g" with licensed feature 2; its list
     * adapter serialises the tare entries to the config string that saveProductValues stores.
     */
    public ViewGroup preConfiguredTareBox;
    public ListViewWithoutScrolling preConfiguredTareList;
    public ButtonWithScaledImage preConfiguredTareAddButton;

    /**
     * The price pickers accept six decimal places and have Integer.MIN_VALUE as their only lower
     * bound; the decimal places picker value is truncated to an int on save.
     */
    public NumberPickerWithLabel quantityDecimalPlacesPicker;
    public NumberPickerWithLabel purchasePricePicker;
    public NumberPickerWithLabel salesPricePicker;

    /**
     * Each extra price level (2 to 4) has a box, a text edit for the single price and edit/delete
     * buttons; the box is hidden when the matching PriceLevel entry is missing or INVISIBLE.
     */
    public View salesPrice2Box;
    public EditTextWithLabel salesPrice2Edit;
    public ButtonWithScaledImage salesPrice2EditButton;
    public ButtonWithScaledImage salesPrice2DeleteButton;
    public View salesPrice3Box;
    public EditTextWithLabel salesPrice3Edit;
    public ButtonWithScaledImage salesPrice3EditButton;
    public ButtonWithScaledImage salesPrice3DeleteButton;
    public View salesPrice4Box;
    public EditTextWithLabel salesPrice4Edit;
    public ButtonWithScaledImage salesPrice4EditButton;
    public ButtonWithScaledImage salesPrice4DeleteButton;

    /**
     * Both tax pickers are limited to 0–100 with two decimals; whether each is shown, and its
     * label, depends on AppUtils.getTaxHandlingMode and getTaxAlternativeHandling.
     */
    public NumberPickerWithLabel taxPercentagePicker;
    public NumberPickerWithLabel taxPercentage2Picker;

    /**
     * Uses a DiscountSpinnerAdapter installed in y; position -1 means the product's discount is
     * not in the list, and saveProductValues then leaves the discount unchanged.
     */
    public SpinnerWithLabel discountSpinner;

    /**
     * The deposit price and deposit voucher controls are hidden in fragmentMode 0 and whenever
     * SettingKey.ENABLE_DEPOSIT_HANDLING is off.
     */
    public NumberPickerWithLabel depositPricePicker;
    public SwitchWithLabel printVouchersSwitch;
    public SwitchWithLabel printDepositVouchersSwitch;

    /**
     * The selected positions of the method and focus spinners are stored directly as the product's
     * bookingMethod and bookingFocus integers.
     */
    public View bookingHeadline;
    public SpinnerWithLabel bookingMethodSpinner;
    public SpinnerWithLabel bookingFocusSpinner;
    /**
     * Each alter switch maps to one boolean on Product and is saved only when its dirty flag is
     * set.
     */
    public SwitchWithLabel alterQuantitySwitch;
    public SwitchWithLabel alterSalesPriceSwitch;
    public SwitchWithLabel alterTextSwitch;
    public SwitchWithLabel alterMemoTextSwitch;

    /**
     * Filled with product.getEntityInfoText() each time the form is filled.
     */
    public TextView entityInfoText;

    // ###### sonstige Properties

    public Product product;
    /**
     * Replaced in C by LicenseManager.getLicensedCount(); updateFieldVisibility handles the cases
     * 0 to 3, and any other value hides nothing in that switch.
     */
    public int fragmentMode = 0; // Lizenzstufe, bestimmt die sichtbaren Felder
    /**
     * Set in C; only its runtime type is used here: a BarcodeScannerDriverCamera shows the barcode
     * button, and anything else, including null, hides it.
     */
    public ScanTrigger barcodeScannerDriver = null;
    /**
     * Taken from the "scrollValue" argument, 0 when the key is absent.
     */
    public int scrollValue = 0;
    /**
     * Shared by the edits of price levels 2 to 4, so their focus changes all go to one handler.
     */
    public final ActivityFocusHandler focusChangeListener = new ActivityFocusHandler(4, this);
    public final ProductScanListener selectionListener = new ProductScanListener(this);
    /**
     * Final, so it must be assigned in the constructor; it wraps the same AtomicReference that is
     * handed to the registration there.
     */
    public final u_2 activityResultLauncher;

    /**
     * Registers the result callback while the fragment object is being constructed, because the
     * check below rejects the registration once e is above 1.
     */
    public ProductDetailFragment() {
        // Contract and callback objects for the y_2 registration; both x_2 instances are bound to
        // this fragment.
        p0_2 contract = new p0_2(2);
        x_2 callback = new x_2(this);
        x_2 registryProvider = new x_2(this);
        // Throws IllegalStateException when e is above 1, with a message stating that registration
        // has to happen before the fragment is created.
        if (e > 1) {
            throw new IllegalStateException("Fragment " + this
                    + " is attempting to registerForActivityResult after being created. Fragments must call registerForActivityResult() before they are created (i.e. initialization, onAttach(), or onCreate()).");
        }
        // The initially empty AtomicReference is shared by the y_2 registration and the u_2
        // launcher, so both see the same reference.
        AtomicReference reference = new AtomicReference<>();
        y_2 registration = new y_2(this, registryProvider, reference, contract, callback);
        // With e at 0 or 1 the registration runs immediately through a(); with a negative e it is
        // added to p0 instead of running now.
        if (e >= 0) {
            registration.a();
        } else {
            p0.add(registration);
        }
        activityResultLauncher = new u_2(reference);
    }

    @Override
    public final void s(Bundle savedInstanceState) {
        super.s(savedInstanceState);
        // A missing bundle is replaced by an empty one so that the lookups below fall back to
        // their defaults: -1L for the product id and 0 for the scroll value.
        BaseBundle arguments = u;
        if (arguments == null) {
            arguments = new Bundle();
        }

        // Example: arguments holding 42 under "ProductDetailFragment:productID" load product 42;
        // without that key Product.getById(-1L) is used, and saveProductValues skips every write
        // while the product's id is -1.
        product = Product.getById(arguments.getLong("ProductDetailFragment:productID", -1L));
        scrollValue = arguments.getInt("scrollValue");
    }

    @Override
    public final View t(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the container only supplies layout parameters and the returned
        // view is attached by the caller.
        final View view = inflater.inflate(R.layout.fragment_product_detail, container, false);

        // Each generic findViewById result is cast to the field's type at assignment, so an id
        // bound to another widget type throws ClassCastException here, and an id absent from the
        // layout leaves the field null.
        productImageView = view.findViewById(R.id.productImageView);
        shortTextEdit = view.findViewById(R.id.productTextShortEditText);
        longTextEdit = view.findViewById(R.id.productTextLongEditText);

        numberBox = view.findViewById(R.id.productNumberBox);
        numberEdit = view.findViewById(R.id.productNumberEditText);
        numberCreateButton = view.findViewById(R.id.productNumberCreateBtn);
        numberNfcButton = view.findViewById(R.id.productNumberNfcBtn);
        numberBarcodeButton = view.findViewById(R.id.productNumberbarcodeBtn);
        numberErrorText = view.findViewById(R.id.numberErrorText);
        productGroupSpinner = view.findViewById(R.id.productGroupEditSpinner);
        ratingBarBox = view.findViewById(R.id.ratingBarBox);
        ratingBar = view.findViewById(R.id.ratingBar);

        activeStatusToggle = view.findViewById(R.id.productStatusActiveTgBtn);
        inactiveStatusToggle = view.findViewById(R.id.productStatusInactiveTgBtn);
        hiddenStatusToggle = view.findViewById(R.id.productStatusHiddenTgBtn);

        cashboxesSelection = view.findViewById(R.id.cashboxesSelectionBtn);
        productTypeSpinner = view.findViewById(R.id.productTypeSpinner);
        productTypeHintText = view.findViewById(R.id.productTypeSpinnerHintText);
        balanceSelection = view.findViewById(R.id.balanceSelectionBtn);

        variantsBox = view.findViewById(R.id.productVariantsBox);
        variantsHelpIcon = view.findViewById(R.id.productVariantsHelpIcon);
        variantsList = view.findViewById(R.id.productVariantsListView);
        variantsAddButton = view.findViewById(R.id.productVariantsAddBtn);

        memoEditText = view.findViewById(R.id.memoEditText);

        quantityUnitSpinner = view.findViewById(R.id.quantityUnitSpinner);

        preConfiguredTareBox = view.findViewById(R.id.preConfiguredTareBox);
        preConfiguredTareList = view.findViewById(R.id.preConfiguredTareListView);
        preConfiguredTareAddButton = view.findViewById(R.id.preConfiguredTareAddBtn);

        quantityDecimalPlacesPicker = view.findViewById(R.id.quantityDecimalPlacesNumberPicker);
        purchasePricePicker = view.findViewById(R.id.purchasePriceNumberPicker);
        salesPricePicker = view.findViewById(R.id.salesPriceNumberPicker);

        salesPrice2Box = view.findViewById(R.id.salesPrice2Box);
        salesPrice2Edit = view.findViewById(R.id.salesPrice2EditText);
        salesPrice2EditButton = view.findViewById(R.id.salesPrice2EditBtn);
        salesPrice2DeleteButton = view.findViewById(R.id.salesPrice2DeleteBtn);
        salesPrice3Box = view.findViewById(R.id.salesPrice3Box);
        salesPrice3Edit = view.findViewById(R.id.salesPrice3EditText);
        salesPrice3EditButton = view.findViewById(R.id.salesPrice3EditBtn);
        salesPrice3DeleteButton = view.findViewById(R.id.salesPrice3DeleteBtn);
        salesPrice4Box = view.findViewById(R.id.salesPrice4Box);
        salesPrice4Edit = view.findViewById(R.id.salesPrice4EditText);
        salesPrice4EditButton = view.findViewById(R.id.salesPrice4EditBtn);
        salesPrice4DeleteButton = view.findViewById(R.id.salesPrice4DeleteBtn);

        taxPercentagePicker = view.findViewById(R.id.taxPercentageNumberPicker);
        taxPercentage2Picker = view.findViewById(R.id.taxPercentage2NumberPicker);

        discountSpinner = view.findViewById(R.id.discountEditSpinner);

        depositPricePicker = view.findViewById(R.id.depositPriceNumberPicker);
        printVouchersSwitch = view.findViewById(R.id.printVouchersSwitch);
        printDepositVouchersSwitch = view.findViewById(R.id.printDepositVouchersSwitch);

        bookingHeadline = view.findViewById(R.id.bookingHeadline);
        bookingMethodSpinner = view.findViewById(R.id.bookingMethodSpinner);
        bookingFocusSpinner = view.findViewById(R.id.bookingFocusSpinner);
        alterQuantitySwitch = view.findViewById(R.id.alterQuantitySwitch);
        alterSalesPriceSwitch = view.findViewById(R.id.alterSalesPriceSwitch);
        alterTextSwitch = view.findViewById(R.id.alterTextSwitch);
        alterMemoTextSwitch = view.findViewById(R.id.alterMemoTextSwitch);

        entityInfoText = view.findViewById(R.id.entityInfoText);

        return view;
    }

    @Override
    public final void C(View view, Bundle savedInstanceState) {
        fragmentMode = LicenseManager.getLicensedCount();
        barcodeScannerDriver = CommonUtils.getBarcodeScannerDriver();

        // The image picker offers product documents, three image folders labelled " 1" to " 3"
        // after the images label, an icon folder, and gallery, camera, file picker and remove
        // actions.
        productImageView.setupDocuments(EntityType.PRODUCT, j(R.string.lbl_documents));
        productImageView.setEntityType(EntityType.PRODUCT);
        productImageView.addImageFolder("productimages", j(R.string.lbl_images) + " 1");
        productImageView.addImageFolder("productimages/beauty", j(R.string.lbl_images) + " 2");
        productImageView.addImageFolder("productimages/retail", j(R.string.lbl_images) + " 3");
        productImageView.addImageFolder("icons", j(R.string.lbl_icons));
        productImageView.enableGallery();
        productImageView.enableCamera();
        productImageView.enableFilePicker();
        productImageView.enableRemove();
        // Within this method every control gets a different int for its listener class: 0 to 7 for
        // ProductEditCallbacks, 0 to 14 for ProductEditClickListener, and 0 and 1 for
        // ProductEditFocusListener.
        productImageView.setOnImageChangedListener(new ProductEditCallbacks(this, 0));
        shortTextEdit.setOnFocusChangeListener(new ProductEditFocusListener(this, 0));
        numberEdit.setOnFocusChangeListener(new ProductEditFocusListener(this, 1));
        numberCreateButton.setOnClickListener(new ProductEditClickListener(this, 5));
        numberNfcButton.setOnClickListener(new ProductEditClickListener(this, 7));
        numberBarcodeButton.setOnClickListener(new ProductEditClickListener(this, 8));
        productGroupSpinner.setOnItemSelectedListener(new ProductEditCallbacks(this, 2));
        ratingBar.setOnRatingChangedListener(new ProductEditCallbacks(this, 3));

        activeStatusToggle.setOnClickListener(new ProductEditClickListener(this, 9));
        inactiveStatusToggle.setOnClickListener(new ProductEditClickListener(this, 10));
        hiddenStatusToggle.setOnClickListener(new ProductEditClickListener(this, 6));

        // The selectable entities are the names from Cashbox.loadCashboxNames(false) with
        // Cashbox.NONE as default; the extra refresh button is wired to a ProductEditCallbacks
        // instance.
        cashboxesSelection.setupEntities(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), Cashbox.NONE);
        cashboxesSelection.setMultiselect(true);
        cashboxesSelection.showFilter = true;
        cashboxesSelection.setAdditionalButtonLabel(j(R.string.lbl_refresh));
        cashboxesSelection.setAdditionalButtonDrawable(UIUtility.getDrawableSafe(H(), R.drawable.refresh));
        cashboxesSelection.setOnAdditionalButtonClickListener(new ProductEditCallbacks(this, 4));
        cashboxesSelection.setOnSelectionChangedListener(new ProductScanListener(this));

        // padding, textSize, textColor, drawablePadding and iconSize are static on
        // ProductTypeAdapter, so these assignments affect every instance, while context and items
        // belong to this one.
        Context context = H();
        ProductTypeAdapter productTypeAdapter = new ProductTypeAdapter();
        productTypeAdapter.context = context;
        ProductTypeAdapter.padding = UIUtility.dpToPx(10);
        ProductTypeAdapter.textSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        ProductTypeAdapter.textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);
        ProductTypeAdapter.drawablePadding = UIUtility.dpToPx(20);
        ProductTypeAdapter.iconSize = UIUtility.dpToPx(25);
        // The insertion order fixes the spinner positions: PRODUCT_STANDARD is at 0 and TEXT_ONLY
        // is last. Without licensed feature 5 the list has two entries (0 standard, 1 text only);
        // with it, five, with TEXT_ONLY at 4.
        ArrayList productTypes = new ArrayList<>();
        productTypeAdapter.items = productTypes;
        productTypes.add(ProductType.PRODUCT_STANDARD);
        if (LicenseManager.hasLicensedFeature(5)) {
            productTypes.add(ProductType.PRODUCT_WITH_WAREHOUSE);
            productTypes.add(ProductType.COUPON);
            productTypes.add(ProductType.CUSTOMER_CREDIT);
        }
        productTypes.add(ProductType.TEXT_ONLY);
        productTypeSpinner.setAdapter(productTypeAdapter);
        productTypeSpinner.setOnItemSelectedListener(new ProductEditCallbacks(this, 5));

        // The default selection is Balance.findById(-1L); the hint uses the balance whose id is
        // stored in SettingKey.WAREHOUSE_DEFAULT_ID.
        balanceSelection.setupEntities(EntityType.BALANCE, Balance.listCoupons(true), Balance.findById(-1L));
        balanceSelection.setHint(Balance.findById(SettingKey.WAREHOUSE_DEFAULT_ID.getLong()).text);
        balanceSelection.setMultiselect(false);
        balanceSelection.showFilter = false;
        balanceSelection.setOnSelectionChangedListener(new x_2(this));

        variantsList.setOnItemClickListener(new ProductEditCallbacks(this, 6));
        variantsHelpIcon.setOnClickListener(new ProductEditClickListener(this, 11));
        variantsAddButton.setOnClickListener(new ProductEditClickListener(this, 12));

        // Unit names come from Product.getUnitNames(); updateFieldVisibility later selects a unit
        // by indexOf on this adapter's items.
        quantityUnitSpinner.setAdapter(new NewItemSpinnerAdapter(H(), Product.getUnitNames()));
        quantityUnitSpinner.setOnItemSelectedListener(new ProductEditCallbacks(this, 7));

        preConfiguredTareAddButton.setOnClickListener(new ProductEditClickListener(this, 13));

        // With Integer.MIN_VALUE as minimum, negative purchase and sales prices pass; the pickers
        // show no step buttons and format with Utility.PRICE_FORMAT.
        purchasePricePicker.setNumberOfAllowedDecimalPlaces(6);
        purchasePricePicker.setOutputFormatter(Utility.PRICE_FORMAT);
        purchasePricePicker.setButtonsVisible(false);
        purchasePricePicker.setMinValue(Integer.MIN_VALUE);
        salesPricePicker.setNumberOfAllowedDecimalPlaces(6);
        salesPricePicker.setOutputFormatter(Utility.PRICE_FORMAT);
        salesPricePicker.setButtonsVisible(false);
        salesPricePicker.setMinValue(Integer.MIN_VALUE);

        // The three price-level edits share focusChangeListener, while their edit and delete
        // buttons each get their own ProductEditClickListener.
        salesPrice2Edit.setOnFocusChangeListener(focusChangeListener);
        salesPrice3Edit.setOnFocusChangeListener(focusChangeListener);
        salesPrice4Edit.setOnFocusChangeListener(focusChangeListener);
        salesPrice2EditButton.setOnClickListener(new ProductEditClickListener(this, 14));
        salesPrice2DeleteButton.setOnClickListener(new ProductEditClickListener(this, 0));
        salesPrice3EditButton.setOnClickListener(new ProductEditClickListener(this, 1));
        salesPrice3DeleteButton.setOnClickListener(new ProductEditClickListener(this, 2));
        salesPrice4EditButton.setOnClickListener(new ProductEditClickListener(this, 3));
        salesPrice4DeleteButton.setOnClickListener(new ProductEditClickListener(this, 4));

        // setMinValue and setMaxValue limit both tax rates to 0–100, with two decimal places shown
        // through Utility.PERCENT_FORMAT.
        taxPercentagePicker.setNumberOfAllowedDecimalPlaces(2);
        taxPercentagePicker.setOutputFormatter(Utility.PERCENT_FORMAT);
        taxPercentagePicker.setButtonsVisible(false);
        taxPercentagePicker.setMaxValue(100);
        taxPercentagePicker.setMinValue(0);
        taxPercentage2Picker.setNumberOfAllowedDecimalPlaces(2);
        taxPercentage2Picker.setOutputFormatter(Utility.PERCENT_FORMAT);
        taxPercentage2Picker.setButtonsVisible(false);
        taxPercentage2Picker.setMaxValue(100);
        taxPercentage2Picker.setMinValue(0);

        // The deposit price gets the same six-decimal setup, unbounded below, as the purchase and
        // sales prices.
        depositPricePicker.setNumberOfAllowedDecimalPlaces(6);
        depositPricePicker.setOutputFormatter(Utility.PRICE_FORMAT);
        depositPricePicker.setButtonsVisible(false);
        depositPricePicker.setMinValue(Integer.MIN_VALUE);

        // ChoiceAdapter's padding, textSize and textColor are static too, set the same way as for
        // ProductTypeAdapter above.
        Context bookingContext = H();
        ChoiceAdapter bookingMethodAdapter = new ChoiceAdapter(1);
        bookingMethodAdapter.context = bookingContext;
        ChoiceAdapter.padding = UIUtility.dpToPx(10);
        ChoiceAdapter.textSize = UIUtility.getThemeDimensionPixelSize(bookingContext, R.attr.controlTextSize);
        ChoiceAdapter.textColor = UIUtility.getThemeColor(bookingContext, R.attr.controlTextColor);
        bookingMethodSpinner.setAdapter(bookingMethodAdapter);
        bookingMethodSpinner.setOnItemSelectedListener(new ProductEditCallbacks(this, 1));

        // The selected position of this spinner is stored as product.bookingFocus, so the order of
        // Product.bookingFocusLabels defines the stored values.
        bookingFocusSpinner.setAdapter(new IconTextAdapter(H(), Product.bookingFocusLabels));

        // post queues the DisplayTask on the scroll view's message queue, so it runs after this
        // method returns instead of while the view is still being set up.
        final ScrollView scrollView = view.findViewById(R.id.productsScrollView);
        scrollView.post(new DisplayTask(this, scrollView, 11));
    }

    /**
     * Builds a confirmation dialog with only cancel and delete buttons; the outcome is handled in
     * the AttachmentsDismissListener, which receives the dialog, listMode and 2.
     */
    public final void showBulkDeleteDialog(final int listMode) {
        final AlertDialog alertDialog = new AlertDialog(H());
        alertDialog.setCloseButtonVisible(false);
        alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
        alertDialog.setPositiveButtonResource(R.string.lbl_delete);
        alertDialog.setMessageResource(R.string.txt_priceBulk_delete_all);
        alertDialog.setMessageTextSize(18);
        alertDialog.setOnDismissListener(new AttachmentsDismissListener(this, alertDialog, listMode, 2));
        alertDialog.show();
    }

    /**
     * The current form values are saved first so the dialog works on a product that already holds
     * the latest edits.
     */
    public final void showListDialog(final int priceLevel) {
        saveProductValues();

        final ArrayList list;
        switch (priceLevel) {
            case 2: list = product.salesPrices2; break;
            case 3: list = product.salesPrices3; break;
            case 4: list = product.salesPrices4; break;
            default:
            case 1: list = product.salesPrices2; break; // ungueltig
        }
        // The ScannerDialog receives the chosen price list together with the product; on dismiss
        // the DialogDismissListener built with 10 and this fragment takes over.
        final ScannerDialog dialog = new ScannerDialog(H(), list, product);
        dialog.setOnDismissListener(new DialogDismissListener(10, this));
        dialog.show();
    }

    /** The host's context; the fragment must be attached. */
    public final Context getContextSafe() {
        return H();
    }

    /** The host's context, or null when not attached. */
    public final Context getHostContext() {
        return g();
    }

    /** Whether the fragment is added to its activity. */
    public final boolean isActive() {
        return m();
    }

    /**
     * When the FragmentActivity returned by e() is a ProductsActivity its list is refreshed; for
     * any other host, or null, nothing happens.
     */
    public final void refreshProductsActivity() {
        final FragmentActivity fragmentActivity = e();
        if (fragmentActivity instanceof ProductsActivity) {
            ((ProductsActivity) fragmentActivity).refreshList();
        }
    }

    /**
     * Each control is read only when its own change flag (pendingUserEdit, dirty, refreshNeeded,
     * pendingChange) is set, so untouched fields are not rewritten. The inline blocks share one
     * sequence: compare old and new, write a ProtocolEntry with both values as strings, assign,
     * then toggleState; an unchanged value produces no log and no toggle.
     */
    public final void saveProductValues() {
        // A product with id -1 is skipped entirely, so nothing from the form is written.
        if (product.id != -1L) {

            // The product type is applied first, so the type-based price resets near the end of
            // this method already see a type changed in the same save.
            if (productTypeSpinner.refreshNeeded) {
                product.setProductType((ProductType) productTypeSpinner.getAdapter().getItem(productTypeSpinner.findSelectedPosition(true)));
            }
            if (ratingBar.pendingChange) {
                Product product2 = product;
                // The flag is cleared before the comparison, so a second save without new rating
                // input does nothing. Example: rating 3 changed to 7 logs "3" and "7", sets 7 and
                // calls toggleState; moving the bar back to 3 before saving clears the flag with
                // no log.
                ratingBar.pendingChange = false;
                int rating = ratingBar.rating;
                if (product2.rating != rating) {
                    ProtocolEntry.logWithResource(R.string.lbl_rating, product2.id, product2.textShort, Integer.toString(product2.rating), Integer.toString(rating), EntityType.PRODUCT);
                    product2.rating = rating;
                    product2.toggleState();
                }
            }
            // Number and text fields go through their own Product setters instead of the inline
            // compare-and-log sequence.
            if (numberEdit.pendingUserEdit) {
                product.setProductNumber(numberEdit.getTextSilently(true).toString());
            }
            if (shortTextEdit.pendingUserEdit) {
                product.setTextShort(shortTextEdit.getTextSilently(true).toString());
            }
            if (longTextEdit.pendingUserEdit) {
                product.setTextLong(longTextEdit.getTextSilently(true).toString());
            }
            if (memoEditText.pendingUserEdit) {
                product.setMemoText(memoEditText.getTextSilently(true).toString());
            }
            if (productGroupSpinner.refreshNeeded) {
                product.setGroup(productGroupSpinner.findSelectedItemId(true));
            }
            // Fallback when no group is set: with groupId -1 and a non-empty adapter, the id of
            // the adapter's first entry is used; an empty adapter leaves -1. Example: a new
            // product with three groups listed gets the first group.
            if (product.groupId == -1L && productGroupSpinner.getAdapter().getCount() > 0) {
                product.setGroup(productGroupSpinner.getAdapter().getItemId(0));
            }

            // Booleans are logged through Utility.yesNoLabel, so the protocol records the old and
            // new setting as labels.
            if (printVouchersSwitch.dirty) {
                Product product3 = product;
                final boolean checked = printVouchersSwitch.isChecked(true);
                if (product3.printVoucher != checked) {
                    ProtocolEntry.logWithResource(R.string.lbl_productPrintVoucher, product3.id, product3.textShort, Utility.yesNoLabel(product3.printVoucher), Utility.yesNoLabel(checked), EntityType.PRODUCT);
                    product3.printVoucher = checked;
                    product3.toggleState();
                }
            }
            if (printDepositVouchersSwitch.dirty) {
                product.setPrintDepositVoucher(printDepositVouchersSwitch.isChecked(true));
            }
            if (purchasePricePicker.dirty) {
                product.setPurchasePrice(purchasePricePicker.parseValue(true));
            }
            if (salesPricePicker.dirty) {
                product.setSalesPrice(salesPricePicker.parseValue(true));
            }
            // The price-level texts are parsed with Utility.parseNumber(text, null) and passed to
            // addSalesPrice with their level number 2, 3 or 4.
            if (salesPrice2Edit.pendingUserEdit) {
                product.addSalesPrice(2, Utility.parseNumber(salesPrice2Edit.getTextSilently(true).toString(), null));
            }
            if (salesPrice3Edit.pendingUserEdit) {
                product.addSalesPrice(3, Utility.parseNumber(salesPrice3Edit.getTextSilently(true).toString(), null));
            }
            if (salesPrice4Edit.pendingUserEdit) {
                product.addSalesPrice(4, Utility.parseNumber(salesPrice4Edit.getTextSilently(true).toString(), null));
            }
            if (depositPricePicker.dirty) {
                product.setDepositPrice(depositPricePicker.parseValue(true));
            }
            if (taxPercentagePicker.dirty) {
                product.setTaxPercentage(taxPercentagePicker.parseValue(true));
            }
            if (taxPercentage2Picker.dirty) {
                product.setTaxPercentage2(taxPercentage2Picker.parseValue(true));
            }
            // The stored booking method is the spinner position itself; only a different position
            // changes the product and calls toggleState.
            if (bookingMethodSpinner.refreshNeeded) {
                Product product4 = product;
                final int findSelectedPosition = bookingMethodSpinner.findSelectedPosition(true);
                if (product4.bookingMethod != findSelectedPosition) {
                    product4.bookingMethod = findSelectedPosition;
                    product4.toggleState();
                }
            }
            // Same comparison as the booking method, but the change is also written to the
            // protocol with old and new positions.
            if (bookingFocusSpinner.refreshNeeded) {
                Product product5 = product;
                final int findSelectedPosition2 = bookingFocusSpinner.findSelectedPosition(true);
                if (product5.bookingFocus != findSelectedPosition2) {
                    ProtocolEntry.logWithResource(R.string.lbl_productBookingFocus, product5.id, product5.textShort, Integer.toString(product5.bookingFocus), Integer.toString(findSelectedPosition2), EntityType.PRODUCT);
                    product5.bookingFocus = findSelectedPosition2;
                    product5.toggleState();
                }
            }
            if (quantityUnitSpinner.refreshNeeded) {
                product.setQuantityUnit((String) quantityUnitSpinner.findSelectedItem(true));
            }
            if (quantityDecimalPlacesPicker.dirty) {
                Product product6 = product;
                // The cast truncates toward zero: a parsed 2.9 becomes 2, and -0.5 becomes 0.
                final int intValue = (int) quantityDecimalPlacesPicker.parseValue(true);
                if (product6.quantityDecimalPlaces != intValue) {
                    ProtocolEntry.logWithResource(R.string.lbl_decimalPlaces, product6.id, product6.textShort, Integer.toString(product6.quantityDecimalPlaces), Integer.toString(intValue), EntityType.PRODUCT);
                    product6.quantityDecimalPlaces = intValue;
                    product6.toggleState();
                }
            }
            // The four alter switches use the same compare, log, assign and toggleState sequence,
            // each with its own label resource.
            if (alterQuantitySwitch.dirty) {
                Product product7 = product;
                final boolean checked2 = alterQuantitySwitch.isChecked(true);
                if (product7.alterQuantity != checked2) {
                    ProtocolEntry.logWithResource(R.string.lbl_alterQuantity, product7.id, product7.textShort, Utility.yesNoLabel(product7.alterQuantity), Utility.yesNoLabel(checked2), EntityType.PRODUCT);
                    product7.alterQuantity = checked2;
                    product7.toggleState();
                }
            }
            if (alterSalesPriceSwitch.dirty) {
                Product product8 = product;
                final boolean checked3 = alterSalesPriceSwitch.isChecked(true);
                if (product8.alterSalesPrice != checked3) {
                    ProtocolEntry.logWithResource(R.string.lbl_alterSalesPrice, product8.id, product8.textShort, Utility.yesNoLabel(product8.alterSalesPrice), Utility.yesNoLabel(checked3), EntityType.PRODUCT);
                    product8.alterSalesPrice = checked3;
                    product8.toggleState();
                }
            }
            if (alterTextSwitch.dirty) {
                Product product9 = product;
                final boolean checked4 = alterTextSwitch.isChecked(true);
                if (product9.alterText != checked4) {
                    ProtocolEntry.logWithResource(R.string.lbl_alterText, product9.id, product9.textShort, Utility.yesNoLabel(product9.alterText), Utility.yesNoLabel(checked4), EntityType.PRODUCT);
                    product9.alterText = checked4;
                    product9.toggleState();
                }
            }
            if (alterMemoTextSwitch.dirty) {
                Product product10 = product;
                final boolean checked5 = alterMemoTextSwitch.isChecked(true);
                if (product10.alterMemoText != checked5) {
                    ProtocolEntry.logWithResource(R.string.lbl_alterMemoText, product10.id, product10.textShort, Utility.yesNoLabel(product10.alterMemoText), Utility.yesNoLabel(checked5), EntityType.PRODUCT);
                    product10.alterMemoText = checked5;
                    product10.toggleState();
                }
            }
            // Variants are taken only from a ProductVariantAdapter; a null variants list is first
            // replaced by an empty one, so setVariants receives an empty list instead of null.
            final ListAdapter adapter = variantsList.getAdapter();
            if (adapter instanceof ProductVariantAdapter) {
                final Product product2 = product;
                ProductVariantAdapter variantAdapter = (ProductVariantAdapter) adapter;
                if (variantAdapter.variants == null) {
                    variantAdapter.variants = new ArrayList<>();
                }
                product2.setVariants(variantAdapter.variants);
            }
            // Position -1 is what updateFieldVisibility selects when the product's discount is not
            // in the adapter, so in that case the stored discount id is kept.
            if (discountSpinner.refreshNeeded && discountSpinner.getSelectedItemPosition() != -1) {
                product.setDiscount(discountSpinner.findSelectedItemId(true));
            }

            // When DbUtility.setupDepositProducts() returns true the group spinner is rebuilt
            // through reloadGroupSpinner, which restores the current group selection if its id is
            // still listed.
            if (DbUtility.setupDepositProducts()) {
                reloadGroupSpinner();
            }
            // Selections are joined with "\n"; updateFieldVisibility turns these separators back
            // into ", " for display.
            if (cashboxesSelection.isRefreshNeeded()) {
                product.setCashboxes(cashboxesSelection.buildSelectionText("\n"));
            }

            // Runs after every price write above, so it overrides prices entered in the same save.
            // Example: a TEXT_ONLY product with 4.50 typed as sales price is saved with 0.0, empty
            // price lists for levels 2 to 4 and a purchase price of 0.0; COUPON and
            // CUSTOMER_CREDIT only get their purchase price set to 0.0.
            if (product.productType == ProductType.TEXT_ONLY) {
                product.setSalesPrice(0.0);
                product.setSalesPrices(2, "");
                product.setSalesPrices(3, "");
                product.setSalesPrices(4, "");
                product.setPurchasePrice(0.0);
            } else if (product.productType == ProductType.COUPON || product.productType == ProductType.CUSTOMER_CREDIT) {
                product.setPurchasePrice(0.0);
            }

            // Tare speichern / ins Protokoll schreiben
            final ListAdapter tareAdapter = preConfiguredTareList.getAdapter();
            // The tare is compared as the string from toConfigString(); product.scaleTare must be
            // non-null since equals is called on it, and only a differing string is logged,
            // assigned and toggled.
            if (tareAdapter instanceof PreConfiguredTareAdapter) {
                final String tare = ((PreConfiguredTareAdapter) tareAdapter).toConfigString();
                if (! product.scaleTare.equals(tare)) {
                    ProtocolEntry.logWithResource(R.string.lbl_tare, product.id, product.textShort, product.scaleTare, tare, EntityType.PRODUCT);
                    product.scaleTare = tare;
                    product.toggleState();
                }
            }
        }
    }


    /**
     * Baut den Adapter der Warengruppen neu auf und stellt die vorherige Auswahl wieder her.
     */
    public final void reloadGroupSpinner() {
        // The selected id is read before setAdapter replaces the adapter; when indexOfId returns a
        // negative index no selection call is made.
        long productGroupId = productGroupSpinner.getSelectedItemId();
        productGroupSpinner.setAdapter(new CategoryAdapter(H()));

        int ndx = ((CategoryAdapter) productGroupSpinner.getAdapter()).indexOfId(productGroupId);
        if (ndx >= 0) {
            productGroupSpinner.setSelectedPosition(ndx, false, true);
        }
    }

    @Override
    public final void x() {
        a0 = true;

        saveProductValues();
        DBManager.cleanupCaches();
    }

    @Override
    public final void y() {
        a0 = true;

        discountSpinner.setAdapter(new DiscountSpinnerAdapter(H(), 2));
        reloadGroupSpinner();

        // nun koennen alle Eingabefelder geladen werden
        updateFieldVisibility();
    }

    /**
     * Sets most controls VISIBLE first, so repeated calls after a type, unit or license change
     * start from the same state; every later rule only hides, except for the barcode button and
     * the cashbox selection, which are set both ways. A control hidden by any rule therefore stays
     * hidden for this pass, after which the product's values are written into the controls.
     */
    public final void updateFieldVisibility() {
        // im Grund mit kompletter Sichtbarkeit starten
        productImageView.setVisibility(View.VISIBLE);
        numberBox.setVisibility(View.VISIBLE);
        numberEdit.setVisibility(View.VISIBLE);
        numberCreateButton.setVisibility(View.VISIBLE);
        productTypeHintText.setVisibility(View.VISIBLE);
        numberNfcButton.setVisibility(View.VISIBLE);
        variantsBox.setVisibility(View.VISIBLE);
        bookingMethodSpinner.setVisibility(View.VISIBLE);
        bookingFocusSpinner.setVisibility(View.VISIBLE);
        bookingHeadline.setVisibility(View.VISIBLE);
        numberErrorText.setVisibility(View.VISIBLE);
        quantityUnitSpinner.setVisibility(View.VISIBLE);
        ratingBarBox.setVisibility(View.VISIBLE);
        productTypeSpinner.setVisibility(View.VISIBLE);
        memoEditText.setVisibility(View.VISIBLE);
        quantityDecimalPlacesPicker.setVisibility(View.VISIBLE);
        purchasePricePicker.setVisibility(View.VISIBLE);
        salesPricePicker.setVisibility(View.VISIBLE);
        salesPrice2Box.setVisibility(View.VISIBLE);
        salesPrice3Box.setVisibility(View.VISIBLE);
        salesPrice4Box.setVisibility(View.VISIBLE);
        salesPrice2Edit.setVisibility(View.VISIBLE);
        salesPrice3Edit.setVisibility(View.VISIBLE);
        salesPrice4Edit.setVisibility(View.VISIBLE);
        salesPrice2EditButton.setVisibility(View.VISIBLE);
        salesPrice3EditButton.setVisibility(View.VISIBLE);
        salesPrice4EditButton.setVisibility(View.VISIBLE);
        taxPercentagePicker.setVisibility(View.VISIBLE);
        taxPercentage2Picker.setVisibility(View.VISIBLE);
        discountSpinner.setVisibility(View.VISIBLE);
        depositPricePicker.setVisibility(View.VISIBLE);
        printVouchersSwitch.setVisibility(View.VISIBLE);
        printDepositVouchersSwitch.setVisibility(View.VISIBLE);
        balanceSelection.setVisibility(View.VISIBLE);
        alterQuantitySwitch.setVisibility(View.VISIBLE);
        alterSalesPriceSwitch.setVisibility(View.VISIBLE);
        alterTextSwitch.setVisibility(View.VISIBLE);
        alterMemoTextSwitch.setVisibility(View.VISIBLE);
        preConfiguredTareBox.setVisibility(View.VISIBLE);

        // je nach Lizenz gewisse Felder ausblenden
        switch (fragmentMode) {
            case 0: {
                numberBox.setVisibility(View.GONE);
                memoEditText.setVisibility(View.GONE);
                quantityDecimalPlacesPicker.setVisibility(View.GONE);
                bookingMethodSpinner.setVisibility(View.GONE);
                productTypeSpinner.setVisibility(View.GONE);
                bookingFocusSpinner.setVisibility(View.GONE);
                bookingHeadline.setVisibility(View.GONE);
                variantsBox.setVisibility(View.GONE);
                quantityUnitSpinner.setVisibility(View.GONE);
                purchasePricePicker.setVisibility(View.GONE);
                discountSpinner.setVisibility(View.GONE);
                alterQuantitySwitch.setVisibility(View.GONE);
                alterSalesPriceSwitch.setVisibility(View.GONE);
                alterTextSwitch.setVisibility(View.GONE);
                alterMemoTextSwitch.setVisibility(View.GONE);
                break;
            }

            case 1: {
                numberBox.setVisibility(View.GONE);
                bookingMethodSpinner.setVisibility(View.GONE);
                bookingFocusSpinner.setVisibility(View.GONE);
                bookingHeadline.setVisibility(View.GONE);
                variantsBox.setVisibility(View.GONE);
                quantityUnitSpinner.setVisibility(View.GONE);
                alterQuantitySwitch.setVisibility(View.GONE);
                alterSalesPriceSwitch.setVisibility(View.GONE);
                alterTextSwitch.setVisibility(View.GONE);
                alterMemoTextSwitch.setVisibility(View.GONE);
                break;
            }

            case 2: {
                final AndroidVersion licenseVersion = LicenseManager.getLicenseVersion();

                if (!licenseVersion.isAtLeast(AndroidVersion.VERSION_3_4)) {
                    alterSalesPriceSwitch.setVisibility(View.GONE);
                    alterTextSwitch.setVisibility(View.GONE);
                    alterMemoTextSwitch.setVisibility(View.GONE);
                    numberCreateButton.setVisibility(View.GONE);
                    numberNfcButton.setVisibility(View.GONE);
                }

                if (!licenseVersion.isAtLeast(AndroidVersion.VERSION_3_5)) {
                    ratingBarBox.setVisibility(View.GONE);
                    quantityDecimalPlacesPicker.setVisibility(View.GONE);
                }

                if (!licenseVersion.isAtLeast(AndroidVersion.VERSION_3_6)) {
                    productTypeSpinner.setVisibility(View.GONE);
                    balanceSelection.setVisibility(View.GONE);
                }

                if (!licenseVersion.isAtLeast(AndroidVersion.VERSION_3_7)) {
                    alterQuantitySwitch.setVisibility(View.GONE);
                    bookingFocusSpinner.setVisibility(View.GONE);
                }
                break;
            }

            case 3: {
                productImageView.setVisibility(View.GONE);
                numberNfcButton.setVisibility(View.GONE);
                ratingBarBox.setVisibility(View.GONE);
                productTypeSpinner.setVisibility(View.GONE);
                memoEditText.setVisibility(View.GONE);
                bookingMethodSpinner.setVisibility(View.GONE);
                bookingFocusSpinner.setVisibility(View.GONE);
                bookingHeadline.setVisibility(View.GONE);
                quantityUnitSpinner.setVisibility(View.GONE);
                salesPrice2EditButton.setVisibility(View.GONE);
                salesPrice3EditButton.setVisibility(View.GONE);
                salesPrice4EditButton.setVisibility(View.GONE);
                purchasePricePicker.setVisibility(View.GONE);
                discountSpinner.setVisibility(View.GONE);
                alterQuantitySwitch.setVisibility(View.GONE);
                alterSalesPriceSwitch.setVisibility(View.GONE);
                alterTextSwitch.setVisibility(View.GONE);
                alterMemoTextSwitch.setVisibility(View.GONE);
                printDepositVouchersSwitch.setVisibility(View.GONE);
                break;
            }
        }

        // Tara nur bei Gewichtseinheiten (kg, g) anbieten
        final String unit = product.getQuantityUnitOrDefault();
        // equals is case-sensitive, so a unit "KG" hides the tare box just as "pcs" would; without
        // licensed feature 2 the box is hidden for every unit.
        if (!LicenseManager.hasLicensedFeature(2) || (
                !unit.equals("kg") && !unit.equals("g"))
        ) {
            preConfiguredTareBox.setVisibility(View.GONE);
        }

        // Only ordinals 0, 2, 3 and 4 of product.productType hide fields here; ordinal 0 hides
        // only the balance selection, while 4 hides the number row and nearly all price, tax and
        // deposit controls.
        switch (product.productType.ordinal()) {
            case 0:
                balanceSelection.setVisibility(View.GONE);
                break;
            case 2:
            case 3:
                discountSpinner.setVisibility(View.GONE);
                depositPricePicker.setVisibility(View.GONE);
                printDepositVouchersSwitch.setVisibility(View.GONE);
                balanceSelection.setVisibility(View.GONE);
                purchasePricePicker.setVisibility(View.GONE);
                break;
            case 4:
                numberBox.setVisibility(View.GONE);
                numberErrorText.setVisibility(View.GONE);
                quantityUnitSpinner.setVisibility(View.GONE);
                quantityDecimalPlacesPicker.setVisibility(View.GONE);
                purchasePricePicker.setVisibility(View.GONE);
                salesPricePicker.setVisibility(View.GONE);
                salesPrice2Box.setVisibility(View.GONE);
                salesPrice3Box.setVisibility(View.GONE);
                salesPrice4Box.setVisibility(View.GONE);
                taxPercentagePicker.setVisibility(View.GONE);
                taxPercentage2Picker.setVisibility(View.GONE);
                discountSpinner.setVisibility(View.GONE);
                depositPricePicker.setVisibility(View.GONE);
                printDepositVouchersSwitch.setVisibility(View.GONE);
                balanceSelection.setVisibility(View.GONE);
                alterQuantitySwitch.setVisibility(View.GONE);
                alterSalesPriceSwitch.setVisibility(View.GONE);
                break;
        }

        // Pfand nur mit aktivierter Pfandverwaltung anzeigen
        if (fragmentMode == 0 || !SettingKey.ENABLE_DEPOSIT_HANDLING.getBoolean()) {
            depositPricePicker.setVisibility(View.GONE);
            printDepositVouchersSwitch.setVisibility(View.GONE);
        }

        // Artikelnummer nur erzeugen, solange noch keine vergeben ist
        if (!product.getProductNumber().isEmpty()) {
            numberCreateButton.setVisibility(View.GONE);
        }
        if (SettingKey.NFCSENSOR_DRIVER_TYPE.getString().isEmpty()) {
            numberNfcButton.setVisibility(View.GONE);
        }
        // This button is not part of the reset at the top, so both branches set its visibility
        // explicitly.
        if (barcodeScannerDriver instanceof BarcodeScannerDriverCamera) {
            numberBarcodeButton.setVisibility(View.VISIBLE);
        } else {
            numberBarcodeButton.setVisibility(View.GONE);
        }

        // Daten eintragen
        entityInfoText.setText(product.getEntityInfoText());

        final String tare = product.scaleTare;
        // A new PreConfiguredTareAdapter is built from scaleTare on every call, replacing the
        // previous adapter and any unsaved tare entries in it.
        preConfiguredTareList.setAdapter(new PreConfiguredTareAdapter(tare));

        // Only fragmentMode 2 selects the product's own unit; other modes select the default unit
        // label. If indexOf finds no match it returns -1, and that -1 is passed on as the
        // position.
        if (fragmentMode == 2) {
            quantityUnitSpinner.setSelectedPosition(((NewItemSpinnerAdapter) quantityUnitSpinner.getAdapter()).items.indexOf(product.getQuantityUnitOrDefault()), false, true);
        } else {
            quantityUnitSpinner.setSelectedPosition(((NewItemSpinnerAdapter) quantityUnitSpinner.getAdapter()).items.indexOf(j(R.string.lbl_quantityUnitDefault)), false, true);
        }

        // The number error text stays visible only when validation reports an error, and then
        // shows the message text.
        final Message2 validateUniqueNumbers = CashboxUtils.validateUniqueNumbers(product.getProductNumber(), product);
        if (validateUniqueNumbers.isError()) {
            numberErrorText.setText(validateUniqueNumbers.text);
        } else {
            numberErrorText.setVisibility(View.GONE);
        }
        numberEdit.setTextKeepSelection(product.getProductNumber(), true);

        productImageView.setImagePath(product.imagePath, 200, 200, false);

        // updateStars runs first with the bar's own current rating and false, then with
        // product.rating and true.
        ratingBar.setMaxRating(10);
        ratingBar.showRatingText = true;
        ratingBar.updateStars(ratingBar.rating, false);
        ratingBar.updateStars(product.rating, true);

        quantityDecimalPlacesPicker.setValue(product.getQuantityDecimalPlaces(), true, true);
        shortTextEdit.setTextKeepSelection(product.textShort, true);
        longTextEdit.setTextKeepSelection(product.textLong, true);
        memoEditText.setTextKeepSelection(product.memoText, true);

        ProductTypeAdapter productTypeAdapter = (ProductTypeAdapter) productTypeSpinner.getAdapter();
        final ProductType productType = product.productType;
        ArrayList productTypes = productTypeAdapter.items;
        int typePosition = 0;
        // Linear search for the product's type in the adapter list; if it is absent, position 0 is
        // used. Example: without feature 5 the list holds standard and text only, so a COUPON
        // product selects position 0.
        for (int i = 0; i < productTypes.size(); i++) {
            if (productTypes.get(i) == productType) {
                typePosition = i;
                break;
            }
        }
        productTypeSpinner.setSelectedPosition(typePosition, false, true);

        balanceSelection.setSelectedEntity(Balance.findById(product.balancesId));

        // The three conditions test different product types, so at most one warning is added; when
        // none applies the hint is hidden. Coupon and credit warn unless the booking method is 2;
        // the warehouse warning needs no own balance, no default warehouse and a booking method
        // other than 2 or 3.
        String str = "";
        if (product.productType == ProductType.COUPON && product.getBookingMethod() != 2) {
            str = str + j(R.string.txt_couponWarningBooking);
        }
        if (product.productType == ProductType.CUSTOMER_CREDIT && product.getBookingMethod() != 2) {
            str = a_2.n(str).append(str.length() > 0 ? " " : "").append(j(R.string.txt_creditWarningBooking)).toString();
        }
        if (product.productType == ProductType.PRODUCT_WITH_WAREHOUSE && product.balancesId == -1L && SettingKey.WAREHOUSE_DEFAULT_ID.getLong() == -1L && product.getBookingMethod() != 3 && product.getBookingMethod() != 2) {
            str = a_2.n(str).append(str.length() > 0 ? " " : "").append(j(R.string.txt_warehouseWarningBooking)).toString();
        }
        if (str.length() > 0) {
            productTypeHintText.setText(str);
        } else {
            productTypeHintText.setVisibility(View.GONE);
        }

        // The group selection is applied only when the CategoryAdapter contains product.groupId.
        int ndx2 = ((CategoryAdapter) productGroupSpinner.getAdapter()).indexOfId(product.groupId);
        if (ndx2 >= 0) {
            productGroupSpinner.setSelectedPosition(ndx2, false, true);
        }

        taxPercentagePicker.setValue(product.taxPercentage, false, true);
        taxPercentage2Picker.setValue(product.taxPercentage2, false, true);
        bookingMethodSpinner.setSelectedPosition(product.getBookingMethod(), false, true);
        bookingFocusSpinner.setSelectedPosition(product.bookingFocus, false, true);

        // Tax handling mode 0 hides both tax pickers; otherwise a non-zero alternative handling
        // shows both, each labelled with its alternative label setting, and zero shows only the
        // first with the plain label.
        if (AppUtils.getTaxHandlingMode() != 0) {
            if (AppUtils.getTaxAlternativeHandling() != 0) { // alternative Steuernamen verwenden
                taxPercentagePicker.setLabel(j(R.string.lbl_taxPercentage) + " " + SettingKey.TAX_ALTERNATIVE_LABEL1.getString());
                taxPercentage2Picker.setLabel(j(R.string.lbl_taxPercentage) + " " + SettingKey.TAX_ALTERNATIVE_LABEL2.getString());
            } else {
                taxPercentage2Picker.setVisibility(View.GONE);
                taxPercentagePicker.setLabel(j(R.string.lbl_taxPercentage));
            }
        } else {
            taxPercentagePicker.setVisibility(View.GONE);
            taxPercentage2Picker.setVisibility(View.GONE);
        }

        // The variant adapter is created only when the list has none, with edit, move up, move
        // down and delete row listeners numbered 0 to 3; later calls reuse it and only swap in
        // product.getVariants().
        ProductVariantAdapter variantAdapter = (ProductVariantAdapter) variantsList.getAdapter();
        if (variantAdapter == null) {
            Context context = H();
            variantAdapter = new ProductVariantAdapter();
            variantAdapter.selectedVariant = null;
            variantAdapter.editListener = new RowActionClickListener(variantAdapter, 0);
            variantAdapter.moveUpListener = new RowActionClickListener(variantAdapter, 1);
            variantAdapter.moveDownListener = new RowActionClickListener(variantAdapter, 2);
            variantAdapter.deleteListener = new RowActionClickListener(variantAdapter, 3);
            variantAdapter.context = context;
            variantAdapter.inflater = LayoutInflater.from(context);
            variantsList.setAdapter(variantAdapter);
        }
        variantAdapter.variants = product.getVariants();
        variantAdapter.notifyDataSetChanged();

        // Suffix for the price labels: mode 1 appends the inclusive VAT wording, mode 2 the
        // additional VAT wording, and any other mode nothing.
        String str2;
        switch (AppUtils.getTaxHandlingMode()) {
            case 1:
                str2 = " (" + j(R.string.lbl_inclusive) + " " + j(R.string.lbl_VAT) + ")";
                break;
            case 2:
                str2 = " (" + j(R.string.lbl_additionally) + " " + j(R.string.lbl_VAT) + ")";
                break;
            default:
                str2 = "";
                break;
        }
        // The purchase price label always names net plus VAT, whatever the tax handling mode.
        purchasePricePicker.setLabel(j(R.string.lbl_productPurchasePrice) + " (" + j(R.string.lbl_cashNetLowerCase) + ", " + j(R.string.lbl_additionally) + " " + j(R.string.lbl_VAT) + ")");
        purchasePricePicker.setValue(product.purchasePrice, false, true);
        // PriceLevel.levels[0] drives the main sales picker and entries 1 to 3 drive the boxes for
        // levels 2 to 4; a level is shown only if the array reaches it and its status is not
        // INVISIBLE, INACTIVE strikes its label through, and an empty name falls back to the price
        // level label plus its number. Example: an array of length 2 hides the boxes for levels 3
        // and 4.
        PriceLevel[] priceLevelArr = PriceLevel.levels;
        if (priceLevelArr.length <= 0 || priceLevelArr[0].status == ItemStatus.INVISIBLE) {
            salesPricePicker.setVisibility(View.GONE);
        } else {
            if (priceLevelArr[0].getName().isEmpty()) {
                salesPricePicker.setLabel(j(R.string.lbl_priceLevel) + " 1" + str2);
            } else {
                salesPricePicker.setLabel(priceLevelArr[0].getName() + str2);
            }
            salesPricePicker.setValue(product.getPrice(1, 0.0d, false), false, true);
            salesPricePicker.setStrikeThroughLabel(priceLevelArr[0].status == ItemStatus.INACTIVE);
        }
        if (priceLevelArr.length <= 1 || priceLevelArr[1].status == ItemStatus.INVISIBLE) {
            salesPrice2Box.setVisibility(View.GONE);
        } else {
            if (priceLevelArr[1].getName().isEmpty()) {
                salesPrice2Edit.setLabel(j(R.string.lbl_priceLevel) + " 2" + str2);
            } else {
                salesPrice2Edit.setLabel(priceLevelArr[1].getName() + str2);
            }
            // With a price for level 2 the edit shows it formatted to six decimals; small screens
            // get only the currency as suffix and the narrower button width, others get currency
            // and "/" before the unit and the normal width. Without a price, text and suffix are
            // emptied.
            if (product.hasPriceFor(0.0d, 2)) {
                salesPrice2Edit.setTextKeepSelection(Utility.formatNumber(product.getPrice(2, 0.0d, false), 6, Utility.PRICE_FORMAT), true);
                if (UIUtility.isSmallScreen(H())) {
                    salesPrice2Edit.setSuffixText(SettingKey.CURRENCY.getString());
                    salesPrice2EditButton.getLayoutParams().width = UIUtility.getThemeDimensionPixelSize(H(), R.attr.simpleButtonMinimumWidthSmallScreen);
                    salesPrice2DeleteButton.getLayoutParams().width = UIUtility.getThemeDimensionPixelSize(H(), R.attr.simpleButtonMinimumWidthSmallScreen);
                } else {
                    StringBuilder builder = new StringBuilder();
                    StringHelper.appendSetting(SettingKey.CURRENCY, builder, "/");
                    salesPrice2Edit.setSuffixText(builder.append(product.getQuantityUnitOrDefault()).toString());
                    salesPrice2EditButton.getLayoutParams().width = UIUtility.getThemeDimensionPixelSize(H(), R.attr.simpleButtonMinimumWidth);
                    salesPrice2DeleteButton.getLayoutParams().width = UIUtility.getThemeDimensionPixelSize(H(), R.attr.simpleButtonMinimumWidth);
                }
            } else {
                salesPrice2Edit.setTextKeepSelection("", true);
                salesPrice2Edit.setSuffixText("");
            }
            // The edit icon appears when level 2 has multiple prices, the add icon otherwise.
            if (product.hasMultiplePrices(2)) {
                salesPrice2EditButton.setDrawablesFromResources(0, R.drawable.edit, 0);
            } else {
                salesPrice2EditButton.setDrawablesFromResources(0, R.drawable.add, 0);
            }
            salesPrice2Edit.setStrikeThroughLabel(priceLevelArr[1].status == ItemStatus.INACTIVE);
        }
        // Levels 3 and 4 repeat the level 2 logic with array indexes 2 and 3.
        if (priceLevelArr.length <= 2 || priceLevelArr[2].status == ItemStatus.INVISIBLE) {
            salesPrice3Box.setVisibility(View.GONE);
        } else {
            if (priceLevelArr[2].getName().isEmpty()) {
                salesPrice3Edit.setLabel(j(R.string.lbl_priceLevel) + " 3" + str2);
            } else {
                salesPrice3Edit.setLabel(priceLevelArr[2].getName() + str2);
            }
            if (product.hasPriceFor(0.0d, 3)) {
                salesPrice3Edit.setTextKeepSelection(Utility.formatNumber(product.getPrice(3, 0.0d, false), 6, Utility.PRICE_FORMAT), true);
                if (UIUtility.isSmallScreen(H())) {
                    salesPrice3Edit.setSuffixText(SettingKey.CURRENCY.getString());
                    salesPrice3EditButton.getLayoutParams().width = UIUtility.getThemeDimensionPixelSize(H(), R.attr.simpleButtonMinimumWidthSmallScreen);
                    salesPrice3DeleteButton.getLayoutParams().width = UIUtility.getThemeDimensionPixelSize(H(), R.attr.simpleButtonMinimumWidthSmallScreen);
                } else {
                    StringBuilder builder = new StringBuilder();
                    StringHelper.appendSetting(SettingKey.CURRENCY, builder, "/");
                    salesPrice3Edit.setSuffixText(builder.append(product.getQuantityUnitOrDefault()).toString());
                    salesPrice3EditButton.getLayoutParams().width = UIUtility.getThemeDimensionPixelSize(H(), R.attr.simpleButtonMinimumWidth);
                    salesPrice3DeleteButton.getLayoutParams().width = UIUtility.getThemeDimensionPixelSize(H(), R.attr.simpleButtonMinimumWidth);
                }
            } else {
                salesPrice3Edit.setTextKeepSelection("", true);
                salesPrice3Edit.setSuffixText("");
            }
            if (product.hasMultiplePrices(3)) {
                salesPrice3EditButton.setDrawablesFromResources(0, R.drawable.edit, 0);
            } else {
                salesPrice3EditButton.setDrawablesFromResources(0, R.drawable.add, 0);
            }
            salesPrice3Edit.setStrikeThroughLabel(priceLevelArr[2].status == ItemStatus.INACTIVE);
        }
        if (priceLevelArr.length <= 3 || priceLevelArr[3].status == ItemStatus.INVISIBLE) {
            salesPrice4Box.setVisibility(View.GONE);
        } else {
            if (priceLevelArr[3].getName().isEmpty()) {
                salesPrice4Edit.setLabel(j(R.string.lbl_priceLevel) + " 4" + str2);
            } else {
                salesPrice4Edit.setLabel(priceLevelArr[3].getName() + str2);
            }
            if (product.hasPriceFor(0.0d, 4)) {
                salesPrice4Edit.setTextKeepSelection(Utility.formatNumber(product.getPrice(4, 0.0d, false), 6, Utility.PRICE_FORMAT), true);
                if (UIUtility.isSmallScreen(H())) {
                    salesPrice4Edit.setSuffixText(SettingKey.CURRENCY.getString());
                    salesPrice4EditButton.getLayoutParams().width = UIUtility.getThemeDimensionPixelSize(H(), R.attr.simpleButtonMinimumWidthSmallScreen);
                    salesPrice4DeleteButton.getLayoutParams().width = UIUtility.getThemeDimensionPixelSize(H(), R.attr.simpleButtonMinimumWidthSmallScreen);
                } else {
                    StringBuilder builder = new StringBuilder();
                    StringHelper.appendSetting(SettingKey.CURRENCY, builder, "/");
                    salesPrice4Edit.setSuffixText(builder.append(product.getQuantityUnitOrDefault()).toString());
                    salesPrice4EditButton.getLayoutParams().width = UIUtility.getThemeDimensionPixelSize(H(), R.attr.simpleButtonMinimumWidth);
                    salesPrice4DeleteButton.getLayoutParams().width = UIUtility.getThemeDimensionPixelSize(H(), R.attr.simpleButtonMinimumWidth);
                }
            } else {
                salesPrice4Edit.setTextKeepSelection("", true);
                salesPrice4Edit.setSuffixText("");
            }
            if (product.hasMultiplePrices(4)) {
                salesPrice4EditButton.setDrawablesFromResources(0, R.drawable.edit, 0);
            } else {
                salesPrice4EditButton.setDrawablesFromResources(0, R.drawable.add, 0);
            }
            salesPrice4Edit.setStrikeThroughLabel(priceLevelArr[3].status == ItemStatus.INACTIVE);
        }
        // The deposit label gets the same VAT suffix as the sales price labels.
        depositPricePicker.setLabel(j(R.string.lbl_productDepositPrice) + str2);
        depositPricePicker.setValue(product.depositPrice, false, true);

        // Maßeinheit des Artikels eintragen
        StringBuilder salesPriceSuffix = new StringBuilder();
        StringHelper.appendSetting(SettingKey.CURRENCY, salesPriceSuffix, "/");
        salesPricePicker.setSuffixText(salesPriceSuffix.append(product.getQuantityUnitOrDefault()).toString());
        StringBuilder purchasePriceSuffix = new StringBuilder();
        StringHelper.appendSetting(SettingKey.CURRENCY, purchasePriceSuffix, "/");
        purchasePricePicker.setSuffixText(purchasePriceSuffix.append(product.getQuantityUnitOrDefault()).toString());
        StringBuilder depositPriceSuffix = new StringBuilder();
        StringHelper.appendSetting(SettingKey.CURRENCY, depositPriceSuffix, "/");
        depositPricePicker.setSuffixText(depositPriceSuffix.append(product.getQuantityUnitOrDefault()).toString());

        // Alter quantity is read through isAlterQuantityAllowed(), while the other switches read
        // the product's fields.
        alterQuantitySwitch.setChecked(product.isAlterQuantityAllowed(), true);
        alterSalesPriceSwitch.setChecked(product.alterSalesPrice, true);
        alterTextSwitch.setChecked(product.alterText, true);
        alterMemoTextSwitch.setChecked(product.alterMemoText, true);
        printVouchersSwitch.setChecked(product.printVoucher, true);
        printDepositVouchersSwitch.setChecked(product.printDepositVoucher, true);

        // Ordinals outside 0 to 2 leave all three toggles as they are.
        switch (product.status.ordinal()) {
            case 0:
                activeStatusToggle.setChecked(true);
                inactiveStatusToggle.setChecked(false);
                hiddenStatusToggle.setChecked(false);
                break;
            case 1:
                activeStatusToggle.setChecked(false);
                inactiveStatusToggle.setChecked(true);
                hiddenStatusToggle.setChecked(false);
                break;
            case 2:
                activeStatusToggle.setChecked(false);
                inactiveStatusToggle.setChecked(false);
                hiddenStatusToggle.setChecked(true);
                break;
        }

        // When the product's discount is not in the adapter, its text becomes the prompt and
        // position -1 is selected, which saveProductValues then leaves alone.
        int ndx3 = ((DiscountSpinnerAdapter) discountSpinner.getAdapter()).positionOfId(product.getDiscountId());
        if (ndx3 >= 0) {
            discountSpinner.setSelectedPosition(ndx3, false, true);
        } else {
            discountSpinner.setPrompt(Discount.getById(product.getDiscountId()).text);
            discountSpinner.setSelectedPosition(-1, false, true);
        }

        // Shown only with licensed feature 4 and a license version at least VERSION_3_6; the
        // stored names are matched against the selection's entity list. Display example: stored
        // "A\nB" becomes "A, B", and the NONE name is replaced by its display name.
        if (LicenseManager.hasLicensedFeature(4) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)) {
            cashboxesSelection.setVisibility(View.VISIBLE);
            cashboxesSelection.setSelectedEntities(Cashbox.filterByNames(product.cashboxes, cashboxesSelection.getEntityList()), true);
            if (!product.cashboxes.isEmpty()) {
                cashboxesSelection.setText(product.cashboxes.replace("\n", ", ").replace(Cashbox.NONE.name, Cashbox.NONE.getDisplayName()));
            }
        } else {
            cashboxesSelection.setVisibility(View.GONE);
        }
    }

    @Override
    public final void u() {
        a0 = true;

        productImageView = null;
        shortTextEdit = null;
        longTextEdit = null;

        numberBox = null;
        numberEdit = null;
        numberCreateButton = null;
        numberNfcButton = null;
        numberBarcodeButton = null;
        numberErrorText = null;

        productGroupSpinner = null;
        ratingBarBox = null;
        ratingBar = null;

        activeStatusToggle = null;
        inactiveStatusToggle = null;
        hiddenStatusToggle = null;

        cashboxesSelection = null;

        productTypeSpinner = null;
        productTypeHintText = null;
        balanceSelection = null;

        variantsBox = null;
        variantsHelpIcon = null;
        variantsList = null;
        variantsAddButton = null;

        memoEditText = null;

        quantityUnitSpinner = null;

        preConfiguredTareBox = null;
        preConfiguredTareList = null;
        preConfiguredTareAddButton = null;

        quantityDecimalPlacesPicker = null;
        purchasePricePicker = null;
        salesPricePicker = null;

        salesPrice2Box = null;
        salesPrice2Edit = null;
        salesPrice2EditButton = null;
        salesPrice2DeleteButton = null;
        salesPrice3Box = null;
        salesPrice3Edit = null;
        salesPrice3EditButton = null;
        salesPrice3DeleteButton = null;
        salesPrice4Box = null;
        salesPrice4Edit = null;
        salesPrice4EditButton = null;
        salesPrice4DeleteButton = null;

        taxPercentagePicker = null;
        taxPercentage2Picker = null;

        discountSpinner = null;

        depositPricePicker = null;
        printVouchersSwitch = null;
        printDepositVouchersSwitch = null;

        bookingHeadline = null;
        bookingMethodSpinner = null;
        bookingFocusSpinner = null;
        alterQuantitySwitch = null;
        alterSalesPriceSwitch = null;
        alterTextSwitch = null;
        alterMemoTextSwitch = null;

        entityInfoText = null;
    }
}
