/*
 * Turns one receipt into list rows for a ListView. Row 0 is a header with the receipt's type,
 * number, cashbox, date, confirmation, external order details, status marks, customer box and
 * attachments symbol. Each later row n shows positions.get(n - 1): quantity, text, prices,
 * deposit, balance name, cancellation and action buttons. reload() fetches the positions (filtered
 * by the current user's VIEW_ALL_POSITIONS permission), sorts them, reads the tax handling mode
 * and scans the printers. The constructor and every notifyDataSetChanged run reload(), and getView
 * reads the public flags editable, reversed and selectedId on each bind, so callers change those
 * flags and then notify.
 */
package app.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.async.ReceiptStatus;
import app.pelsavio.DisplayTask;
import app.externalorder.ExternalOrderData;
import app.files2.ImageHelper;
import app.files2.Utility;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.SortComparator;
import app.group.User;
import app.cashbox.data.Printer2;
import app.customer.Customer;
import app.helper.DbUtility;
import app.lock.LockManager;
import app.log.AppLogger;
import app.model.tse.UIUtility;
import app.product.Product;
import app.product.ProductType;
import app.receipt.Balance;
import app.receipt.BalancePosition;
import app.receipt.Receipt;
import app.receipt.ReceiptConfirmation;
import app.receipt.ReceiptPosition;
import app.settings3.BrandConfig;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayListAdapter;
import com.brideto.cashbox.view.general.attachment.AttachmentsSymbolView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import text.util.StringUtils;
import time.Clock;
import time.DateTime;
import time.DateTimeValue;

/**
 * Views are recycled by the list, so getView sets every visibility, text, colour and listener
 * explicitly on each bind rather than relying on the inflated defaults.
 */
public final class ReceiptListAdapter extends BaseAdapter {
    public ActionTarget listener;
    
    /**
     * Adapter-wide edit switch. The header's move buttons need both this flag and the receipt's
     * own isEditable(true); the position move buttons need this flag and the position's
     * isEditable().
     */
    public boolean editable;
    /**
     * Chooses the side of the move buttons: when true the right-hand button is shown, otherwise
     * the left-hand one, in both the header and the position rows.
     */
    public boolean reversed;
    public boolean selectable;

    /**
     * Replaced as a whole on each reload(); list index i is drawn in row i + 1 because row 0 is
     * the header.
     */
    public ArrayList<ReceiptPosition> positions;
    /**
     * A value of -1 makes getCount return 0, so not even the header row is drawn.
     */
    public final long receiptId;

    /**
     * Recomputed by reload(): true when at least one active printer has voucherPrintEnabled or
     * voucherCopyPrintEnabled set. getView uses it to decide whether to split a position's
     * quantity into printed and pending parts.
     */
    public boolean hasSpecialRates = false;
    /**
     * Tax handling mode read in reload(); the value 2 makes position rows show net totals, and any
     * other value shows gross totals.
     */
    public int priceType = 0;
    /**
     * The position row whose receiptPosId equals this value is drawn activated; compared on every
     * bind of a position row.
     */
    public long selectedId = -1;

    /**
     * Orders the positions in reload(); that order is the row order and the index basis for
     * getItem and getItemId.
     */
    public final SortComparator positionComparator = new SortComparator(7);

    // Touch Helpers
    public float touchDownX = -1, touchDownY = -1;

    public Vibrator vibrator = null;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds the adapter; construct the adapter on a thread that has one.
     */
    public final Handler handler = new Handler();
    public DisplayTask touchHelper = null;
    public long lastTapTime = 0;

    // Constructor
    public ReceiptListAdapter(long receiptId) {
        // Must be assigned before reload(), which reads it to fetch the positions.
        this.receiptId = receiptId;

        // load data
        reload();
    }

    /**
     * Refreshes positions, priceType and hasSpecialRates from stored data. notifyDataSetChanged
     * calls it, so every refresh of the list refetches; avoid calling notifyDataSetChanged in
     * tight loops.
     */
    public void reload() {
        // load positions
        if (User.currentUser().hasPermission(PermissionKey.VIEW_ALL_POSITIONS, PermissionAction.ALLOWED)) {
            // Users with VIEW_ALL_POSITIONS set to ALLOWED get the list fetched with false as the
            // second argument; everyone else gets it with true.
            positions = ReceiptPosition.listForReceipt(receiptId, false);
        } else {
            positions = ReceiptPosition.listForReceipt(receiptId, true);
        }
        // Sorted in place right after fetching so row order never depends on storage order.
        positions.sort(positionComparator);
        priceType = AppUtils.getTaxHandlingMode();

        // check whether any printer prints vouchers
        List<Printer2> printers = Printer2.listActivePrinters();
        // Reset before scanning so that a printer change that turns off voucher printing clears
        // the flag on the next reload.
        hasSpecialRates = false;
        // Stops at the first matching printer; with no active printers the flag stays false.
        for (Printer2 p : printers) {
            if (p.voucherPrintEnabled || p.voucherCopyPrintEnabled) {
                hasSpecialRates = true;
                break;
            }
        }
    }

    // ListAdapter methods
    @Override
    public int getCount() {
        // One header row plus one row per position: 3 positions give 4 rows. The header counts
        // even when there are no positions.
        if (receiptId != -1) {
            return positions.size() + 1; // with the first list Item for customer
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Subtracts one for the header: row 1 maps to positions.get(0), row 4 to positions.get(3).
        return positions.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The header row, a null list and an empty list all report -1 instead of a position id.
        if (positions == null || positions.isEmpty() || position == 0) {
            return -1;
        }
        // Row 3 reads positions.get(2) and returns its receiptPosId, so ids follow the sorted
        // order.
        ReceiptPosition posData = (ReceiptPosition) positions.get(position - 1);
        return posData.receiptPosId;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep the recycler from handing a header layout to a position row or the
        // other way round; the values 0 and 1 must stay below getViewTypeCount.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns (0 and 1).
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // The header is not a selectable list item, so the list dispatches no item click for it;
        // the header's clicks come from the listeners set in getView.
        if (position == 0) {
            return false;
        }
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // reload() runs before the superclass notifies observers, so views they rebuild already
        // see the new positions; reversing the order would draw stale data once.
        reload();
        super.notifyDataSetChanged();
    }

    // true if the text contains no non-whitespace character
    private static boolean isBlank(String text) {
        int length = text.length();
        for (int i = 0; i < length; ) {
            int codePoint = text.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
            // Advances by one or two chars, depending on whether the code point needed a surrogate
            // pair.
            i += Character.charCount(codePoint);
        }
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Read on every bind so a settings change applies on the next refresh. All sizes below are
        // offsets from it: with 16 the receipt number gets 19 and the info block 12.
        int fontSize = SettingKey.RECEIPT_FONT_SIZE.getInt();

        if (position == 0) {
            // headline
            if (view == null) {
                // The logo only depends on brand settings, not on the receipt, so it is set once
                // when the header is inflated, not on rebinds.
                view = text.util.StringUtils.inflate(parent,
                        R.layout.fragment_receipt_head, parent, false);
                // set Icon of logo
                ImageView brandView = (ImageView) view.findViewById(R.id.appIconImageView);
                // A resource id of 0 is not a valid Android resource, so the icon is set only when
                // SHOW_LOGO is on and an id is configured; otherwise the image is cleared.
                if (BrandConfig.SHOW_LOGO && BrandConfig.APP_ICON_TITLEBAR_DARK != 0) {
                    brandView.setImageDrawable(UIUtility.getDrawableSafe(parent.getContext(),
                            BrandConfig.APP_ICON_TITLEBAR_DARK));
                } else {
                    brandView.setImageDrawable(null);
                }
            }

            // get the references to child views in the list item layout
            TextView viewReceiptType = (TextView) view.findViewById(R.id.receiptTypeTextView);
            TextView viewReceiptNumber = (TextView) view.findViewById(R.id.receiptNumberTextView);
            TextView viewReceiptInfo = (TextView) view.findViewById(R.id.receiptInfoTextView);

            // customer
            ViewGroup customerInfoBox = (ViewGroup) view.findViewById(R.id.customerInfoBox);
            ImageView customerImageView = (ImageView) view.findViewById(R.id.customerImageView);
            TextView customerNameView = (TextView) view.findViewById(R.id.customerNameTextView);
            TextView customerNumberView = (TextView) view.findViewById(R.id.customerNumberTextView);
            TextView customerMemoView = (TextView) view.findViewById(R.id.customerMemoTextView);
            ListViewWithoutScrolling customerCreditListView = (ListViewWithoutScrolling) view
                    .findViewById(R.id.customerCreditListView);

            // text labels and icons
            TextView viewReceiptMemo = (TextView) view.findViewById(R.id.receiptMemoTextView);
            AttachmentsSymbolView viewAttachmentsSymbol = (AttachmentsSymbolView) view
                    .findViewById(R.id.attachmentsBtn);
            ButtonWithScaledImage receiptRemarkBtn = (ButtonWithScaledImage) view
                    .findViewById(R.id.receiptRemarkBtn);
            TextView viewReceiptRemark = (TextView) view
                    .findViewById(R.id.receiptRemarkTextView);
            ImageView viewSignatureStatus = (ImageView) view
                    .findViewById(R.id.signatureStatusImageView);
            TextView viewCancelStatus = (TextView) view.findViewById(R.id.cancelStatusTextView);
            TextView viewLockStatus = (TextView) view.findViewById(R.id.lockedStatusTextView);
            TextView viewInconsistentStatus = (TextView) view
                    .findViewById(R.id.inconsistentStatusTextView);

            ButtonWithScaledImage buttonMoveLeft = (ButtonWithScaledImage) view
                    .findViewById(R.id.moveLeftBtn);
            ButtonWithScaledImage buttonMoveRight = (ButtonWithScaledImage) view
                    .findViewById(R.id.moveRightBtn);

            // main bound data for this View
            Receipt receiptData = Receipt.getById(receiptId);
            // This local shadows the field of the same name; the move-button check further down
            // uses both, as editable and this.editable.
            boolean editable = receiptData.isEditable(true);
            // Shadows the field; it is used for the error log and the attachments owner below.
            long receiptId = receiptData.receiptId;
            int receiptType = receiptData.receiptType;

            // set the data in the views
            viewReceiptType.setText(Receipt.getTypeName(receiptType));
            // Receipt types 10 to 13 get a large heading (fontSize + 3); every other type gets a
            // small one (fontSize - 4).
            switch (receiptType) {
                case 10:
                case 11:
                case 12:
                case 13:
                    viewReceiptType.setTextSize(fontSize + 3);
                    break;
                default:
                    viewReceiptType.setTextSize(fontSize - 4);
            }

            // build receipt number
            String s = parent.getContext().getString(R.string.lbl_receipt) + " "
                    + receiptData.getReceiptNumber();
            viewReceiptNumber.setText(s);

            // build info for second line
            StringBuilder sb = new StringBuilder(receiptData.getCashboxName());
            sb.append("\n");
            sb.append(receiptData.receiptDateTime.format(Utility.dotDateTimeMinutes));

            // Only when alternative tax handling is active: taxMode 2 picks the second label, and
            // any other mode picks the first.
            if (AppUtils.getTaxAlternativeHandling() != 0) { // show tax alternative label
                String s1;
                if (receiptData.taxMode == 2) {
                    s1 = SettingKey.TAX_ALTERNATIVE_LABEL2.getString();
                } else {
                    s1 = SettingKey.TAX_ALTERNATIVE_LABEL1.getString();
                }
                sb.append("\n");
                sb.append(s1);
            }
            // -1 means no changing user is recorded; otherwise that user's name gets its own line.
            if (receiptData.changedUserId != -1) {
                User u = User.findById(receiptData.changedUserId);
                sb.append("\n").append(u.getName());
            }
            ReceiptConfirmation confirmation = receiptData.getConfirmation();
            // An id of -1 means there is no confirmation. Otherwise exactly one of three lines
            // follows: the confirmed time, the ASAP label when overdue, or the requested time.
            if (confirmation.id != -1) {
                DateTime lastModified = confirmation.confirmedDate;
                sb.append("\n");
                // A confirmation marked confirmed but without a date falls through to the overdue
                // and requested checks.
                if (lastModified != null && confirmation.isConfirmed()) {
                    String label = parent.getContext().getString(R.string.lbl_confirmedDateTime);
                    DateTimeValue dtv = lastModified.toDateTimeValue(Clock.getDefault());
                    sb.append(label);
                    sb.append(": ");
                    sb.append(dtv.format(Utility.dotDayMonthTime));
                } else if (confirmation.isOverdue()) {
                    sb.append(parent.getContext().getString(R.string.lbl_ASAP));
                } else {
                    String label = parent.getContext().getString(R.string.lbl_requestedDateTime);
                    DateTimeValue dtv = confirmation.requestedDate.toDateTimeValue(Clock.getDefault());
                    sb.append(label);
                    sb.append(": ");
                    sb.append(dtv.format(Utility.dotDayMonthTime));
                }
            }
            // Null means the receipt's context data holds no external order, and the whole block
            // is skipped.
            ExternalOrderData externalOrderData = ExternalOrderData.fromContextData(
                    receiptData.getContextData());
            if (externalOrderData != null) {
                String externalOrderNumber = externalOrderData.srcIdExt;
                // The order number is skipped only when empty. The labels below go through
                // isBlank, so whitespace-only labels are skipped too.
                if (!externalOrderNumber.isEmpty()) {
                    sb.append("\n");
                    sb.append(externalOrderNumber);
                }
                String externalOrderTypeLabel = externalOrderData.getDeliveryTypeLabel(
                        parent.getContext());
                if (!isBlank(externalOrderTypeLabel)) {
                    sb.append("\n");
                    sb.append(parent.getContext().getString(R.string.lbl_externalOrderType));
                    sb.append(": ");
                    sb.append(externalOrderTypeLabel);
                }
                // Both texts are read up front. The amount is appended in parentheses after the
                // method only when the method is non-blank, giving "label: method (amount)".
                String externalOrderPaymentMethodText = externalOrderData.getPaymentMethodTypeLabel(
                        parent.getContext());
                String externalOrderPaymentMethodAmountText = externalOrderData.getPaymentAmountText(
                        parent.getContext());
                if (!isBlank(externalOrderPaymentMethodText)) {
                    sb.append("\n");
                    sb.append(parent.getContext().getString(R.string.lbl_paymentMethod));
                    sb.append(": ");
                    sb.append(externalOrderPaymentMethodText);
                    if (!isBlank(externalOrderPaymentMethodAmountText)) {
                        StringUtils.appendAll(sb, " (",
                                externalOrderPaymentMethodAmountText, ")");
                    }
                }
            }

            viewReceiptInfo.setText(sb);
            // An empty memo hides the view; otherwise the memo text is shown.
            if (receiptData.getMemoText().isEmpty()) {
                viewReceiptMemo.setVisibility(View.GONE);
            } else {
                viewReceiptMemo.setVisibility(View.VISIBLE);
                viewReceiptMemo.setText(receiptData.getMemoText());
            }
            if (receiptData.getRemark().isEmpty()) {
                viewReceiptRemark.setVisibility(View.GONE);
                // Clearing the text as well as hiding it keeps a recycled header from holding the
                // previous receipt's remark.
                viewReceiptRemark.setText("");
            } else {
                viewReceiptRemark.setVisibility(View.VISIBLE);
                viewReceiptRemark.setText(receiptData.getRemark());
            }
            // Signature statuses 1, 2 and 101 each show their own QR code drawable. Any other
            // value clears and hides the image so a recycled icon does not linger.
            switch (receiptData.signatureStatus) {
                case 1:
                    viewSignatureStatus.setImageResource(R.drawable.qrcode_start);
                    viewSignatureStatus.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    viewSignatureStatus.setImageResource(R.drawable.qrcode);
                    viewSignatureStatus.setVisibility(View.VISIBLE);
                    break;
                case 101:
                    viewSignatureStatus.setImageResource(R.drawable.qrcode_error);
                    viewSignatureStatus.setVisibility(View.VISIBLE);
                    break;
                default: {
                    viewSignatureStatus.setImageDrawable(null);
                    viewSignatureStatus.setVisibility(View.GONE);
                }
            }
            // The status read under "req_ui" is mapped before the switch. Results 0, 1, 3 and 4
            // show a label, and 3 puts the lock holder in place of "$1" in the granted text.
            // Result 2 and any other value hide the label.
            int lockStatus = receiptData.getDeviceStatus("req_ui");
            switch (z.a_2.c(lockStatus)) {
                case 0:
                    viewLockStatus.setVisibility(View.VISIBLE);
                    viewLockStatus.setText(R.string.lbl_lockNone);
                    break;
                case 1:
                    viewLockStatus.setVisibility(View.VISIBLE);
                    viewLockStatus.setText(R.string.lbl_lockRequested);
                    break;
                case 2:
                    viewLockStatus.setVisibility(View.GONE);
                    break;
                case 3:
                    viewLockStatus.setVisibility(View.VISIBLE);
                    String lockInfo = parent.getContext().getString(R.string.lbl_lockGranted)
                            .replace("$1", receiptData.getLockHolder());
                    viewLockStatus.setText(lockInfo);
                    break;
                case 4:
                    viewLockStatus.setVisibility(View.VISIBLE);
                    viewLockStatus.setText(R.string.lbl_lockDenied);
                    break;
                default:
                    viewLockStatus.setVisibility(View.GONE);
                    break;
            }

            // The warning is visible only when the receipt reports itself as inconsistent.
            if (receiptData.isConsistent()) {
                viewInconsistentStatus.setVisibility(View.GONE);
            } else {
                viewInconsistentStatus.setVisibility(View.VISIBLE);
            }

            // A customerId of -1 means no customer is assigned.
            if (receiptData.customerId != -1) {
                // customer assigned
                Customer customerData = Customer.getById(receiptData.customerId);
                customerInfoBox.setVisibility(View.VISIBLE);
                String customerName = customerData.getDisplayName().trim();
                String customerNumber = receiptData.getCustomerNumber().trim();
                // Both values are trimmed first, so a name and number made only of spaces also
                // fall back to the empty-customer label.
                if (customerName.isEmpty() && customerNumber.isEmpty()) {
                    customerName = parent.getContext().getString(R.string.lbl_customerEmpty);
                }
                // The colour is reset on every bind because the no-customer branch paints this
                // view grey and the header view is reused.
                customerNameView.setTextColor(
                        UIUtility.getColorSafe(parent.getContext(), R.color.my_black));
                customerNameView.setText(customerName);

                if (customerNumber.length() > 0) {
                    customerNumberView.setText(customerNumber);
                    customerNumberView.setVisibility(View.VISIBLE);
                } else {
                    customerNumberView.setVisibility(View.GONE);
                }
                // Visibility follows the memo's length, but the text is set either way, so a
                // hidden memo still holds the current customer's text.
                if (customerData.memoText.length() > 0) {
                    customerMemoView.setVisibility(View.VISIBLE);
                } else {
                    customerMemoView.setVisibility(View.GONE);
                }
                customerMemoView.setText(customerData.memoText);

                // show customer image if any is available
                String customerImagePath = customerData.imagePath;
                // The image is shown only when a path is stored and SHOW_CUSTOMER_IMAGE is on. Its
                // height is capped at COMMAND_BTN_HEIGHT through setMaxHeight, with
                // adjustViewBounds keeping the aspect ratio.
                if (customerImagePath.length() > 0 && SettingKey.SHOW_CUSTOMER_IMAGE.getBoolean()) {
                    int reqHeight = SettingKey.COMMAND_BTN_HEIGHT.getInt();
                    Bitmap image = ImageHelper.loadImage(parent.getContext(), customerImagePath, 50,
                            reqHeight, true);
                    customerImageView.setImageBitmap(image);
                    // Black-and-white images are tinted with the name's current text colour. The
                    // drawable check keeps setTint from running when the view ended up without a
                    // drawable.
                    if (ImageHelper.isBlackAndWhite(image) && customerImageView.getDrawable() != null) {
                        customerImageView.getDrawable().setTint(customerNameView.getCurrentTextColor());
                    }
                    customerImageView.setAdjustViewBounds(true);
                    customerImageView.setMaxHeight(reqHeight);
                    customerImageView.setVisibility(View.VISIBLE);
                } else {
                    // hide image
                    customerImageView.setImageBitmap(null);
                    customerImageView.setVisibility(View.GONE);
                }

                // show credit list
                customerCreditListView.setVisibility(View.VISIBLE);
                Context context = parent.getContext();
                CustomerDisplayListAdapter customerDisplayListAdapter = new CustomerDisplayListAdapter();
                customerDisplayListAdapter.items = null;
                AppUtils.getTaxHandlingMode();
                customerDisplayListAdapter.inflater = LayoutInflater.from(context);
                // The adapter holds this same list object, so removing zero lines after the
                // assignment still changes what it shows. It works because the removal happens
                // before setAdapter.
                ArrayList<BalancePosition> displayItems = Balance.findByCustomer(
                        receiptData.customerId, false).getLines();
                customerDisplayListAdapter.items = displayItems;
                for (Iterator<BalancePosition> iterator = displayItems.iterator();
                        iterator.hasNext(); ) {
                    BalancePosition entry = iterator.next();
                    // Only lines whose total is exactly 0.0 are dropped; any nonzero balance
                    // stays, whatever its sign.
                    if (entry.getTotalAmount() == 0.0d) {
                        iterator.remove();
                    }
                }
                customerCreditListView.setAdapter(customerDisplayListAdapter);
            } else {
                // no customer
                if (LicenseManager.getLicensedCount() != 0
                        && SettingKey.CUSTOMER_HANDLING.getInt() != 0
                        && receiptType == 0) {
                    String s2 = DbUtility.getResourceStringFor(parent.getContext(),
                            R.string.lbl_customerNone);

                    // An empty resource string hides the box instead of showing a blank
                    // placeholder.
                    if (s2.isEmpty()) {
                        customerInfoBox.setVisibility(View.GONE);
                    } else {
                        customerInfoBox.setVisibility(View.VISIBLE);
                        customerNameView.setText(s2);
                        // The placeholder gets a grey colour; the customer branch sets black
                        // again, so the two stay distinct on recycled views.
                        customerNameView.setTextColor(UIUtility.getColorSafe(parent.getContext(),
                                R.color.ppm_dark_grey));
                        customerNumberView.setVisibility(View.GONE);
                        customerImageView.setVisibility(View.GONE);
                        customerMemoView.setVisibility(View.GONE);
                        customerCreditListView.setVisibility(View.GONE);
                    }
                } else {
                    // no customer license, customer handling off or other receipt type
                    customerInfoBox.setVisibility(View.GONE);
                }
            }

            // and assign the onClickListeners
            customerInfoBox.setOnClickListener(new ReceiptActionListener(this, 2));
            customerInfoBox.setOnLongClickListener(new ReceiptStatusLongClickListener(this, 0));
            view.setOnClickListener(new ReceiptActionListener(this, 3));
            view.setOnLongClickListener(new ReceiptStatusLongClickListener(this, 1));

            // image view
            ImageView viewReceiptStatusImage = (ImageView) view
                    .findViewById(R.id.receiptStatusImageView);
            // The switch keys on the enum's ordinal, so reordering the ReceiptStatus constants
            // changes which branch runs. Ordinal 1 shows only the remark button, 2 the money icon,
            // 3 the cancel label, and any other value is logged and hides all three.
            switch (receiptData.status.ordinal()) {
                case 1:
                    // remark button only
                    viewReceiptStatusImage.setVisibility(View.GONE);
                    viewCancelStatus.setVisibility(View.GONE);
                    receiptRemarkBtn.setVisibility(View.VISIBLE);
                    // The remark listener is attached only in this branch; in every other branch
                    // the button is hidden.
                    receiptRemarkBtn.setOnClickListener(new ReceiptActionListener(this, 4));

                    break;
                case 2:
                    // Money icon
                    viewReceiptStatusImage.setImageResource(R.drawable.money);
                    viewReceiptStatusImage.setVisibility(View.VISIBLE);
                    viewCancelStatus.setVisibility(View.GONE);
                    receiptRemarkBtn.setVisibility(View.GONE);

                    break;
                case 3:
                    // Canceled
                    viewReceiptStatusImage.setVisibility(View.GONE);
                    viewCancelStatus.setVisibility(View.VISIBLE);
                    receiptRemarkBtn.setVisibility(View.GONE);

                    break;
                default:
                    AppLogger.errorTagged("Speedy",
                            "Status of receipt " + receiptData.getReceiptNumber() + " ("
                                    + receiptId + ") is " + receiptData.status);
                    viewReceiptStatusImage.setVisibility(View.GONE);
                    viewCancelStatus.setVisibility(View.GONE);
                    receiptRemarkBtn.setVisibility(View.GONE);
            }
            // This runs after the status switch, so the locked icon replaces any icon that switch
            // chose and shows even when the switch hid the image.
            if (receiptData.closingStatus) {
                viewReceiptStatusImage.setImageResource(R.drawable.locked_black);
                viewReceiptStatusImage.setVisibility(View.VISIBLE);
            }

            // set visibility of the receipt attachments button
            boolean hasViewAttachmentsPermission = User.currentUser().hasPermission(
                    PermissionKey.RECEIPT_ATTACHMENTS, PermissionAction.READ);
            boolean hasCreateAttachmentsPermission = User.currentUser().hasPermission(
                    PermissionKey.RECEIPT_ATTACHMENTS, PermissionAction.CREATE);
            boolean hasDeleteAttachmentsPermission = User.currentUser().hasPermission(
                    PermissionKey.RECEIPT_ATTACHMENTS, PermissionAction.DELETE);
            if (!hasViewAttachmentsPermission) {
                viewAttachmentsSymbol.setVisibility(View.GONE);
            } else {
                viewAttachmentsSymbol.setVisibility(View.VISIBLE);
                viewAttachmentsSymbol.alwaysVisible = editable && hasCreateAttachmentsPermission;
                viewAttachmentsSymbol.enabled = editable && hasDeleteAttachmentsPermission;
                viewAttachmentsSymbol.updateVisibility();
            }
            // The owner is reassigned and updateCount runs only when the reused symbol points at
            // another entity, document type or receipt. Rebinding the same receipt does not
            // recount.
            if (viewAttachmentsSymbol.ownerEntityType != EntityType.RECEIPT
                    || viewAttachmentsSymbol.documentType != 3
                    || (viewAttachmentsSymbol.ownerEntityId != receiptId)) {
                viewAttachmentsSymbol.ownerEntityType = EntityType.RECEIPT;
                viewAttachmentsSymbol.documentType = 3;
                viewAttachmentsSymbol.ownerEntityId = receiptId;
                viewAttachmentsSymbol.updateCount();
            }

            // set the font size
            viewReceiptNumber.setTextSize(fontSize + 3);
            viewReceiptInfo.setTextSize(fontSize - 4);
            viewReceiptMemo.setTextSize(fontSize - 3);
            viewReceiptRemark.setTextSize(fontSize - 3);
            customerNameView.setTextSize(fontSize);
            customerMemoView.setTextSize(fontSize - 4);
            viewCancelStatus.setTextSize(fontSize);
            viewLockStatus.setTextSize(fontSize - 3);
            viewAttachmentsSymbol.setTextSize(fontSize);

            // fill the buttons
            if (!editable || !this.editable) {
                buttonMoveLeft.setVisibility(View.GONE);
                buttonMoveRight.setVisibility(View.GONE);
            } else {
                if (reversed) {
                    buttonMoveLeft.setVisibility(View.GONE);
                    buttonMoveRight.setVisibility(View.VISIBLE);
                } else {
                    buttonMoveLeft.setVisibility(View.VISIBLE);
                    buttonMoveRight.setVisibility(View.GONE);
                }
                buttonMoveLeft.setOnClickListener(new ReceiptActionListener(this, 0));
                buttonMoveRight.setOnClickListener(new ReceiptActionListener(this, 1));
            }
        } else {
            // positions
            if (view == null) {
                // The touch listener is attached only at inflation and stays with the view across
                // rebinds. It learns which row it serves from the tag set below.
                view = text.util.StringUtils.inflate(parent,
                        R.layout.fragment_receipt_pos_listitem, parent,
                        false);
                view.setOnTouchListener(new TouchListener(0, this));
            }
            // set position as tag
            view.setTag(position);

            // Make it clickable
            view.setClickable(true);

            // get the references to child views in the list item layout
            TextView quantityView = (TextView) view.findViewById(R.id.receiptListItemQuantityText);
            TextView quantityDiffView = (TextView) view.findViewById(R.id.quantityDiffText);
            TextView positionText1View = (TextView) view.findViewById(R.id.receiptListItemText);
            TextView memoText1View = (TextView) view.findViewById(R.id.receiptListItemMemoText);
            TextView positionText2View = (TextView) view.findViewById(R.id.receiptListItemText2);
            TextView priceView = (TextView) view.findViewById(R.id.receiptListItemPrice);
            TextView priceView2 = (TextView) view.findViewById(R.id.receiptListItemPrice2);
            TextView warehouseView = (TextView) view.findViewById(R.id.receiptListItemWarehouseText);
            ImageView discountIcon = (ImageView) view.findViewById(R.id.discountImageView);
            TextView cancelIcon = (TextView) view.findViewById(R.id.cancelIcon);
            ButtonWithScaledImage plusBtn = (ButtonWithScaledImage) view.findViewById(R.id.plusBtn);
            ButtonWithScaledImage minusBtn = (ButtonWithScaledImage) view.findViewById(R.id.minusBtn);
            ButtonWithScaledImage cancelBtn = (ButtonWithScaledImage) view
                    .findViewById(R.id.cancelBtn);
            ButtonWithScaledImage leftMovePositionBtn = (ButtonWithScaledImage) view
                    .findViewById(R.id.leftMoveButton);
            ButtonWithScaledImage rightMovePositionBtn = (ButtonWithScaledImage) view
                    .findViewById(R.id.rightMoveButton);

            // main bound data for this View
            ReceiptPosition positionData = (ReceiptPosition) positions.get(position - 1);
            long productId = positionData.productId;
            long currentReceiptId = positionData.receiptId;
            int posType = positionData.posType;
            // The product is fetched once here and supplies the decimal places and number format
            // for every quantity below.
            Product product = Product.getById(productId);

            // set the data in the views
            quantityView.setTextSize(fontSize);
            quantityDiffView.setTextSize(fontSize);
            positionText1View.setTextSize(fontSize);
            memoText1View.setTextSize(fontSize);
            positionText2View.setTextSize(fontSize);
            priceView.setTextSize(fontSize);
            priceView2.setTextSize(fontSize);
            warehouseView.setTextSize(fontSize - 3);
            cancelIcon.setTextSize(fontSize);

            // Marks the row as selected when its receiptPosId equals selectedId.
            view.setActivated(this.selectedId == positionData.receiptPosId);

            // Holds CANCELED for the receipt and position comparisons below.
            ReceiptStatus status = ReceiptStatus.CANCELED;
            // position specific settings
            switch (posType) {
                case 3:
                    quantityView.setVisibility(View.GONE);
                    quantityDiffView.setVisibility(View.GONE);
                    break;
                case 0:
                default:
                    quantityView.setVisibility(View.VISIBLE);
                    quantityDiffView.setVisibility(View.VISIBLE);
                    double quantity = positionData.quantity;
                    // The printed/pending split applies only when voucher printing is configured,
                    // the product prints vouchers, the quantity is positive, the printed quantity
                    // differs from the quantity, and neither the receipt nor the position is
                    // canceled.
                    if (hasSpecialRates
                            && Product.getById(positionData.productId).printVoucher && quantity > 0
                            && Utility.compareDoubles(positionData.voucherPrintedQuantity, quantity) != 0
                            && Receipt.getById(currentReceiptId).status != status
                            && positionData.status != status) {

                        // Nothing printed yet: the full quantity is shown on a grey background and
                        // the difference view is hidden. Example: quantity 4, printed 0 shows "4"
                        // plus the unit, greyed.
                        if (positionData.voucherPrintedQuantity == 0) {
                            quantity = positionData.quantity;
                            quantityView.setText(Utility.formatRounded(quantity,
                                    product.getDecimalPlaces(quantity), product.getNumberFormat())
                                    + " " + positionData.getQuantityUnit());
                            quantityView.setBackgroundColor(
                                    UIUtility.getColorSafe(parent.getContext(),
                                            R.color.my_grey5_medium_light));
                            quantityDiffView.setVisibility(View.GONE);
                        } else {
                            // Partly printed: the main view shows the printed quantity and the
                            // difference view shows the rest. Quantity 5 with 3 printed shows "3"
                            // and "+2"; quantity 2 with 3 printed shows "3" and "-1". Only
                            // positive differences get the added "+".
                            quantity = positionData.voucherPrintedQuantity;
                            quantityView.setText(Utility.formatRounded(quantity,
                                    product.getDecimalPlaces(positionData.quantity),
                                    product.getNumberFormat()) + " "
                                    + positionData.getQuantityUnit());
                            // Colour 0 is transparent, which removes a grey background left from
                            // an earlier bind.
                            quantityView.setBackgroundColor(0);

                            double diffQuantity = positionData.quantity
                                    - positionData.voucherPrintedQuantity;
                            quantityDiffView.setText((diffQuantity > 0 ? "+" : "")
                                    + Utility.formatRounded(diffQuantity,
                                    product.getDecimalPlaces(positionData.quantity),
                                    product.getNumberFormat()) + " "
                                    + positionData.getQuantityUnit());
                            quantityDiffView.setVisibility(View.VISIBLE);
                            quantityDiffView.setBackgroundColor(
                                    UIUtility.getColorSafe(parent.getContext(),
                                            R.color.my_grey5_medium_light));
                        }
                    } else {
                        // The plain case: the full quantity with a transparent background and no
                        // difference view.
                        quantity = positionData.quantity;
                        quantityView.setText(Utility.formatRounded(quantity,
                                product.getDecimalPlaces(quantity), product.getNumberFormat()) + " "
                                + positionData.getQuantityUnit());
                        quantityView.setBackgroundColor(0);
                        quantityDiffView.setVisibility(View.GONE);
                    }
                    break;
                case 10:
                    quantityView.setVisibility(View.VISIBLE);
                    quantityDiffView.setVisibility(View.GONE);
                    // For posType 10, receipt types 10 and 11 show the quantity without its sign.
                    // Types 12 and 13 keep the sign and add a label: a negative quantity gets the
                    // warehouse-in label, anything else the warehouse-out label. Other receipt
                    // types set no text here.
                    Receipt receipt = Receipt.getById(currentReceiptId);
                    switch (receipt.receiptType) {
                        case 10:
                        case 11:
                            quantityView.setText(Utility.formatRounded(Math.abs(positionData.quantity),
                                    product.getDecimalPlaces(positionData.quantity),
                                    product.getNumberFormat()) + " "
                                    + positionData.getQuantityUnit());
                            break;
                        case 12:
                        case 13:
                            quantityView.setText(Utility.formatRounded(positionData.quantity,
                                    product.getDecimalPlaces(positionData.quantity),
                                    product.getNumberFormat()) + " "
                                    + positionData.getQuantityUnit() + " ("
                                    + (positionData.quantity < 0 ? parent.getContext()
                                    .getString(R.string.lbl_warehouseIn)
                                    : parent.getContext()
                                            .getString(R.string.lbl_warehouseOut)) + ")");
                            break;
                        default:
                    }
                    break;
            }

            // Uses the short text of the position.
            positionText1View.setText(positionData.getPosTextShort());
            if (!positionData.getMemoText().isEmpty()) {
                memoText1View.setText(((ReceiptPosition) positionData).getMemoText());
                memoText1View.setVisibility(View.VISIBLE);
            } else {
                memoText1View.setVisibility(View.GONE);
            }

            // posType 3 and 10 rows show no prices, deposit line or discount icon.
            if (posType == 3
                    || posType == 10) {
                priceView.setVisibility(View.GONE);
                positionText2View.setVisibility(View.GONE);
                priceView2.setVisibility(View.GONE);
                discountIcon.setVisibility(View.GONE);
            } else {
                priceView.setVisibility(View.VISIBLE);
                // With tax handling mode 2 both totals are net; with any other mode both are
                // gross. The second view always shows the deposit total.
                if (priceType == 2) {
                    priceView.setText(Utility
                            .formatRounded(((ReceiptPosition) positionData).getSalesTotalNet(),
                                    2, Utility.twoDecimalFormat));
                    priceView2.setText(Utility
                            .formatRounded(((ReceiptPosition) positionData).getDepositTotal(),
                                    2, Utility.twoDecimalFormat));
                } else {
                    priceView.setText(Utility
                            .formatRounded(((ReceiptPosition) positionData).getSalesTotalGross(),
                                    2, Utility.twoDecimalFormat));
                    priceView2.setText(Utility
                            .formatRounded(((ReceiptPosition) positionData).getDepositTotalGross(),
                                    2, Utility.twoDecimalFormat));
                }

                // The deposit line and its price appear only when the deposit per unit is nonzero.
                if (((ReceiptPosition) positionData).depositPricePerUnit != 0) {
                    positionText2View.setVisibility(View.VISIBLE);
                    priceView2.setVisibility(View.VISIBLE);
                    positionText2View
                            .setText(parent.getContext().getString(R.string.lbl_deposit));
                } else {
                    positionText2View.setVisibility(View.GONE);
                    priceView2.setVisibility(View.GONE);
                }

                // The discount icon is shown when the position has at least one sub-position.
                if (positionData.getSubPositions().size() > 0) {
                    discountIcon.setImageResource(R.drawable.discount_black);
                    discountIcon.setVisibility(View.VISIBLE);
                } else {
                    discountIcon.setVisibility(View.GONE);
                }
            }

            // -1 means no balance is attached; otherwise the balance's name is shown in a smaller
            // font.
            if (positionData.balanceId != -1) {
                warehouseView.setVisibility(View.VISIBLE);
                String s = Balance.findById(positionData.balanceId).getName();
                warehouseView.setText(s);
            } else {
                warehouseView.setVisibility(View.GONE);
            }

            // Canceled positions show the cancel icon and struck-through prices. The flag is OR-ed
            // in or masked out, so other paint flags survive and a recycled row loses a previous
            // strike.
            if (((ReceiptPosition) positionData).status
                    == status) {
                cancelIcon.setVisibility(View.VISIBLE);
                priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                priceView2.setPaintFlags(priceView2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                cancelIcon.setVisibility(View.GONE);
                priceView.setPaintFlags(priceView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                priceView2.setPaintFlags(priceView2.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            leftMovePositionBtn.setVisibility(View.GONE);
            rightMovePositionBtn.setVisibility(View.GONE);
            // Set onClickListener to null here because it may be set before in the
            // view update
            leftMovePositionBtn.setOnClickListener(null);
            rightMovePositionBtn.setOnClickListener(null);

            // The move button needs both the adapter's editable flag and the position's own
            // editability, and reversed picks its side. Click code 0 goes to the action listener,
            // and the long click gets the parent view and the product.
            if (editable && ((ReceiptPosition) positionData).isEditable()) {
                if (reversed) {
                    rightMovePositionBtn.setVisibility(View.VISIBLE);
                    rightMovePositionBtn.setOnClickListener(new ReceiptActionClickListener(this,
                            positionData, 0));
                    rightMovePositionBtn
                            .setOnLongClickListener(new QuantityPickerLongClickListener(this,
                                    positionData, parent, product));
                } else {
                    leftMovePositionBtn.setVisibility(View.VISIBLE);
                    leftMovePositionBtn.setOnClickListener(new ReceiptActionClickListener(this,
                            positionData, 0));
                    leftMovePositionBtn
                            .setOnLongClickListener(new QuantityPickerLongClickListener(this,
                                    positionData, parent, product));
                }
            }

            // Set onClickListener to null here because it may be set before in the
            // view update
            plusBtn.setVisibility(View.GONE);
            minusBtn.setVisibility(View.GONE);
            plusBtn.setOnClickListener(null);
            minusBtn.setOnClickListener(null);

            // Enable the buttons only for editable positions
            boolean enabled = ((ReceiptPosition) positionData).isEditable();
            plusBtn.setEnabled(enabled);
            minusBtn.setEnabled(enabled);
            cancelBtn.setEnabled(enabled);

            // The plus and minus buttons appear only for posType 0 or 10 with a standard or
            // warehouse product type, using click codes 1 and 2. All other rows keep them hidden
            // as set above.
            if (SettingKey.SHOW_POSITION_QUANTITY_BUTTONS.getBoolean()) {
                if (posType == 0
                        || posType == 10) {
                    ProductType productType = positionData.productType;
                    if (productType == ProductType.PRODUCT_STANDARD
                            || productType == ProductType.PRODUCT_WITH_WAREHOUSE) {
                        plusBtn.setVisibility(View.VISIBLE);
                        minusBtn.setVisibility(View.VISIBLE);
                        plusBtn.setOnClickListener(new ReceiptActionClickListener(this,
                                positionData, 1));
                        minusBtn.setOnClickListener(new ReceiptActionClickListener(this,
                                positionData, 2));
                    }
                }

                // View.post queues the updater on the UI thread, so it runs after this bind has
                // returned. It receives the row, its index and all four buttons.
                plusBtn.post(new ButtonVisibilityUpdater(this, plusBtn, leftMovePositionBtn, view,
                        rightMovePositionBtn, cancelBtn, position));
            } else {
                // Hide the cancel button
                cancelBtn.setVisibility(View.GONE);
                cancelBtn.setOnClickListener(null);
            }
        }
        // Returns the recycled view or the one inflated in this call.
        return view;
    }
}
