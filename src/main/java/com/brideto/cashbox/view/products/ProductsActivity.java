/*
 * Runs a product management screen that lists products filtered by a group spinner and search
 * text, shows the selected product in a detail fragment, and offers buttons to create, copy,
 * delete and reorder products. Listener objects call the static dispatch methods, which forward to
 * the private click handlers. Those handlers change products and usually end in selectProduct or
 * refreshList plus updateButtonVisibility, all sharing the selectedProduct field. onResume
 * rebuilds the group adapter and registers the sync and NFC listeners that onPause removes, and
 * onSaveInstanceState stores the product id and spinner position that onCreate restores.
 */
package com.brideto.cashbox.view.products;

import app.pelsavio.DismissHandler;
import app.pelsavio.TaskDispatcher;
import app.dialogs.ActivityTextWatcher;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.helper.DbUtility;
import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;
import app.network.CommonUtils;
import app.notification.ActionButtonAdapter;
import app.notification.SelectionDialog;
import app.notification.ThemedActivity;
import app.products.view.ProductDetailFragment;
import app.products.view.ProductListAdapter;
import app.products.view.ProductsActivityListener;
import app.products.view.ProductsButtonClickListener;
import app.cashbox.data.ProtocolEntry;
import app.dispatch2.MultiListener;
import app.product.Product;
import app.product.ProductGroup;
import app.product.ProductType;
import app.product.ProductVariant;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.EntityType;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;
import app.timerecord.ActivityEditorActionHandler;
import app.ui.handlers.ItemClickHandler;
import app.ui.helpers.AppUtils;
import app.products.view.CategoryFilterAdapter;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.pepperm.cashbox.demo.R;
import scanner.ActionDispatcher;
import scanner.ScanTrigger;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class ProductsActivity extends ThemedActivity {
    /**
     * Serves several roles with the value 0: the initial scroll position, the first-child index in
     * refreshList, the spinner's minimum height and the delete button's listener code.
     */
    public static final int DEFAULT_INDEX = 0;
    public EditTextImproved searchEditText;
    public SpinnerWithLabel productGroupSpinner;
    public ListView productListView;
    /**
     * Assigned in onCreate to the same ListView as productListView, so both fields refer to one
     * view.
     */
    public ListView listView;
    public ButtonWithScaledImage newBtn;
    public ButtonWithScaledImage copyBtn;
    public ButtonWithScaledImage deleteBtn;
    public ButtonWithScaledImage moveUpBtn;
    public ButtonWithScaledImage moveDownBtn;
    public ButtonWithScaledImage menuMoreBtn;

    /**
     * onCreate loads the product for id -1 before anything else, and the handlers treat productId
     * -1 as "no entry selected".
     */
    public Product selectedProduct;
    /**
     * Set only while refreshList runs, so a nested call made while the adapter is being replaced
     * returns at once instead of rebuilding again.
     */
    public boolean isRefreshing = false;
    public NfcSensorDriver nfcSensorDriver = null;
    public ScanTrigger barcodeScannerDriver = null;
    /**
     * Passed to each new detail fragment under the "scrollValue" argument key.
     */
    public int scrollPosition = DEFAULT_INDEX;

    /**
     * These static forwarders let listener objects reach the private click handlers, which take
     * the activity and the clicked view.
     */
    public static void dispatchCloseClick(ProductsActivity activity, View view) {
        activity.onCloseBtnClick(view);
    }

    public static void dispatchDeleteClick(ProductsActivity activity, View view) {
        activity.onDeleteBtnClick(view);
    }

    public static void dispatchClearSearchClick(ProductsActivity activity, View view) {
        activity.onClearSearchBtnClick(view);
    }

    public static void dispatchUpClick(ProductsActivity activity, View view) {
        activity.onUpBtnClick(view);
    }

    public static void dispatchMenuMoreClick(ProductsActivity activity, View view) {
        activity.onMenuMoreBtnClick(view);
    }

    public static void dispatchBarcodeScanSearchClick(ProductsActivity activity, View view) {
        activity.onBarcodeScanSearchBtnClick(view);
    }

    public static void dispatchDownClick(ProductsActivity activity, View view) {
        activity.onDownBtnClick(view);
    }

    public static void dispatchNewClick(ProductsActivity activity, View view) {
        activity.onNewBtnClick(view);
    }

    public static void dispatchCopyClick(ProductsActivity activity, View view) {
        activity.onCopyBtnClick(view);
    }

    private void onClearSearchBtnClick(View v) {
        // After clearing the text, a synthetic Enter key-down is sent through dispatchKeyEvent, so
        // key handling runs as if the user had confirmed the now empty search.
        searchEditText.setText("");
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private void onBarcodeScanSearchBtnClick(View view) {
        // Without a driver the click does nothing; a scan result is delivered to
        // barcodeScanResultListener.
        if (barcodeScannerDriver != null) {
            barcodeScannerDriver.triggerScan(this, barcodeScanResultListener);
        }
    }

    private void onCloseBtnClick(View v) {
        // If hideKeyboard(true) returns false, the activity finishes. If it returns true, the
        // activity stays open and only the list and buttons are refreshed.
        if (!hideKeyboard(true)) {
            finish();
        } else {
            refreshList();
            updateButtonVisibility();
        }
    }

    private void onNewBtnClick(View v) {
        // The product count is unlimited unless getLicensedCount returns 3, which caps it at 5000.
        // At that cap, with 5000 products, the toast shows the message with "$1" replaced by
        // "5000".
        int maxProductsCount = Integer.MAX_VALUE;
        if (LicenseManager.getLicensedCount() == 3) {
            maxProductsCount = 5000;
        }
        if (Product.getAll().size() >= maxProductsCount) {
            String message = getString(R.string.txt_maxCountReached).replace("$1", Integer.toString(maxProductsCount));
            AppUtils.showToastShort(this, message);
        } else {
            Product currentProduct = selectedProduct;
            Product newProduct = Product.createNew();

            // group of the new product: spinner selection, else the current product's group, else the first group
            long groupId;
            // A negative spinner position means nothing is selected, so -1 is used as the "no
            // group yet" marker for the fallbacks below.
            if (productGroupSpinner.getSelectedItemPosition() >= 0) {
                groupId = productGroupSpinner.getSelectedItemId();
            } else {
                groupId = -1L;
            }
            if (groupId == -1L) {
                groupId = currentProduct.groupId;
            }
            // Example: with no spinner selection and a current product whose groupId is -1, the
            // first group from ProductGroup.getAll is used. If there are no groups, groupId stays
            // -1 and is not set on the new product.
            if (groupId == -1L) {
                List<?> productGroups = ProductGroup.getAll();
                if (productGroups.size() > 0) {
                    groupId = ((ProductGroup) productGroups.get(0)).groupId;
                }
            }
            if (groupId != -1L) {
                newProduct.setGroupId(groupId);
            }
            newProduct.setActive(true);

            // Selecting the new product rebuilds the list, and the product's row is then scrolled
            // to 50 pixels below the list's top.
            selectProduct(newProduct.productId);
            int productIndex = ((ProductListAdapter) productListView.getAdapter()).positionOf(selectedProduct.productId);
            productListView.setSelectionFromTop(productIndex, 50);
        }
    }

    private void onCopyBtnClick(View v) {
        // Copy needs a real selection; productId -1 only shows a short notice for 900 ms.
        if (selectedProduct.productId == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            // selectProduct tags the detail fragment with the product id as a string, so the
            // fragment for the selected product is found here. saveProductValues is called on it
            // before any field is read for the copy.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(Long.toString(selectedProduct.productId));
            if (fragment instanceof ProductDetailFragment) {
                ((ProductDetailFragment)fragment).saveProductValues();
            }

            ProtocolEntry.logCopied(selectedProduct.productId, selectedProduct.textShort, EntityType.PRODUCT);
            Product originalProduct = selectedProduct;

            Product copiedProduct = Product.createNew();
            copiedProduct.productNumber = originalProduct.productNumber;
            copiedProduct.textShort = originalProduct.textShort;
            copiedProduct.textLong = originalProduct.textLong;
            copiedProduct.groupId = originalProduct.groupId;
            // The copy gets the original's sortIndex plus one, so the two products do not share
            // the same index.
            copiedProduct.sortIndex = originalProduct.sortIndex + 1;
            copiedProduct.purchasePrice = originalProduct.purchasePrice;
            copiedProduct.salesPrice = originalProduct.salesPrice;
            // Each price level is built by Product.copySalesPrices with the copy, the original and
            // the level number.
            copiedProduct.salesPrices2 = Product.copySalesPrices(copiedProduct, originalProduct, 2);
            copiedProduct.salesPrices3 = Product.copySalesPrices(copiedProduct, originalProduct, 3);
            copiedProduct.salesPrices4 = Product.copySalesPrices(copiedProduct, originalProduct, 4);
            copiedProduct.depositPrice = originalProduct.depositPrice;
            copiedProduct.printVoucher = originalProduct.printVoucher;
            copiedProduct.printDepositVoucher = originalProduct.printDepositVoucher;
            copiedProduct.status = originalProduct.status;
            copiedProduct.taxPercentage = originalProduct.taxPercentage;
            copiedProduct.taxPercentage2 = originalProduct.taxPercentage2;
            copiedProduct.discountId = originalProduct.discountId;
            copiedProduct.bookingMethod = originalProduct.bookingMethod;
            copiedProduct.bookingFocus = originalProduct.bookingFocus;
            copiedProduct.imagePath = originalProduct.imagePath;
            copiedProduct.quantityUnit = originalProduct.quantityUnit;
            copiedProduct.memoText = originalProduct.memoText;
            // The booking text templates go through a serialize and parse round trip instead of
            // assigning the original's list to the copy.
            copiedProduct.bookingTextTemplates = ProductVariant.parseVariants(ProductVariant.serializeVariants(originalProduct.bookingTextTemplates));
            copiedProduct.alterSalesPrice = originalProduct.alterSalesPrice;
            copiedProduct.alterText = originalProduct.alterText;
            copiedProduct.alterMemoText = originalProduct.alterMemoText;
            copiedProduct.quantityDecimalPlaces = originalProduct.quantityDecimalPlaces;
            copiedProduct.rating = originalProduct.rating;
            copiedProduct.productType = originalProduct.productType;
            copiedProduct.balancesId = originalProduct.balancesId;
            copiedProduct.cashboxes = originalProduct.cashboxes;
            copiedProduct.cashboxMatchCache = originalProduct.cashboxMatchCache;
            copiedProduct.scaleTare = originalProduct.scaleTare;
            // The copy is saved before the short text is changed, so the copy label is applied
            // through setTextShort on the stored product.
            copiedProduct.save();

            String copyTitle = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_copy);
            String textShort = copiedProduct.textShort;
            // The label is appended only if the text does not already end with it. With a copy
            // label L, "Cola" becomes "Cola L", while copying "Cola L" keeps "Cola L". trim drops
            // the leading space when the original text is empty.
            if (!textShort.endsWith(copyTitle)) {
                copiedProduct.setTextShort((textShort + " " + copyTitle).trim());
            }

            selectProduct(copiedProduct.productId);
        }
    }

    private void onDeleteBtnClick(View v) {
        if (selectedProduct.productId == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            // Nothing is deleted here; the dialog only asks for confirmation. Its outcome is
            // handled by the DismissHandler built with this activity and the dialog, which is
            // attached after show.
            AlertDialog alertDialog = new AlertDialog(this);
            alertDialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
            alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
            alertDialog.setMessageResource(R.string.txt_dataDeleteWarning);
            alertDialog.show();

            alertDialog.setOnDismissListener(new DismissHandler(this, alertDialog, 22));
        }
    }

    private void onMenuMoreBtnClick(View v) {
        SelectionDialog selectionDialog = new SelectionDialog(this);
        ActionButtonAdapter actionBtnAdapter = new ActionButtonAdapter(this, selectionDialog);
        // Each menu entry is added only if the current user holds the matching permission, so the
        // popup can open with no entries.
        if (User.currentUser().hasPermission(PermissionKey.PROTOCOL, PermissionAction.ALLOWED)) {
            actionBtnAdapter.addEntry(getString(R.string.lbl_protocol), R.drawable.protocol, new ProductsButtonClickListener(this, 2));
        }

        // The turnover statistics and receipts entries are offered only for products whose type is
        // not TEXT_ONLY.
        if (selectedProduct.productType != ProductType.TEXT_ONLY) {
            if (User.currentUser().hasPermission(PermissionKey.STATISTICS, PermissionAction.ALLOWED)) {
                actionBtnAdapter.addEntry(getString(R.string.lbl_statisticsProductTurnover), R.drawable.statistics, new ProductsButtonClickListener(this, 3));
            }

            if (User.currentUser().hasPermission(PermissionKey.RECEIPTS, PermissionAction.ALLOWED)) {
                actionBtnAdapter.addEntry(getString(R.string.lbl_receipts), R.drawable.statistics, new ProductsButtonClickListener(this, 4));
            }
        }

        selectionDialog.setListAdapter(actionBtnAdapter);
        int headerMinHeight = UIUtility.dpToPx(selectionDialog.getContext(), 20);
        selectionDialog.headerView.setMinimumHeight(headerMinHeight);
        selectionDialog.updateLayout();
        selectionDialog.setContentClickable(true);
        selectionDialog.clearContentBackground();
        selectionDialog.setCloseVisible(false);

        // The popup is anchored at the menu button's screen coordinates, read into the two-element
        // array as x and y.
        int[] location = new int[2];
        menuMoreBtn.getLocationOnScreen(location);
        selectionDialog.positionAtPoint(location[0], location[1]);

        selectionDialog.show();
    }

    private void onUpBtnClick(View v) {
        if (selectedProduct.productId == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            List<Product> products = ((ProductListAdapter) productListView.getAdapter()).items;
            Product nextUpProduct = null;

            // The loop keeps the product seen just before the selected one in adapter order, or
            // null when the selected product is first.
            for (Product product : products) {
                if (product.productId == selectedProduct.productId) {
                    break;
                } else {
                    nextUpProduct = product;
                }
            }

            // Reordering happens only between neighbours of the same group; otherwise the click
            // has no effect.
            if (nextUpProduct != null && nextUpProduct.groupId == selectedProduct.groupId) {
                // Swapping equal indexes would change nothing, so the selected product is first
                // raised by one. Example: both at 4 makes the selected product 5; the swap then
                // gives the neighbour 5 and the selected product 4.
                if (nextUpProduct.sortIndex == selectedProduct.sortIndex) {
                    selectedProduct.setSortIndex(selectedProduct.sortIndex + 1);
                }

                int tmpInt = nextUpProduct.sortIndex;
                nextUpProduct.setSortIndex(selectedProduct.sortIndex);
                selectedProduct.setSortIndex(tmpInt);
                refreshList();
                updateButtonVisibility();
            }
        }
    }

    private void onDownBtnClick(View v) {
        if (selectedProduct.productId == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            List<Product> products = ((ProductListAdapter) productListView.getAdapter()).items;
            boolean nextProduct = false;
            Product nextDownProduct = null;

            // The flag is set on reaching the selected product, so the next iteration captures the
            // product right after it. It stays null when the selected product is last.
            for (Product product : products) {
                if (nextProduct) {
                    nextDownProduct = product;
                    break;
                } else {
                    if (product.productId == selectedProduct.productId) {
                        nextProduct = true;
                    }
                }
            }

            if (nextDownProduct != null && nextDownProduct.groupId == selectedProduct.groupId) {
                // The same tie-break as moving up, in the other direction. Example: both at 4
                // makes the selected product 3; the swap then gives the neighbour 3 and the
                // selected product 4.
                if (nextDownProduct.sortIndex == selectedProduct.sortIndex) {
                    selectedProduct.setSortIndex(selectedProduct.sortIndex - 1);
                }

                int tmpInt = nextDownProduct.sortIndex;
                nextDownProduct.setSortIndex(selectedProduct.sortIndex);
                selectedProduct.setSortIndex(tmpInt);
                refreshList();
                updateButtonVisibility();
            }
        }
    }

    /**
     * Every call updates selectedProduct, swaps the detail pane, then rebuilds the list and button
     * states. Id -1 clears the pane; any other id shows that product.
     */
    public final void selectProduct(long productId) {
        selectedProduct = Product.getById(productId);
        if (productId == -1L) {
            // For id -1, only the first fragment in the manager's list is removed, and only if one
            // exists.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments.size() > 0) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragments.get(0));
                transaction.commit();
            }
        } else {
            // The argument keys must match what ProductDetailFragment reads. The id-string tag is
            // what onCopyBtnClick later uses to find this fragment.
            Bundle arguments = new Bundle();
            arguments.putLong("ProductDetailFragment:productID", productId);
            arguments.putInt("scrollValue", scrollPosition);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            String tag = Long.toString(productId);
            transaction.replace(R.id.detailsFragment, ProductDetailFragment.class, arguments, tag);
            transaction.commit();
        }

        refreshList();
        updateButtonVisibility();
    }

    /**
     * Rebuilds the adapter from the selected group id and the search text, then restores the
     * checked row and the scroll position.
     */
    public final void refreshList() {
        if (isRefreshing) {
            return;
        }

        isRefreshing = true;
        // The first visible position and its child's top offset, minus the list's top padding, are
        // captured before the adapter is replaced. The scroll can then be put back where it was.
        int firstVisiblePosition = productListView.getFirstVisiblePosition();
        View v = productListView.getChildAt(DEFAULT_INDEX);
        int top = (v == null) ? 0 : (v.getTop() - productListView.getPaddingTop());
        long displayAllVal = productGroupSpinner.getSelectedItemId();
        Editable filterText = searchEditText.getText();
        // A null search text is treated as an empty filter.
        productListView.setAdapter(new ProductListAdapter(this, displayAllVal, (filterText == null) ? "" : filterText.toString()));

        // A negative index means the selected product is not in the filtered list, so no row is
        // checked.
        int index = ((ProductListAdapter) productListView.getAdapter()).positionOf(selectedProduct.productId);
        if (index >= 0) {
            productListView.setItemChecked(index, true);
        }

        // If the list was at its top and the selected row is not the first, that row is placed at
        // half the list height instead. Example: index 12 in an 800 px tall list puts row 12 at
        // 400 px.
        if (firstVisiblePosition == 0 && index > 0) {
            productListView.setSelectionFromTop(index, productListView.getHeight() / 2);
        } else {
            productListView.setSelectionFromTop(firstVisiblePosition, top);
        }

        isRefreshing = false;
    }

    public final void updateDetailViews() {
        updateButtonVisibility();
    }

    public final void updateButtonVisibility() {
        // All five buttons are made visible first, so a button hidden for an earlier selection
        // reappears when it is allowed again.
        newBtn.setVisibility(View.VISIBLE);
        copyBtn.setVisibility(View.VISIBLE);
        deleteBtn.setVisibility(View.VISIBLE);
        moveDownBtn.setVisibility(View.VISIBLE);
        moveUpBtn.setVisibility(View.VISIBLE);

        // Without the create permission for products, both new and copy are hidden.
        if (!User.currentUser().hasPermission(PermissionKey.PRODUCTS, PermissionAction.CREATE)) {
            newBtn.setVisibility(View.GONE);
            copyBtn.setVisibility(View.GONE);
        }

        if (!User.currentUser().hasPermission(PermissionKey.PRODUCTS, PermissionAction.DELETE)) {
            deleteBtn.setVisibility(View.GONE);
        }

        ProductGroup productGroup = ProductGroup.getById(selectedProduct.groupId);
        // Up and down are shown only when the selected product's group has display mode 0.
        if (productGroup.displayMode != 0) {
            moveDownBtn.setVisibility(View.GONE);
            moveUpBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The product for id -1 is loaded before any view or listener is set up, so later code
        // reads a product object instead of an unassigned field.
        selectedProduct = Product.getById(-1L);

        setContentView(R.layout.activity_products);
        productGroupSpinner = (SpinnerWithLabel) findViewById(R.id.productGroupSelectionSpinner);
        searchEditText = (EditTextImproved) findViewById(R.id.searchEditText);
        ButtonWithScaledImage clearSearchBtn = (ButtonWithScaledImage) findViewById(R.id.clearSearchBtn);
        ButtonWithScaledImage barcodeScanSearchBtn = (ButtonWithScaledImage) findViewById(R.id.barcodeScanSearchBtn);
        productListView = (ListView) findViewById(R.id.productListView);
        listView = productListView;
        ButtonWithScaledImage closeBtn = (ButtonWithScaledImage) findViewById(R.id.closeBtn);
        newBtn = (ButtonWithScaledImage) findViewById(R.id.newBtn);
        copyBtn = (ButtonWithScaledImage) findViewById(R.id.copyBtn);
        deleteBtn = (ButtonWithScaledImage) findViewById(R.id.deleteBtn);
        moveUpBtn = (ButtonWithScaledImage) findViewById(R.id.moveUpBtn);
        moveDownBtn = (ButtonWithScaledImage) findViewById(R.id.moveDownBtn);
        menuMoreBtn = (ButtonWithScaledImage) findViewById(R.id.menuMoreBtn);

        productGroupSpinner.setMinimumHeight(DEFAULT_INDEX);
        productGroupSpinner.setOnItemSelectedListener(new ProductsActivityListener(this));
        searchEditText.addTextChangedListener(new ActivityTextWatcher(14, this));
        searchEditText.setOnEditorActionListener(new ActivityEditorActionHandler(6, this));

        // On tablets the clear button is hidden and gets no listener.
        if (isTablet()) {
            clearSearchBtn.setVisibility(View.GONE);
        } else {
            clearSearchBtn.setVisibility(View.VISIBLE);
            clearSearchBtn.setOnClickListener(new ProductsButtonClickListener(this, 7));
        }

        // The driver is stored whatever its type, but the scan button is shown only for a camera
        // driver.
        if ((barcodeScannerDriver = CommonUtils.getBarcodeScannerDriver()) instanceof BarcodeScannerDriverCamera) {
            barcodeScanSearchBtn.setVisibility(View.VISIBLE);
            barcodeScanSearchBtn.setOnClickListener(new ProductsButtonClickListener(this, 8));
        } else {
            barcodeScanSearchBtn.setVisibility(View.GONE);
        }

        productListView.setOnItemClickListener(new ItemClickHandler(16, this));
        closeBtn.setOnClickListener(new ProductsButtonClickListener(this, 9));
        newBtn.setOnClickListener(new ProductsButtonClickListener(this, 10));
        copyBtn.setOnClickListener(new ProductsButtonClickListener(this, 11));
        deleteBtn.setOnClickListener(new ProductsButtonClickListener(this, DEFAULT_INDEX));
        moveUpBtn.setOnClickListener(new ProductsButtonClickListener(this, 1));
        moveDownBtn.setOnClickListener(new ProductsButtonClickListener(this, 5));
        menuMoreBtn.setOnClickListener(new ProductsButtonClickListener(this, 6));
        // On recreation, the product is reselected first, then the spinner is set to its saved
        // position.
        if (bundle != null) {
            long productId = bundle.getLong("productID");
            selectProduct(productId);
            int selectedItemPosition = bundle.getInt("productGroupSpinnerPosition");
            productGroupSpinner.setSelectedPosition(selectedItemPosition, false, true);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume: the sync listener always, and the NFC
        // listener only if a driver was created.
        ServiceSyncManager.removeOnSyncFinishedListener(this, dataChangeListener);
        if (nfcSensorDriver != null) {
            nfcSensorDriver.stopListening(this, nfcListener);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The selected group id is read before the adapter is replaced, because the new adapter
        // loses the old selection.
        long selectedItemId = productGroupSpinner.getSelectedItemId();
        productGroupSpinner.setAdapter(new CategoryFilterAdapter(this));
        int index = -1;
        int selectedIndex = -1;

        // index starts at -1 and is incremented before each comparison, so the first group is
        // position 0. If no group id matches, selectedIndex stays -1 and the spinner keeps the
        // adapter's default.
        for (ProductGroup productGroup : (Iterable<ProductGroup>) ((CategoryFilterAdapter) productGroupSpinner.getAdapter()).items) {
            index++;
            if (productGroup.groupId == selectedItemId) {
                selectedIndex = index;
                break;
            }
        }

        if (selectedIndex >= 0) {
            productGroupSpinner.setSelectedPosition(selectedIndex, false, true);
        }
        refreshList();
        updateButtonVisibility();
        ServiceSyncManager.setOnSyncFinishedListener(this, dataChangeListener);
        // NFC is used only when getLicensedCount returns 2 and the license version is at least
        // 3.4. A new driver is then built from the NFC settings on every resume.
        boolean nfcSensorAvailable = LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4);

        if (nfcSensorAvailable) {
            nfcSensorDriver = AppUtils.getNfcSensorDriver(SettingKey.NFCSENSOR_DRIVER_TYPE.getValue(), SettingKey.NFCSENSOR_DRIVER_ADDRESS.getValue());
            nfcSensorDriver.startListening(this, nfcListener);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes the keys that onCreate reads back, "productID" and "productGroupSpinnerPosition".
        bundle.putLong("productID", selectedProduct.productId);
        bundle.putInt("productGroupSpinnerPosition", productGroupSpinner.getSelectedItemPosition());
    }

    /**
     * These listener fields are built in field initializers when the activity object is
     * constructed, so they exist before onCreate and onResume register them.
     */
    public final MultiListener barcodeScanResultListener = new MultiListener(9, this);

    public final ActionDispatcher nfcListener = new ActionDispatcher(2, this);

    public final ProductsActivityListener dataChangeListener = new ProductsActivityListener(this);

    public final TaskDispatcher updateCallback = new TaskDispatcher(27, this);
    /**
     * filterRunnable holds the same object as updateCallback, not a second dispatcher.
     */
    public final TaskDispatcher filterRunnable = updateCallback;
}
