package com.brideto.cashbox.view.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import app.pos.proxy.LegacyClipData;

import app.timerecord.AppBroadcastReceiver;
import app.timerecord.CommandListener;
import app.timerecord.ViewClickHandler;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.tse.TseStatusListener;
import com.brideto.cashbox.view.general.NotificationPreviewView;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.services.ServiceSyncStatusActivity;
import com.brideto.cashbox.view.settings.SettingsActivity;
import com.brideto.cashbox.view.statistics.StatisticsActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewHorizontal;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.pepperm.cashbox.demo.R;

import app.async.ActionRunnable;
import app.async.InputProcessing;
import app.async.ItemStatus;
import app.async.ReceiptStatus;
import app.async.SystemClock2;

import app.notification.CashboxKeyboard;
import app.notification.NotificationCenterFragment;
import app.notification.ThemedActivity;

import app.files2.ImageHelper;
import app.files2.Message2;
import app.files2.Utility;

import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.cashbox.ui.ExternalOrderEntry;
import app.cashbox.ui.FavoritesCategory;
import app.cashbox.ui.FavoritesTopCategory;
import app.cashbox.ui.HideOnAnimationEndListener;
import app.cashbox.ui.ItemListAdapter;
import app.cashbox.ui.MainActivitySettingsListener;
import app.cashbox.ui.MainActivityLoginListener;
import app.cashbox.ui.MainActivityStatusListener;
import app.cashbox.ui.MainActivityTask;
import app.cashbox.ui.MainItemClickListener;
import app.cashbox.ui.MainItemLongClickListener;
import app.cashbox.ui.MainMenuClickListener;
import app.cashbox.ui.CommandListAdapter;
import app.cashbox.ui.ParkReceiptResultConsumer;
import app.cashbox.ui.PaymentRecoveryTask;
import app.cashbox.ui.ProductGridAdapter;
import app.cashbox.ui.ReceiptPrintState;
import app.cashbox.ui.ReceiptRefreshTask;
import app.cashbox.ui.UserGridAdapter;

import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.Command2;
import app.cashbox.dialog.PriceRequestCommand;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;

import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;

import app.product.Product;
import app.product.ProductGroup;

import app.products.view.NewProductClickListener;
import app.products.view.ProductCreateDialog;

import app.dispatch3.ClockDispatcher;
import app.dispatch3.DisplayDispatcher;
import app.dispatch3.SettingsDispatcher;

import scanner.ActionDispatcher;
import com.brideto.commonslib.view.EditTextImproved;
import scanner.ScanTrigger;

import app.torratec.TorratecInput;

import analytics.Sounds;

import app.ui.helpers.AppUtils;

import app.cashbox.data.ProtocolEntry;

import app.customer.Customer;

import app.pelsavio.BackPressCallback;
import app.pelsavio.TaskRunnable;

import app.dialogs.ActivityTextWatcher;
import app.dialogs.DialogDismissListener;

import app.layout.settings.LayoutSettingsDialog;

import app.helper.CashboxUtils;
import app.helper.DbUtility;

import app.database.DBManager;

import app.network.CommonUtils;

import app.sync.ServiceSyncManager;

import app.settings3.AndroidVersion;
import app.settings3.BrandConfig;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SelectableItem;
import app.settings3.SettingKey;

import app.log.AppLogger;

import app.scale.ScaleDriverProxy;
import app.scale.ScaleServiceHolder;

/**
 * Most reference fields below are bound from the layout in onCreate, and the methods of this class
 * use them without null checks, so every method here relies on onCreate having run to completion
 * first.
 */
public class MainActivity extends ThemedActivity {
    /**
     * Set in onCreate to 200 dp in pixels. updateLayout uses it to cap the receipt selection
     * buttons, each of which gets half of this value or half of the RECEIPT_WIDTH setting. Because
     * it is static, it is shared by all instances and overwritten by every onCreate.
     */
    public static int receiptWidthMaxPx;
    /**
     * Set in onCreate to 80 dp in pixels. It is used as the maximum width of the cashbox name
     * label in the non-tablet layout of updateLayout.
     */
    public static int productButtonWidthMaxPx;
    /**
     * Both keyboard margins are 2 dp in pixels. They are subtracted only from the height of the
     * right-hand keyboard panel, keyboard position 40 in updateLayout.
     */
    public static int keyboardMarginPx;
    public static int keyboardMarginPx2;
    /**
     * One entry per user, found by reference comparison with User.currentUser(). printForm holds
     * the user, receipt holds the main receipt, printer holds the displayed product group,
     * backupPrinter holds the selected group and copyReceipt holds the split receipt. Being
     * static, the list outlives a recreated activity.
     */
    public static final ArrayList<ReceiptPrintState> memorizedUserContexts = new ArrayList<>();
    public static boolean screenModeChangedListenerActive = false;
    public static int MODE = 0;
    /**
     * Formatters used only by updateClock to render the header clock text.
     */
    public static final ac.DateTimeFormatter dateFormat = ac.DateTimeFormat.a("dd.MM.yyyy");
    public static final ac.DateTimeFormatter timeFormat = ac.DateTimeFormat.a("H:mm");
    public ButtonWithScaledImage splitButtonBackBtn;
    public ButtonWithScaledImage splitButtonCloseBtn;
    public ButtonWithScaledImage splitButtonPartBtn;
    public ButtonWithScaledImage splitAmountButton;
    public ButtonWithScaledImage splitButtonInfoBtn;
    /**
     * The container that holds the split receipt display. setSplitModeVisible slides it to the
     * right of the main receipt, and endReceiptSplit slides it back or fades it out.
     */
    public View receiptSplitContainer;
    public TextView productGroupText;
    public GridView productGroupsGrid;
    public GridView productsGrid;
    public EditText searchEdit;
    public CashboxKeyboard cashboxKeyboard;
    public FrameLayout keyboardBottomRight;
    public FrameLayout keyboardBottomLeft;
    public FrameLayout keyboardRight;
    public FrameLayout keyboardLeft;
    public View headerBox;
    public TextView cashboxNameTextView;
    public ListViewHorizontal userListView;
    public ImageView networkTrafficImage;
    public TextView clockDateTimeView;
    public ButtonWithScaledImage receiptSelectionOpenBtn;
    public ButtonWithScaledImage receiptSelectionBtn;
    public GridView commandList1GridView;
    public GridView commandList2GridView;
    public GridView commandList3GridView;
    public View commandListMoreBackground;
    public View commandListMoreBox;
    public GridView commandListMoreGrid;
    public LayoutSettingsDialog layoutSettingsDialog;
    public NotificationCenterFragment notificationCenter;
    public Drawable networkPrepareIcon;
    public Drawable networkUpIcon;
    public Drawable networkDownIcon;
    public Drawable networkInactiveIcon;
    public ImageView appIconImageView;
    public Drawable networkErrorIcon;
    public TextView appTitleTextView;
    public ImageView backgroundImageView;
    public View userColorView;
    /**
     * The product group whose products fill the product grid. A group id of -1 means no group has
     * been chosen, and updateProductGroupView then takes the first group in the adapter. The id is
     * saved in onSaveInstanceState and memorized per user.
     */
    public ProductGroup currentProductGroup;
    public ImageView bannerViewHorizontal;
    /**
     * Passed to ItemListAdapter as the highlighted group, and used as the preselected group when
     * the quick product-create dialog opens from an unknown search text.
     */
    public ProductGroup selectedProductGroup;
    public ImageView bannerViewVertical;
    /**
     * Parsed search text. dispatchKeyEvent reads customer, product, remainder, quantity, price,
     * discount, bookingText and the hasQuantity/hasPrice flags from it on Enter.
     * updateProductGroupView uses product or remainder as the grid filter. It is built in
     * onCreate.
     */
    public InputProcessing productSearchState;
    public View barcodeScanBtn;
    public View keyboardBtn;
    public View settingsBtn;
    public View statisticsBtn;
    public View welcomeText;
    public Guideline guidelineLeft;
    public NotificationPreviewView notificationPreviewView;
    public ReceiptDisplay receiptDisplay;
    public ReceiptDisplay splitReceiptDisplay;
    public ReceiptDisplay receiptView;
    public ReceiptDisplay receiptSplitView;
    public ReceiptDisplay splitReceiptView;
    /**
     * Null-checked in setKeyboardMode before its target is cast to EditTextImproved to request the
     * soft keyboard.
     */
    public ActionDispatcher keyboardHelper;
    /**
     * Filled on the first updateLayout call and reused by every later call. Keyboard panel sizes
     * are therefore based on the bounds measured the first time.
     */
    public Rect appBoundsCache;
    public View splitBtnBox;
    /**
     * Both drivers are created anew in each onResume and stop listening in onPause; either may
     * stay null when no driver is configured.
     */
    public NfcSensorDriver nfcSensorDriver = null;
    public TorratecInput torraTecInput = null;
    /**
     * Split spacing in pixels: a 2 dp gap between the two receipt displays and 52 dp reserved for
     * the split button column. Both are set in onCreate and used in setSplitModeVisible.
     */
    public int splitMarginPx = 0;
    public int splitButtonsWidthPx = 0;
    /**
     * Entries waiting for a usable receipt: queued when RECEIPT_NEW did not switch the display, or
     * when the receipt's req_ui attribute is 2. flushPendingPositions replays them, and onResume
     * calls it after every layout refresh.
     */
    public final ArrayList<ExternalOrderEntry> pendingPositions = new ArrayList<>();
    public ScanTrigger scanTrigger = null;
    /**
     * Registered for ACTION_TIME_TICK in onStart and unregistered in onStop, so the two calls must
     * stay paired.
     */
    public final AppBroadcastReceiver timeTickReceiver = new AppBroadcastReceiver(9, this);
    public final CommandListener commandListener = new CommandListener(this);
    public final MainActivitySettingsListener settingsListener = new MainActivitySettingsListener(this);
    public final Handler handler = new Handler();
    /**
     * Both names refer to the same Handler object; searchRunnable is removed from it when Enter is
     * handled.
     */
    public final Handler uiHandler = handler;
    public final MainActivityTask searchRunnable = new MainActivityTask(this, 1);
    /**
     * Split counters. -1.0 in both means no party split is active. splitParties counts the parties
     * still to be served and totalSplitParties the starting count. Both are saved to and restored
     * from the instance state bundle.
     */
    public double totalSplitParties = -1.0;
    public double splitParties = -1.0;
    public final PaymentRecoveryTask keyboardListener = new PaymentRecoveryTask(this, 2);
    public final MainActivityLoginListener nfcListener = new MainActivityLoginListener(this);
    public final MainActivityStatusListener scanListener = new MainActivityStatusListener(this);
    public final MainActivityLoginListener torraTecListener = new MainActivityLoginListener(this);
    public final MainActivityStatusListener syncListener = new MainActivityStatusListener(this);
    /**
     * Alias of syncListener; both names reach the same listener instance.
     */
    public final MainActivityStatusListener screenStatusListener = syncListener;
    public final TseStatusListener licenseStatusListener = new TseStatusListener(1, this);
    /**
     * Re-entry guard for updateLayout; it is true only while that method runs.
     */
    public boolean layoutUpdateInProgress = false;

    /**
     * Shows the invoice automatically, if the screen switches to mode 4.
     */
    @Override
    public final void onScreenModeChanged(int screenMode) {
        // Only screen mode 4 with the invoice auto-display setting on triggers anything. The
        // command is initialised with this activity and the shared commandListener and bound to
        // the current receipt before its state is checked.
        if (SettingKey.ENABLE_INVOICE_AUTO_DISPLAY.getBoolean() && screenMode == 4) {
            ActionCommand command = Command2.RECEIPT_DISPLAYINVOICE.command;
            command.init(this, commandListener);
            command.setReceipt(receiptDisplay.getReceipt());
            // Every command call in this class requires status 0 before executing. This one also
            // requires isEnabled, and passes TRUE through executeWith instead of calling plain
            // execute.
            if (command.isEnabled() && command.getStatus() == 0) {
                command.executeWith(Boolean.TRUE);
            }
        }
    }

    /**
     * Adds a position to the receipt currently shown.
     *
     * @param productId       ID of the product.
     * @param quantity        quantity.
     * @param alteredGrossSum a new gross sum.
     * @param alteredDiscount discount override value
     * @param alteredText     text appended to the position text.
     * @param forceSingle     if true, a new line is always created.
     * @param askForDetails   if true, the position editor is shown.
     * @param alterQuantity   if true, the quantity may be altered even if the product does not allow it.
     * @param alterGrossSum   if true, the sales price may be altered even if the product does not allow it.
     */
    public final void addReceiptPosition(long productId, double quantity, Double alteredGrossSum, Double alteredDiscount, String alteredText, boolean forceSingle, boolean askForDetails, boolean alterQuantity, boolean alterGrossSum) {
        // check user permissions
        if (!User.currentUser().hasPermission(PermissionKey.RECEIPT_POSITIONS, PermissionAction.CREATE)) {
            // Without create permission on receipt positions the call ends with only an error
            // sound; pendingPositions is left untouched.
            Sounds.soundPlayer.playError();
            return;
        }
        // Kept in a local so the code below can tell, by comparing references, whether RECEIPT_NEW
        // really replaced the displayed receipt.
        Receipt receipt = receiptDisplay.getReceipt();

        // The activeAdd flag of this shared command changes several decisions below: it allows
        // auto-creation without the setting, parks a read-only receipt and retries, forces a new
        // line and always opens the editor. lockedAdd keeps activeAdd set after a direct persist.
        PriceRequestCommand priceRequestCommand = (PriceRequestCommand) Command2.PRICE_REQUEST.command;
        // Auto-create runs when no receipt is shown (id -1) and either auto-create or activeAdd is
        // on, or when the shown receipt is no longer OPEN and auto-create is on. Example: id -1,
        // setting off, activeAdd false skips this block, and the id check below rejects the add
        // with a toast.
        if ((receipt.receiptId == -1 && (SettingKey.ENABLE_RECEIPT_AUTOCREATE.getBoolean() || priceRequestCommand.activeAdd))
                ||
                (receipt.status != ReceiptStatus.OPEN && SettingKey.ENABLE_RECEIPT_AUTOCREATE.getBoolean())) {

            // Older queued entries are dropped because a new receipt is being started.
            pendingPositions.clear();
            ActionCommand command = Command2.RECEIPT_NEW.command;
            command.init(this, commandListener);
            command.setReceiptId(-1L);
            command.execute();
            // The same object after execute means the display was not switched synchronously, so
            // the entry is queued. askForDetails is not stored in the entry, and
            // flushPendingPositions always replays with false.
            if (receiptDisplay.getReceipt() == receipt) {
                // receipt is not created yet, add the position later
                pendingPositions.add(new ExternalOrderEntry(productId, quantity, forceSingle, alterQuantity, alterGrossSum, alteredGrossSum, alteredDiscount, alteredText));
                return;
            }
            // From here on the newly displayed receipt is used, including its id and type.
            receipt = receiptDisplay.getReceipt();
        }

        // open receipt?
        long curReceiptId = receipt.receiptId;
        int curReceiptType = receipt.receiptType;
        // Reached when auto-create is off or did not apply; a receipt id of -1 ends the call with
        // a toast and an error sound, and nothing is queued.
        if (curReceiptId == -1) {
            AppUtils.showToastNoIcon(this, DbUtility.getString(DbUtility.resources, R.string.txt_receiptOpenNone), 900);
            Sounds.soundPlayer.playError();
            return;
        }

        // A receipt whose req_ui attribute is 2 takes no positions directly. The entry is queued
        // instead, and each flushPendingPositions pass queues it again while the attribute stays
        // 2.
        if (receipt.getIntAttribute("req_ui") == 2) {
            pendingPositions.add(new ExternalOrderEntry(productId, quantity, forceSingle, alterQuantity, alterGrossSum, alteredGrossSum, alteredDiscount, alteredText));
            return;
        }

        // editable?
        if (!receipt.isEditable(true)) {
            // With activeAdd the read-only receipt is parked and the whole call is repeated. The
            // repeated call only progresses if parking replaced the displayed receipt or made it
            // editable before returning.
            if (priceRequestCommand.activeAdd) {
                ActionCommand parkCommand = Command2.RECEIPT_PARK.command;
                parkCommand.init(this, commandListener);
                parkCommand.setReceipt(receipt);
                parkCommand.executeWith(Boolean.FALSE);
                addReceiptPosition(productId, quantity, alteredGrossSum, alteredDiscount, alteredText, forceSingle, askForDetails, alterQuantity, alterGrossSum);
                return;
            }

            // The whole queue is discarded along with this entry, and the message names the
            // receipt by replacing $1 with its number.
            pendingPositions.clear();
            AppUtils.showToastNoIcon(this, getString(R.string.txt_receiptReadonly).replace("$1", receipt.getReceiptNumber()), 2500);
            Sounds.soundPlayer.playError();
            return;
        }

        // check product
        Product product = Product.getById(productId);
        // Product type ordinal 2 needs coupon up-value permission and ordinal 3 needs credit
        // booking up-value permission; products of other types pass this check unchanged.
        switch (product.productType.ordinal()) {
            case 2:
                if (!User.currentUser().hasPermission(PermissionKey.COUPONS, PermissionAction.UPVALUE)) {
                    AppUtils.showToastNoIcon(this, getString(R.string.lbl_noPermissionFor).replace("$1", getString(R.string.lbl_coupons)), 2500);
                    Sounds.soundPlayer.playError();
                    return;
                }
                break;
            case 3:
                if (!User.currentUser().hasPermission(PermissionKey.CREDIT_BOOKINGS, PermissionAction.UPVALUE)) {
                    AppUtils.showToastNoIcon(this, getString(R.string.lbl_noPermissionFor).replace("$1", getString(R.string.lbl_creditBookings)), 2500);
                    Sounds.soundPlayer.playError();
                    return;
                }
                break;
        }
        // A discount override needs discount permission regardless of product settings.
        if (alteredDiscount != null && !User.currentUser().hasPermission(PermissionKey.DISCOUNTS, PermissionAction.ALLOWED)) {
            AppUtils.showToastNoIcon(this, getString(R.string.lbl_noPermissionFor).replace("$1", getString(R.string.lbl_discount)), 2500);
            Sounds.soundPlayer.playError();
            return;
        }
        int n;
        // With licensed count 2 the product's position mode decides the rest: modes 0 and 2 force
        // a new line, and modes 2 and 3 open the editor. Any other licence count uses mode 1,
        // which allows merging and does not force the editor.
        if (LicenseManager.getLicensedCount() == 2) {
            n = product.getPositionMode();
        } else {
            n = 1;
        }

        // check whether the position fields may be altered
        if (!alterQuantity && Utility.compareDoubles(quantity, 1d) != 0 && !product.isAlterQuantityAllowed()) {
            AppUtils.showToastNoIcon(this, getString(R.string.txt_alterQuantityNotAllowed), 2500);
            Sounds.soundPlayer.playError();
            return;
        }
        // The same rule applies to a price override: either the caller's alterGrossSum or the
        // product's alterSalesPrice flag must permit it. A null alteredGrossSum always passes.
        if (!alterGrossSum && alteredGrossSum != null && !product.alterSalesPrice) {
            AppUtils.showToastNoIcon(this, getString(R.string.txt_alterSalesPriceNotAllowed), 2500);
            Sounds.soundPlayer.playError();
            return;
        }

        // For weight-unit products on receipt type 0 the quantity is set to 0 unless the caller
        // forced it. A quantity from the search text therefore only survives when hasQuantity was
        // true.
        if (!alterQuantity && product.isWeightUnit() && curReceiptType == 0) {
            quantity = 0;
        }

        // Rounded to the number of decimal places the product reports for this quantity.
        quantity = Utility.roundTo(quantity, product.getDecimalPlaces(quantity));

        // calc net price if prices are entered as gross prices
        Double grossSum = alteredGrossSum;
        // With tax handling mode 1 the entered gross value is converted to net, and the receipt's
        // tax mode 2 picks the product's second rate. Example: 11.90 at 19 percent gives 11.90 /
        // 1.19 = 10.00, which is passed on as grossSum.
        if (alteredGrossSum != null && AppUtils.getTaxHandlingMode() == 1) {
            double taxPercentage = receipt.taxMode == 2 ? product.taxPercentage2 : product.taxPercentage;
            grossSum = alteredGrossSum / (taxPercentage / 100.0 + 1.0);
        }

        // add position
        ReceiptPosition position;
        boolean showEditor;
        switch (curReceiptType) {
            // Receipt type 2 never accepts positions here; the error sound plays before the toast.
            case 2:
                Sounds.soundPlayer.playError();
                AppUtils.showToastNoIcon(this, getString(R.string.txt_receiptTypeBookingNotAllowed), 2500);
                return;

            case 10:
            case 11:
            case 12:
            case 13: {
                // warehouse receipts
                if (product.productType.ordinal() != 1) {
                    Sounds.soundPlayer.playError();
                    AppUtils.showToastWithDuration(this, R.string.txt_warehouseWrongProductType, 2500);
                    return;
                }
                // Receipt type 10 stores the quantity negated and types 11 to 13 store it as
                // given. Only product type ordinal 1 is accepted, the position type is 10 with a
                // gross value of 0.0, and type 13 also opens the editor.
                double warehouseQuantity = curReceiptType == 10 ? -quantity : quantity;
                position = receipt.addOrMergePosition(this, User.currentUser(), 10, product, warehouseQuantity, 0.0, receipt.linkedReceipt, false);
                showEditor = curReceiptType == 13;
                break;
            }

            default: {
                int productType;
                // Maps product type to position type: ordinal 4 becomes 3 and every other ordinal
                // becomes 0. Ordinal 3 additionally needs a customer on the receipt (customerId
                // not -1) and returns with a toast before anything is created.
                int productTypeOrdinal = product.productType.ordinal();
                if (productTypeOrdinal != 2) {
                    if (productTypeOrdinal != 3) {
                        if (productTypeOrdinal == 4) {
                            productType = 3;
                        } else {
                            productType = 0;
                        }
                    } else {
                        if (receipt.customerId == -1) {
                            AppUtils.showToastWithDuration(this, R.string.lbl_creditWarningNoCustomer, 2500);
                            return;
                        }
                        productType = 0;
                    }
                } else {
                    productType = 0;
                }

                // force single line if a discount or text is given
                if (alteredDiscount != null || alteredText != null) {
                    // A discount or extra text makes the line distinct, so it must not be merged
                    // into an existing line of the same product.
                    forceSingle = true;
                }

                if (priceRequestCommand.activeAdd) forceSingle = true;

                // The editor opens when the caller asks for details, when the position mode is 2
                // or 3, or while activeAdd is on.
                showEditor = askForDetails || n == 2 || n == 3 || priceRequestCommand.activeAdd;

                // A new line is created when forced or in position modes 0 and 2; otherwise
                // addOrMergePosition may add to an existing line. Example: mode 1 without text or
                // discount and forceSingle false goes to the merge branch.
                if (forceSingle || n == 0 || n == 2) {
                    position = receipt.addNewPosition(this, User.currentUser(), productType, productId, quantity, grossSum, showEditor);
                } else {
                    position = receipt.addOrMergePosition(this, User.currentUser(), productType, product, quantity, grossSum, null, showEditor);
                }

                if (alteredText != null) {
                    // The extra text is appended to the position's short text, separated by one
                    // space.
                    ReceiptPositionProcedures.setPositionText(position, position.getPosTextShort() + " " + alteredText, true);
                }
                if (alteredDiscount != null) {
                    // The discount is applied after the position exists and is labelled with the
                    // manual-discount string.
                    ReceiptPositionProcedures.addDiscount(position, alteredDiscount, getString(R.string.lbl_discountManual));
                }
                break;
            }
        }

        // Without the editor the position is persisted at once, and activeAdd is cleared unless
        // lockedAdd keeps it. With the editor this method does not persist anything;
        // ParkReceiptResultConsumer receives the editor result together with the command and the
        // position.
        if (!showEditor) {
            if (!priceRequestCommand.lockedAdd) {
                priceRequestCommand.activeAdd = false;
            }
            ReceiptPositionProcedures.persistPosition(position);
        } else {
            // Only a warning or error returned by opening the editor is shown, as a toast.
            Message2 message = ReceiptPositionProcedures.openPositionEditor(this, position, new ParkReceiptResultConsumer(this, priceRequestCommand, position));
            if (message.isWarningOrError()) {
                AppUtils.showMessageToast(this, message, 0);
            }
        }

        // redraw
        Sounds.soundPlayer.playSuccess();
        // The success sound and redraw run on both paths, even while the editor is still open, and
        // the new position is highlighted afterwards.
        updateLayout();
        receiptDisplay.highlightPosition(position.receiptPosId, true, true);
        // The product grid is rebuilt only with balance display on, or with price-level display on
        // and price level mode 1.
        if (SettingKey.SHOW_PRODUCT_BALANCE.getBoolean() || (SettingKey.SHOW_PRODUCT_PRICE_LEVEL.getBoolean() && SettingKey.PRODUCT_PRICE_LEVEL_MODE.getInt() == 1)) {
            updateProductGroupView();
        }
    }

    /**
     * Adds a position unless the current input processing result is an error.
     * A warning is shown after adding the position.
     */
    public final void addPositionWithStockCheck(long productId, double quantity, Double alteredGrossSum, Double alteredDiscount, String alteredText, boolean forceSingle, boolean askForDetails, boolean alterQuantity, boolean alterGrossSum) {
        // The error left by input processing of the search text is checked first. An error blocks
        // the add. A warning is shown after addReceiptPosition returns, whether that call added
        // the position or rejected it.
        Message2 message = productSearchState.error;
        if (message != null && message.isError()) {
            AppUtils.showToastShort(this, message.text);
            Sounds.soundPlayer.playError();
            return;
        }
        addReceiptPosition(productId, quantity, alteredGrossSum, alteredDiscount, alteredText, forceSingle, askForDetails, alterQuantity, alterGrossSum);
        if (message != null && message.isWarning()) {
            AppUtils.showToastShort(this, message.text);
        }
    }

    /**
     * Adds the pending positions to the current receipt.
     */
    public final void flushPendingPositions() {
        // Nothing happens unless a real, editable receipt is displayed; entries then stay queued
        // for the next call, which onResume makes after each layout refresh.
        if (!pendingPositions.isEmpty() && receiptDisplay.getReceipt().receiptId != -1 && receiptDisplay.getReceipt().isEditable(true)) {
            // The field is copied and cleared before replay because addReceiptPosition may append
            // to pendingPositions again, for example for a req_ui 2 receipt. Iterating the field
            // itself would then modify it during iteration.
            ArrayList<ExternalOrderEntry> copiedList = new ArrayList<>(pendingPositions);
            pendingPositions.clear();
            Iterator<ExternalOrderEntry> iterator = copiedList.iterator();
            while (iterator.hasNext()) {
                ExternalOrderEntry entry = iterator.next();
                iterator.remove();
                // Each entry is replayed with askForDetails false and its stored flags and
                // overrides.
                addReceiptPosition(entry.productId, entry.quantity, entry.grossSum, entry.discount, entry.text, entry.forceSingle, false, entry.alterQuantity, entry.alterGrossSum);
            }
        }
    }

    /**
     * Checks the system time and shows an error dialog if it is invalid.
     *
     * @return true, if the check succeeded
     */
    public final boolean checkTseState() {
        // Only the system time is checked. On a warning or error the clock is redrawn, the text is
        // logged with receipt id -1 and EntityType.NONE, and a blocking dialog with an adjust
        // button is shown. onResume stops sync when this returns false.
        Message2 message = SystemClock2.checkSystemTime();
        if (message.isWarningOrError()) {
            updateClock();
            String text = message.text;
            ProtocolEntry.log(-1L, "", text, EntityType.NONE);
            AlertDialog dialog = new AlertDialog(this);
            dialog.setTitle(R.string.lbl_error);
            dialog.setIconRes(R.drawable.stop);
            dialog.setMessageText(text);
            dialog.setPositiveButtonText(R.string.lbl_adjust);
            dialog.setPositiveButtonVisible(true);
            dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 6));
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Moves the share of the next party from the split receipt to the main receipt.
     */
    public final void splitNextParty() {
        // More than one party left moves one party's share. One or fewer, including the inactive
        // value -1, ends the split through resetSplitState(true).
        if (Utility.compareDoubles(splitParties, 1.0) > 0) {
            Receipt copyReceipt = splitReceiptDisplay.getReceipt();
            Receipt targetReceipt = receiptDisplay.createSplitReceipt(copyReceipt);
            User user = User.currentUser();
            double parties = splitParties;
            // The share is the copy receipt's total divided by the remaining parties. Example: a
            // total of 90.00 with 3 parties moves 30.00 and splitParties becomes 2. If the copy
            // total then reads 60.00, the next call moves 60.00 / 2 = 30.00, and the call after
            // that, at 1, closes the split.
            boolean success = Utility.compareDoubles(parties, 0.0) > 0 ? ReceiptPositionProcedures.moveReceiptPositionsInternal(this, user, copyReceipt, targetReceipt, copyReceipt.getTotal() / parties, parties) : false;
            splitReceiptDisplay.refresh();
            receiptDisplay.refresh();
            if (success) {
                splitParties -= 1.0;
            } else {
                // A failed move clears the counters but leaves the split view open.
                resetSplitState(false);
            }
        } else {
            resetSplitState(true);
        }
        // The button label is refreshed on every path so it matches the counters.
        updateSplitButtonLabel();
    }

    /**
     * Handles the intent this activity was started with.
     */
    public final void handleIntent(Intent intent) {
        // The notification center is dismissed before any extra is evaluated.
        notificationCenter.dismiss();

        // exitApp clears the receipt, starts the exit activity and finishes; no other extra is
        // evaluated after it.
        if (intent.getBooleanExtra("exitApp", false)) {
            receiptDisplay.setReceipt(null, true, true);
            startActivity(new Intent(this, ApplicationExitActivity.class));
            finish();
            return;
        }

        if (intent.getBooleanExtra("editMode", false)) {
            layoutSettingsDialog.show();
        }

        // A receiptID extra other than -1 selects that receipt, subject to the park permission
        // check in selectReceipt.
        if (intent.getLongExtra("receiptID", -1L) != -1L) {
            selectReceipt(intent.getLongExtra("receiptID", -1L));
        }

        // After the lockscreen the current user's memorized context is restored. If neither
        // display then holds a receipt and auto-display is on, the customer overview command runs
        // when its status is 0.
        if (intent.getBooleanExtra("calledByLockscreen", false)) {
            recallUserContext();
            if (receiptDisplay.getReceipt().receiptId == -1 && splitReceiptDisplay.getReceipt().receiptId == -1 && SettingKey.ENABLE_PELSAVIO_AUTO_DISPLAY.getBoolean()) {
                ActionCommand command = Command2.CUSTOMER_OVERVIEW.command;
                command.init(this, commandListener);
                command.setReceipt(receiptDisplay.getReceipt());
                if (command.getStatus() == 0) {
                    command.execute();
                }
            }
        }
    }

    /**
     * Hide the command list "more" panel.
     */
    public final void hideCommandListMore() {
        // An INVISIBLE background means the panel is already hidden, so no second exit animation
        // starts. This method changes no visibility itself; it only starts the animation and
        // attaches HideOnAnimationEndListener.
        if (commandListMoreBackground.getVisibility() == View.INVISIBLE) return;
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.commandlist_exit_animation);
        commandListMoreBox.startAnimation(animation);
        animation.setAnimationListener(new HideOnAnimationEndListener(this));
    }

    /**
     * End the receipt split.
     */
    public final void endReceiptSplit(boolean discardCopyReceipt, boolean prettyAnim) {
        Receipt copyReceipt = splitReceiptDisplay.getReceipt();
        // Returns only when no copy receipt exists and the container is already GONE, so a second
        // call after the split has closed does nothing.
        if (copyReceipt.receiptId == -1 && receiptSplitContainer.getVisibility() == View.GONE) {
            return;
        }
        ProtocolEntry.log(copyReceipt.receiptId, "", getString(R.string.lbl_receiptSplit) + ": " + getString(R.string.lbl_finished) + " (" + getString(R.string.lbl_receipt) + " " + copyReceipt.getReceiptNumber() + ")", EntityType.RECEIPT);
        // Both displays leave split mode before any view is moved or faded.
        receiptDisplay.setSplitMode(false, false, false);
        splitReceiptDisplay.setSplitMode(false, false, false);

        // Animated: when the copy is discarded the split container slides back onto the main
        // receipt's x in 700 ms, otherwise it fades out, and the product views fade back in.
        // Non-animated: visibilities are set directly.
        if (prettyAnim) {
            UIUtility.fadeOut(splitBtnBox, 0L);
            if (discardCopyReceipt) {
                float splitReceiptTargetPosX = receiptDisplay.getX();
                ViewPropertyAnimator animator = receiptSplitContainer.animate();
                animator.x(splitReceiptTargetPosX);
                animator.setDuration(700L);
                animator.setStartDelay(0L);
                animator.setListener(null);
                animator.start();
            } else {
                UIUtility.fadeOut(receiptSplitContainer, 0L);
            }
            UIUtility.fadeIn(productsGrid, 0L);
            UIUtility.fadeIn(productGroupText, 0L);
            UIUtility.fadeIn(productGroupsGrid, 0L);
        } else {
            splitBtnBox.setVisibility(View.GONE);
            receiptSplitContainer.setVisibility(View.GONE);
            productsGrid.setVisibility(View.VISIBLE);
            productGroupText.setVisibility(View.VISIBLE);
            productGroupsGrid.setVisibility(View.VISIBLE);
        }

        // reset default value
        resetSplitState(false);

        // The counters are reset just above with false, because resetSplitState(true) would call
        // back into this method. The refresh task is posted with the same 700 ms as the slide and
        // receives discardCopyReceipt.
        ReceiptRefreshTask receiptRefreshTask = new ReceiptRefreshTask(0, this, discardCopyReceipt);
        receiptDisplay.postDelayed(receiptRefreshTask, 700L);
    }

    /**
     * Handle a user logon or logoff.
     */
    public final boolean handleUserLogin(User user) {
        // A null user or user id -1 is refused with false. The context is memorized before the
        // display is cleared, so the memorized entry still holds the receipt.
        if (user == null || user.userId == -1) return false;
        // save active receipts and restore them, if users logs on again.
        memorizeUserContext();

        receiptDisplay.setReceipt(null, true, false);

        // Read before logoff. Only logging off the current user opens the lockscreen; logging off
        // another user just redraws the layout.
        boolean userWasCurrentBeforeLogoff = user.isCurrent();
        user.logoff(true);

        if (userWasCurrentBeforeLogoff) {
            startActivity(new Intent(this, LockscreenActivity.class));
        } else {
            updateLayout();
        }
        return true;
    }

    /**
     * Save active receipts of the current user.
     */
    public final void memorizeUserContext() {
        // Entries are matched by reference equality with the current user object, so a user
        // reloaded as a new object gets a new entry. Nothing is stored when no user or user -1 is
        // current.
        if (User.currentUser() != null && User.currentUser().userId != -1) {
            ReceiptPrintState userContext = null;
            for (ReceiptPrintState c : memorizedUserContexts) {
                if (c.printForm == User.currentUser()) {
                    userContext = c;
                    break;
                }
            }

            if (userContext == null) {
                userContext = new ReceiptPrintState();
                userContext.printForm = User.currentUser();
                memorizedUserContexts.add(userContext);
            }

            // An existing entry is overwritten with both displays' receipts and both product
            // groups.
            userContext.receipt = receiptDisplay.getReceipt();
            userContext.printer = currentProductGroup;
            userContext.backupPrinter = selectedProductGroup;
            userContext.copyReceipt = splitReceiptDisplay.getReceipt();
            AppLogger.warnTagged("Speedy", "MainActivity.memorizeContextForCurrUser, memorized receipt: " + userContext.receipt.getReceiptNumber() + " for User: " + userContext.printForm.getName());
        }
    }

    /**
     * Update banners, background and the main layout.
     */
    public final void refreshMainLayout() {
        // Both banners are hidden first. At most one is shown again: the vertical one in landscape
        // and the horizontal one otherwise.
        bannerViewHorizontal.setVisibility(View.GONE);
        bannerViewVertical.setVisibility(View.GONE);
        if (isLandscapeMode()) {
            String bannerPicturePath = SettingKey.BANNER_VER_FILEPATH.getString();
            // An empty or missing banner path falls back to the brand's vertical image.
            if (bannerPicturePath == null || bannerPicturePath.length() == 0) {
                if (LicenseManager.hasLicensedFeature(1) || LicenseManager.hasLicensedFeature(2)) {
                    bannerPicturePath = BrandConfig.BANNER_VERTICAL_IMAGE;
                } else {
                    bannerPicturePath = BrandConfig.BANNER_VERTICAL_IMAGE;
                }
            }
            if (bannerPicturePath != null && bannerPicturePath.length() > 0) {
                // The banner becomes visible only if the bitmap loaded; a null bitmap keeps it
                // GONE.
                Bitmap bannerPicture = ImageHelper.loadImage(this, bannerPicturePath, -1, -1, true);
                bannerViewVertical.setImageBitmap(bannerPicture);
                if (bannerPicture != null) {
                    bannerViewVertical.setVisibility(View.VISIBLE);
                } else {
                    bannerViewVertical.setVisibility(View.GONE);
                }
            }

        } else {
            String bannerPicturePath = SettingKey.BANNER_HOR_FILEPATH.getString();
            // The same fallback applies to the horizontal banner path.
            if (bannerPicturePath == null || bannerPicturePath.length() == 0) {
                if (LicenseManager.hasLicensedFeature(1) || LicenseManager.hasLicensedFeature(2)) {
                    bannerPicturePath = BrandConfig.BANNER_HORIZONTAL_IMAGE;
                } else {
                    bannerPicturePath = BrandConfig.BANNER_HORIZONTAL_IMAGE;
                }
            }
            if (bannerPicturePath != null && bannerPicturePath.length() > 0) {
                Bitmap bannerPicture = ImageHelper.loadImage(this, bannerPicturePath, -1, -1, true);
                bannerViewHorizontal.setImageBitmap(bannerPicture);
                if (bannerPicture != null) {
                    bannerViewHorizontal.setVisibility(View.VISIBLE);
                } else {
                    bannerViewHorizontal.setVisibility(View.GONE);
                }
            }
        }

        // A receipt that is no longer in the cache is removed from the display.
        if (!receiptDisplay.getReceipt().isInCache()) {
            receiptDisplay.setReceipt(null, true, false);
        }

        // reset the displayed product group, if it is not cached anymore
        ProductGroup currentProductGroup = this.currentProductGroup;
        boolean containsKey;
        // The product group cache is read under ProductGroup.cacheLock.
        synchronized (ProductGroup.cacheLock) {
            containsKey = ProductGroup.cache.containsKey(currentProductGroup.groupId);
        }
        if (!containsKey) {
            currentProductGroup = ProductGroup.getById(-1L);
        }

        updateLayout();
        updateProductGroupView();

        // Products are loaded before the visible list is counted under Product.listLock; an empty
        // list shows the welcome text instead.
        Product.ensureLoaded();
        int visibleProductCount;
        synchronized (Product.listLock) {
            visibleProductCount = Product.visibleProducts.size();
        }
        if (visibleProductCount == 0) {
            welcomeText.setVisibility(View.VISIBLE);
        } else {
            welcomeText.setVisibility(View.GONE);
        }

        // apply background color or image
        SettingKey backgroundSetting = SettingKey.BACKGROUND;
        // An empty background setting is first replaced and saved with the brand background image.
        // The final else branch therefore only runs when that brand value is itself empty.
        if (backgroundSetting.getString() == null || backgroundSetting.getString().isEmpty()) {
            backgroundSetting.setValue(BrandConfig.BACKGROUND_IMAGE, true);
        }
        if (backgroundSetting.getString() != null && !backgroundSetting.getString().isEmpty()) {
            // Values starting with ff or # are parsed as a color and clear any image. Anything
            // else is loaded as an image path, with the screen point's y passed as the height.
            if (backgroundSetting.getString().startsWith("ff") || backgroundSetting.getString().startsWith("#")) {
                backgroundImageView.setBackgroundColor(ColorPickerPanelView.parseColor(backgroundSetting.getString()));
                backgroundImageView.setImageDrawable(null);
            } else {
                Point screenSize = new Point();
                l0.d_2.b(this).getSize(screenSize);
                backgroundImageView.setImageBitmap(ImageHelper.loadImage(this, backgroundSetting.getString(), -1, screenSize.y, true));
            }
        } else {
            backgroundImageView.setBackground(null);
            backgroundImageView.setImageDrawable(null);
        }
        // Mode 2 hides the search field only when it holds no text.
        setKeyboardMode(2);

        notificationPreviewView.setOnClickListener(new MainMenuClickListener(this, 0));
        // The sound listener is set only for licensed count 2 at version 4.3 or later with
        // notification sound enabled; onPause sets it back to null.
        if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_3) && SettingKey.ENABLE_NOTIFICATION_SOUND.getBoolean()) {
            notificationPreviewView.setNotificationSoundListener(new TaskRunnable(2));
        }
    }

    /**
     * Restore the content of the main receipt display and copy receipt display for the current user.
     */
    public final void recallUserContext() {
        // Per-user restore happens only with licensed feature 3 and security handling 2. Otherwise
        // the current receipt is set on the display again with both flags true.
        if (LicenseManager.hasLicensedFeature(3) && SettingKey.SECURITY_HANDLING.getInt() == 2) {
            if (User.currentUser() != null && User.currentUser().userId != -1) {
                for (ReceiptPrintState userContext : memorizedUserContexts) {
                    if (userContext.printForm == User.currentUser()) {
                        receiptDisplay.setReceipt(userContext.receipt, true, true);
                        currentProductGroup = userContext.printer;
                        selectedProductGroup = userContext.backupPrinter;
                        // A memorized copy receipt with a real id reopens split mode without
                        // animation and without moving the main receipt; otherwise any open split
                        // is closed without animation.
                        if (userContext.copyReceipt.receiptId != -1) {
                            setSplitModeVisible(false, false);
                            splitReceiptDisplay.setReceipt(userContext.copyReceipt, true, true);
                        } else {
                            endReceiptSplit(false, false);
                        }
                        AppLogger.warnTagged("Speedy", "MainActivity.recallContextForCurrUser, loaded receipt: " + receiptDisplay.getReceipt().getReceiptNumber() + " for User: " + User.currentUser());
                        // Returns at the first matching entry; the code after the loop only runs
                        // when no entry matched, and clears both displays.
                        return;
                    }
                }
                // user context not found
                receiptDisplay.setReceipt(null, true, true);
                endReceiptSplit(false, false);
                AppLogger.warnTagged("Speedy", "MainActivity.recallContextForCurrUser, set receipt to null for User: " + User.currentUser());
            }
            return;
        }
        ReceiptDisplay display = receiptDisplay;
        display.setReceipt(display.getReceipt(), true, true);
        AppLogger.warnTagged("Speedy", "MainActivity.recallContextForCurrUser, kept receipt: " + receiptDisplay.getReceipt().getReceiptNumber() + " for User: " + User.currentUser());
    }

    /**
     * Update the clock.
     */
    public final void updateClock() {
        // The time comes from SystemClock2.getCurrentTime, and the text joins the timeFormat and
        // dateFormat renderings with a line break.
        time.DateTime time = SystemClock2.getCurrentTime();
        TextView view = clockDateTimeView;
        StringBuilder builder = new StringBuilder();
        k9.b_2.x(time, timeFormat, builder, "\n");
        view.setText(builder.append(time.j(dateFormat)).toString());
    }

    /**
     * Update product group and product views.
     */
    public final void updateProductGroupView() {
        // With groups enabled, the group grid wraps its content and gets its ItemListAdapter only
        // once. Without groups, the grid and breadcrumb collapse to height 0 and the displayed
        // group resets to -1.
        if (SettingKey.SHOW_BY_PRODUCT_GROUPS.getBoolean()) {
            productGroupsGrid.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (productGroupsGrid.getAdapter() == null) {
                productGroupsGrid.setAdapter(new ItemListAdapter(this));
            }
            productGroupsGrid.setColumnWidth(SettingKey.PRODUCT_BUTTON_SIZE.getInt());
            ItemListAdapter itemListAdapter = (ItemListAdapter) productGroupsGrid.getAdapter();
            itemListAdapter.selectedGroup = selectedProductGroup;
            itemListAdapter.notifyDataSetChanged();

            // A group id of -1 means none was chosen yet, so the first group in the adapter is
            // taken.
            if (currentProductGroup.groupId == -1 && productGroupsGrid.getAdapter().getCount() > 0) {
                currentProductGroup = (ProductGroup) productGroupsGrid.getAdapter().getItem(0);
            }

            if (productGroupsGrid.getAdapter().getCount() > 0) {
                // breadcrumb of the parent groups
                StringBuilder labelBuilder = new StringBuilder(currentProductGroup.getName());
                // Walks parent ids until group -1, prefixing each name. Example: Drinks under
                // Beverages under Bar gives "Bar > Beverages > Drinks".
                for (ProductGroup g = ProductGroup.getById(currentProductGroup.parentId); g.groupId != -1; g = ProductGroup.getById(g.parentId)) {
                    labelBuilder.insert(0, g.getName() + " > ");
                }
                productGroupText.setText(labelBuilder);
                productGroupText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                productGroupText.setBackgroundColor(currentProductGroup.getBackgroundColor());
                productGroupText.setTextColor(currentProductGroup.getTextColor());
                // Transparency is a percentage mapped to alpha. Example: 40 gives 255 - 102 = 153,
                // and 100 gives 0, fully transparent.
                productGroupText.getBackground().setAlpha((int) (255.0 - SettingKey.PRODUCT_BUTTON_TRANSPARENCY.getInt() * 2.55));
                ((ViewGroup.MarginLayoutParams) productGroupText.getLayoutParams()).topMargin = UIUtility.dpToPx(this, 2);
            } else {
                productGroupText.getLayoutParams().height = 0;
                ((ViewGroup.MarginLayoutParams) productGroupText.getLayoutParams()).topMargin = 0;
            }
        } else {
            currentProductGroup = ProductGroup.getById(-1L);
            productGroupsGrid.getLayoutParams().height = 0;
            productGroupText.getLayoutParams().height = 0;
            ((ViewGroup.MarginLayoutParams) productGroupText.getLayoutParams()).topMargin = 0;
            productGroupText.setText("");
        }

        // The product adapter is created once and then only reconfigured and notified.
        if (productsGrid.getAdapter() == null) {
            productsGrid.setAdapter(new ProductGridAdapter(this));
        }

        productsGrid.setColumnWidth(SettingKey.PRODUCT_BUTTON_SIZE.getInt());
        ProductGridAdapter gridAdapter = (ProductGridAdapter) productsGrid.getAdapter();
        // The filter is the parsed product text, falling back to the raw remainder; any non-empty
        // filter collapses the breadcrumb line.
        String searchFilterText = productSearchState.product;
        if (searchFilterText == null) {
            searchFilterText = productSearchState.remainder;
        }
        if (searchFilterText != null && !searchFilterText.isEmpty()) {
            productGroupText.getLayoutParams().height = 0;
        }
        gridAdapter.productGroup = currentProductGroup;
        gridAdapter.searchText = searchFilterText;
        // The grid filters by group only with groups enabled and no search text. The favorites
        // modes are chosen by the runtime class of the displayed group.
        gridAdapter.groupFiltered = SettingKey.SHOW_BY_PRODUCT_GROUPS.getBoolean() && gridAdapter.productGroup != null && (searchFilterText == null || searchFilterText.isEmpty());
        gridAdapter.favoritesMode = gridAdapter.productGroup instanceof FavoritesCategory;
        gridAdapter.favoritesTopMode = gridAdapter.productGroup instanceof FavoritesTopCategory;
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Resets the split party counters.
     */
    public final void resetSplitState(boolean closeSplit) {
        // -1 marks both counters inactive, so updateSplitButtonLabel shows the plain label.
        // closeSplit true also ends the split with discard and animation; endReceiptSplit calls
        // back here with false to avoid a loop.
        totalSplitParties = -1.0;
        splitParties = -1.0;
        if (closeSplit) {
            endReceiptSplit(true, true);
        }
        splitAmountButton.setEnabled(true);
        updateSplitButtonLabel();
    }

    /**
     * Shows the split receipt display.
     *
     * @param startSplit if true, the current receipt is moved to the split display
     * @param animate    if true, the split display is animated
     */
    public final void setSplitModeVisible(boolean startSplit, boolean animate) {
        // Mode 3 hides the search field and clears its text before split mode appears.
        setKeyboardMode(3);
        ViewGroup.LayoutParams layoutParams = splitReceiptDisplay.getLayoutParams();
        // With licensed count 3 only the back and close split buttons remain visible.
        if (LicenseManager.getLicensedCount() == 3) {
            splitButtonPartBtn.setVisibility(View.GONE);
            splitAmountButton.setVisibility(View.GONE);
            splitButtonInfoBtn.setVisibility(View.GONE);
        }
        int width;
        // API 30 and newer read the current window metrics; older versions read the default
        // display size.
        if (Build.VERSION.SDK_INT >= 30) {
            width = getWindowManager().getCurrentWindowMetrics().getBounds().width();
        } else {
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            width = point.x;
        }
        // Example: receipt 500 px, margin 4, buttons 104 need 1108 px. A 1280 px screen gets a
        // full-width split receipt with labels. A 1000 px screen gets 1000 - 500 - 8 - 104 = 388
        // px and icon-only buttons.
        if (width < receiptDisplay.getWidth() * 2 + splitMarginPx + splitButtonsWidthPx) {
            // not enough space: shrink the split receipt and hide button labels
            layoutParams.width = width - receiptDisplay.getWidth() - splitMarginPx * 2 - splitButtonsWidthPx;
            splitButtonBackBtn.setText(null);
            splitButtonCloseBtn.setText(null);
            splitButtonPartBtn.setText(null);
            splitAmountButton.setText(null);
            splitButtonInfoBtn.setText(null);
        } else {
            layoutParams.width = receiptDisplay.getWidth();
            splitButtonBackBtn.setText(R.string.lbl_back);
            splitButtonCloseBtn.setText(R.string.lbl_close);
            splitButtonPartBtn.setText(R.string.lbl_receiptSplitParties);
            splitAmountButton.setText(R.string.lbl_receiptSplitAmount);
            splitButtonInfoBtn.setText(R.string.lbl_info);
        }
        splitReceiptDisplay.setLayoutParams(layoutParams);
        // The amount button is re-enabled each time split mode is shown.
        splitAmountButton.setEnabled(true);
        receiptDisplay.setSplitMode(true, true, true);
        splitReceiptDisplay.setSplitMode(true, false, true);
        // Starting a split moves the main receipt into the split display, copying the highlighted
        // position and the scroll offset, and then empties the main display.
        if (startSplit) {
            Receipt receipt = receiptDisplay.getReceipt();
            ProtocolEntry.log(receipt.receiptId, "", getString(R.string.lbl_receiptSplit) + ": " + getString(R.string.lbl_started) + " (" + getString(R.string.lbl_receipt) + " " + receipt.getReceiptNumber() + ")", EntityType.RECEIPT);
            splitReceiptDisplay.setReceipt(receipt, false, false);
            splitReceiptDisplay.highlightPosition(receiptDisplay.getHighlightedReceiptPosID(), true, false);
            splitReceiptDisplay.refresh();
            // keep the scroll position of the main receipt
            int firstVisiblePosition = receiptDisplay.listView.getFirstVisiblePosition();
            ListView mainListView = receiptDisplay.listView;
            View childAt = mainListView.getChildAt(0);
            // The offset of the first visible row inside the padding; an empty list gives 0, so
            // the split list starts at the same scroll position.
            int top = childAt == null ? 0 : childAt.getTop() - mainListView.getPaddingTop();
            splitReceiptDisplay.listView.setSelectionFromTop(firstVisiblePosition, top);
            receiptDisplay.setReceipt(null, false, true);
        }
        receiptSplitContainer.setVisibility(View.VISIBLE);
        // The split container ends right of the main receipt plus the margin.
        float targetX = receiptDisplay.getX() + receiptDisplay.getWidth() + splitMarginPx;
        // Animated: the container starts over the main receipt, the product views fade, the slide
        // starts after 700 ms and lasts 700 ms, and the buttons get 1400, the slide's end time.
        if (animate) {
            receiptSplitContainer.setX(receiptDisplay.getX());
            receiptSplitContainer.setAlpha(1.0F);
            UIUtility.fadeOut(productsGrid, 700L);
            UIUtility.fadeOut(productGroupText, 700L);
            UIUtility.fadeOut(productGroupsGrid, 700L);
            ViewPropertyAnimator animator = receiptSplitContainer.animate();
            animator.x(targetX);
            animator.setDuration(700L);
            animator.setStartDelay(700L);
            animator.setListener(null);
            animator.start();
            UIUtility.fadeIn(splitBtnBox, 1400L);
            return;
        }
        // Without animation the final positions and visibilities are set at once.
        receiptSplitContainer.setX(targetX);
        productsGrid.setVisibility(View.GONE);
        productGroupText.setVisibility(View.GONE);
        productGroupsGrid.setVisibility(View.GONE);
        splitBtnBox.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the receipt with the given id.
     */
    public final void selectReceipt(long receiptId) {
        Receipt receipt = receiptDisplay.getReceipt();
        long currentReceiptId = receipt.receiptId;
        // Selecting the receipt already shown only refreshes the layout.
        if (currentReceiptId != receiptId) {
            // Leaving a real OPEN receipt requires RECEIPT_PARK permission. Without it an error
            // toast names the receipt and the display stays unchanged.
            if (currentReceiptId != -1 && receipt.status == ReceiptStatus.OPEN && !User.currentUser().hasPermission(PermissionKey.RECEIPT_PARK, PermissionAction.ALLOWED)) {
                Message2 message = Message2.newError();
                message.setText(getString(R.string.txt_receiptParkNotAllowed).replace("$1", receiptDisplay.getReceipt().getReceiptNumber()));
                AppUtils.showMessageToast(this, message, 0);
            } else {
                receiptDisplay.setReceipt(Receipt.getById(receiptId), true, false);
                // Memorized after the switch so the user's entry holds the new receipt.
                memorizeUserContext();
                // The local still refers to the previously shown receipt, so auto-home applies
                // only when switching away from a real receipt.
                if (SettingKey.ENABLE_PRODUCTGROUP_AUTO_HOME.getBoolean() && receipt.receiptId != -1) {
                    selectedProductGroup = ProductGroup.getById(-1L);
                    currentProductGroup = ProductGroup.getById(-1L);
                }
                // Switching to no receipt while the split display is also empty runs the customer
                // overview when auto-display is on.
                if (receiptId == -1 && splitReceiptDisplay.getReceipt().receiptId == -1 && SettingKey.ENABLE_PELSAVIO_AUTO_DISPLAY.getBoolean()) {
                    ActionCommand command = Command2.CUSTOMER_OVERVIEW.command;
                    command.init(this, commandListener);
                    command.setReceipt(receiptDisplay.getReceipt());
                    if (command.getStatus() == 0) {
                        command.execute();
                    }
                }
            }
        }
        updateLayout();
    }

    /**
     * Searches an active customer matching the given text and opens or creates a receipt for it.
     *
     * @return null if no customer was found, an error message or the ok message
     */
    public final Message2 findCustomerByText(String searchText) {
        Customer foundCustomer = null;
        int foundCustomerCount = 0;
        // Counts every active customer matching the number pattern and keeps the last match.
        for (Customer customer : (List<Customer>) Customer.getAllCustomers()) {
            if (customer.status == ItemStatus.ACTIVE && customer.matchesNumberPattern(searchText)) {
                foundCustomerCount++;
                foundCustomer = customer;
            }
        }

        if (foundCustomerCount != 0 && foundCustomer != null) {
            long foundCustomerId = foundCustomer.customerId;

            // Ambiguity is reported before permission, so a non-unique text yields the not-unique
            // error even without selection permission.
            if (foundCustomerCount > 1) {
                Message2 criticalMessage = Message2.newError();
                criticalMessage.setText(DbUtility.getString(getResources(), R.string.lbl_customer) + " '" + searchText + "'\n" + getString(R.string.lbl_notUnique));
                return criticalMessage;
            }
            if (!User.currentUser().hasPermission(PermissionKey.CUSTOMER_SELECTION, PermissionAction.SEARCH_AND_SCAN)) {
                Message2 criticalMessage = Message2.newError();
                String errorText = DbUtility.getString(getResources(), R.string.lbl_noPermissionFor);
                StringBuilder builder = new StringBuilder();
                criticalMessage.setText(errorText.replace("$1", k9.b_2.g(DbUtility.resources, R.string.lbl_receiptCustomerSelection, builder, "!")));
                return criticalMessage;
            }

            // search for an existing open receipt of the given customer
            ArrayList receiptIds = Receipt.getIdsByCustomer(foundCustomerId);
            // No receipt for the customer creates one when allowed, otherwise shows a toast.
            // Exactly one is displayed unless it is already shown. Several open a selection
            // activity limited to open receipts with creation allowed.
            if (receiptIds.isEmpty()) {
                if (User.currentUser().hasPermission(PermissionKey.RECEIPTS, PermissionAction.CREATE)) {
                    Receipt newReceipt = Receipt.create(0, "req_ui");
                    newReceipt.setCustomerId(foundCustomerId);
                    receiptDisplay.setReceipt(newReceipt, true, true);
                } else {
                    AppUtils.showToastWithDuration(this, R.string.lbl_notAllowed, 900);
                }
            } else if (receiptIds.size() == 1) {
                long receiptId = (Long) receiptIds.get(0);
                if (receiptDisplay.getReceipt().receiptId != receiptId) {
                    receiptDisplay.setReceipt(Receipt.getById(receiptId), true, true);
                }
            } else {
                Intent intent = new Intent(this, ReceiptsSelectionActivity.class);
                intent.putExtra("openReceiptsOnly", true);
                intent.putExtra("customerID", foundCustomerId);
                intent.putExtra("allowReceiptCreation", true);
                startActivity(intent);
            }
            // The same frozen message is returned on every single-match path, including a refused
            // creation; dispatchKeyEvent plays the success sound when its isSuccess is true.
            return Message2.frozenInstance;
        }
        // null means no active customer matched, and the caller then tries products.
        return null;
    }

    /**
     * Shows or hides the search input field.
     *
     * @param mode 1: toggle, 2: hide if empty, 3: hide, 4: show, 5: show with soft keyboard
     */
    public final void setKeyboardMode(int mode) {
        // Mode 2 becomes mode 3 only for an empty field; with text it returns unchanged.
        if (mode == 2) {
            if (searchEdit.length() > 0) {
                return;
            }
            mode = 3;
        }
        ViewGroup.LayoutParams layoutParams = searchEdit.getLayoutParams();
        // Width 0 is the hidden state. Mode 1 when hidden, and modes 4 and 5, show the field; only
        // 1 and 5 also request the soft keyboard, through keyboardHelper.
        if (mode == 1 && layoutParams.width == 0 || mode == 4 || mode == 5) {
            if (layoutParams.width == 0) {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                searchEdit.setLayoutParams(layoutParams);
                if (mode != 4) {
                    ActionDispatcher helper = keyboardHelper;
                    if (helper != null) {
                        ((EditTextImproved) helper.target).showSoftInputIfNeeded();
                    }
                }
            }
        } else if (mode == 1 && layoutParams.width != 0 || mode == 3) {
            // Hiding always clears the text, even when already hidden; width and soft keyboard
            // change only if the field was visible.
            if (searchEdit.length() > 0) {
                searchEdit.setText("");
            }
            if (layoutParams.width != 0) {
                layoutParams.width = 0;
                searchEdit.setLayoutParams(layoutParams);
                setSoftKeyboardVisible(false);
            }
        }
    }

    /**
     * Resets the command list adapters and rebuilds the layout.
     */
    public final void reloadLayout() {
        // Clearing the adapters makes the next updateLayout, reached through refreshMainLayout,
        // build new CommandListAdapter instances from current settings for lists 1 to 3. The more
        // grid is only cleared here.
        commandList1GridView.setAdapter(null);
        commandList2GridView.setAdapter(null);
        commandList3GridView.setAdapter(null);
        commandListMoreGrid.setAdapter(null);
        refreshMainLayout();
    }

    public final void clearCommandAdapters() {
        reloadLayout();
    }

    public final void confirmSplitStep() {
        splitNextParty();
    }

    public final void startReceiptSplit(boolean startSplit, boolean animate) {
        setSplitModeVisible(startSplit, animate);
    }

    /**
     * onUserSwitched and refreshAfterLogin both restore the memorized context of whichever user is
     * now current.
     */
    public final void onUserSwitched() {
        recallUserContext();
    }

    public final void refreshAfterLogin() {
        recallUserContext();
    }

    /**
     * Shows or hides the soft keyboard for the search field.
     */
    public final void setSoftKeyboardVisible(boolean visible) {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Without an input method service the keyboard is left as it is.
        if (imm == null) return;
        if (visible) {
            imm.showSoftInput(searchEdit, 0);
        } else {
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    /**
     * Update keyboard, header, command lists and receipt displays.
     */
    public final void updateLayout() {
        // avoid recursive calls
        if (layoutUpdateInProgress) return;
        // The flag is cleared only at the very end, so code in between must not return early or
        // later calls would be ignored.
        layoutUpdateInProgress = true;

        SettingKey receiptWidthSetting = SettingKey.RECEIPT_WIDTH;
        // Example: receiptWidthMaxPx 400 and RECEIPT_WIDTH 500 give each selection button 200 px;
        // RECEIPT_WIDTH 300 gives 150 px each.
        if (receiptWidthSetting.getInt() > receiptWidthMaxPx) {
            receiptSelectionOpenBtn.getLayoutParams().width = receiptWidthMaxPx / 2;
            receiptSelectionBtn.getLayoutParams().width = receiptWidthMaxPx / 2;
        } else {
            receiptSelectionOpenBtn.getLayoutParams().width = receiptWidthSetting.getInt() / 2;
            receiptSelectionBtn.getLayoutParams().width = receiptWidthSetting.getInt() / 2;
        }

        cashboxKeyboard.setPriceBtnLabel(SettingKey.CURRENCY.getString());

        // keyboard position: 0 none, 10 left, 20 bottom left, 30 bottom right, 40 right
        int keyboard;
        // The keyboard is hidden (0) unless licensed count is 2 or 3, the licence version is at
        // least 4.0, and the landscape setting matches the current orientation.
        if (LicenseManager.getLicensedCount() != 3 && LicenseManager.getLicensedCount() != 2
                || !LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)
                || SettingKey.KEYBOARD_ORIENTATION_LANDSCAPE.getBoolean() != isLandscapeMode()) {
            keyboard = 0;
        } else {
            keyboard = SettingKey.KEYBOARD_POSITION.getInt();
        }

        // App bounds are measured once; later calls reuse the first value.
        if (appBoundsCache == null) {
            appBoundsCache = UIUtility.getAppBounds(this);
        }
        final Rect appBounds = appBoundsCache;

        // Each position case removes the keyboard from the other three frames before adding it to
        // its own, since a view can have only one parent. A frame that already has a child is not
        // added to again.
        switch (keyboard) {
            case 0:
                keyboardLeft.removeAllViews();
                keyboardLeft.setVisibility(View.GONE);
                keyboardRight.removeAllViews();
                keyboardRight.setVisibility(View.GONE);
                keyboardBottomLeft.removeAllViews();
                keyboardBottomLeft.setVisibility(View.GONE);
                keyboardBottomRight.removeAllViews();
                keyboardBottomRight.setVisibility(View.GONE);
                break;
            case 10: {
                keyboardRight.removeAllViews();
                keyboardRight.setVisibility(View.GONE);
                keyboardBottomLeft.removeAllViews();
                keyboardBottomLeft.setVisibility(View.GONE);
                keyboardBottomRight.removeAllViews();
                keyboardBottomRight.setVisibility(View.GONE);

                if (keyboardLeft.getChildAt(0) == null) {
                    keyboardLeft.addView(cashboxKeyboard);
                }
                keyboardLeft.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams keyboardPanel10Params = keyboardLeft.getLayoutParams();
                int keyboardWidth = appBounds.width();
                // The left panel's width is a percentage of the app width. Example: 30 percent of
                // 1280 gives 384 px, and the height percentage goes to the keyboard.
                keyboardPanel10Params.width = SettingKey.KEYBOARD_WIDTH_PERCENTAGE.getInt() * keyboardWidth / 100;
                cashboxKeyboard.setLayout(SettingKey.KEYBOARD_LAYOUT.getInt());
                cashboxKeyboard.setTextSize(SettingKey.KEYBOARD_FONT_SIZE.getInt());
                cashboxKeyboard.setSizePercentage(SettingKey.KEYBOARD_HEIGHT_PERCENTAGE.getInt());
                break;
            }
            case 20: {
                keyboardLeft.removeAllViews();
                keyboardLeft.setVisibility(View.GONE);
                keyboardBottomRight.removeAllViews();
                keyboardBottomRight.setVisibility(View.GONE);
                keyboardRight.removeAllViews();
                keyboardRight.setVisibility(View.GONE);

                if (keyboardBottomLeft.getChildAt(0) == null) {
                    keyboardBottomLeft.addView(cashboxKeyboard);
                }
                keyboardBottomLeft.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams keyboardPanel20Params = keyboardBottomLeft.getLayoutParams();
                int keyboardHeight = appBounds.height();
                // The bottom panels take their height from the height percentage and pass the
                // width percentage to the keyboard, the reverse of the left case.
                keyboardPanel20Params.height = SettingKey.KEYBOARD_HEIGHT_PERCENTAGE.getInt() * keyboardHeight / 100;
                cashboxKeyboard.setLayout(SettingKey.KEYBOARD_LAYOUT.getInt());
                cashboxKeyboard.setTextSize(SettingKey.KEYBOARD_FONT_SIZE.getInt());
                cashboxKeyboard.setSizePercentage(SettingKey.KEYBOARD_WIDTH_PERCENTAGE.getInt());
                break;
            }
            case 30: {
                keyboardLeft.removeAllViews();
                keyboardLeft.setVisibility(View.GONE);
                keyboardBottomLeft.removeAllViews();
                keyboardBottomLeft.setVisibility(View.GONE);
                keyboardRight.removeAllViews();
                keyboardRight.setVisibility(View.GONE);

                if (keyboardBottomRight.getChildAt(0) == null) {
                    keyboardBottomRight.addView(cashboxKeyboard);
                }
                keyboardBottomRight.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams keyboardPanel30Params = keyboardBottomRight.getLayoutParams();
                int keyboardHeight = appBounds.height();
                keyboardPanel30Params.height = SettingKey.KEYBOARD_HEIGHT_PERCENTAGE.getInt() * keyboardHeight / 100;
                cashboxKeyboard.setLayout(SettingKey.KEYBOARD_LAYOUT.getInt());
                cashboxKeyboard.setTextSize(SettingKey.KEYBOARD_FONT_SIZE.getInt());
                cashboxKeyboard.setSizePercentage(SettingKey.KEYBOARD_WIDTH_PERCENTAGE.getInt());
                break;
            }
            case 40: {
                keyboardLeft.removeAllViews();
                keyboardLeft.setVisibility(View.GONE);
                keyboardBottomLeft.removeAllViews();
                keyboardBottomLeft.setVisibility(View.GONE);
                keyboardBottomRight.removeAllViews();
                keyboardBottomRight.setVisibility(View.GONE);

                if (keyboardRight.getChildAt(0) == null) {
                    keyboardRight.addView(cashboxKeyboard);
                }
                keyboardRight.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams keyboardPanel40Params = keyboardRight.getLayoutParams();
                int keyboardHeight = appBounds.height();
                // The right panel also subtracts the header height, its bottom margin and both 2
                // dp margins. Example: 100 percent of 800 minus 60, 0, 4 and 4 gives 732 px.
                keyboardPanel40Params.height = SettingKey.KEYBOARD_HEIGHT_PERCENTAGE.getInt() * keyboardHeight / 100 - headerBox.getHeight()
                        - ((ViewGroup.MarginLayoutParams) keyboardRight.getLayoutParams()).bottomMargin - keyboardMarginPx - keyboardMarginPx2;
                cashboxKeyboard.setLayout(SettingKey.KEYBOARD_LAYOUT.getInt());
                cashboxKeyboard.setTextSize(SettingKey.KEYBOARD_FONT_SIZE.getInt());
                cashboxKeyboard.setSizePercentage(100);
                break;
            }
        }

        // header views are only shown with permission
        int visibility;
        // Header views share one permission-based visibility; without MAIN_HEADER permission all
        // of them are GONE.
        if (User.currentUser().hasPermission(PermissionKey.MAIN_HEADER, PermissionAction.ALLOWED)) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        headerBox.setVisibility(visibility);
        receiptSelectionOpenBtn.setVisibility(visibility);
        receiptSelectionBtn.setVisibility(visibility);
        keyboardBtn.setVisibility(visibility);
        barcodeScanBtn.setVisibility(visibility);
        cashboxNameTextView.setVisibility(visibility);
        userListView.setVisibility(visibility);
        networkTrafficImage.setVisibility(visibility);
        settingsBtn.setVisibility(visibility);
        statisticsBtn.setVisibility(visibility);

        // These are first hidden unconditionally and then shown again only when their own
        // condition holds, each using the permission-based visibility.
        clockDateTimeView.setVisibility(View.GONE);
        userColorView.setVisibility(View.GONE);
        receiptSelectionBtn.setVisibility(View.GONE);
        receiptSelectionOpenBtn.setVisibility(View.GONE);
        barcodeScanBtn.setVisibility(View.GONE);
        userListView.setVisibility(View.GONE);
        networkTrafficImage.setVisibility(View.GONE);
        if (!isTablet()) {
            clockDateTimeView.setVisibility(visibility);
        }
        // The selection buttons appear only while their commands report status 0.
        if (Command2.RECEIPT_SELECT.command.getStatus() == 0) {
            receiptSelectionBtn.setVisibility(visibility);
        }
        if (Command2.RECEIPT_SELECT_OPEN.command.getStatus() == 0) {
            receiptSelectionOpenBtn.setVisibility(visibility);
        }
        // The scan button appears only for the camera barcode scanner driver.
        if (scanTrigger != null && scanTrigger instanceof BarcodeScannerDriverCamera) {
            barcodeScanBtn.setVisibility(visibility);
        }

        // Show user list and user color
        if (!isTablet() && User.currentUser().userId != -1) {
            // The user list appears on non-tablets with a real user; a color value of 0 means none
            // and hides the color strip.
            userListView.setVisibility(visibility);
            int colorValue = User.currentUser().getColorOrDefault(0);
            if (colorValue != 0) {
                userColorView.setBackgroundColor(colorValue);
                userColorView.setVisibility(visibility);
            } else {
                userColorView.setVisibility(View.GONE);
            }
        }

        // The network image appears only while sync work is pending.
        if (ServiceSyncManager.hasPendingWork()) {
            networkTrafficImage.setVisibility(visibility);
        }

        ViewGroup.LayoutParams params = headerBox.getLayoutParams();
        int cmdBtnHeight = SettingKey.COMMAND_BTN_HEIGHT.getInt();
        // Header height is its top padding plus the configured command button height.
        params.height = headerBox.getPaddingTop() + cmdBtnHeight;

        // labels font size
        SettingKey fontSizeSetting = SettingKey.RECEIPT_FONT_SIZE;
        // The clock and the selection buttons use the receipt font size minus 3.
        searchEdit.setTextSize(fontSizeSetting.getInt());
        cashboxNameTextView.setTextSize(fontSizeSetting.getInt());
        clockDateTimeView.setTextSize(fontSizeSetting.getInt() - 3);
        receiptSelectionOpenBtn.setTextSize(fontSizeSetting.getInt() - 3);
        receiptSelectionBtn.setTextSize(fontSizeSetting.getInt() - 3);
        productGroupText.setTextSize(fontSizeSetting.getInt());
        String cashboxNameText = SettingKey.CASHBOX_NAME.getString();
        // Three label layouts. With no user the label fills the width and is not clickable. On a
        // tablet the user's name is appended, it scrolls horizontally, is clickable and uses the
        // small text size. Otherwise it wraps its content up to productButtonWidthMaxPx and the
        // user list adapter is refreshed.
        if (User.currentUser().userId == -1) {
            cashboxNameTextView.setClickable(false);
            cashboxNameTextView.setMaxWidth(Integer.MAX_VALUE);
            cashboxNameTextView.setHorizontallyScrolling(false);

            LinearLayout.LayoutParams userNameLayoutParams = (LinearLayout.LayoutParams) cashboxNameTextView.getLayoutParams();
            userNameLayoutParams.width = 0;
            userNameLayoutParams.weight = 1.0F;
            cashboxNameTextView.setLayoutParams(userNameLayoutParams);

        } else if (isTablet()) {
            cashboxNameText = aavax.xml.stream.a_2.o(cashboxNameText, "\n").append(User.currentUser().getName()).toString();

            cashboxNameTextView.setClickable(true);
            cashboxNameTextView.setMaxWidth(Integer.MAX_VALUE);
            cashboxNameTextView.setHorizontallyScrolling(true);
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the attribute dimension is applied in
            // pixels.
            cashboxNameTextView.setTextSize(0, UIUtility.getDimensionFromAttr(this, R.attr.smallScreenWidthTextSize));

            LinearLayout.LayoutParams userNameLayoutParams = (LinearLayout.LayoutParams) cashboxNameTextView.getLayoutParams();
            userNameLayoutParams.width = 0;
            userNameLayoutParams.weight = 1.0F;
            cashboxNameTextView.setLayoutParams(userNameLayoutParams);

        } else {
            cashboxNameTextView.setClickable(false);
            cashboxNameTextView.setMaxWidth(productButtonWidthMaxPx);
            cashboxNameTextView.setHorizontallyScrolling(false);

            // The user list adapter is created once and notified on later calls.
            if (userListView.getAdapter() == null) {
                userListView.setAdapter(new UserGridAdapter(this));
            } else {
                userListView.getAdapter().notifyDataSetChanged();
            }

            LinearLayout.LayoutParams userNameLayoutParams = (LinearLayout.LayoutParams) cashboxNameTextView.getLayoutParams();
            userNameLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            userNameLayoutParams.weight = 0.0F;
            cashboxNameTextView.setLayoutParams(userNameLayoutParams);
        }
        cashboxNameTextView.setText(cashboxNameText);

        // command list 1
        SettingKey buttonSizeSetting = SettingKey.PRODUCT_BUTTON_SIZE;
        commandList1GridView.setColumnWidth(buttonSizeSetting.getInt());
        CommandListAdapter commandListAdapter1 = (CommandListAdapter) commandList1GridView.getAdapter();
        // Adapters are created only when missing, so list settings take effect after reloadLayout
        // clears them; the current receipt is set on every call.
        if (commandListAdapter1 == null) {
            commandListAdapter1 = new CommandListAdapter(this, commandListener, SettingKey.COMMAND_LIST1.getString(), SettingKey.COMMAND_LIST1_HIDE_INACTIVE.getBoolean());
            commandList1GridView.setAdapter(commandListAdapter1);
        }
        commandListAdapter1.setReceipt(receiptDisplay.getReceipt());

        // command list 2 and command list 3
        if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4) || LicenseManager.getLicensedCount() == 3) {
            commandList2GridView.setColumnWidth(buttonSizeSetting.getInt());
            CommandListAdapter commandListAdapter2 = (CommandListAdapter) commandList2GridView.getAdapter();
            if (commandListAdapter2 == null) {
                commandListAdapter2 = new CommandListAdapter(this, commandListener, SettingKey.COMMAND_LIST2.getString(), SettingKey.COMMAND_LIST2_HIDE_INACTIVE.getBoolean());
                commandList2GridView.setAdapter(commandListAdapter2);
            }
            commandListAdapter2.setReceipt(receiptDisplay.getReceipt());

            // reduce size of command list 2 to 0 if no elements are defined
            if (commandList2GridView.getCount() == 0) {
                commandList2GridView.getLayoutParams().height = 0;
            } else {
                commandList2GridView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            commandList3GridView.setColumnWidth(buttonSizeSetting.getInt());
            CommandListAdapter commandListAdapter3 = (CommandListAdapter) commandList3GridView.getAdapter();
            if (commandListAdapter3 == null) {
                commandListAdapter3 = new CommandListAdapter(this, commandListener, SettingKey.COMMAND_LIST3.getString(), SettingKey.COMMAND_LIST3_HIDE_INACTIVE.getBoolean());
                commandList3GridView.setAdapter(commandListAdapter3);
            }
            commandListAdapter3.setReceipt(receiptDisplay.getReceipt());

        } else {
            commandList2GridView.getLayoutParams().height = 0;
            commandList3GridView.getLayoutParams().height = 0;
        }

        // The guideline sits at the receipt width plus the left keyboard width when that is
        // visible. Example: 500 + 384 = 884 px.
        guidelineLeft.setGuidelineBegin(receiptWidthSetting.getInt() + (keyboardLeft.getVisibility() == View.VISIBLE ? keyboardLeft.getLayoutParams().width : 0));

        // List 3 keeps a minimum width of one button while it has items and 0 when empty.
        commandList3GridView.setMinimumWidth(commandList3GridView.getCount() > 0 ? buttonSizeSetting.getInt() : 0);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) commandList3GridView.getLayoutParams();
        layoutParams.matchConstraintMinWidth = commandList3GridView.getCount() > 0 ? buttonSizeSetting.getInt() : 0;
        commandList3GridView.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams keyboardRightParams = keyboardRight.getLayoutParams();
        int keyboardRightWidth;
        // The right panel's width is a percentage of the app width, or 0 when it is hidden.
        if (keyboardRight.getVisibility() == View.VISIBLE) {
            int width = appBounds.width();
            keyboardRightWidth = SettingKey.KEYBOARD_WIDTH_PERCENTAGE.getInt() * width / 100;
        } else {
            keyboardRightWidth = 0;
        }
        keyboardRightParams.width = keyboardRightWidth;
        keyboardRight.setLayoutParams(keyboardRightParams);

        // update main and copy receipt display
        receiptDisplay.refresh();
        Receipt copyReceipt = splitReceiptDisplay.getReceipt();
        // The split display is refreshed only when it holds a real receipt.
        if (copyReceipt != null && copyReceipt.receiptId != -1) {
            splitReceiptDisplay.refresh();
        }

        layoutUpdateInProgress = false;
    }

    /**
     * Updates the label of the split parties button.
     */
    public final void updateSplitButtonLabel() {
        // Skips when the label is empty, because setSplitModeVisible clears the texts on narrow
        // screens and this must not put text back.
        if (splitButtonPartBtn.getText() != null && splitButtonPartBtn.getText().length() > 0) {
            if (Utility.compareDoubles(totalSplitParties, -1.0) > 0 && Utility.compareDoubles(splitParties, -1.0) > 0) {
                // Example: 4 parties in total and splitParties 3 give 4 - (3 - 1) = 2, so $1
                // becomes 2 and $2 becomes 4.
                double parties = totalSplitParties - (splitParties - 1.0);
                String string = getString(R.string.lbl_receiptSplitPartiesActive);
                NumberFormat format = Utility.integerFormat;
                String label = string.replace("$1", format.format(parties)).replace("$2", format.format(totalSplitParties));
                splitButtonPartBtn.setText(label);
                return;
            }
            splitButtonPartBtn.setText(R.string.lbl_receiptSplitParties);
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Key-down events are checked in a fixed order: search, escape, delete, menu, assigned
        // command keys, then Enter.
        int keyCode = event.getKeyCode();

        // The search key toggles the search field, and escape hides and clears it.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_SEARCH) {
            setKeyboardMode(1);
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ESCAPE) {
            setKeyboardMode(3);
            return true;
        }
        // Delete with at most one character hides and clears the field, and the event is consumed
        // before the field sees it.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL && searchEdit.length() <= 1) {
            // search text becomes empty, hide the search field
            setKeyboardMode(3);
            return true;
        }
        // The menu key opens settings through the same path as the settings button.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
            onSettingsBtnClick(null);
            return true;
        }

        // commands with a hardware key assigned
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The first command whose assigned key matches and whose status is 0 runs. Matching
            // commands with any other status let the loop continue.
            for (Command2 command2 : Command2.values()) {
                if (command2.getKeyCode() == keyCode) {
                    ActionCommand command = command2.command;
                    command.init(this, commandListener);
                    command.setReceipt(receiptDisplay.getReceipt());
                    if (command.getStatus() == 0) {
                        command.execute();
                        return true;
                    }
                }
            }
        }

        // process the entered search text
        if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            // Enter on an empty field only hides it.
            if (searchEdit.getText().length() == 0) {
                setKeyboardMode(3);
                return true;
            }

            // A TorraTec driver gets the first chance to consume the text.
            if (torraTecInput != null && torraTecInput.handleKeyboardInput(searchEdit.getText().toString())) {
                setKeyboardMode(3);
                return true;
            }

            // The pending delayed search is cancelled and the grid is rebuilt now, so the adapter
            // count below reflects the current text.
            handler.removeCallbacks(searchRunnable);
            updateProductGroupView();

            // first, search for customers
            String customerText = productSearchState.customer;
            boolean rawTextConsumed;
            if (customerText != null && !customerText.isEmpty()) {
                rawTextConsumed = false;
            } else {
                customerText = productSearchState.remainder;
                rawTextConsumed = true;
            }
            boolean handled;
            boolean found;
            if (customerText != null && !customerText.isEmpty()) {
                Message2 result = findCustomerByText(customerText);
                // No customer: the remainder is released so the product and user steps may still
                // try it.
                if (result == null) {
                    handled = false;
                    rawTextConsumed = false;
                    found = false;
                } else {
                    // A customer error (not unique, or no permission) plays the error sound, shows
                    // the text, hides the field and consumes the key.
                    if (!result.isSuccess()) {
                        Sounds.soundPlayer.playError();
                        AppUtils.showToastShort(this, result.text);
                        setKeyboardMode(3);
                        return true;
                    }
                    Sounds.soundPlayer.playSuccess();
                    handled = true;
                    found = true;
                }
            } else {
                handled = false;
                found = false;
            }

            // then search for products
            String productText = productSearchState.product;
            // Product text is the parsed product part, or the remainder if the customer step did
            // not use it.
            if (!rawTextConsumed && (productText == null || productText.isEmpty())) {
                productText = productSearchState.remainder;
                rawTextConsumed = true;
            }
            ItemStatus activeStatus = ItemStatus.ACTIVE;
            if (productText != null && !productText.isEmpty()) {
                Adapter adapter = productsGrid.getAdapter();
                // Exactly one product: an active one is added with the parsed quantity (default
                // 1), price, discount and text, while an inactive one counts as found but
                // unhandled. Several products: found, unhandled, the field stays for a choice.
                // None: handled, and the remainder is released for the user step.
                if (adapter.getCount() == 1) {
                    Product product = (Product) adapter.getItem(0);
                    if (product.status != activeStatus) {
                        handled = false;
                    } else {
                        long productId = product.productId;
                        Double enteredQuantity = productSearchState.quantity;
                        double quantity = enteredQuantity == null ? 1.0 : enteredQuantity.doubleValue();
                        addPositionWithStockCheck(productId, quantity, productSearchState.price, productSearchState.discount, productSearchState.bookingText, false, false, productSearchState.hasQuantity, productSearchState.hasPrice);
                        handled = true;
                    }
                    found = true;
                } else if (adapter.getCount() > 1) {
                    found = true;
                    handled = false;
                } else if (adapter.getCount() == 0) {
                    handled = true;
                    rawTextConsumed = false;
                }
            }

            // then search for a user to switch to
            if (!rawTextConsumed) {
                String rawText = productSearchState.remainder;
                // User switching needs text, licensed feature 3 and security handling 2, and
                // matches active users through hasCashbox with the remainder.
                if (rawText != null && !rawText.isEmpty() && LicenseManager.hasLicensedFeature(3) && SettingKey.SECURITY_HANDLING.getInt() == 2) {
                    for (User user : (ArrayList<User>) User.listUsers(false)) {
                        if (user.status == activeStatus && user.hasCashbox(productSearchState.remainder)) {
                            Sounds.soundPlayer.playSuccess();
                            memorizeUserContext();
                            User currentUser = User.currentUser();
                            SettingKey quickSwitchSetting = SettingKey.QUICK_USER_SWITCH;
                            // QUICK_USER_SWITCH true passes false to both logoff and login. The
                            // context is memorized before and recalled after the switch.
                            currentUser.logoff(!quickSwitchSetting.getBoolean());
                            user.login(!quickSwitchSetting.getBoolean());
                            recallUserContext();
                            updateLayout();
                            AppUtils.showToastNoIcon(this, getString(R.string.lbl_login_success).replace("$1", user.getName()), 900);
                            handled = true;
                            found = true;
                        }
                    }
                }
            }

            // Nothing found: with auto-create on and product create permission, a quick-create
            // dialog prefilled with the entered text opens; otherwise only the not-found toast
            // appears. The input counts as handled either way.
            if (!found) {
                if (SettingKey.ENABLE_PRODUCT_AUTOCREATE.getBoolean() && User.currentUser().hasPermission(PermissionKey.PRODUCTS, PermissionAction.CREATE)) {
                    Sounds.soundPlayer.playError();
                    String barcode = searchEdit.getText().toString();
                    ProductCreateDialog createDialog = new ProductCreateDialog(this);
                    createDialog.resultCode = -1;
                    createDialog.product = null;
                    // Feature 1 is Window.FEATURE_NO_TITLE and must be requested before
                    // setContentView.
                    createDialog.requestWindowFeature(1);
                    createDialog.setContentView(R.layout.activity_product_quickcreate);
                    EditTextWithLabel productNumberInput = createDialog.nameInput = (EditTextWithLabel) createDialog.findViewById(R.id.productNumberInput);
                    EditTextWithLabel productTextShortInput = createDialog.descriptionInput = (EditTextWithLabel) createDialog.findViewById(R.id.productTextShortInput);
                    SelectionButtonWithLabel productGroupSpinner = (SelectionButtonWithLabel) createDialog.findViewById(R.id.productGroupEditSpinner);
                    createDialog.taxSelection = productGroupSpinner;
                    NumberPickerWithLabel salesPriceInput = (NumberPickerWithLabel) createDialog.findViewById(R.id.salesPriceInput);
                    createDialog.priceInput = salesPriceInput;
                    NumberPickerWithLabel taxPercentageInput = (NumberPickerWithLabel) createDialog.findViewById(R.id.taxPercentageInput);
                    createDialog.taxPercentPicker = taxPercentageInput;
                    NumberPickerWithLabel taxPercentage2Input = (NumberPickerWithLabel) createDialog.findViewById(R.id.taxPercentage2Input);
                    createDialog.taxPercentAltPicker = taxPercentage2Input;
                    View moreBtn = (TextView) createDialog.findViewById(R.id.moreBtn);
                    View createBtn = (ButtonWithScaledImage) createDialog.findViewById(R.id.createBtn);
                    View cancelBtn = (ButtonWithScaledImage) createDialog.findViewById(R.id.cancelBtn);
                    List productGroups = ProductGroup.getAll();
                    ProductGroup noProductGroup = ProductGroup.getById(-1L);
                    productGroupSpinner.setItems(EntityType.PRODUCTGROUP, productGroups, noProductGroup);
                    salesPriceInput.setNullValueAllowed(false);
                    // Price and both tax pickers start at 0.0, refuse null and allow 2 decimals.
                    salesPriceInput.setValue(0.0, false, true);
                    salesPriceInput.setSuffixText(SettingKey.CURRENCY.getString());
                    salesPriceInput.setNumberOfAllowedDecimalPlaces(2);
                    salesPriceInput.setOutputFormatter(Utility.priceFormat);
                    taxPercentageInput.setNullValueAllowed(false);
                    taxPercentageInput.setValue(0.0, false, true);
                    taxPercentageInput.setSuffixText("%");
                    taxPercentageInput.setNumberOfAllowedDecimalPlaces(2);
                    taxPercentage2Input.setNullValueAllowed(false);
                    taxPercentage2Input.setValue(0.0, false, true);
                    taxPercentage2Input.setSuffixText("%");
                    taxPercentage2Input.setNumberOfAllowedDecimalPlaces(2);
                    // Tax handling mode 0 hides both tax pickers. Alternative handling 0 shows
                    // only the first with the plain label. Otherwise both are labelled with the
                    // short label plus their alternative labels.
                    if (AppUtils.getTaxHandlingMode() != 0) {
                        if (AppUtils.getTaxAlternativeHandling() == 0) {
                            taxPercentage2Input.setVisibility(View.GONE);
                            taxPercentageInput.setLabel(DbUtility.getString(DbUtility.resources, R.string.lbl_taxPercentage));
                        } else {
                            StringBuilder builder = new StringBuilder();
                            k9.b_2.s(DbUtility.resources, R.string.lbl_taxPercentageShort, builder, " ");
                            taxPercentageInput.setLabel(builder.append(SettingKey.TAX_ALTERNATIVE_LABEL1.getString()).toString());
                            StringBuilder builder2 = new StringBuilder();
                            k9.b_2.s(DbUtility.resources, R.string.lbl_taxPercentageShort, builder2, " ");
                            taxPercentage2Input.setLabel(builder2.append(SettingKey.TAX_ALTERNATIVE_LABEL2.getString()).toString());
                        }
                    } else {
                        taxPercentageInput.setVisibility(View.GONE);
                        taxPercentage2Input.setVisibility(View.GONE);
                    }
                    moreBtn.setOnClickListener(new NewProductClickListener(createDialog, this, 0));
                    createBtn.setOnClickListener(new NewProductClickListener(createDialog, this, 1));
                    cancelBtn.setOnClickListener(new ViewClickHandler(12, createDialog));
                    productGroupSpinner.setOnSelectionChangedListener(new ActionDispatcher(1, createDialog));
                    productNumberInput.setText(barcode);
                    productTextShortInput.setText(barcode);
                    // The preselected group is the selected product group, or the first group when
                    // none is selected (id -1).
                    ProductGroup selectedGroup = selectedProductGroup;
                    long selectedGroupId;
                    if (selectedGroup != null) {
                        selectedGroupId = selectedGroup.groupId;
                    } else {
                        selectedGroupId = -1L;
                    }
                    if (selectedGroupId == -1L) {
                        List allGroups = ProductGroup.getAll();
                        if (allGroups.size() > 0) {
                            productGroupSpinner.setSelectedItem((SelectableItem) allGroups.get(0));
                        }
                    } else {
                        productGroupSpinner.setSelectedItem(ProductGroup.getById(selectedGroupId));
                    }
                    createDialog.updateTaxPickers();
                    createDialog.show();
                    // The dismiss listener is attached after show, with code 7.
                    createDialog.setOnDismissListener(new DialogDismissListener(this, createDialog, 7));
                    AppUtils.showToastWithDuration(this, R.string.lbl_notFound, 900);
                } else {
                    Sounds.soundPlayer.playError();
                    AppUtils.showToastWithDuration(this, R.string.lbl_notFound, 900);
                }
                handled = true;
            }

            // A handled search hides and clears the field. An unhandled one keeps the text
            // visible, and the key is still consumed below.
            if (handled) {
                setKeyboardMode(3);
                return true;
            }
        } else if (!searchEdit.dispatchKeyEvent(event)) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the inherited resultHandled flag is set, request codes are not evaluated here.
        if (resultHandled) {
            return;
        }

        switch (requestCode) {
            // settings activity
            case 1:
                // Result 900 from settings resets the displayed group to -1 and clears the
                // receipt.
                if (resultCode == 900) {
                    currentProductGroup = ProductGroup.getById(-1L);
                    receiptDisplay.setReceipt(null, true, true);
                }
                break;

            // settings password
            case 3:
                // -1 is Activity.RESULT_OK; an accepted password opens settings under request 1,
                // so its result comes back here.
                if (resultCode == -1) {
                    startActivityForResult(new Intent(this, SettingsActivity.class), 1);
                    overridePendingTransition(R.anim.menudialog_slide_left_to_right, R.anim.dummy_animation);
                }
                break;

            // statistics password
            case 4:
                if (resultCode == -1) {
                    startActivity(new Intent(this, StatisticsActivity.class));
                    overridePendingTransition(R.anim.menudialog_slide_left_to_right, R.anim.dummy_animation);
                }
                break;
        }
    }

    public void onBarcodeScanBtnClick(View v) {
        // The scan result is delivered to scanListener; without a configured driver the button
        // does nothing.
        if (scanTrigger != null) {
            scanTrigger.triggerScan(this, scanListener);
        }
    }

    public void onCashboxNameBoxClick(View v) {
        // Tapping the cashbox name behaves like tapping the user box.
        onUserBoxClick(v);
    }

    public void onCommandListMoreBackgroundClick(View v) {
        hideCommandListMore();
    }

    public void onCommandListMoreCloseBtnClick(View v) {
        hideCommandListMore();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.warnTagged("Speedy", "MainActivity created. AppUUID: " + SettingKey.APP_UUID.getString());
        // When finishing, nothing below runs and all view fields stay null.
        if (isFinishing()) return;
        setContentView(R.layout.activity_main);

        // Every parse result starts null or false with fresh buffers; custom patterns are built
        // now, and a listener bound to this state is registered on the patterns setting.
        InputProcessing productSearchState = new InputProcessing();
        productSearchState.customer = null;
        productSearchState.quantity = null;
        productSearchState.price = null;
        productSearchState.discount = null;
        productSearchState.bookingText = null;
        productSearchState.product = null;
        productSearchState.remainder = null;
        productSearchState.error = null;
        productSearchState.hasQuantity = false;
        productSearchState.hasPrice = false;
        productSearchState.customPatterns = new ArrayList<>();
        productSearchState.customerBuffer = new StringBuilder();
        productSearchState.quantityBuffer = new StringBuilder();
        productSearchState.priceBuffer = new StringBuilder();
        productSearchState.discountBuffer = new StringBuilder();
        productSearchState.bookingBuffer = new StringBuilder();
        productSearchState.productBuffer = new StringBuilder();
        productSearchState.literalBuffer = new StringBuilder();
        productSearchState.initCustomPatterns();
        SettingKey.INPUT_PROCESSING_PATTERNS.addListener(new ActionRunnable(0, productSearchState));
        this.productSearchState = productSearchState;
        // Both groups start at -1 before any saved state is applied.
        currentProductGroup = ProductGroup.getById(-1L);
        selectedProductGroup = ProductGroup.getById(-1L);

        appIconImageView = (ImageView) findViewById(R.id.appIconImageView);
        appTitleTextView = (TextView) findViewById(R.id.appTitleTextView);
        backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
        userColorView = findViewById(R.id.userColorView);
        bannerViewHorizontal = (ImageView) findViewById(R.id.bannerViewContainerHorizontal);
        bannerViewVertical = (ImageView) findViewById(R.id.bannerViewContainerVertical);
        barcodeScanBtn = findViewById(R.id.barcodeScanBtn);
        keyboardBtn = findViewById(R.id.keyboardBtn);
        settingsBtn = findViewById(R.id.settingsBtn);
        statisticsBtn = findViewById(R.id.statisticsBtn);
        welcomeText = findViewById(R.id.welcomeText);
        guidelineLeft = (Guideline) findViewById(R.id.guidelineLeft);
        notificationPreviewView = (NotificationPreviewView) findViewById(R.id.notificationPreviewView);
        receiptDisplay = (ReceiptDisplay) findViewById(R.id.receiptBox);
        splitReceiptDisplay = (ReceiptDisplay) findViewById(R.id.receiptSplitBox);
        // The alias fields point at the same two display objects.
        receiptView = receiptDisplay;
        receiptSplitView = splitReceiptView = splitReceiptDisplay;
        receiptSplitContainer = findViewById(R.id.receiptSplitContainer);
        splitBtnBox = findViewById(R.id.splitBtnBox);
        splitButtonBackBtn = (ButtonWithScaledImage) findViewById(R.id.splitBackBtn);
        splitButtonCloseBtn = (ButtonWithScaledImage) findViewById(R.id.splitCloseBtn);
        splitButtonPartBtn = (ButtonWithScaledImage) findViewById(R.id.splitPartBtn);
        splitAmountButton = (ButtonWithScaledImage) findViewById(R.id.splitAmountBtn);
        splitButtonInfoBtn = (ButtonWithScaledImage) findViewById(R.id.splitInfoBtn);
        receiptSelectionOpenBtn = (ButtonWithScaledImage) findViewById(R.id.receiptSelectionOpenBtn);
        receiptSelectionBtn = (ButtonWithScaledImage) findViewById(R.id.receiptSelectionBtn);
        productGroupText = (TextView) findViewById(R.id.productGroupText);
        productGroupsGrid = (GridView) findViewById(R.id.productGroupsGridView);
        productsGrid = (GridView) findViewById(R.id.productsGridView);
        searchEdit = (EditText) findViewById(R.id.searchEditText);
        keyboardBottomRight = (FrameLayout) findViewById(R.id.cashboxKeyboardBottomRight);
        keyboardBottomLeft = (FrameLayout) findViewById(R.id.cashboxKeyboardBottomLeft);
        keyboardRight = (FrameLayout) findViewById(R.id.cashboxKeyboardRight);
        keyboardLeft = (FrameLayout) findViewById(R.id.cashboxKeyboardLeft);
        headerBox = findViewById(R.id.headerBox);
        cashboxNameTextView = (TextView) findViewById(R.id.cashboxNameTextView);
        userListView = (ListViewHorizontal) findViewById(R.id.userListView);
        networkTrafficImage = (ImageView) findViewById(R.id.networkTrafficImage);
        clockDateTimeView = (TextView) findViewById(R.id.clockDateTimeView);
        commandList1GridView = (GridView) findViewById(R.id.commandList1GridView);
        commandList2GridView = (GridView) findViewById(R.id.commandList2GridView);
        commandList3GridView = (GridView) findViewById(R.id.commandList3GridView);
        commandListMoreBox = findViewById(R.id.commandListMoreBox);
        commandListMoreBackground = findViewById(R.id.commandListMoreBackground);
        commandListMoreGrid = (GridView) findViewById(R.id.commandListMoreGridView);
        LayoutSettingsDialog layoutSettingsDialog = new LayoutSettingsDialog(this);
        layoutSettingsDialog.currentMode = 1;
        this.layoutSettingsDialog = layoutSettingsDialog;
        notificationCenter = new NotificationCenterFragment(this);
        networkPrepareIcon = UIUtility.getDrawable(this, R.drawable.networktraffic_prepare);
        networkUpIcon = UIUtility.getDrawable(this, R.drawable.networktraffic_up);
        networkDownIcon = UIUtility.getDrawable(this, R.drawable.networktraffic_down);
        networkInactiveIcon = UIUtility.getDrawable(this, R.drawable.networktraffic_inactive);
        networkErrorIcon = UIUtility.getDrawable(this, R.drawable.networktraffic_error);

        // window insets
        v0.c0_2.h(findViewById(R.id.mainContainer), new DisplayDispatcher(17));
        v0.c0_2.h(headerBox, new DisplayDispatcher(16));
        v0.c0_2.h(userColorView, new SettingsDispatcher(17));
        v0.c0_2.h(commandListMoreBox, new ClockDispatcher(17));

        appIconImageView.setImageResource(BrandConfig.APP_ICON_LARGE);
        appTitleTextView.setText(LicenseManager.getEditionName());
        // Pixel constants derived from dp values; the static ones are overwritten on every
        // onCreate.
        receiptWidthMaxPx = UIUtility.dpToPx(this, 200);
        productButtonWidthMaxPx = UIUtility.dpToPx(this, 80);
        keyboardMarginPx = UIUtility.dpToPx(this, 2);
        keyboardMarginPx2 = UIUtility.dpToPx(this, 2);
        splitMarginPx = UIUtility.dpToPx(this, 2);
        splitButtonsWidthPx = UIUtility.dpToPx(this, 52);
        // Each display gets a LegacyClipData with itself first and the other display second.
        receiptDisplay.setOnReceiptActionListener(new LegacyClipData(this, receiptDisplay, splitReceiptDisplay));
        splitReceiptDisplay.setOnReceiptActionListener(new LegacyClipData(this, splitReceiptDisplay, receiptDisplay));

        // restore saved state
        if (savedInstanceState != null) {
            // Counters and the layout dialog state are restored first, then both group ids; the
            // keys match onSaveInstanceState.
            totalSplitParties = savedInstanceState.getDouble("totalSplitParties", -1.0);
            splitParties = savedInstanceState.getDouble("splitParties", -1.0);
            if (savedInstanceState.getBoolean("editMode", false)) {
                this.layoutSettingsDialog.show();
            } else {
                this.layoutSettingsDialog.dismiss();
            }
            currentProductGroup = ProductGroup.getById(savedInstanceState.getLong("currDisplayedProductGroupID"));
            selectedProductGroup = ProductGroup.getById(savedInstanceState.getLong("currSelectedProductGroupID"));

            receiptDisplay.setReceipt(Receipt.getById(savedInstanceState.getLong("receiptID", -1L)), true, true);
            // Only a saved split receipt id other than -1 restores the split display; the posted
            // task runs later on the UI thread, after onCreate returns.
            if (savedInstanceState.getLong("receiptIDSplit", -1L) != -1L) {
                splitReceiptDisplay.setReceipt(Receipt.getById(savedInstanceState.getLong("receiptIDSplit", -1L)), true, true);
                receiptSplitContainer.post(new MainActivityTask(this, 0));
            }
        }
        // Each display gets a PaymentRecoveryTask, with 0 for the main display and 1 for the split
        // one.
        receiptDisplay.setOnReceiptChangedEventHandler(new PaymentRecoveryTask(this, 0));
        splitReceiptDisplay.setOnReceiptChangedEventHandler(new PaymentRecoveryTask(this, 1));
        splitButtonBackBtn.setOnClickListener(new MainMenuClickListener(this, 1));
        splitButtonCloseBtn.setOnClickListener(new MainMenuClickListener(this, 2));
        splitButtonPartBtn.setOnClickListener(new MainMenuClickListener(this, 3));
        splitAmountButton.setOnClickListener(new MainMenuClickListener(this, 4));
        splitButtonInfoBtn.setOnClickListener(new MainMenuClickListener(this, 5));

        AppLogger.warn("MainActivity.onCreate: register on BasicSettings.onValueChanged");
        // The settings listener is registered on 31 keys; onDestroy removes it from the same 31,
        // and both lists must stay in step.
        SettingKey.COMMAND_CONFIG.addListener(settingsListener);
        SettingKey.COMMAND_LIST1.addListener(settingsListener);
        SettingKey.COMMAND_LIST2.addListener(settingsListener);
        SettingKey.COMMAND_LIST3.addListener(settingsListener);
        SettingKey.COMMAND_BTN_HEIGHT.addListener(settingsListener);
        SettingKey.COMMAND_LIST1_HIDE_INACTIVE.addListener(settingsListener);
        SettingKey.COMMAND_LIST2_HIDE_INACTIVE.addListener(settingsListener);
        SettingKey.COMMAND_LIST3_HIDE_INACTIVE.addListener(settingsListener);
        SettingKey.SHOW_BY_PRODUCT_GROUPS.addListener(settingsListener);
        SettingKey.SHOW_PRODUCT_IMAGE.addListener(settingsListener);
        SettingKey.SHOW_PRODUCT_PRICE_LEVEL.addListener(settingsListener);
        SettingKey.SHOW_PRODUCT_NUMBER.addListener(settingsListener);
        SettingKey.SHOW_PRODUCT_TEXT.addListener(settingsListener);
        SettingKey.SHOW_PRODUCT_BALANCE.addListener(settingsListener);
        SettingKey.SHOW_POSITION_QUANTITY_BUTTONS.addListener(settingsListener);
        SettingKey.PRODUCT_BUTTON_TRANSPARENCY.addListener(settingsListener);
        SettingKey.PRODUCT_BUTTON_TEXT_SIZE.addListener(settingsListener);
        SettingKey.PRODUCT_BUTTON_STYLE.addListener(settingsListener);
        SettingKey.PRODUCT_BUTTON_HEIGHT.addListener(settingsListener);
        SettingKey.PRODUCT_BUTTON_SIZE.addListener(settingsListener);
        SettingKey.SHOW_CUSTOMER_IMAGE.addListener(settingsListener);
        SettingKey.BACKGROUND.addListener(settingsListener);
        SettingKey.RECEIPT_FONT_SIZE.addListener(settingsListener);
        SettingKey.RECEIPT_WIDTH.addListener(settingsListener);
        SettingKey.KEYBOARD_TYPE.addListener(settingsListener);
        SettingKey.KEYBOARD_LAYOUT.addListener(settingsListener);
        SettingKey.KEYBOARD_POSITION.addListener(settingsListener);
        SettingKey.KEYBOARD_CONFIG.addListener(settingsListener);
        SettingKey.KEYBOARD_FONT_SIZE.addListener(settingsListener);
        SettingKey.KEYBOARD_HEIGHT_PERCENTAGE.addListener(settingsListener);
        SettingKey.KEYBOARD_WIDTH_PERCENTAGE.addListener(settingsListener);

        productGroupsGrid.setOnItemClickListener(new MainItemClickListener(this, 0));
        productsGrid.setOnItemClickListener(new MainItemClickListener(this, 1));
        productsGrid.setOnItemLongClickListener(new MainItemLongClickListener(this, 0));
        userListView.setOnItemClickListener(new MainItemClickListener(this, 2));
        userListView.setOnItemLongClickListener(new MainItemLongClickListener(this, 1));

        // The watcher is attached before the text is set, so the empty text below already passes
        // through it; the keyboard exists by then.
        searchEdit.addTextChangedListener(new ActivityTextWatcher(11, this));
        (cashboxKeyboard = new CashboxKeyboard(this)).setEventListener(keyboardListener);
        searchEdit.setText("");

        BackPressCallback backPressCallback = new BackPressCallback(15, this);
        h().a(backPressCallback);
        // The launch intent is handled here; onNewIntent handles later ones the same way.
        handleIntent(getIntent());
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The scale display is switched off before the listeners are removed.
        ScaleServiceHolder.INSTANCE.disableScale(this, false);

        // Mirrors the registrations in onCreate key for key.
        SettingKey.COMMAND_CONFIG.removeListener(settingsListener);
        SettingKey.COMMAND_LIST1.removeListener(settingsListener);
        SettingKey.COMMAND_LIST2.removeListener(settingsListener);
        SettingKey.COMMAND_LIST3.removeListener(settingsListener);
        SettingKey.COMMAND_BTN_HEIGHT.removeListener(settingsListener);
        SettingKey.COMMAND_LIST1_HIDE_INACTIVE.removeListener(settingsListener);
        SettingKey.COMMAND_LIST2_HIDE_INACTIVE.removeListener(settingsListener);
        SettingKey.COMMAND_LIST3_HIDE_INACTIVE.removeListener(settingsListener);
        SettingKey.SHOW_BY_PRODUCT_GROUPS.removeListener(settingsListener);
        SettingKey.SHOW_PRODUCT_IMAGE.removeListener(settingsListener);
        SettingKey.SHOW_PRODUCT_PRICE_LEVEL.removeListener(settingsListener);
        SettingKey.SHOW_PRODUCT_NUMBER.removeListener(settingsListener);
        SettingKey.SHOW_PRODUCT_TEXT.removeListener(settingsListener);
        SettingKey.SHOW_PRODUCT_BALANCE.removeListener(settingsListener);
        SettingKey.SHOW_POSITION_QUANTITY_BUTTONS.removeListener(settingsListener);
        SettingKey.PRODUCT_BUTTON_TRANSPARENCY.removeListener(settingsListener);
        SettingKey.PRODUCT_BUTTON_TEXT_SIZE.removeListener(settingsListener);
        SettingKey.PRODUCT_BUTTON_STYLE.removeListener(settingsListener);
        SettingKey.PRODUCT_BUTTON_HEIGHT.removeListener(settingsListener);
        SettingKey.PRODUCT_BUTTON_SIZE.removeListener(settingsListener);
        SettingKey.SHOW_CUSTOMER_IMAGE.removeListener(settingsListener);
        SettingKey.BACKGROUND.removeListener(settingsListener);
        SettingKey.RECEIPT_FONT_SIZE.removeListener(settingsListener);
        SettingKey.RECEIPT_WIDTH.removeListener(settingsListener);
        SettingKey.KEYBOARD_TYPE.removeListener(settingsListener);
        SettingKey.KEYBOARD_LAYOUT.removeListener(settingsListener);
        SettingKey.KEYBOARD_POSITION.removeListener(settingsListener);
        SettingKey.KEYBOARD_CONFIG.removeListener(settingsListener);
        SettingKey.KEYBOARD_FONT_SIZE.removeListener(settingsListener);
        SettingKey.KEYBOARD_HEIGHT_PERCENTAGE.removeListener(settingsListener);
        SettingKey.KEYBOARD_WIDTH_PERCENTAGE.removeListener(settingsListener);

        // Command2 constants are enum members that outlive this activity, so the listener is
        // removed from every one of them.
        for (Command2 command2 : Command2.values()) {
            command2.command.removeListener(commandListener);
        }
    }

    public void onKeyboardBtnClick(View v) {
        setKeyboardMode(1);
    }

    public void onNetworkTrafficImageClick(View v) {
        startActivity(new Intent(this, ServiceSyncStatusActivity.class));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later intents get the same treatment as the launch intent.
        handleIntent(intent);
    }

    public void onOpenReceiptSelectionBtnClick(View v) {
        // The open-receipt selection runs only while its command reports status 0.
        ActionCommand command = Command2.RECEIPT_SELECT_OPEN.command;
        command.init(this, commandListener);
        command.setReceipt(receiptDisplay.getReceipt());
        if (command.getStatus() == 0) {
            command.execute();
        }
    }

    @Override
    public final void onPause() {
        // The rotation sensor, licence listener and sync listener are released before
        // super.onPause.
        unregisterRotationSensor();
        AppLogger.warn("MainActivity.onPause");
        LicenseManager.removeStatusListener(licenseStatusListener);
        ServiceSyncManager.removeListener(this, syncListener);
        super.onPause();

        // The sound listener, drivers and caches are released after super.onPause; null drivers
        // are skipped.
        notificationPreviewView.setNotificationSoundListener(null);
        if (nfcSensorDriver != null) {
            nfcSensorDriver.stopListening(this, nfcListener);
        }
        if (torraTecInput != null) {
            torraTecInput.stopListening();
        }
        DBManager.cleanupCaches();
    }

    public void onReceiptSelectionBtnClick(View v) {
        // The receipt selection runs only while its command reports status 0.
        ActionCommand command = Command2.RECEIPT_SELECT.command;
        command.init(this, commandListener);
        command.setReceipt(receiptDisplay.getReceipt());
        if (command.getStatus() == 0) {
            command.execute();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppLogger.warn("MainActivity.onResume");
        // The licence listener is added on every resume and removed in onPause; an online licence
        // check follows.
        LicenseManager.addStatusListener(licenseStatusListener);
        LicenseManager.checkLicenseOnline(LicenseManager.getLicenseKey(), 4, "", false, false);

        // A redirect to the lockscreen returns before sync, drivers and layout are set up.
        if (SettingKey.SECURITY_HANDLING.getInt() == 2 && !User.isLoggedIn() && LicenseManager.hasLicensedFeature(3) && User.hasAdmin() && LicenseManager.getLicensedCount() != 0) {
            AppLogger.warn("MainActivity.handleIntent: Switch to LockscreenActivity.");
            startActivity(new Intent(this, LockscreenActivity.class));
            return;
        }

        // A failed time check stops sync; otherwise sync starts and its listener is added.
        if (!checkTseState()) {
            ServiceSyncManager.stopSync();
        } else {
            ServiceSyncManager.startSync(false);
            ServiceSyncManager.addListener(this, syncListener);
            if (ServiceSyncManager.hasPendingWork()) {
                // With pending work, a tablet gets a fixed 28 dp, non-clickable image and other
                // devices a wrap-content, clickable image with a 5 dp right margin.
                LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) networkTrafficImage.getLayoutParams();
                if (isTablet()) {
                    imageLayoutParams.width = UIUtility.dpToPx(this, 28);
                    imageLayoutParams.rightMargin = UIUtility.dpToPx(this, 0);
                    networkTrafficImage.setClickable(false);
                } else {
                    imageLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    imageLayoutParams.rightMargin = UIUtility.dpToPx(this, 5);
                    networkTrafficImage.setClickable(true);
                }
                networkTrafficImage.setLayoutParams(imageLayoutParams);
            }
        }

        CashboxUtils.validateTrade();

        // init drivers
        scanTrigger = CommonUtils.getBarcodeScannerDriver();
        // Drivers are created on each resume from the current settings and stopped again in
        // onPause.
        NfcSensorDriver nfcDriver = AppUtils.getNfcSensorDriver(SettingKey.NFCSENSOR_DRIVER_TYPE.getString(), SettingKey.NFCSENSOR_DRIVER_ADDRESS.getString());
        nfcSensorDriver = nfcDriver;
        if (nfcDriver != null) {
            nfcDriver.startListening(this, nfcListener);
        }
        TorratecInput keyInput = DBManager.getTorraTecDriver();
        torraTecInput = keyInput;
        if (keyInput != null) {
            keyInput.startListening(this, torraTecListener);
        }
        // The rotation sensor is enabled for invoice auto-display; onPause unregisters it.
        if (SettingKey.ENABLE_INVOICE_AUTO_DISPLAY.getBoolean()) {
            enableScreenRotationSensor(true);
        }

        // The layout is refreshed before pending positions are flushed, so they are added to the
        // receipt the display currently shows.
        refreshMainLayout();
        flushPendingPositions();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate.
        outState.putLong("currDisplayedProductGroupID", currentProductGroup.groupId);
        outState.putLong("currSelectedProductGroupID", selectedProductGroup.groupId);
        outState.putLong("receiptID", receiptDisplay.getReceipt().receiptId);
        outState.putLong("receiptIDSplit", splitReceiptDisplay.getReceipt().receiptId);
        outState.putBoolean("editMode", layoutSettingsDialog.isShowing());
        outState.putDouble("totalSplitParties", totalSplitParties);
        outState.putDouble("splitParties", splitParties);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the settings activity, asking for the settings password if one is set.
     */
    public void onSettingsBtnClick(View v) {
        // A settings password is asked for only with a non-zero licensed count, security handling
        // 1 and a non-empty stored password. Its result returns as request 3.
        if (LicenseManager.getLicensedCount() != 0 && SettingKey.SECURITY_HANDLING.getInt() == 1) {
            SettingKey passwordSetting = SettingKey.SETTINGS_PASSWORD;
            if (passwordSetting.getString().length() > 0 && CashboxUtils.getDecodedLength(passwordSetting.getString()) > 0) {
                Intent passwordIntent = new Intent(this, PasswordActivity.class);
                passwordIntent.putExtra("message", R.string.txt_passwordSettings);
                passwordIntent.putExtra("pwcompare", passwordSetting.getString());
                passwordIntent.putExtra("pwhint", R.string.txt_passwordForgotten_Settings);
                passwordIntent.putExtra("allowExit", true);
                passwordIntent.putExtra("pwEncode", true);
                startActivityForResult(passwordIntent, 3);
                return;
            }
        }
        startActivityForResult(new Intent(this, SettingsActivity.class), 1);
        // Without a password, settings open directly under request 1.
        overridePendingTransition(R.anim.menudialog_slide_left_to_right, R.anim.dummy_animation);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // ACTION_TIME_TICK arrives once a minute while registered; the clock is drawn at once so
        // it does not wait for the first tick.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(timeTickReceiver, intentFilter);
        updateClock();

        // The name is cleared here and set again by the next updateLayout.
        cashboxNameTextView.setText("");

        Receipt currReceipt = receiptDisplay.getReceipt();
        // The lock state of a real displayed receipt is updated on every start.
        if (currReceipt.receiptId != -1) {
            currReceipt.updateLockState(false);
        }

        // The scale display is enabled only when a scale is configured and display mode 1 is
        // selected; otherwise it is disabled.
        if (ScaleDriverProxy.isConfigured() && SettingKey.SCALE_DISPLAY_MODE.getInt() == 1) {
            ScaleServiceHolder.INSTANCE.enableScale(this, SettingKey.CURRENCY.getString());
            return;
        }
        ScaleServiceHolder.INSTANCE.disableScale(this, false);
    }

    /**
     * Opens the statistics activity, asking for the statistics password if one is set.
     */
    public void onStatisticsBtnClick(View v) {
        // A statistics password is asked for only with a non-zero licensed count, security
        // handling 1 and a non-empty stored password. Its result returns as request 4.
        if (LicenseManager.getLicensedCount() != 0 && SettingKey.SECURITY_HANDLING.getInt() == 1) {
            SettingKey passwordSetting = SettingKey.STATISTICS_PASSWORD;
            if (passwordSetting.getString().length() > 0) {
                Intent passwordIntent = new Intent(this, PasswordActivity.class);
                passwordIntent.putExtra("message", R.string.txt_passwordStatistics);
                passwordIntent.putExtra("pwcompare", passwordSetting.getString());
                passwordIntent.putExtra("pwhint", R.string.txt_passwordForgotten_Others);
                passwordIntent.putExtra("allowExit", true);
                passwordIntent.putExtra("pwEncode", true);
                startActivityForResult(passwordIntent, 4);
                return;
            }
        }
        startActivity(new Intent(this, StatisticsActivity.class));
        overridePendingTransition(R.anim.menudialog_slide_left_to_right, R.anim.dummy_animation);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Unregisters the receiver registered in onStart.
        unregisterReceiver(timeTickReceiver);
    }

    /**
     * Opens the lockscreen, if security handling is active.
     */
    public void onUserBoxClick(View v) {
        // With security handling 0 a tap on the user box does nothing.
        if (SettingKey.SECURITY_HANDLING.getInt() != 0) {
            ActionCommand lockCommand = Command2.LOCKSCREEN.command;
            lockCommand.init(this, commandListener);
            lockCommand.setReceipt(receiptDisplay.getReceipt());
            if (lockCommand.getStatus() == 0) {
                lockCommand.execute();
            }
        }
    }

    @Override
    public final boolean isEdgeToEdgeAllowed() {
        // Returns false for every configuration of this screen.
        return false;
    }
}
