package app.receipt.position;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.accounting.PaymentDriverBase;
import app.action.ReceiptOpenAction;
import app.async.ItemStatus;
import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.cashbox.data.Discount;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.cashbox.ui.PosReceiptItem;
import app.cashbox.ui.PositionEditListener;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.pelsavio.CallbackDispatcher;
import app.pelsavio.DismissHandler;
import app.database.DBManager;
import app.dispatch2.MultiListener;
import app.event.PrintReceiptHolder;
import app.externalorder.ResponseHandler;
import app.files2.Message2;
import app.files2.Utility;
import app.group.BiActionConsumer;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.model.tse.BaseActivity;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.notification.DismissListener;
import app.notification.IconTextAdapter;
import app.notification.SelectionDialog;
import app.notification.ThemedActivity;
import app.product.BalanceQuantity;
import app.product.PriceLevel;
import app.product.Product;
import app.product.ProductGroup;
import app.product.ProductType;
import app.product.ProductVariant;
import app.receipt.Balance;
import app.receipt.BalancePosition;
import app.receipt.ReceiptPositionParams;
import app.receipt.PaymentLine;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;
import app.receipt.Tally;
import app.scale.ScaleDriverProxy;
import app.sync.ServiceSyncManager;
import app.ui.helpers.AppUtils;
import app.warehouse.BalanceTypeLabels;
import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManager;
import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.main.PosDetailPaymentInOutActivity;
import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.brideto.cashbox.view.main.PosDetailTransitItemActivity;
import com.brideto.cashbox.view.main.PosDetailWarehouseActivity;
import com.pepperm.cashbox.demo.R;
import app.settings3.AndroidVersion;
import app.settings3.BrandConfig;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import config.ReceiptLine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Procedures for operations on receipt positions, receipts and their payment.
 */
public abstract class ReceiptPositionProcedures
{
    /**
     * Read by loginDevice: when it is true at entry an error is logged and true is passed to
     * MultiListener.checkNumberRange; a successful range check resets it to false before the
     * register request is sent.
     */
    public static boolean rangeRejected;

    /**
     * One shared instance for all positions; restoreSnapshot hands it the position and its
     * snapshot first, before the remaining snapshot fields are copied onto the position one by
     * one.
     */
    public static final BiActionConsumer snapshotRestorer = new BiActionConsumer(3);

    /**
     * Builds the multi-line subtitle for a position's detail view, chosen by the ordinal of the
     * position's product type: 1 lists stock per warehouse, 2 lists the coupon's bookings, 3 shows
     * the credit's current value followed by its bookings. Any other ordinal matches none of the
     * branches and returns an empty string.
     */
    public static String buildDetailText(Context context, PosReceiptItem item) {
        StringBuilder subtitle = new StringBuilder();

        ReceiptPosition entry = item.position;
        Product product = item.product;
        String unit = item.unit;

        int ordinal = entry.productType.ordinal();
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal == 3) {
                    // credit: current value and all bookings
                    Balance balance = Balance.findById(entry.balanceId);
                    // The credit's value is read for this product alone, using the product from
                    // the item rather than the position, and is printed with the item's unit, not
                    // the product's quantity unit.
                    long productID = product.productId;
                    double sum = balance.getValueForProduct(productID);
                    subtitle.append(context.getString(R.string.lbl_creditCurrentValue)).append(": ");
                    // A positive value gets an explicit '+' and a zero value a leading space;
                    // negative values get no extra character from this code.
                    if (sum > 0.0)
                        subtitle.append("+");
                    if (sum == 0.0)
                        subtitle.append(" ");
                    subtitle.append(Utility.formatRounded(sum, 2, Utility.twoDecimalFormat)).append(" ").append(unit).append("\n\n");

                    // One line per booking of this product on the balance, taken from the receipt
                    // positions of each balance position. A booking's value is quantity × gross
                    // unit price, so 2 × 5.00 prints '+10.00' and the unit after the receipt
                    // number and date; bookings worth exactly zero are skipped.
                    for (BalancePosition balancePosition : (Collection<BalancePosition>) BalancePosition.findByBalanceAndProduct(balance.id, productID)) {
                        for (Tally tally : (ArrayList<Tally>) balancePosition.getReceiptPositions(-1, false)) {
                            double value = tally.quantity * tally.grossPricePerUnit;
                            if (value == 0.0)
                                continue;

                            subtitle.append(context.getString(R.string.lbl_receipt)).append(" ").append(tally.receiptNumber).append(" ")
                                    .append(context.getString(R.string.lbl_dated)).append(" ").append(Utility.formatDateTimeOrNull(tally.receiptDateTime, Utility.dateFormat, false)).append("   ");
                            if (value > 0.0)
                                subtitle.append("+");

                            subtitle.append(Utility.formatRounded(value, 2, Utility.twoDecimalFormat)).append(" ").append(unit).append("\n");
                        }
                    }
                }
            } else {
                // coupon: all bookings
                for (BalancePosition balancePosition : (Collection<BalancePosition>) Balance.findById(entry.balanceId).getBalancePositions()) {
                    // Same booking lines as for credits, but over every balance position of the
                    // coupon instead of only those of this product, and without a current-value
                    // header.
                    for (Tally tally : (ArrayList<Tally>) balancePosition.getReceiptPositions(-1, false)) {
                        double value = tally.quantity * tally.grossPricePerUnit;
                        if (value == 0.0)
                            continue;

                        subtitle.append(context.getString(R.string.lbl_receipt)).append(" ").append(tally.receiptNumber).append(" ")
                                .append(context.getString(R.string.lbl_dated)).append(" ").append(Utility.formatDateTimeOrNull(tally.receiptDateTime, Utility.dateFormat, false)).append("   ");
                        if (value > 0.0)
                            subtitle.append("+");

                        subtitle.append(Utility.formatRounded(value, 2, Utility.twoDecimalFormat)).append(" ").append(unit).append("\n");
                    }
                }
            }
        } else {
            // warehouse stock
            for (BalanceQuantity pe : (ArrayList<BalanceQuantity>) product.computeBalances()) {
                // Without the WAREHOUSE_ALL permission only two warehouses may appear: the default
                // warehouse from settings and the one booked on this position; all others are
                // skipped before the zero-stock check.
                if (!item.user.hasPermission(PermissionKey.WAREHOUSE_ALL, PermissionAction.ALLOWED)
                        && pe.balance.id != SettingKey.WAREHOUSE_DEFAULT_ID.getLong()
                        && pe.balance.id != entry.balanceId) {
                    continue;
                }
                // A warehouse with zero stock is listed only when it is the product's own
                // warehouse or the default one, so empty stock elsewhere does not fill the list.
                if (pe.quantity == 0.0) {
                    long warehouseID = pe.balance.id;
                    if (warehouseID != product.balancesId && warehouseID != SettingKey.WAREHOUSE_DEFAULT_ID.getLong())
                        continue;   // only show empty stock of the relevant warehouses
                }
                // The separator goes before every line except the first, so the result has no
                // trailing newline.
                if (subtitle.length() > 0) {
                    subtitle.append("\n");
                }
                double quantity = pe.quantity;
                subtitle.append(pe.balance.getName()).append(": ").append(Utility.formatRounded(quantity, product.getDecimalPlaces(quantity), Utility.quantityFormat))
                        .append(" ").append(product.getQuantityUnit());
            }
            // When no warehouse passed the filters, a single 'current stock: 0' line in the
            // product's quantity unit replaces an empty subtitle.
            if (subtitle.length() == 0) {
                subtitle.append(context.getString(R.string.lbl_warehouseCurrentStock)).append(": 0 ").append(product.getQuantityUnit());
            }
        }

        return subtitle.toString();
    }

    /**
     * Stores a change the user made to a position as a new protocol entry.
     *
     * @param pos      the position for which the change should be logged
     * @param labelRes the resource of the label of the changed value
     * @param oldValue the previous (old) value
     * @param newValue the value after the change (= new value)
     */
    public static void writeChangeProtocol(ReceiptPosition pos, int labelRes, String oldValue, String newValue) {
        long receiptID = pos.receiptId;
        StringBuilder label = new StringBuilder();
        // The label reads 'receipt <number> <position abbreviation> <position ID>' from string
        // resources, the same shape that the discount and snapshot protocol entries in this class
        // build.
        label.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt)).append(" ").append(Receipt.getById(pos.receiptId).getReceiptNumber())
                .append(" ").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptPosShortAbbr)).append(" ").append(pos.receiptPosId);

        // The entry is logged under the receipt's ID with entity type RECEIPT; the changed field
        // goes in as a resource ID, old and new values as ready-formatted text.
        ProtocolEntry.logWithResource(labelRes, receiptID, label.toString(), oldValue, newValue, EntityType.RECEIPT);
    }

    /**
     * Builds the regex that finds a variant in position text: the trimmed name, quoted so regex
     * characters in it stay literal, bounded before by start, space or newline and after by
     * newline, space or end. An exempt variant gets a count group '(-?\d+)x ' before the name,
     * giving three groups (leading delimiter, count, trailing delimiter), e.g. '2x Cheese' in
     * 'Pizza 2x Cheese'; otherwise there are two groups. The replacements '$1$3' and '$1$2' used
     * elsewhere rely on this numbering.
     */
    public static Pattern createVariantPattern(ProductVariant variant) {
        String templateString = "(^| |\n)"
                + (variant.exempt ? "(-?\\d+)x " : "")
                + Pattern.quote(variant.getName().trim())
                + "(\n| |$)";
        return Pattern.compile(templateString, Pattern.DOTALL);
    }

    /**
     * Loads the position with its receipt, product, product group, current user, customer and
     * customer group, and turns license level, settings and the user's permissions into the flags
     * and defaults of a PosReceiptItem.
     */
    public static PosReceiptItem loadPositionInfo(ThemedActivity activity, long receiptID, long posID) {
        ReceiptPosition entry = ReceiptPosition.find(receiptID, posID, true);

        Receipt receipt = Receipt.getById(entry.receiptId);
        Product product = Product.getById(entry.productId);
        ProductGroup productGroup = ProductGroup.getById(entry.productGroupId);
        User user = User.currentUser();
        Customer customer = Customer.getById(receipt.customerId);
        CustomerGroup customerGroup = CustomerGroup.getById(customer.groupId);

        // Base switch that many flags below are combined with: the position must be editable, the
        // user may change receipts, and posType 4 is excluded.
        boolean editable = entry.isEditable()
            && user.hasPermission(PermissionKey.RECEIPT, PermissionAction.CHANGE)
            && entry.posType != 4;
        boolean isCodeEditable, isPriceEditable, isTextEditable, isMemoEditable, isWeighable;

        // When getLicensedCount() is 2 and the license version is at least 3.4, each field follows
        // its own product switch; otherwise every field just follows editable and weighing is off.
        if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
            isCodeEditable = editable && product.isAlterQuantityAllowed();
            isPriceEditable = editable && product.alterSalesPrice;
            isTextEditable = editable && product.alterText;
            isMemoEditable = editable && product.alterMemoText;
            // Weighing is offered only when the quantity itself can't be typed: an editable
            // position whose product forbids quantity changes, measured in g or kg, with a scale
            // configured.
            if (editable && !isCodeEditable) {
                String quantityUnit = entry.getQuantityUnit();
                isWeighable = ("g".equals(quantityUnit) || "kg".equals(quantityUnit)) && ScaleDriverProxy.isConfigured();
            } else {
                isWeighable = false;
            }
        } else {
            isTextEditable = editable;
            isCodeEditable = editable;
            isPriceEditable = editable;
            isMemoEditable = editable;
            isWeighable = false;
        }

        boolean isBookable, enableStock;
        // Ordinals 2 and 3 (coupon and credit) need the matching redeem right for booking and
        // allow the balance choice whenever the position is editable; other types need the
        // sales-return right for booking and WAREHOUSE_ALL for choosing the warehouse.
        switch (entry.productType.ordinal()) {
            case 2:
                isBookable = editable && user.hasPermission(PermissionKey.COUPONS, PermissionAction.REDEEM);
                enableStock = editable;
                break;
            case 3:
                isBookable = editable && user.hasPermission(PermissionKey.CREDIT_BOOKINGS, PermissionAction.REDEEM);
                enableStock = editable;
                break;
            default:
                isBookable = editable && user.hasPermission(PermissionKey.SALES_RETURN, PermissionAction.ALLOWED);
                enableStock = editable && user.hasPermission(PermissionKey.WAREHOUSE_ALL, PermissionAction.ALLOWED);
                break;
        }
        // Discounts need at least one discount counted with flags 16, a nonzero license count and
        // the discount permission; the checks below can still switch them off regardless of these.
        boolean allowDiscount = editable && Discount.countWithFlags(16) != 0 && LicenseManager.getLicensedCount() != 0 && user.hasPermission(PermissionKey.DISCOUNTS, PermissionAction.ALLOWED);

        String discountDisabledMessage = "";
        // A discount ID of -2 forbids discounts; the group's -2 counts only when the product (or
        // customer) itself has -1. Each later match overwrites the message, so with a product -2
        // and a customer -2 the customer text is shown.
        if (product.getDiscountId() == -2L) {
            discountDisabledMessage = activity.getString(R.string.lbl_discountNotAllowed) + " (" + activity.getString(R.string.lbl_product) + ")";
            allowDiscount = false;
        }
        if (product.getDiscountId() == -1L && productGroup.discountId == -2L) {
            discountDisabledMessage = activity.getString(R.string.lbl_discountNotAllowed) + " (" + activity.getString(R.string.lbl_productGroup) + ")";
            allowDiscount = false;
        }
        if (customer.discountId == -2L) {
            discountDisabledMessage = activity.getString(R.string.lbl_discountNotAllowed) + " (" + DbUtility.resolveResourceString(activity.getResources(), R.string.lbl_customer) + ")";
            allowDiscount = false;
        }
        if (customer.discountId == -1L && customerGroup.discountId == -2L) {
            discountDisabledMessage = activity.getString(R.string.lbl_discountNotAllowed) + " (" + activity.getString(R.string.lbl_customerGroup) + ")";
            allowDiscount = false;
        }

        ArrayList<ProductVariant> productVariants = product.getVariants();
        int licenseCount = LicenseManager.getLicensedCount();
        // Variants are offered only with license count 2 or 3 and at least one variant on the
        // product, independent of editable.
        boolean enableVariants = (licenseCount == 2 || licenseCount == 3) && !productVariants.isEmpty();

        boolean allowValueDirectKeyboardInput = SettingKey.KEYBOARD_PRICE_NO_DECIMAL.getBoolean();
        boolean isEditableValueGross = LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6);
        int taxMode = AppUtils.getTaxHandlingMode();
        // Net values are editable whenever the tax handling mode is not 0 and the license version
        // is at least 3.6, without the license-count condition used for the gross flag.
        boolean isEditableValueNet = taxMode != 0 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6);

        // The first group is false only for an editable position that is DELETED with print state
        // -2, so the whole expression reduces to: editable, cancel permission, and not in that
        // soft-deleted state.
        boolean isCancelable = (!editable || !entry.isEditable() || entry.status != ReceiptStatus.DELETED || entry.getPrintState() != -2)
            && editable && user.hasPermission(PermissionKey.RECEIPT, PermissionAction.RECEIPT_CANCEL);
        boolean allowEnumerateCoupons = user.hasPermission(PermissionKey.COUPONS, PermissionAction.ENUMERATE);
        boolean allowCreateCoupons = user.hasPermission(PermissionKey.COUPONS, PermissionAction.CREATE);
        // Quantity precision is 6 decimals unless the license count is 2 or 3 with version 3.5 or
        // later, in which case the product decides from the current quantity.
        int defaultPrecision = (LicenseManager.getLicensedCount() != 2 && LicenseManager.getLicensedCount() != 3)
                || !LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5)
                ? 6 : product.getDecimalPlaces(entry.quantity);

        int productBookingFocus = product.bookingFocus;
        // Booking focus comes from the product, falling back to the PRODUCT_BOOKING_FOCUS setting
        // when the product's value is 0; non-editable positions and license counts other than 2
        // get 0.
        int bookingFocus = editable && LicenseManager.getLicensedCount() == 2
                ? (productBookingFocus == 0 ? SettingKey.PRODUCT_BOOKING_FOCUS.getInt() : productBookingFocus)
                : 0;

        String currencySymbol = SettingKey.CURRENCY.getString();

        return new PosReceiptItem(
                entry, receipt, product, user, editable,
                isCodeEditable, isPriceEditable, isTextEditable, isMemoEditable, isWeighable, isBookable,
                allowDiscount, enableVariants, enableStock, allowValueDirectKeyboardInput, isEditableValueGross, isEditableValueNet, isCancelable,
                allowEnumerateCoupons, allowCreateCoupons, defaultPrecision, taxMode, bookingFocus, currencySymbol, discountDisabledMessage
        );
    }

    /**
     * Special variants live in the memo text, the others in the position text; the lookups in this
     * class read through here and changeVariantText writes by the same flag, so reads and writes
     * hit the same field.
     */
    public static String getVariantSourceText(ReceiptPosition pos, ProductVariant variant) {
        return variant.special ? pos.getMemoText() : pos.getText();
    }

    /**
     * Packs the short into the upper 16 bits and the low bytes of receipt ID and position ID into
     * the lower 16 bits, then takes the absolute value. Shifting binds tighter than OR, so e.g.
     * receipt 5 and position 3 put 0x0503 into the low half below the shifted short.
     */
    public static int computeRequestCode(short n, ReceiptPosition pos) {
        return Math.abs(
                n << 16
                        | (byte)(pos.receiptId & 0xFF) << 8
                        | (byte)(pos.receiptPosId & 0xFF)
        );
    }

    /**
     * Reads the count of a booked exempt variant from a matcher made by createVariantPattern.
     * find() moves the matcher to the first occurrence, which removeOrReduceVariant then replaces.
     * Returns null for no match, for a two-group pattern of a non-exempt variant, and for a count
     * beyond int range such as 99999999999, which is also logged.
     */
    public static Integer parseBookedVariantAmount(Matcher matcher) {
        if (!matcher.find() || matcher.groupCount() != 3)
            return null;

        String amountString = matcher.group(2);
        if (amountString != null) {
            try {
                return Integer.parseInt(amountString);
            } catch (NumberFormatException e) {
                AppLogger.wtfException("Procedure_ReceiptPositionVariantUpdate.getBookedVariantAmount: error parsing amount.", e);
            }
        }

        return null;
    }

    /**
     * Get the complementary position of a warehouse movement on the same receipt.
     *
     * @param myPos the position to find the counterpart for
     * @return the other position, <code>null</code> if no other position was found
     */
    public static ReceiptPosition getComplementaryPosition(ReceiptPosition myPos) {
        // Finds the partner of a position on a type-12 receipt: the first other OPEN position in
        // the receipt's list with posType 10 and the same product. Other receipt types return null
        // silently; a type-12 receipt without a partner logs a warning. Callers such as
        // changeQuantity, setPositionStatus and undoPosition update a non-null partner alongside.
        long receiptID = myPos.receiptId;
        long posID = myPos.receiptPosId;

        Receipt receipt = Receipt.getById(receiptID);
        if (receipt.receiptType != 12)
            return null;    // not a warehouse transition

        for (ReceiptPosition pos : (ArrayList<ReceiptPosition>) receipt.getPositions()) {
            if (pos.posType == 10
                    && pos.status == ReceiptStatus.OPEN
                    && pos.productId == myPos.productId
                    && pos.receiptPosId != posID)
                return pos;
        }

        AppLogger.warnTagged("Speedy", "Procedure_ReceiptPositionGet.getWarehouseMovementComplementaryPosition: no matching position found!"
                + " (receiptID " + receipt.receiptId + ", posID " + posID + ")");
        return null;    // not found
    }

    /**
     * Verifies whether the sums of source and target still add up to the original amount, and moves
     * a small remainder caused by rounding between the two positions.
     *
     * @param source       the source position
     * @param other        the target receipt position
     * @param qtyWarehouse the quantity that was moved
     * @param sourceAmount the original amount of the source position
     */
    public static void handleRoundingErrors(ReceiptPosition source, ReceiptPosition other, double qtyWarehouse, double sourceAmount) {
        // Called after part of a position was moved: checks whether source and target amounts,
        // each rounded to cents, still add up to the rounded original. If not, and the target's
        // unrounded amount exceeds its rounded one by less than 0.01 (negative differences
        // included), that fraction is turned back into quantity and shifted between target and
        // source with changeQuantity, without cancel checks.
        double checkSum = source.getAmount();
        double toTargetAmount = other.getAmount();
        double value = other.quantity;
        // When the target held quantity before the move, only the moved share of its amount is
        // compared: a target of quantity 3 worth 9.00 after moving 1 counts as 9.00 × 1/3 = 3.00.
        if (Utility.compareDoubles(value, qtyWarehouse) != 0 && Utility.compareDoubles(value, 0.0) != 0) {
            toTargetAmount *= qtyWarehouse / value;
        }
        double diffSource = Utility.roundTo(sourceAmount, 2);
        double roundedCheckSum = Utility.roundTo(checkSum, 2);
        double roundedTargetAmount = Utility.roundTo(toTargetAmount, 2);

        // Example: original 10.00, source now 6.6667 (6.67), target 3.3366 (3.34): 6.67 + 3.34 =
        // 10.01 differs from 10.00, diffTarget = 3.3366 - 3.34 = -0.0034, and with target quantity
        // 1 about 0.001 units go from the source to the target.
        if (Utility.compareDoubles(roundedCheckSum + roundedTargetAmount, diffSource) != 0 && Utility.compareDoubles(toTargetAmount, 0.0) != 0) {
            double diffTarget = toTargetAmount - roundedTargetAmount;
            if (Utility.compareDoubles(diffTarget, 0.01) < 0) {
                value = other.quantity;
                double diffQuantity = diffTarget / toTargetAmount * value;
                changeQuantity(other, value - diffQuantity, false);
                changeQuantity(source, source.quantity + diffQuantity, false);
                return;
            }
            AppLogger.error("Procedure_ReceiptUpdate.handleRoundingErrors: diffTarget > 0.1");
        }
    }

    /**
     * True when the variant's pattern occurs anywhere in the field the variant lives in; for an
     * exempt variant the name must be preceded by a count such as '1x '.
     */
    public static boolean containsVariant(ReceiptPosition pos, ProductVariant variant) {
        Pattern pattern = createVariantPattern(variant);
        return pattern.matcher(ReceiptPositionProcedures.getVariantSourceText(pos, variant)).find();
    }

    /**
     * Registers this device with the service account. The number range from settings is checked
     * through MultiListener.checkNumberRange first, and only when that succeeds is the register
     * request sent with the range in its query; the answer goes to ServiceLoginCallback. An empty
     * account name or password reports Message2.EMPTY to the callback without any request.
     */
    public static void loginDevice(Context context, String accountName, String accountPasswd, Consumer callback) {
            if (!accountName.isEmpty() && !accountPasswd.isEmpty()) {
                long rangeMin = SettingKey.NUMBER_RANGE_MIN_ID.getLong();
                long rangeMax = SettingKey.NUMBER_RANGE_MAX_ID.getLong();

                // A range rejected on the last attempt is only logged here; the flag itself is
                // what checkNumberRange receives.
                if (rangeRejected)
                    AppLogger.error(
                            "Procedure_ServiceAccountManagement.loginDevice: given number range (" + rangeMin
                                    + " - " + rangeMax + " was rejected by server last time (409) and generating a new range failed, retry now."
                    );

                Message2 result = MultiListener.checkNumberRange(rangeRejected, false);
                if (!result.isError()) {
                    // The range check passed, so the flag is reset before the request goes out.
                    rangeRejected = false;

                    StringBuilder url = new StringBuilder();
                    url.append(SettingKey.SERVICE_SERVER_BASEURL.getString()).append("/srvAccountDeviceRegister2.php?");
                    url.append("accountName=").append(NetworkManager.urlEncode(accountName));
                    url.append("&accountPasswd=").append(NetworkManager.urlEncode(accountPasswd));
                    url.append("&deviceID=").append(NetworkManager.urlEncode(LicenseManager.getDeviceId()));
                    url.append("&appUUID=").append(SettingKey.APP_UUID.getString());
                    url.append("&description=").append(NetworkManager.urlEncode(SettingKey.CASHBOX_NAME.getString()));
                    url.append("&appNamespace=").append(NetworkManager.urlEncode("com.example.cashbox.demo"));
                    url.append("&appVersionInfo=").append(NetworkManager.urlEncode(DbUtility.requireContext().getString(BrandConfig.APP_NAME_RES) + " (" + DbUtility.requireContext().getString(R.string.lbl_version) + " 4.4.20)"));
                    url.append("&appVersionCode=40402000");
                    url.append("&cashboxID=").append(SettingKey.CASHBOX_ID.getLong());
                    url.append("&licenseKey=").append(NetworkManager.urlEncode(LicenseManager.getLicenseKey()));
                    url.append("&numberRangeMin=").append(rangeMin);
                    url.append("&numberRangeMax=").append(rangeMax);
                    url.append("&grantLockEntityTypes=").append(NetworkManager.urlEncode(SettingKey.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.getString()));
                    String requestUrl = url.toString();

                    NetworkManager.getInstance().enableTLS(SettingKey.SERVICE_SERVER_BASEURL.getString(), null, false);

                    // The request uses the service timeout from settings; ServiceLoginCallback
                    // receives the range bounds that were sent, the context and the caller's
                    // callback.
                    NetworkHttpRequest req = new NetworkHttpRequest();
                    req.setTimeout(SettingKey.SERVICE_TIMEOUT.getInt());
                    req.listener = new ServiceLoginCallback(rangeMin, rangeMax, context, callback);
                    req.execute(requestUrl, null, null);

                    // The sync runnable is posted right after the request is started, without
                    // waiting for the registration answer.
                    SystemClock2.handler.post(SystemClock2.syncRunnable);
                    return;
                }

                // A failed range check passes the check's own message to the callback, and no
                // request is sent.
                AppLogger.error("Procedure_ServiceAccountManagement.loginDevice: could not update number range (1), '" + result.text + "'.");
                if (callback != null) {
                    callback.accept(result);
                }
            } else if (callback != null) {
                callback.accept(Message2.EMPTY);
            }
    }

    /**
     * Asks the server to unregister this device with the stored account name and password; if
     * either is empty, Message2.error() goes to the listener and nothing is sent. Sync is stopped
     * before the URL is built, and the answer goes to ResponseHandler together with the caller's
     * listener.
     */
    public static void unregisterDevice(Consumer listener) {
            if (SettingKey.SERVICE_ACCOUNT_NAME.getString().isEmpty() || SettingKey.SERVICE_ACCOUNT_PASSWD.getString().isEmpty()) {
                if (listener != null)
                    listener.accept(Message2.error());
                return;
            }
            ServiceSyncManager.stopSync();
            StringBuilder url = new StringBuilder();
            url.append(SettingKey.SERVICE_SERVER_BASEURL.getString()).append("/srvAccountDeviceRegister2.php?");
            url.append("accountName=").append(NetworkManager.urlEncode(SettingKey.SERVICE_ACCOUNT_NAME.getString()));
            url.append("&accountPasswd=").append(NetworkManager.urlEncode(SettingKey.SERVICE_ACCOUNT_PASSWD.getString()));
            url.append("&appUUID=").append(SettingKey.APP_UUID.getString());
            url.append("&action=unregister");
            String requestUrl = url.toString();

            NetworkManager.getInstance().enableTLS(SettingKey.SERVICE_SERVER_BASEURL.getString(), null, false);

            NetworkHttpRequest req = new NetworkHttpRequest();
            req.setTimeout(SettingKey.SERVICE_TIMEOUT.getInt());
            req.listener = new ResponseHandler(listener, 1);
            req.execute(requestUrl, null, null);
    }

    /**
     * Rebooks a position between balances in two calls: one takes quantity and price from their
     * current values to zero on the old balance, the next books them from zero on the new balance.
     * Both pass the current status as old and new, so a canceled or deleted position rebooks
     * nothing, because updateBookingBalance zeroes both sides when the status stays canceled or
     * deleted.
     */
    public static void updateBalances(ReceiptPosition myPos, Balance oldBalance, Balance newBalance) {
            // 1. Undo the booking on the old balance
            updateBookingBalance(
                Product.getById(myPos.productId), oldBalance,
                myPos.quantity, 0.0, myPos.salesPricePerUnit, 0.0,
                myPos.taxPercentage, 0.0, myPos.status, myPos.status
            );

            // 2. Book on the new balance
            updateBookingBalance(
                Product.getById(myPos.productId), newBalance,
                0.0, myPos.quantity, 0.0, myPos.salesPricePerUnit,
                0.0, myPos.taxPercentage, myPos.status, myPos.status
            );
    }

    /**
     * Moves a position from one receipt to another.
     *
     * @param fromReceipt    receipt to move from
     * @param toReceipt      receipt to move to
     * @param fromPositionID ID of the position to move (source)
     * @param useAmount      <code>true</code> to move the given amount, otherwise a single unit or the whole position
     * @param amount         the quantity to move if <code>useAmount</code> is set
     *
     * @return the target position, or <code>null</code> if the operation failed.
     */
    public static ReceiptPosition movePosition(Context context, User sale, Receipt fromReceipt, Receipt toReceipt, long fromPositionID, boolean useAmount, double amount) {
            // Returns the target position, or null when the receipts are the same, either receipt
            // ID is -1, either receipt is not writable, or the position is not found (position ID
            // -1).
            long fromID = fromReceipt.receiptId;
            long toID = toReceipt.receiptId;

            if (fromID == toID) {
                AppLogger.error("Procedure_ReceiptUpdate.moveReceiptPosition: source and target receipt are the same, reject.");
                return null;
            }

            if (fromID == -1 || toID == -1) {
                AppUtils.showToast(context, context.getString(R.string.txt_receiptOpenNone), 900);
                AppLogger.error("Procedure_ReceiptUpdate.moveReceiptPosition: no open receipt, reject.");
                return null;
            }

            if (!fromReceipt.isWritable(true) || !toReceipt.isWritable(true)) {
                AppUtils.showToast(context, context.getString(R.string.txt_receiptReadonly).replace("$1", toReceipt.getReceiptNumber()), 900);
                AppLogger.error("Procedure_ReceiptUpdate.moveReceiptPosition: target receipt is readonly, reject.");
                return null;
            }

            ReceiptPosition fromPos = ReceiptPosition.find(fromID, fromPositionID, false);
            if (fromPos.receiptPosId == -1) {
                AppLogger.error("Procedure_ReceiptUpdate.moveReceiptPosition: invalid ID for position on receipt '" + fromID + "', reject.");
                return null;
            }

            ReceiptPosition to;
            // With useAmount the given amount moves, and the source is deleted when that amount
            // equals its whole quantity at 6 decimals, e.g. quantity 2.5 and amount 2.5.
            if (useAmount) {
                double quantity = fromPos.quantity;
                to = movePositionAmount(context, sale, fromPos, toReceipt, amount, true, true);
                if (Double.compare(Utility.roundTo(quantity, 6), Utility.roundTo(amount, 6)) == 0) {
                    fromPos.delete();
                }
            } else {
                // Without useAmount whole quantities hand over one unit at a time: 3 moves 1 and
                // leaves 2, -3 moves -1; a decimal quantity such as 2.5, or exactly 1, -1 or 0,
                // moves completely and the source is deleted.
                boolean hasDecimalPlaces = Utility.roundTo(fromPos.quantity, 6) % 1 != 0;

                if (!hasDecimalPlaces && fromPos.quantity > 1) {
                    to = movePositionAmount(context, sale, fromPos, toReceipt, 1, true, true);
                } else if (!hasDecimalPlaces && fromPos.quantity < -1) {
                    to = movePositionAmount(context, sale, fromPos, toReceipt, -1, true, true);
                } else {
                    double quantity = fromPos.quantity;
                    to = movePositionAmount(context, sale, fromPos, toReceipt, quantity, true, true);
                    fromPos.delete();
                }
            }

            DBManager.cleanupCaches();

            return to;
    }

    /**
     * Moves a portion of receipt positions from one receipt to another.
     *
     * @param fromReceipt receipt to move from
     * @param toReceipt   receipt to move to
     * @param amount      the sum to move
     * @param parties     the number of parties the receipt is split into
     * @return <code>true</code> if successful, <code>false</code> on any type of error or inability to move.
     */
    public static boolean moveReceiptPositionsInternal(Context context, User sale, Receipt fromReceipt, Receipt toReceipt, double amount, double parties) {
        // A zero amount fails at once; the same guards as in movePosition follow, returning false
        // instead of null.
        if (Utility.compareDoubles(amount, 0) == 0)
            return false;

        long fromID = fromReceipt.receiptId;
        long toID = toReceipt.receiptId;

        if (fromID == toID) {
            AppLogger.error("Procedure_ReceiptUpdate.moveReceiptPositionsInternal: source and target receipt are the same, reject.");
            return false;
        }

        if (fromID == -1 || toID == -1) {
            AppUtils.showToast(context, context.getString(R.string.txt_receiptOpenNone), 900);
            AppLogger.error("Procedure_ReceiptUpdate.moveReceiptPositionsInternal: source or target receipt is invalid, reject.");
            return false;
        }

        if (!fromReceipt.isWritable(true) || !toReceipt.isWritable(true)) {
            AppUtils.showToast(context, context.getString(R.string.txt_receiptReadonly).replace("$1", toReceipt.getReceiptNumber()), 900);
            AppLogger.error("Procedure_ReceiptUpdate.moveReceiptPositionsInternal: source or target receipt is readonly, reject.");
            return false;
        }

        // Both receipts get a protocol entry with the same fields, the source label on the source
        // and the target label on the target: both receipt numbers, the amount with currency and
        // the party count, formatted with %f in the default locale.
        long sourceID = fromReceipt.receiptId;
        String format = "%s: %s >> %s, %s %f %s (%f %s)";
        ProtocolEntry.log(sourceID, "", String.format(Locale.getDefault(), format,
                context.getString(R.string.lbl_protocolReceiptSplitSource),
                fromReceipt.getReceiptNumber(),
                toReceipt.getReceiptNumber(),
                context.getString(R.string.lbl_protocolReceiptSplitReason),
                amount, SettingKey.CURRENCY.getString(),
                parties, context.getString(R.string.lbl_receiptSplitParties)
        ), EntityType.RECEIPT);
        ProtocolEntry.log(toReceipt.receiptId, "", String.format(Locale.getDefault(), format,
                context.getString(R.string.lbl_protocolReceiptSplitTarget),
                fromReceipt.getReceiptNumber(),
                toReceipt.getReceiptNumber(),
                context.getString(R.string.lbl_protocolReceiptSplitReason),
                amount, SettingKey.CURRENCY.getString(),
                parties, context.getString(R.string.lbl_receiptSplitParties)
        ), EntityType.RECEIPT);

        // split the open product positions into those with decimal quantities and those with whole quantities
        ArrayList<ReceiptPosition> decimalSet = new ArrayList<>();
        // Only open positions of posType 0 are candidates. Quantities with a fraction at 6
        // decimals go to decimalSet, whole ones to currentSet, which the whole-position and
        // whole-unit steps use first.
        ArrayList<ReceiptPosition> currentSet = new ArrayList<>();
        for (ReceiptPosition receiptPosition : (ArrayList<ReceiptPosition>) fromReceipt.getPositions()) {
            if (receiptPosition.posType == 0 && receiptPosition.status == ReceiptStatus.OPEN) {
                if (Utility.roundTo(Math.abs(receiptPosition.quantity), 6) % 1.0 != 0.0) {
                    decimalSet.add(receiptPosition);
                    continue;
                }
                currentSet.add(receiptPosition);
            }
        }

        // Labeled blocks stand in for flags: leaving targetReached, by break or normal end, means
        // the amount was reached and falls through to success = true; break finished jumps past
        // that line with success already set. Reaching the target at any step skips all later
        // steps.
        boolean success;
        finished:
        {
            targetReached:
            {
                double remaining = amount;

                // move each party's share of the positions, if given
                if (Utility.compareDoubles(parties, 0) > 0) {
                    ListIterator<ReceiptPosition> iter = currentSet.listIterator();
                    while (iter.hasNext()) {
                        ReceiptPosition receiptPosition = iter.next();
                        double quotient = receiptPosition.quantity / parties;

                        // don't cut up positions in pieces
                        if (Utility.compareDoubles(Math.abs(quotient) % 1, 0) == 0) {
                            double checkSum = receiptPosition.getAmount();
                            // remaining is reduced by the expected value before moving, and
                            // handleRoundingErrors receives the amount from before the move as the
                            // original, so cent differences between the two halves can be evened
                            // out.
                            remaining -= receiptPosition.getUnitAmount() * quotient;
                            ReceiptPosition target = movePositionAmount(context, sale, receiptPosition, toReceipt, quotient, true, true);
                            if (target != null)
                                handleRoundingErrors(receiptPosition, target, 1.0, checkSum);

                            if (Utility.compareDoubles(receiptPosition.quantity, 0) == 0)
                                receiptPosition.delete();

                            // An exact hit ends the whole search; otherwise the handled position
                            // leaves currentSet so later steps can't move it again, while
                            // positions that did not divide evenly stay.
                            if (Utility.compareDoubles(remaining, 0) == 0)
                                break targetReached;

                            iter.remove();
                        }
                    }
                }

                search:
                while (true) {
                    // Step 2, repeated: the whole position closest to the remainder without
                    // exceeding it (an exact match counts) moves completely and is deleted.
                    // Example: remaining 10 with positions worth 4, 7 and 12 picks 7, leaving 3;
                    // then 4 and 12 are too big, so the search goes on to step 3.
                    ReceiptPosition closest = findClosestPosition(-1, remaining, currentSet);

                    // move whole positions that fit into the remaining sum
                    if (closest != null) {
                        currentSet.remove(closest);
                        remaining -= closest.getAmount();
                        movePositionAmount(context, sale, closest, toReceipt, closest.quantity, true, true);
                        closest.delete();
                        if (Utility.compareDoubles(remaining, 0) == 0)
                            break;
                    }

                    // Step 3 starts once no whole position fits, and every path inside it ends the
                    // search one way or the other.
                    if (closest == null) {
                        // move as many units of a position as fit into the remaining sum
                        for (ReceiptPosition position : currentSet) {
                            // For each same-signed whole position whose unit value fits into the
                            // remainder, moves as many units as stay strictly below it. Remaining
                            // 10 with unit 3: the loop stops at i = 3 because 3 × 4 = 12 is not
                            // below 10, so 3 units (9.00) move and 1.00 remains. With remaining
                            // exactly 9 it stops at 2, since 3 × 3 is not below 9, leaving 3.00.
                            if (Utility.compareDoubles(Math.signum(position.getAmount()), Math.signum(remaining)) == 0
                                    && Utility.compareDoubles(Math.abs(remaining), Math.abs(position.getUnitAmount())) >= 0) {
                                int i;
                                // Negative quantities count i down instead, so the moved units are
                                // negative: a remainder of magnitude 10 with a unit of magnitude 3
                                // gives -3 units.
                                if (!(Math.signum(position.quantity) < 0.0)) {
                                    for (i = 0; Utility.compareDoubles(Math.abs(remaining), Math.abs(position.getUnitAmount() * (i + 1))) > 0; ++i) {
                                    }
                                } else {
                                    for (i = 0; Utility.compareDoubles(Math.abs(remaining), Math.abs(position.getUnitAmount() * (i - 1))) > 0; --i) {
                                    }
                                }

                                double units = i;
                                remaining -= position.getUnitAmount() * units;
                                movePositionAmount(context, sale, position, toReceipt, units, true, true);
                                if (Utility.compareDoubles(remaining, 0) == 0)
                                    break search;
                            }
                        }

                        // move positions with decimal quantities that fit completely
                        ReceiptPosition decimalClosest;
                        // Step 4: decimal positions that fit completely below the remainder move
                        // whole and are deleted, repeating until none fits or the remainder
                        // reaches zero.
                        do {
                            decimalClosest = findClosestPosition(-1, remaining, decimalSet);
                            if (decimalClosest != null) {
                                decimalSet.remove(decimalClosest);
                                remaining -= decimalClosest.getAmount();
                                movePositionAmount(context, sale, decimalClosest, toReceipt, decimalClosest.quantity, true, true);
                                decimalClosest.delete();
                                if (Utility.compareDoubles(remaining, 0) == 0)
                                    break search;
                            }
                        } while (decimalClosest != null);

                        // move the remainder as a partial quantity of a decimal position
                        ReceiptPosition plus = findClosestPosition(1, remaining, decimalSet);
                        // Step 5: the decimal position closest above the remainder gives up just
                        // the needed fraction, surplus = remaining / amount × quantity; e.g. 1.00
                        // from a 2.5 kg position worth 5.00 moves 0.5 kg. A zero amount or zero
                        // surplus falls through to step 6.
                        if (plus != null && Utility.compareDoubles(plus.getAmount(), 0) != 0) {
                            double surplus = remaining / plus.getAmount() * plus.quantity;
                            if (Utility.compareDoubles(surplus, 0) != 0) {
                                double checkSum = plus.getAmount();
                                ReceiptPosition target = movePositionAmount(context, sale, plus, toReceipt, surplus, true, true);
                                if (target != null) {
                                    handleRoundingErrors(plus, target, surplus, checkSum);
                                }
                                break search;
                            }
                        }

                        // move the remainder as a partial quantity of a whole-quantity position
                        ReceiptPosition wholePlus = findClosestPosition(1, remaining, currentSet);
                        // Step 6: the same fraction taken from a whole-quantity position, which
                        // then keeps a fractional quantity. If neither step 5 nor step 6 finds a
                        // position, success is false while everything moved so far stays moved.
                        if (wholePlus != null && Utility.compareDoubles(wholePlus.getAmount(), 0) != 0) {
                            double surplus = remaining / wholePlus.getAmount() * wholePlus.quantity;
                            if (Utility.compareDoubles(surplus, 0) != 0) {
                                double checkSum = wholePlus.getAmount();
                                ReceiptPosition target = movePositionAmount(context, sale, wholePlus, toReceipt, surplus, true, true);
                                if (target != null) {
                                    handleRoundingErrors(wholePlus, target, surplus, checkSum);
                                }
                                success = true;
                                break finished;
                            }
                        }

                        success = false;
                        break finished;
                    }
                }
            }
            success = true;
        }

        if (!success) {
            AppLogger.error("Procedure_ReceiptUpdate.moveReceiptPositionsInternal: did not reach target amount " + amount + ".");
        }

        DBManager.cleanupCaches();
        return success;
    }

    /**
     * Recalculates the total sum as the receipt sum plus the tip.
     *
     * @param paymentState the state variables for the current process
     */
    public static void recalculateSums(PaymentState paymentState) {
        // Total = receipt gross rounded to cents plus the tip, with a null tip as 0, e.g. 18.497
        // becomes 18.50 + 1.50 = 20.00. Change is computed before the hint because
        // updateDisplayText reads amountChange.
        double tipAmount = paymentState.tipAmount == null ? 0 : paymentState.tipAmount;
        paymentState.amountSum = Utility.roundTo(paymentState.receipt.getSumGross(), 2)
                + tipAmount;
        calculateChange(paymentState);
        updateDisplayText(paymentState);
    }

    /**
     * Derives the tip from the entered total sum.
     *
     * @param paymentState the state variables for the current process
     */
    public static void adjustGivenAmount(PaymentState paymentState) {
        // Derives tipAmount from a typed total; a cleared total clears the tip, and change and
        // hint are refreshed in both cases.
        if (paymentState.amountSum == null)
            paymentState.tipAmount = null;
        else {
            double value = paymentState.amountSum;

            double sumGross = paymentState.receipt.getSumGross();
            double minTip = paymentState.minTipAmount;
            double max = sumGross + minTip;

            // With gross 18.50 and minTipAmount 0: total 20 reaches the last branch, tip 20 -
            // 18.50 = 1.50; total 15 hits the branch that sets the tip to 0. With minTipAmount
            // -0.50 the limit is 18.00, and a total of 17 is clamped to a tip of -0.50.
            if (value < max && value > minTip && minTip < 0) {
                // below the sum, but within the allowed negative tip: take the minimum tip
                value = minTip;
            } else if (!(value <= max) || !(value <= minTip) || !(max >= 0)) {
                if (value < paymentState.receipt.getSumGross() && value < paymentState.minTipAmount && max < 0) {
                    value -= paymentState.receipt.getSumGross();
                } else if (value < max && max > 0 && paymentState.minTipAmount == 0) {
                    value = 0;
                } else {
                    value -= Utility.roundTo(paymentState.receipt.getSumGross(), 2);
                }
            }

            paymentState.tipAmount = value;
        }
        calculateChange(paymentState);
        updateDisplayText(paymentState);
    }

    /**
     * Cancels a position, optionally prefixing its text with the given reason.
     *
     * @param reason the given reason for cancel
     * @param posA   the position to cancel
     *
     * @return the result message
     */
    public static PrintReceiptHolder cancelPositionWithReason(Context context, User sale, ReceiptPosition posA, String reason) {
            // Non-editable positions or users without the cancel right get an internal-error
            // warning; every result is wrapped in a PrintReceiptHolder with code 29.
            if (!posA.isEditable() || !sale.hasPermission(PermissionKey.RECEIPT, PermissionAction.RECEIPT_CANCEL)) {
                Message2 result = Message2.warning();
                result.setMessageRes(R.string.txt_internalError);

                return new PrintReceiptHolder(29, result);
            }

            // The reason becomes the first line of the position text; cancelValidate is false, so
            // no printed quantity is split off to a canceled twin before the whole position is
            // canceled below.
            if (!reason.isEmpty()) {
                String text = reason + "\n" + posA.getText();
                Message2 memoTextResult = ReceiptPositionProcedures.setPositionTextInternal(posA, text, false);
                if (memoTextResult.isError())
                    return new PrintReceiptHolder(29, memoTextResult);
            }

            // Looks for any active printer with voucher cancelation printing enabled.
            boolean hasAutoPrinter = false;
            for (Printer2 printer : (List<Printer2>) Printer2.listActivePrinters()) {
                if (printer.voucherCancelationPrintEnabled) {
                    hasAutoPrinter = true;
                    break;
                }
            }

            Message2 result;
            // Both branches cancel and commit the position in the same way; they differ only in
            // the message, which adds the printed-voucher notice when vouchers were printed and no
            // such printer exists.
            if (!hasAutoPrinter && (posA.voucherPrintedQuantity > 0.0 || posA.depositVoucherPrintedQuantity > 0.0)) {
                String message = context.getString(R.string.txt_receiptPosCanceled);
                if (posA.voucherPrintedQuantity > 0 || posA.depositVoucherPrintedQuantity > 0)
                    message += ".\n\n" + context.getString(R.string.txt_receiptPosDeletePrinted);

                setPositionStatus(posA, ReceiptStatus.CANCELED);
                posA.commitEdit();

                result = Message2.success();
                result.setMessage(message);
            } else {
                setPositionStatus(posA, ReceiptStatus.CANCELED);
                posA.commitEdit();

                result = Message2.success();
                result.setMessageRes(R.string.txt_receiptPosCanceled);
            }

            // update customer display
            CustomerDisplayManager.sendReceipt(Receipt.getById(posA.receiptId));

            DBManager.cleanupCaches();
            return new PrintReceiptHolder(29, result);
    }

    /**
     * Ends the editing of a position: an editable position is saved, one created cancelled for the
     * editor is restored (deletePosition), the undo snapshots are dropped and the customer display
     * shows the receipt.
     */
    public static void commitPosition(ReceiptPosition pos) {
            if (pos.isEditable()) {
                pos.save();
            }
            // Despite its name, deletePosition here restores soft-deleted parts and calls
            // commitEdit on the position and its partner, after the save above.
            deletePosition(pos);

            CustomerDisplayManager.sendReceipt(Receipt.getById(pos.receiptId));
            DBManager.cleanupCaches();
    }

    /**
     * Alias of commitPosition.
     */
    public static void persistPosition(ReceiptPosition pos) {
        commitPosition(pos);
    }

    /**
     * Alias of commitPosition.
     */
    public static void saveChanges(ReceiptPosition pos) {
        commitPosition(pos);
    }

    /**
     * Delegates to setTaxRate, so the value is stored as the position's tax percentage and the
     * balance is rebooked for the new rate.
     */
    public static void setDiscountRate(ReceiptPosition pos, double taxRate) {
        setTaxRate(pos, taxRate);
    }

    /**
     * Restores a soft deleted position and its complementary position and finishes their editing.
     *
     * @param pos the position to restore
     */
    public static void deletePosition(ReceiptPosition pos) {
            // The partner is looked up before any status change. getComplementaryPosition only
            // returns OPEN positions, so restoring the partner reaches its soft-deleted discounts.
            // Restoring happens only for an editable position, but commitEdit runs on both in
            // every case.
            ReceiptPosition complementary = getComplementaryPosition(pos);
            if (pos.isEditable()) {
                restoreDeletedPosition(pos);
                if (complementary != null) {
                    restoreDeletedPosition(complementary);
                }
            }

            pos.commitEdit();
            if (complementary != null) {
                complementary.commitEdit();
            }

            DBManager.cleanupCaches();
    }

    /**
     * Restores a position and its discounts, as long as they are <em>soft</em> deleted.
     */
    public static void restoreDeletedPosition(ReceiptPosition pos) {
        // Soft deleted here means status DELETED together with print state -2; such discounts and
        // the position return to OPEN with print state -1, while entries deleted any other way
        // stay deleted.
        for (ReceiptPositionDiscount posDiscount : (ArrayList<ReceiptPositionDiscount>) pos.getDiscounts()) {
            if (posDiscount.status == ReceiptStatus.DELETED && posDiscount.getPrintState() == -2) {
                posDiscount.status = ReceiptStatus.OPEN;
                posDiscount.setPrintState(-1);
            }
        }

        if (pos.status == ReceiptStatus.DELETED && pos.getPrintState() == -2) {
            ReceiptPositionProcedures.setPositionStatus(pos, ReceiptStatus.OPEN);
            pos.setPrintState(-1);
        }
    }

    /**
     * Starts PasswordActivity to check the receipt-edit password from settings, with encoding on
     * and exit allowed. The result listener is registered before the activity starts, so the
     * result for requestCode reaches handler.
     */
    public static void requestEditPassword(BaseActivity activity, int requestCode, ConfirmCallback handler) {
        String compare = SettingKey.RECEIPTEDIT_PASSWORD.getString();
        Intent passwordIntent = new Intent(activity, PasswordActivity.class);
        passwordIntent.putExtra("message", R.string.txt_passwordReceiptCancel);
        passwordIntent.putExtra("pwcompare", compare);
        passwordIntent.putExtra("pwhint", R.string.txt_passwordForgotten_Others);
        passwordIntent.putExtra("allowExit", true);
        passwordIntent.putExtra("pwEncode", true);

        activity.addActivityResultListener(new ActivityResultHandler(handler, requestCode, 4));
        activity.startActivityForResult(passwordIntent, requestCode);
    }

    /**
     * A reason is asked only when cancel reason texts are configured and the license count is 2 or
     * 3 with version 3.4 or later; otherwise callers show the plain confirmation.
     */
    public static boolean isCancelReasonRequired() {
        int licenseCount = LicenseManager.getLicensedCount();
        String texts = SettingKey.CANCEL_REASON_TEXTS.getString();
        return (texts.length() > 0)
            && (licenseCount == 2 || licenseCount == 3)
            && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4);
    }

    /**
     * Null fields fall back: the total to the rounded gross, the given amount to the total, and
     * such a fallback given amount is raised to 0 when negative.
     */
    public static void calculateChange(PaymentState state) {
        double sum = state.amountSum == null ? Utility.roundTo(state.receipt.getSumGross(), 2) : state.amountSum;
        double given = state.amountGiven == null ? sum : state.amountGiven;
        if (state.amountGiven == null && given < 0)
            given = 0.0;
        double value = given - sum;

        // A typed amount shows no change here. Otherwise total 12.30 with 20 given gives 7.70;
        // with 10 given the difference -2.30 is below a minAmountChange of 0, so the change
        // becomes 0.00, while a minAmountChange of -5 lets -2.30 through.
        if (state.amountEntered) {
            state.amountChange = 0.0;
        } else if (value >= 0.0) {
            state.amountChange = Utility.roundTo(value, 2);
        } else if (value < 0.0) {
            state.amountChange = value < state.minAmountChange ? Utility.roundTo(state.minAmountChange, 2) : Utility.roundTo(value, 2);
        }
    }

    /**
     * Does nothing unless PAYMENT_PROCESS_MODE is 0. Without a typed amount the tip is 0 and the
     * total is the rounded gross; with one, the tip follows from comparing the given amount with
     * gross plus minTipAmount.
     */
    public static void calculatePaymentAmounts(PaymentState state) {
        if (SettingKey.PAYMENT_PROCESS_MODE.getInt() != 0)
            return;

        if (!state.amountEntered) {
            state.tipAmount = 0.0;
            state.amountSum = Utility.roundTo(state.receipt.getSumGross(), 2);
            return;
        }

        double sumGross = state.receipt.getSumGross() + state.minTipAmount;
        double amountGiven = state.amountGiven == null ? sumGross : state.amountGiven;
        double tipAmount = 0.0;

        // With gross 18.50 and minTipAmount 0: 20 given reaches the last branch, tip 1.50, total
        // 20.00; 15 given matches no branch, tip 0, total 18.50. With minTipAmount -1 the limit is
        // 17.50, and 12 given takes the first branch: tip -1, total 17.50.
        if (amountGiven < sumGross && amountGiven > state.minTipAmount && state.minTipAmount < 0) {
            tipAmount = state.minTipAmount;
        } else if (amountGiven <= sumGross && amountGiven <= state.minTipAmount && sumGross >= 0) {
            tipAmount = amountGiven;
        } else if (amountGiven < sumGross && amountGiven < state.minTipAmount && sumGross < 0) {
            tipAmount = amountGiven - sumGross;
        } else if (!(amountGiven < sumGross) || !(sumGross > 0) || state.minTipAmount != 0) {
            tipAmount = amountGiven - Utility.roundTo(state.receipt.getSumGross(), 2);
        }

        state.tipAmount = tipAmount;
        state.amountSum = state.tipAmount + Utility.roundTo(state.receipt.getSumGross(), 2);
    }

    /**
     * Books the change of quantity, price, tax rate and status of a position on the balance of the product.
     */
    public static void updateBookingBalance(
        Product myProduct,
        Balance balance,
        double oldQuantity,
        double newQuantity,
        double oldPrice,
        double newPrice,
        double oldTaxRate,
        double newTaxRate,
        ReceiptStatus oldStatus,
        ReceiptStatus newStatus
    ) {
        // Books a position change on its balance: stock quantity for product type ordinal 1, gross
        // value for ordinals 2 and 3. Balance ID or product ID -1 returns at once; for other
        // ordinals the balance position is still looked up or created but nothing is booked.
        long balanceID = balance.id;
        if (balanceID == -1)
            return;

        long myProductID = myProduct.productId;
        if (myProductID == -1)
            return;

        // Status rules: a CANCELED or DELETED target differing from the old status books nothing
        // new, so the old values are reversed; staying in one of those states zeroes both sides;
        // going from CANCELED or DELETED to OPEN or PAYED_READONLY books the new values from zero;
        // every other case books the difference.
        double bookedQuantity = 0.0;
        statusCheck:
        {
            if (newStatus != ReceiptStatus.CANCELED && newStatus != ReceiptStatus.DELETED) {
                if (newStatus != ReceiptStatus.OPEN && newStatus != ReceiptStatus.PAYED_READONLY
                        || oldStatus != ReceiptStatus.CANCELED && oldStatus != ReceiptStatus.DELETED) {
                    bookedQuantity = newQuantity;
                    break statusCheck;
                }
                // reactivated position: nothing was booked before
                oldQuantity = 0.0;
                oldPrice = 0.0;
                oldTaxRate = 0.0;
                bookedQuantity = newQuantity;
                break statusCheck;
            }
            // canceled or deleted position: nothing is booked anymore
            if (oldStatus == newStatus) {
                oldQuantity = 0.0;
                oldPrice = 0.0;
                oldTaxRate = 0.0;
            }
            newTaxRate = 0.0;
            newPrice = 0.0;
        }

        ProductType productType = myProduct.productType;
        // find returns a balance position with product ID -1 when none exists, and one is created
        // for this balance and product.
        BalancePosition balancePosition = BalancePosition.find("", balanceID, myProductID);
        if (balancePosition.productId == -1)
            balancePosition = BalancePosition.create("", balanceID, myProductID);

        int ordinal = productType.ordinal();
        if (ordinal == 1) {
            // Stock moves against the position quantity: selling 3 (0 to 3) adds -3 to
            // transientQuantity, canceling it later adds +3. Update and save run under
            // BalancePosition.updateLock, so bookings through here don't interleave; the log shows
            // the four quantity parts that sum to the stock.
            double quantityChange = (bookedQuantity - oldQuantity) * -1.0;
            synchronized (BalancePosition.updateLock) {
                balancePosition.transientQuantity += quantityChange;
                balancePosition.save();
                AppLogger.infoTagged("Speedy",
                        "BalancePosition.addQuantity " + quantityChange + ": server " + balancePosition.serverQuantity + " + temp " + balancePosition.tempQuantity
                        + " + local " + balancePosition.localQuantity + " + transientLocal " + balancePosition.transientQuantity + " = "
                        + (balancePosition.serverQuantity + balancePosition.tempQuantity + balancePosition.localQuantity + balancePosition.transientQuantity));
                return;
            }
        }
        if (ordinal == 2) {
            // Coupon and credit balances book gross value: (1 + tax/100) × quantity × price, new
            // minus old. Two units of 10.00 at 20% book 24.00, and canceling them books -24.00.
            balancePosition.addValue((newTaxRate / 100.0 + 1.0) * (bookedQuantity * newPrice) - (oldTaxRate / 100.0 + 1.0) * (oldQuantity * oldPrice));
            return;
        }
        if (ordinal == 3) {
            balancePosition.addValue((newTaxRate / 100.0 + 1.0) * (bookedQuantity * newPrice) - (oldTaxRate / 100.0 + 1.0) * (oldQuantity * oldPrice));
        }
    }

    /**
     * Checks whether editing a receipt requires the edit password.
     */
    public static boolean isEditPasswordRequired() {
        // The password is required only with a nonzero license count, SECURITY_HANDLING set to 1
        // and a non-empty RECEIPTEDIT_PASSWORD.
        return LicenseManager.getLicensedCount() != 0
            && SettingKey.SECURITY_HANDLING.getInt() == 1
            && !SettingKey.RECEIPTEDIT_PASSWORD.getString().isEmpty();
    }

    /**
     * Removes a discount given by the id from the position and reverts the amount of the discount on the position.
     *
     * @param pos      the position to modify
     * @param discount the discount to remove
     */
    public static void removeDiscountFor(ReceiptPosition pos, Discount discount) {
            // An invalid position is only logged. Discount ID -1, or no non-deleted entry with
            // that ID, changes nothing; otherwise the first matching entry goes through
            // removeDiscount.
            if (!pos.isValid()) {
                AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
                return;
            }

            if (discount.id != -1) {
                ReceiptPositionDiscount posDiscount = null;
                for (ReceiptPositionDiscount posDiscountSearch : (ArrayList<ReceiptPositionDiscount>) pos.getDiscounts()) {
                    if (posDiscountSearch.discountId == discount.id) {
                        if (!posDiscountSearch.isDeleted()) {
                            posDiscount = posDiscountSearch;
                            break;
                        }
                    }
                }
                if (posDiscount != null) {
                    removeDiscount(pos, posDiscount);
                }
            }
    }

    /**
     * Applies a discount based on the given percentage to a position.
     *
     * @param pos              the position to change
     * @param percentage       the percentage to apply, between -100 and 100
     * @param discountTypeName the name of the discount
     */
    public static void addDiscount(ReceiptPosition pos, double percentage, String discountTypeName) {
        // Adds a manual percentage discount under discount ID -3 on top of the current price; 0
        // and values outside -100..100 are ignored. Percentages stack: 10.00 with 10% gives 9.00,
        // a second 10% gives 8.10, and a negative percentage raises the price.
        if (percentage == 0)
            return;

        if (percentage > 100 || percentage < -100)
            return;

        long myID = pos.receiptId;
        long posID = pos.receiptPosId;

        String receiptNumber = Receipt.getById(myID).getReceiptNumber();

        // The last argument is true when the position itself is DELETED with print state -2, the
        // same flag addDiscountIfActive and copyPositionToReceipt pass.
        ReceiptPositionDiscount posDiscount = ReceiptPositionDiscount.create(
            myID, posID, -3L, percentage, discountTypeName, 0,
            pos.status == ReceiptStatus.DELETED && pos.getPrintState() == -2
        );

        // protocol entry
        if (posDiscount.discountId != -1) {
            // A result with discountId -1 skips the price change and the protocol entry. The new
            // sales price is the current one with this percentage applied; the base price is
            // passed on unchanged.
            double oldBase = pos.salesPricePerUnit;
            double newAmount = applyPercentDiscount(oldBase, percentage);

            updatePriceValues(pos, oldBase, newAmount, pos.basePriceNet);

            StringBuilder position = new StringBuilder();
            position.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt)).append(" ").append(receiptNumber).append(" ")
                    .append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptPosShortAbbr)).append(" ").append(posID);

            StringBuilder discount = new StringBuilder();
            // The protocol shows the percentage with 2 decimals and the signed per-unit price
            // change with 6 decimals plus currency; 20% on 10.00 logs a change of -2.00.
            discount.append(Utility.formatRounded(posDiscount.percentage, 2, Utility.percentFormat)).append("%, ")
                    .append(Utility.formatRounded(newAmount - oldBase, 6, Utility.signedAmountFormat)).append(" ")
                    .append(SettingKey.CURRENCY.getString());

            String s = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_discountAdded).replace("$1", posDiscount.text);
            s = s.replace("$2", discount.toString());

            ProtocolEntry.log(myID, position.toString(), s, EntityType.RECEIPT);
        }
    }

    /**
     * Removes a discount from the position, reverts the amount of the discount on the position and writes the protocol entry.
     *
     * @param pos         the position to modify
     * @param posDiscount the discount to remove
     */
    public static void removeDiscount(ReceiptPosition pos, ReceiptPositionDiscount posDiscount) {
            // Deletes the discount, then divides its percentage back out of the current price
            // through reversePriceWithDiscount, e.g. 8.00 with 20% back to 10.00; the base price
            // stays and a protocol entry follows.
            posDiscount.delete();

            double oldBase = pos.salesPricePerUnit;
            updatePriceValues(pos, oldBase, reversePriceWithDiscount(pos, Discount.getById(posDiscount.discountId), oldBase), pos.basePriceNet);

            StringBuilder position = new StringBuilder();
            long receiptID = pos.receiptId;
            position.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt)).append(" ").append(Receipt.getById(receiptID).getReceiptNumber())
                    .append(" ").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptPosShortAbbr)).append(" ").append(pos.receiptPosId);

            String s = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_discountRemoved).replace("$1", posDiscount.text);
            ProtocolEntry.log(receiptID, position.toString(), s, EntityType.RECEIPT);
    }

    public static void addDiscountIfActive(ReceiptPosition pos, Discount discount) {
        // Passes whether the position is DELETED with print state -2, so a discount added to such
        // a position carries the same flag.
        applyDiscount(pos, discount, pos.status == ReceiptStatus.DELETED && pos.getPrintState() == -2);
    }

    /**
     * Removes or reduces the amount of the given variant.
     *
     * @param pos           the position on which to change the variant.
     * @param variant       the variant to change
     * @param removeAll     whether to remove the variant completely, otherwise reduce by one.
     * @param allowNegative whether to allow negative amounts of the variant.
     *
     * @return an empty Message2 if no change occurred, a failure message if it failed, otherwise the result of the text change.
     */
    public static Message2 removeOrReduceVariant(ReceiptPosition pos, ProductVariant variant, boolean removeAll, boolean allowNegative) {
        // Exempt variants with license count 2 or 3 and version 3.4 or later carry a count ('2x
        // Cheese') that is reduced or removed; other variants lose every occurrence.
        // Message2.EMPTY means nothing was changed.
        int licenseCount = LicenseManager.getLicensedCount();
        boolean hasSimpleVersion = (licenseCount == 2 || licenseCount == 3) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4);

        if (variant.exempt && hasSimpleVersion) {
            String name;
            String prefix = "\n";
            // A name starting with a newline is written on its own line: the newline becomes the
            // prefix and is cut from the name; any other name is joined with a space.
            if (variant.getName().startsWith("\n")) {
                name = variant.getName().substring(1);
            } else {
                name = variant.getName();
                prefix = " ";
            }
            Pattern pattern = createVariantPattern(variant);
            Matcher m = pattern.matcher(getVariantSourceText(pos, variant));

            // parseBookedVariantAmount has already moved the matcher to the first occurrence, so
            // appendReplacement below replaces exactly that one.
            Integer booked = parseBookedVariantAmount(m);
            if (booked != null) {
                try {
                    // 'Pizza 3x Cheese' reduced by one becomes 'Pizza 2x Cheese' once
                    // normalizeText drops the trailing space. Reducing a count of 1, or removeAll,
                    // deletes count and name; a result below zero becomes 0 unless allowNegative.
                    int newAmount = (removeAll ? 0 : (booked - 1));
                    if (newAmount < 0 && !allowNegative) {
                        newAmount = 0;
                    }
                    StringBuffer sb = new StringBuffer();
                    if (newAmount == 0) // delete variant
                    {
                        // Keeps the leading and trailing delimiters (groups 1 and 3) and drops
                        // count and name.
                        m.appendReplacement(sb, variant.exempt ? "$1$3" : "$1$2");
                    } else {
                        m.appendReplacement(sb, prefix + newAmount + "x " + name + " ");
                    }
                    // appendTail adds the text after the replaced occurrence, so later occurrences
                    // stay untouched.
                    m.appendTail(sb);

                    return ReceiptPositionProcedures.changeVariantText(pos, variant, ReceiptPositionProcedures.normalizeText(sb.toString()));
                } catch (Exception e) {
                    AppLogger.wtfException("Procedure_ReceiptPositionVariantUpdate.removeOrReduceVariant: Error replacing variant text.", e);
                    return Message2.error();
                }
            } else if (removeAll) {
                // A variant that isn't booked: removing or reducing changes nothing unless
                // negative counts are allowed, in which case '-1x name' is appended.
                return Message2.EMPTY;
            } else if (!allowNegative) {
                return Message2.EMPTY;
            } else {
                return ReceiptPositionProcedures.changeVariantText(pos, variant, ReceiptPositionProcedures.normalizeText(getVariantSourceText(pos, variant) + prefix + "-1x " + name + " "));
            }
        } else if (!containsVariant(pos, variant)) {
            return Message2.EMPTY;
        } else {
            String haystack = getVariantSourceText(pos, variant);
            Pattern pattern = createVariantPattern(variant);
            // Every occurrence is removed; '$1$2' keeps both delimiters of the two-group pattern,
            // while an exempt variant under a lower license has three groups and uses '$1$3'.
            String replacement = pattern.matcher(haystack).replaceAll(variant.exempt ? "$1$3" : "$1$2");
            return ReceiptPositionProcedures.changeVariantText(pos, variant, ReceiptPositionProcedures.normalizeText(replacement));
        }
    }

    /**
     * Adds an active discount to a position, unless the product or its group forbid discounts.
     *
     * @param pos      the position to change
     * @param discount the discount to add
     * @param deleted  whether the new discount belongs to a soft deleted position
     */
    public static void applyDiscount(ReceiptPosition pos, Discount discount, boolean deleted) {
        // Adds a catalogue discount only when it exists (ID not -1), is ACTIVE, and neither the
        // product nor its group has discount ID -2. A non-deleted entry for the same discount
        // blocks a second one; a find result with another discountId counts as none.
        if (discount.id != -1 && discount.status == ItemStatus.ACTIVE
                && Product.getById(pos.productId).getDiscountId() != -2L
                && ProductGroup.getById(pos.productGroupId).discountId != -2L) {
            long myID = pos.receiptId;
            long posID = pos.receiptPosId;
            String receiptNumber = Receipt.getById(myID).getReceiptNumber();

            ReceiptPositionDiscount existing = ReceiptPositionDiscount.find(myID, posID, discount.id);
            if (existing.isDeleted() || existing.discountId != discount.id) {
                ReceiptPositionDiscount posDiscount = ReceiptPositionDiscount.create(
                    myID, posID, discount.id, discount.percentage, discount.text, discount.type, deleted
                );

                // protocol entry
                if (posDiscount.discountId != -1) {
                    double oldBase = pos.salesPricePerUnit;
                    // Same price change as addDiscount: the discount's percentage applied to the
                    // current sales price, base price unchanged, then the protocol entry.
                    double newAmount = applyPercentDiscount(oldBase, discount.percentage);

                    updatePriceValues(pos, oldBase, newAmount, pos.basePriceNet);

                    StringBuilder position = new StringBuilder();
                    position.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt)).append(" ").append(receiptNumber).append(" ")
                            .append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptPosShortAbbr)).append(" ").append(posID);

                    StringBuilder discountText = new StringBuilder();
                    discountText.append(Utility.formatRounded(posDiscount.percentage, 2, Utility.percentFormat)).append("%, ")
                            .append(Utility.formatRounded(newAmount - oldBase, 6, Utility.signedAmountFormat)).append(" ")
                            .append(SettingKey.CURRENCY.getString());

                    String s = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_discountAdded).replace("$1", posDiscount.text);
                    s = s.replace("$2", discountText.toString());

                    ProtocolEntry.log(myID, position.toString(), s, EntityType.RECEIPT);
                }
            }
        }
    }

    /**
     * Given a variant with an exclusive group set, removes all other variants of the same group from the position.
     *
     * @param pos                       the position on which to change the variants.
     * @param variant                   the selected variant.
     * @param allGroupedProductVariants the variants to check against the group of the given variant.
     */
    public static void updateLinkedVariants(ReceiptPosition pos, ProductVariant variant, ArrayList allGroupedProductVariants) {
        // Handles variants that exclude each other: every other variant sharing the selected one's
        // position value is removed completely, allowed to go negative when visible. Position -1
        // and lower licenses leave the text alone.
        int licenseCount = LicenseManager.getLicensedCount();
        boolean hasSimpleVersion = (licenseCount == 2 || licenseCount == 3) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4);

        if (variant.position == -1 || !hasSimpleVersion) {
            return;
        }

        for (ProductVariant candidate : (ArrayList<ProductVariant>) allGroupedProductVariants) {
            // candidate != variant compares references, so only the selected object itself is
            // skipped.
            if (candidate.position == variant.position && candidate != variant)
                removeOrReduceVariant(pos, candidate, true, candidate.visible);
        }
    }

    /**
     * Turns the difference between the receipt sum and a smaller given amount into a discount on the positions.
     *
     * @param paymentState  the state variables for the current process
     * @param paymentMethod the chosen payment method
     *
     * @return <code>true</code> if successful, <code>false</code> on any error or permission restriction.
     */
    public static boolean roundCashDown(PaymentState paymentState, PaymentMethod paymentMethod) {
        // Rounds down by discounting: the gap between the rounded gross and what was given,
        // without tip, is spread as one percentage over all non-canceled positions whose product
        // discount is not -2. Needs the round-down permission, otherwise a toast and false.
        if (!User.currentUser().hasPermission(PermissionKey.CASH_ROUNDING, PermissionAction.RECEIPT_CASH_ROUND_DOWN)) {
            AppUtils.showToast(DbUtility.requireContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_noPermissionFor).replace("$1", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashRoundPermissionRoundDown)), 900);
            return false;
        }

        double tipAmount = paymentState.tipAmount == null ? 0 : paymentState.tipAmount;
        // Fallbacks: total = gross + tip, given = total. In PAYMENT_PROCESS_MODE 0 the given
        // amount is compared, otherwise the total; the smaller of the two, minus the tip, sets the
        // gap.
        double paymentAmountSum = paymentState.amountSum == null
            ? paymentState.receipt.getSumGross() + tipAmount
            : paymentState.amountSum;
        double givenAmount = paymentState.amountGiven == null ? paymentAmountSum : paymentState.amountGiven;
        double comparedAmount = SettingKey.PAYMENT_PROCESS_MODE.getInt() == 0 ? givenAmount : paymentAmountSum;

        double givenWithoutTip = givenAmount - tipAmount;
        double comparedWithoutTip = comparedAmount - tipAmount;
        double diffSum = Utility.roundTo(paymentState.receipt.getSumGross(), 2) - Utility.roundTo(Math.min(givenWithoutTip, comparedWithoutTip), 2);

        // add up the positions that may receive a discount
        double sumOfAllNonFreePositionValues = 0.0d;
        for (ReceiptPosition receiptItem : (ArrayList<ReceiptPosition>) paymentState.receipt.getPositions()) {
            if (receiptItem.status != ReceiptStatus.CANCELED && Product.getById(receiptItem.productId).getDiscount().id != -2L) {
                sumOfAllNonFreePositionValues += receiptItem.getTotal();
            }
        }
        // Gross 20.00, 18.00 given, no tip and discountable positions worth 20.00 give a gap of
        // 2.00, i.e. 10% on each; without any discountable value the percentage is 100.
        double discountPercent = (sumOfAllNonFreePositionValues != 0) ? diffSum / sumOfAllNonFreePositionValues * 100 : 100;

        // A percentage above 100 (a gap of 8.00 with only 5.00 discountable is 160%) or below 0 is
        // refused. It passes only when the tip exceeds the given amount on a receipt with a
        // reference, with negative minAmountChange and a negative percentage.
        if (discountPercent > 100 || discountPercent < 0) {
            if (!(tipAmount > Utility.roundTo(givenAmount, 2))) {
                AppUtils.showToast(DbUtility.requireContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_actionNotPossible) + "\n\n"
                        + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_discountNotAllowedForSuchProducts), 2500);
                return false;
            }
            if (paymentState.receipt.referenceReceiptId == -1L || !(paymentState.minAmountChange < 0.0) || !(discountPercent < 0.0)) {
                if (tipAmount == 0) {
                    AppUtils.showToast(DbUtility.requireContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptNotPayed), 2500);
                    return false;
                }
                AppUtils.showToast(DbUtility.requireContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_tipHigherThanGiven), 2500);
                return false;
            }
        }

        // Non-cash methods also refuse a tip above their limit, naming the maximum in an alert.
        if (!paymentMethod.isCash() && paymentMethod.isTipTooHigh(paymentState.receipt.getSumGross(), tipAmount)) {
            AppUtils.showAlert(DbUtility.requireContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_tipIsToHighCustomer).replace("$1", paymentMethod.formatMaxTip(paymentState.receipt.getSumGross())));
            return false;
        }

        // Only a positive percentage adds discounts, each through addDiscount so it stacks on
        // existing ones; a zero gap returns true without changes.
        if (discountPercent > 0) {
            for (ReceiptPosition receiptItem : (ArrayList<ReceiptPosition>) paymentState.receipt.getPositions()) {
                if (receiptItem.status != ReceiptStatus.CANCELED && Product.getById(receiptItem.productId).getDiscount().id != -2L) {
                    addDiscount(receiptItem, discountPercent, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_discount));
                }
            }
        }

        return true;
    }

    /**
     * Asks for a reason when isCancelReasonRequired, otherwise for a plain confirmation; both
     * dialogs report to callback.
     */
    public static void showCancelDialog(Context context, ConfirmationListener callback) {
        if (isCancelReasonRequired()) {
            showCancelReasonDialog(context, callback, true);
            return;
        }

        showCancelConfirmDialog(context, callback);
    }

    /**
     * Accepts a given amount above the receipt sum, if the user may round up.
     *
     * @param paymentState the state variables for the current process
     *
     * @return <code>true</code> if successful, <code>false</code> on a permission restriction.
     */
    public static boolean roundCashUp(PaymentState paymentState) {
        // Rounding up needs its own permission; on success the receipt's change is set to 0, which
        // lets doBooking treat the whole excess as tip.
        if (!User.currentUser().hasPermission(PermissionKey.CASH_ROUNDING, PermissionAction.RECEIPT_CASH_ROUND_UP)) {
            AppUtils.showToast(DbUtility.requireContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_noPermissionFor).replace("$1", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashRoundPermissionRoundUp)), 900);
            return false;
        } else {
            paymentState.receipt.setAmountChange(0.0);
            return true;
        }
    }

    public static void confirmCancelReceipt(Context context, Receipt receipt, CallbackDispatcher dispatcher) {
            // A receipt that is not writable, not open and from another cashbox first gets a
            // warning naming both cashboxes, and the dismiss listener continues from there.
            // Otherwise a reason dialog or a confirmation is shown, each with a
            // CancelConfirmationListener built with a different last argument.
            if (!receipt.isWritable(false) && receipt.status != ReceiptStatus.OPEN && !receipt.isFromThisCashbox()) {
                String message = context.getString(R.string.txt_receiptCancelForeignCopyWarning).replace("$1", receipt.getCashboxName())
                                .replace("$2", SettingKey.CASHBOX_NAME.getString());

                AlertDialog dialog = new AlertDialog(context);
                dialog.setPositiveButtonText(R.string.lbl_OK);
                dialog.setNegativeButtonText(R.string.lbl_cancel);
                dialog.setTitle(R.string.lbl_warning);
                dialog.setMessage(message);
                dialog.setOnDismissListener(new DismissListener(dialog, context, receipt, dispatcher));
                dialog.show();
            } else {
                if (isCancelReasonRequired()) {
                    showCancelReasonDialog(context, new CancelConfirmationListener(context, receipt, dispatcher, 0), true);
                    return;
                }

                showCancelConfirmDialog(context, new CancelConfirmationListener(context, receipt, dispatcher, 1));
            }
    }

    /**
     * Applies all discounts of a receipt position to the given price.
     */
    public static double applyAllDiscounts(ReceiptPosition pos, double price) {
        // Discounts multiply in list order: 10.00 with 10% and 20% gives 10.00 × 0.9 × 0.8 = 7.20.
        for (ReceiptPositionDiscount discount : (ArrayList<ReceiptPositionDiscount>) pos.getDiscounts()) {
            price = applyPercentDiscount(price, discount.percentage);
        }
        return price;
    }

    /**
     * Changes the memo text or the position text, depending on where the variant is kept.
     *
     * @param pos     the receipt position to update
     * @param variant the variant to change
     * @param text    the new text to set
     *
     * @return the result of the change.
     */
    public static Message2 changeVariantText(ReceiptPosition pos, ProductVariant variant, String text) {
        // Writes into the field getVariantSourceText reads, memo for special variants and text
        // otherwise, both with cancel validation on.
        if (variant.special) {
            return ReceiptPositionProcedures.setMemoText(pos, text, true);
        } else {
            return ReceiptPositionProcedures.setPositionTextInternal(pos, text, true);
        }
    }

    /**
     * Adds the surcharges of all variants booked on the position to the given price.
     *
     * @param pos    the receipt position
     * @param amount the price without variant surcharges
     *
     * @return the price including the surcharges.
     */
    public static double sumVariantSurcharge(ReceiptPosition pos, double amount) {
        // Adds variant surcharges to a unit price: each priced variant present on the position
        // counts with its booked number (exempt variants under license 2 or 3 with 3.4 or later)
        // or once. In tax handling mode 1 the surcharge is made net: 1.19 at 19% becomes 1.00, so
        // '2x Cheese' adds 2.00.
        int licenseCount = LicenseManager.getLicensedCount();
        boolean supportsVariantAmounts = (licenseCount == 2 || licenseCount == 3) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4);

        for (ProductVariant productVariant : (ArrayList<ProductVariant>) Product.getById(pos.productId).getVariants()) {
            // Zero-priced variants are skipped before any text search.
            if (Utility.compareDoubles(productVariant.price, 0) == 0)
                continue;

            if (!ReceiptPositionProcedures.containsVariant(pos, productVariant)) {
                continue;
            }

            int enabledAmount;
            if (productVariant.exempt && supportsVariantAmounts) {
                Pattern pattern = createVariantPattern(productVariant);
                Matcher m = pattern.matcher(getVariantSourceText(pos, productVariant));
                Integer bookedAmount = parseBookedVariantAmount(m);
                if (bookedAmount == null) {
                    bookedAmount = 0;
                }
                enabledAmount = bookedAmount;
            } else {
                enabledAmount = 1;
            }
            int taxMode = AppUtils.getTaxHandlingMode();
            // A negative count is added only for enabled variants; a '-1x' of a disabled variant
            // adds nothing, and a count of 0 adds 0.
            if (enabledAmount < 0 && !productVariant.enabled) {
                continue;
            }
            amount += (taxMode != 1 ? (enabledAmount * productVariant.price) : (enabledAmount * productVariant.price / (pos.taxPercentage / 100.0 + 1.0)));
        }

        return amount;
    }

    /**
     * Lists the configured cancel reasons, one per line of CANCEL_REASON_TEXTS with empty lines
     * skipped: 'Wrong item', an empty line and 'Customer left' give two entries. The choice
     * reaches callback through the DismissHandler.
     */
    public static void showCancelReasonDialog(Context context, ConfirmationListener callback, boolean addCancelButtons) {
            SelectionDialog selectionDialog = new SelectionDialog(context);
            // A chosen reason closes the dialog (it has no OK button), and the dismiss handler
            // decides what happens next.
            selectionDialog.setSearchEnabled(false);
            selectionDialog.setTitle(context.getString(R.string.lbl_receiptCancelShort));
            String informationMessage = context.getString(R.string.txt_receiptCancelWarning) + " " + context.getString(R.string.txt_receiptCancelSelectReason);
            TextView messageView = selectionDialog.messageTextView;
            if (informationMessage != null && informationMessage.length() > 0) {
                messageView.setText(informationMessage);
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
            }

            // The cancel button shows only with addCancelButtons; its label is set either way.
            selectionDialog.setCancelButtonVisible(addCancelButtons);
            selectionDialog.closeButton.setText(R.string.lbl_cancel);

            String cancelText = SettingKey.CANCEL_REASON_TEXTS.getString().trim();
            if (!cancelText.isEmpty()) {
                ArrayList<String> reasons = new ArrayList<>();
                for (String reason : cancelText.split("\n")) {
                    if (!reason.isEmpty())
                        reasons.add(reason);
                }
                selectionDialog.setAdapter(new IconTextAdapter(context, reasons));
            }

            selectionDialog.setOnDismissListener(new DismissHandler(selectionDialog, callback, 16));
            selectionDialog.show();
    }

    /**
     * Cleans variant text after edits, in this order: spaces after newlines, leading spaces,
     * repeated newlines, repeated spaces, trim. ' a  ' + newline + newline + '  b ' becomes 'a ' +
     * newline + 'b'; a space before a newline survives.
     */
    public static String normalizeText(String text) {
        // trim whitespaces from beginning of lines
        text = text.replaceAll("\n *", "\n");

        // trim whitespaces from beginning
        text = text.replaceAll("^ *", "");

        // trim double line breaks
        text = text.replaceAll("\n+", "\n");

        // trim double spaces
        text = text.replaceAll(" +", " ");

        // trim string
        text = text.trim();
        return text;
    }

    /**
     * Plain confirmation with a larger message and a cancelling button; the dismiss handler passes
     * the answer to callback.
     */
    public static void showCancelConfirmDialog(Context context, ConfirmationListener callback) {
            AlertDialog messageDialog = new AlertDialog(context);
            messageDialog.setTitleVisible(false);
            messageDialog.setNegativeButtonText(R.string.lbl_cancel);
            messageDialog.setPositiveButtonText(R.string.lbl_receiptCancelling);
            messageDialog.setMessageRes(R.string.txt_receiptCancelWarning);
            messageDialog.setMessageTextSize(18); // bigger textsize
            messageDialog.setOnDismissListener(new DismissHandler(callback, messageDialog, 15));
            messageDialog.show();
    }

    /**
     * Calculates the unit price of the position for the given quantity, including the variant surcharges.
     *
     * @param pos       the receipt position to calculate the price for
     * @param amount    the quantity
     * @param salesMode the sales mode of the receipt
     *
     * @return the calculated price
     */
    public static double computePriceWithLevel(ReceiptPosition pos, double amount, int salesMode) {
        // Product price for the sales mode, the absolute quantity and the position's price level,
        // plus variant surcharges; the absolute value gives negative quantities the same price as
        // positive ones.
        return ReceiptPositionProcedures.sumVariantSurcharge(pos, Product.getById(pos.productId).getPrice(salesMode, Math.abs(amount), pos.priceLevel));
    }

    /**
     * Moves a position to another balance (warehouse, coupon or credit) and rebooks its values.
     *
     * @param pos          the receipt position to update
     * @param newBalanceId the new balance to set
     */
    public static void changeWarehouse(ReceiptPosition pos, long newBalanceId) {
        // Changing to the same balance does nothing. The booking moves to the new balance first,
        // and the protocol uses the label for the new balance's type with both names.
        long oldBalanceId = pos.balanceId;
        if (oldBalanceId == newBalanceId)
            return;

        Balance oldBalance = Balance.findById(oldBalanceId);
        Balance newBalance = Balance.findById(newBalanceId);

        ReceiptPositionProcedures.updateBalances(pos, oldBalance, newBalance);
        writeChangeProtocol(pos, BalanceTypeLabels.getLabelRes(newBalance.type), oldBalance.getName(), newBalance.getName());

        // Booking and protocol happen even if the instance is no longer valid; only the stored
        // field change is skipped then.
        if (pos.isValid()) {
            pos.balanceId = newBalanceId;
            pos.changedUserId = User.currentUser().userId;

            pos.save();
            return;
        }
        AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
    }

    /**
     * price × (1 - percentage/100): 10.00 at 20 gives 8.00, at -10 gives 11.00, at 100 gives 0.
     */
    public static double applyPercentDiscount(double price, double percentage) {
        return (1.0 - percentage / 100.0) * price;
    }

    /**
     * Equal deposit prices do nothing. Otherwise the protocol shows both with 2 decimals and
     * currency, the position is saved and the receipt's cached sums refreshed; no balance booking
     * is made for deposits.
     */
    public static void setDepositPrice(ReceiptPosition pos, double price) {
        if (Utility.compareDoubles(pos.depositPricePerUnit, price) == 0)
            return;

        ReceiptPositionProcedures.writeChangeProtocol(pos, R.string.lbl_productDepositPrice,
                        new StringBuilder().append(Utility.formatRounded(pos.depositPricePerUnit, 2, Utility.twoDecimalFormat)).append(" ").append(SettingKey.CURRENCY.getString()).toString(),
                        Utility.formatRounded(price, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString());
        if (pos.isValid()) {
            pos.depositPricePerUnit = price;
            pos.changedUserId = User.currentUser().userId;
            pos.save();
        } else {
            AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }

        // update cached sums on receipt
        Receipt.getById(pos.receiptId).updateCachedSums();
    }

    /**
     * Undoes one discount: oldBase / (1 - percentage/100), e.g. 8.00 with 20% gives 10.00. A 100%
     * discount (factor 0) or a zero price can't be divided back, so the price is rebuilt from the
     * product at the customer's price level with every other discount of the position applied.
     */
    public static double reversePriceWithDiscount(ReceiptPosition pos, Discount discount, double oldBase) {
        long myProduct = pos.productId;
        long receiptID = pos.receiptId;

        double factor = 1.0 - discount.percentage / 100.0;
        if (factor != 0.0 && oldBase != 0.0) {
            return oldBase / factor;
        }

        // the price can't be reverted, so recalculate it from the product
        Customer customer = Customer.getById(Receipt.getById(receiptID).customerId);
        Product product = Product.getById(myProduct);

        String text = pos.getText();
        double quantity = pos.quantity;
        User sale = User.currentUser();
        // The price level is looked up from customer group, customer, user group, user, product,
        // text and quantity.
        int customerPriceLevel = DBManager.findPriceLevel(customer.groupId, customer.customerId, sale.userGroupId, sale.userId, product, text, quantity);

        // Uses the receipt's taxMode as sales mode and the signed quantity, unlike
        // computePriceWithLevel, which uses the absolute one.
        double initialAmount = Product.getById(myProduct).getPrice(Receipt.getById(receiptID).taxMode, pos.quantity, customerPriceLevel);
        for (ReceiptPositionDiscount otherDiscount : (ArrayList<ReceiptPositionDiscount>) pos.getDiscounts()) {
            long discountID = otherDiscount.discountId;
            if (discountID != discount.id) {
                initialAmount = applyPercentDiscount(initialAmount, Discount.getById(discountID).percentage);
            }
        }
        return initialAmount;
    }

    /**
     * Builds the hint under the amount fields from the PaymentState: exact or enter-amount notes,
     * the tip with its share of gross, and the rounding discount or why it can't be applied. It
     * reads amountChange, so calculateChange has to run first.
     */
    public static void updateDisplayText(PaymentState state) {
        state.hintText = "";
        double amountGiven = state.amountGiven == null ? 0.0 : state.amountGiven;
        // With a typed amount in mode 0, a given amount equal to the rounded gross is marked
        // exact; no given amount and a zero minimum tip ask for an amount and stop.
        if (state.amountEntered && SettingKey.PAYMENT_PROCESS_MODE.getInt() == 0) {
            if (Utility.compareDoubles(amountGiven, Utility.roundTo(state.receipt.getSumGross(), 2)) == 0) {
                state.hintText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_exactAmountGiven);
            } else if (state.amountGiven == null && state.minTipAmount == 0.0) {
                state.hintText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_enterAnAmount);
                return;
            }
        }

        double tipAmount;

        // tip
        if (SettingKey.PAYMENT_PROCESS_MODE.getInt() != 0 || state.amountEntered) {
            // Tip part: a tip of 1.50 on gross 15.00 shows '1.50', the currency, the tip label and
            // '(10.0%)'; a negative tip gets the cash-return label first, and the percentage is
            // shown without sign.
            tipAmount = state.tipAmount == null ? 0.0 : state.tipAmount;
            double percent = Math.abs(state.receipt.getSumGross() != 0.0 ? tipAmount / state.receipt.getSumGross() * 100.0 : 0.0);
            if (Utility.roundTo(tipAmount, 2) != 0.0) {
                if (Utility.roundTo(tipAmount, 2) < 0.0) {
                    state.hintText = state.hintText + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashReturn) + " ";
                }

                StringBuilder base = new StringBuilder();
                base.append(state.hintText).append(Utility.formatRounded(tipAmount, 2, Utility.twoDecimalFormat)).append(" ").append(SettingKey.CURRENCY.getString()).append(" ")
                        .append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_tip)).append(" (")
                        .append(Utility.formatRounded(percent, 1, Utility.oneDecimalFormat)).append("%)");

                state.hintText = base.toString();
            }
        }

        tipAmount = state.tipAmount == null ? 0.0 : state.tipAmount;
        double paymentAmountSum = state.amountSum == null
                ? state.receipt.getSumGross() + tipAmount
                : state.amountSum;
        double givenAmount = state.amountGiven == null ? paymentAmountSum : state.amountGiven;
        double comparedAmount = SettingKey.PAYMENT_PROCESS_MODE.getInt() == 0 ? givenAmount : paymentAmountSum;

        double givenWithoutTip = givenAmount - tipAmount;
        double comparedWithoutTip = comparedAmount - tipAmount;
        // Same gap as roundCashDown, but the percentage is taken over gross minus the
        // non-discountable sum: a gap of 2.00 on 20.00 discountable shows the 2.00 discount with
        // an average of 10.0%.
        double diffSum = Utility.roundTo(state.receipt.getSumGross(), 2) - Utility.roundTo(Math.min(givenWithoutTip, comparedWithoutTip), 2);
        if (!(diffSum < 0.0)) {
            double nonFreeSum = state.receipt.getSumGross() - state.receipt.getNonDiscountableSum();
            double percent = (nonFreeSum != 0.0) ? diffSum / nonFreeSum * 100.0 : 0.0;
            // Within 0 to 100%, a positive gap is described, except in mode 0 without a typed
            // amount, where the hint only says the receipt is not paid. Outside that range the
            // minimum payable sum, the non-discountable part, is shown unless the tip exceeds the
            // given amount.
            if (!(percent > 100.0) && !(percent < 0.0)) {
                if (Utility.roundTo(diffSum, 2) > 0.0) {
                    if (SettingKey.PAYMENT_PROCESS_MODE.getInt() == 0 && !state.amountEntered) {
                        state.hintText = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptNotPayed);
                        return;
                    }
                    if (!state.hintText.isEmpty())
                        state.hintText = state.hintText + "     ";

                    StringBuilder diff = new StringBuilder();
                    diff.append(state.hintText).append(Utility.formatRounded(diffSum, 2, Utility.twoDecimalFormat)).append(" ").append(SettingKey.CURRENCY.getString()).append(" ")
                            .append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_discount)).append("(\u00d8 ")
                            .append(Utility.formatRounded(percent, 1, Utility.oneDecimalFormat)).append("% ")
                            .append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashRoundOnProduct)).append(")");
                    state.hintText = diff.toString();
                }
            } else {
                if (!(tipAmount > givenAmount)) {
                    StringBuilder given = new StringBuilder();
                    given.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashRoundMinimumAmount)).append(" ")
                            .append(Utility.formatRounded(state.receipt.getNonDiscountableSum(), 2, Utility.twoDecimalFormat)).append(" ").append(SettingKey.CURRENCY.getString());
                    state.hintText = given.toString();
                    return;
                }
                // A tip above the given amount is explained only with non-negative change: 'not
                // paid' when there is no tip, the tip-higher text otherwise.
                if (!(state.amountChange < 0.0)) {
                    if (tipAmount == 0.0) {
                        state.hintText = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptNotPayed);
                        return;
                    }
                    state.hintText = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_tipHigherThanGiven);
                }
            }
        }
    }

    /**
     * Validates if the password supplied into the ui abides by the requirements.
     * @param newValue the password to validate.
     * @return a success message if the password is valid, otherwise the failure message with requirements.
     */
    public static Message2 validatePasswordStrength(Context context, String newValue) {
        // Requires at least 8 characters with a digit, a lower-case and an upper-case letter, one
        // of the listed special characters and no whitespace; '?' is refused separately.
        // 'Table12!' passes, 'table12!' fails for lack of an upper-case letter. The failure text
        // lists the allowed special characters.
        String specialCharacters = "!\u00a7$%&=+*#-_.:,;";
        String regex = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[" + Pattern.quote(specialCharacters) + "])(?=\\S+$).{8,}$";

        if (!newValue.matches(regex) || newValue.contains("?")) {
            String message = context.getString(R.string.txt_servicesAccountPasswdSecurityHint).replace("$1", specialCharacters);
            Message2 msg = Message2.error();
            msg.setMessage(message);
            return msg;
        }
        return Message2.success();
    }

    /**
     * Sets whether the price of the position was set manually.
     *
     * @param pos      the position to modify
     * @param isManual if the price is set manually.
     **/
    public static void setManualPrice(ReceiptPosition pos, boolean isManual) {
        // The flag changes only when it differs, logged as true or false; setPriceLevel clears it,
        // setGrossPrice and setSalesPriceFixed set it.
        boolean oldValue = pos.manualPrice;

        if (oldValue != isManual) {
            writeChangeProtocol(pos, R.string.lbl_priceLevel_manualPrice, Boolean.toString(oldValue), Boolean.toString(isManual));

            if (pos.isValid()) {
                pos.manualPrice = isManual;
                pos.changedUserId = User.currentUser().userId;

                pos.save();
                return;
            }
            AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    /**
     * Verifies that the balance (warehouse, coupon or credit customer) of the position allows booking it.
     *
     * @param positionHolder the position to verify for.
     * @return success if all conditions are met, otherwise the failure message.
     */
    public static Message2 validateCoupon(ReceiptPosition positionHolder) {
        // Checks by product type ordinal: 1 needs a warehouse, 2 a coupon that doesn't go
        // negative, 3 a customer on the receipt; other ordinals pass.
        long receiptID = positionHolder.receiptId;
        int ordinal = positionHolder.productType.ordinal();
        if (ordinal != 1) {
            if (ordinal == 2) {
                if (positionHolder.balanceId == -1) {
                    // no coupon selected
                    Message2 msg = Message2.error();
                    msg.setMessageRes(R.string.txt_couponWarningNothingSelected);
                    return msg;
                }
                // For a position already on the receipt only the coupon's current value must not
                // be negative; for a new one its total is added first, so a coupon worth 10.00 and
                // a total of -15.00 give -5.00 and are refused.
                if (Receipt.getById(receiptID).getPositions().contains(positionHolder)
                        && Utility.compareDoubles(Balance.findById(positionHolder.balanceId).getValue(), 0.0) < 0) {
                    // coupon itself is already negative
                    Message2 msg = Message2.error();
                    msg.setMessageRes(R.string.lbl_couponWarningNegativeValue);
                    return msg;
                }
                if (!Receipt.getById(receiptID).getPositions().contains(positionHolder)) {
                    double value = Balance.findById(positionHolder.balanceId).getValue();
                    if (Utility.compareDoubles(positionHolder.getTotal() + value, 0.0) < 0) {
                        // coupon would become negative by the position
                        Message2 msg = Message2.error();
                        msg.setMessageRes(R.string.lbl_couponWarningNegativeValue);
                        return msg;
                    }
                }
            } else if (ordinal == 3 && Receipt.getById(receiptID).customerId == -1) {
                // no customer selected
                Message2 msg = Message2.error();
                msg.setMessageRes(R.string.lbl_creditWarningNoCustomer);
                return msg;
            }
        } else if (positionHolder.balanceId == -1) {
            // no warehouse selected
            Message2 msg = Message2.error();
            msg.setMessageRes(R.string.txt_warehouseWarningNothingSelected);
            return msg;
        }
        return Message2.success();
    }

    /**
     * Changes the memo text on a receipt position and recalculates its price.
     *
     * @param pos             the receipt position to change
     * @param posDescription  the new memo text
     * @param cancelValidate  whether a printed position has to be split into a canceled position
     *
     * @return the result of the change.
     */
    public static Message2 setMemoText(ReceiptPosition pos, String posDescription, boolean cancelValidate) {
        // An identical text returns at once. A change beyond whitespace may first split printed
        // vouchers off to a canceled position. The price is recalculated afterwards unless manual,
        // since special variants in the memo carry surcharges.
        String oldValue = pos.getMemoText();

        if (oldValue.equals(posDescription)) {
            return Message2.EMPTY;
        }

        if (!oldValue.trim().equals(posDescription.trim())) {
            double quantity = pos.voucherPrintedQuantity;
            // Changing the text of a position with printed vouchers (open, voucher product,
            // receipt type 0) needs the cancel right; the printed quantity then moves to a
            // canceled twin copied while the old text is still in place.
            if (cancelValidate && isCancellable(pos, quantity)) {
                if (!User.currentUser().hasPermission(PermissionKey.RECEIPT, PermissionAction.RECEIPT_CANCEL)) {
                    Message2 cancelResult = Message2.error();
                    cancelResult.setMessageRes(R.string.txt_receiptPosCancelTextNoPermission);

                    return cancelResult;
                }

                mergeCancelledPosition(pos, quantity);
            }
        }

        // The protocol is written before the field changes, so the old memo is still readable.
        writeChangeProtocol(pos, R.string.lbl_memoText, pos.getMemoText(), posDescription);

        if (pos.isValid()) {
            pos.memoText = posDescription;
            pos.changedUserId = User.currentUser().userId;

            pos.save();
        } else {
            AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }

        // Price = product price for the receipt's tax mode, absolute quantity and level, plus
        // variant surcharges, with all discounts applied; the undiscounted value becomes the base
        // price.
        if (!pos.manualPrice) {
            double unitPriceWithLevel = sumVariantSurcharge(pos,
                Product.getById(pos.productId).getPrice(
                    Receipt.getById(pos.receiptId).taxMode,
                    Math.abs(pos.quantity),
                    pos.priceLevel));

            setSalesPrice(pos, applyAllDiscounts(pos, unitPriceWithLevel), unitPriceWithLevel);
        }

        return Message2.EMPTY;
    }

    /**
     * Cancels a receipt. Handles writable receipts, open receipts locked elsewhere and payed ones.
     *
     * @param reason  The reason for the cancellation.
     * @param receipt The receipt to cancel.
     * @return the receipt to open afterwards and a message for the outcome of the cancellation.
     */
    public static ReceiptOpenAction cancelReceipt(Context context, String reason, Receipt receipt) {
        // Cancels in one of three ways: a writable receipt is canceled in place; an open receipt
        // that can't be written returns a lock error; any other receipt gets a new copy with
        // inverted quantities and amounts, which is stored and returned for opening.
        if (receipt.isWritable(false)) {
            // The reason heads the receipt memo and the text of each open position.
            if (!reason.isEmpty()) {
                receipt.setMemo(reason + (receipt.getMemo().length() > 0 ? "\n" + receipt.getMemo() : ""));

                for (ReceiptPosition pos : (ArrayList<ReceiptPosition>) receipt.getPositions()) {
                    if (pos.status == ReceiptStatus.OPEN) {
                        pos.setText(reason + "\n" + pos.getText());
                    }
                }
            }

            // get information about printers
            boolean printedPos = false;
            // A position that is neither deleted nor canceled and has printed vouchers or deposit
            // vouchers makes the outcome a warning when no active printer prints cancelations.
            for (ReceiptPosition pos : (ArrayList<ReceiptPosition>) receipt.getPositions()) {
                if (pos.status != ReceiptStatus.DELETED
                    && pos.status != ReceiptStatus.CANCELED
                    && (pos.voucherPrintedQuantity > 0.0 || pos.depositVoucherPrintedQuantity > 0.0)
                ) {
                    printedPos = true;
                    break;
                }
            }
            boolean hasAutoPrinter = false;
            for (Printer2 printer : (List<Printer2>) Printer2.listActivePrinters()) {
                if (printer.voucherCancelationPrintEnabled) {
                    hasAutoPrinter = true;
                    break;
                }
            }

            // Given amount and change are cleared before the status change; a failing setStatus
            // message is returned as it is and nothing is printed.
            receipt.setAmountGiven(0.0);
            receipt.setAmountChange(0.0);

            Message2 msg = receipt.setStatus(ReceiptStatus.CANCELED);
            if (!msg.isError()) {
                PrintManager2.printVouchers("req_ui", receipt, true);

                if (!hasAutoPrinter && printedPos) {
                    msg = Message2.warning();
                    msg.addMessage(context.getString(R.string.txt_receiptCancelPrinted));
                } else {
                    msg = Message2.success();
                    msg.addMessage(context.getString(R.string.txt_receiptCancelSuccess).replace("$1", receipt.getReceiptNumber()));
                }
            }

            DBManager.cleanupCaches();

            return new ReceiptOpenAction(-1L, msg);
        } else if (receipt.status == ReceiptStatus.OPEN) {
            // open receipt that can't be written
            int result = receipt.requestLock("req_ui");
            String err;
            // requestLock results 5 and 4 name the lock owner in different texts; other results
            // get a generic denial, and the receipt stays unchanged.
            if (result == 5) {
                err = context.getString(R.string.txt_lockDeniedLong).replace("$1", receipt.getLockOwner());
            } else if (result == 4) {
                err = context.getString(R.string.txt_lockGrantedLong).replace("$1", receipt.getLockOwner());
            } else {
                err = context.getString(R.string.lbl_lockDenied);
            }
            Message2 msg = Message2.error();
            msg.addMessage(err);
            return new ReceiptOpenAction(-1L, msg);

        } else {
            // readonly receipt: create an inverted copy
            Receipt cancelReceipt = receipt.createCopy("req_ui", false);

            // Open positions are negated through setQuantity, so protocol and balances follow,
            // e.g. 3 becomes -3; a zero quantity equals its negation and is left alone. Non-open
            // positions are marked DELETED in the copy.
            for (ReceiptPosition pos : (ArrayList<ReceiptPosition>) cancelReceipt.getPositions()) {
                // invert all open positions that are not zero, and delete the others
                if (pos.status == ReceiptStatus.OPEN) {
                    double quantity = pos.quantity;
                    double inverted = -quantity;
                    if (Utility.compareDoubles(quantity, inverted) != 0)
                        setQuantity(pos, inverted, pos.salesPricePerUnit);
                } else {
                    setPositionStatus(pos, ReceiptStatus.DELETED);
                }
            }

            // reverse the payment amounts
            cancelReceipt.setMemo("");
            // Tip, given amount and change are negated so the copy offsets the original's payment.
            cancelReceipt.setTipAmount(receipt.getTipAmount() * -1.0);
            cancelReceipt.setAmountGiven(receipt.getAmountGiven() * -1.0);
            cancelReceipt.setAmountChange(receipt.amountChange * -1.0);

            String memo = reason.isEmpty() ? "" : reason.concat("\n");
            cancelReceipt.setMemo(memo + context.getString(R.string.txt_receiptCancelCopyMemo)
                    .replace("$1", receipt.getReceiptNumber())
                    .replace("$2", Utility.formatDateTimeOrNull(receipt.receiptDateTime, Utility.dateFormat, false)) + (
                    cancelReceipt.getMemo().length() > 0
                            ? "\n" + cancelReceipt.getMemo()
                            : ""
            ));

            // The copy points at the original, is saved before its position texts receive the
            // reason, and is stored afterwards.
            cancelReceipt.referenceReceiptId = receipt.receiptId;
            cancelReceipt.save();

            if (!reason.isEmpty()) {
                for (ReceiptPosition pos : (ArrayList<ReceiptPosition>) cancelReceipt.getPositions()) {
                    if (pos.status == ReceiptStatus.OPEN) {
                        pos.setText(reason + "\n" + pos.getText());
                    }
                }
            }

            cancelReceipt.store();
            DBManager.cleanupCaches();

            long cancelReceiptID = cancelReceipt.receiptId;
            Message2 msg = Message2.success();
            msg.addMessageRes(R.string.txt_receiptCancelCopyInfo);
            return new ReceiptOpenAction(cancelReceiptID, msg);
        }
    }

    /**
     * Changes the text on a receipt position and recalculates its price.
     *
     * @param pos            the receipt position to update
     * @param textCaption    the new text to set
     * @param cancelValidate whether a printed position has to be split into a canceled position
     *
     * @return the result of the change.
     */
    public static Message2 setPositionTextInternal(ReceiptPosition pos, String textCaption, boolean cancelValidate) {
        String oldValue = pos.getText();

        if (oldValue.equals(textCaption)) {
            return Message2.EMPTY;
        }

        if (!oldValue.trim().equals(textCaption.trim())) {
            double quantity = pos.voucherPrintedQuantity;
            if (cancelValidate && isCancellable(pos, quantity)) {
                if (!User.currentUser().hasPermission(PermissionKey.RECEIPT, PermissionAction.RECEIPT_CANCEL)) {
                    Message2 cancelResult = Message2.error();
                    cancelResult.setMessageRes(R.string.txt_receiptPosCancelTextNoPermission);

                    return cancelResult;
                }

                mergeCancelledPosition(pos, quantity);
            }
        }

        pos.setText(textCaption);

        // Repricing reads variants from the new text, so it runs after setText.
        if (!pos.manualPrice) {
            double unitPriceWithLevel = sumVariantSurcharge(pos,
                Product.getById(pos.productId).getPrice(
                    Receipt.getById(pos.receiptId).taxMode,
                    Math.abs(pos.quantity),
                    pos.priceLevel));

            setSalesPrice(pos, applyAllDiscounts(pos, unitPriceWithLevel), unitPriceWithLevel);
        }

        return Message2.EMPTY;
    }

    /**
     * Sets a price level on a receipt position and recalculates its price.
     *
     * @param pos   the receipt position to update
     * @param value the new price level
     */
    public static void setPriceLevel(ReceiptPosition pos, int value) {
        // Returns when the level is unchanged and the price automatic; a manual price is reset
        // even without a level change.
        if (pos.priceLevel == value && !pos.manualPrice) {
            return;
        }

        // Order matters: the manual flag is cleared, the price is computed for the new level
        // passed in, the protocol reads the old level from the field, and only then is the field
        // written.
        setManualPrice(pos, false);

        double unitPriceWithLevel = sumVariantSurcharge(pos,
            Product.getById(pos.productId).getPrice(
                Receipt.getById(pos.receiptId).taxMode,
                Math.abs(pos.quantity),
                value));
        setSalesPrice(pos, applyAllDiscounts(pos, unitPriceWithLevel), unitPriceWithLevel);

        writeChangeProtocol(
            pos,
            R.string.lbl_priceLevel,
            PriceLevel.getByLevel(pos.priceLevel).getName(),
            PriceLevel.getByLevel(value).getName()
        );

        if (pos.isValid()) {
            pos.priceLevel = value;
            pos.changedUserId = User.currentUser().userId;

            pos.save();
            return;
        }
        AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
    }

    /**
     * Copies the given position with its discounts to a receipt.
     */
    public static ReceiptPosition copyPositionToReceipt(Context context, User sale, ReceiptPosition orig, long toReceiptID) {
        // Creates a position for the same product and quantity through insertPosition, then
        // overwrites its prices, status, texts, balance, print data and discounts with those of
        // orig. A failed insert (position ID -1) is returned unchanged.
        ReceiptPosition copy = ReceiptPosition.insertPosition(
            context,
            sale,
            toReceiptID,
            orig.posType, orig.productId,
            orig.quantity, null,
            null, null,
            false, false
        );

        if (copy.receiptPosId != -1) {
            // insertPosition's own quantity, price and tax are kept so the balance is booked only
            // by the difference to the copied values.
            double oldQuantity = copy.quantity;
            double oldPrice = copy.salesPricePerUnit;
            double oldTaxRate = copy.taxPercentage;
            copy.manualPrice = orig.manualPrice;
            copy.priceLevel = orig.priceLevel;
            copy.depositPricePerUnit = orig.depositPricePerUnit;

            copy.voucherPrintedQuantity = orig.voucherPrintedQuantity;
            copy.depositVoucherPrintedQuantity = orig.depositVoucherPrintedQuantity;

            copy.salesPricePerUnit = orig.salesPricePerUnit;
            copy.basePriceNet = orig.basePriceNet;
            copy.purchasePriceNet = orig.purchasePriceNet;
            copy.taxPercentage = orig.taxPercentage;

            // A paid read-only position becomes OPEN in the copy; other statuses are taken over.
            if (orig.status == ReceiptStatus.PAYED_READONLY) {
                copy.status = ReceiptStatus.OPEN;
            } else {
                copy.status = orig.status;
            }
            copy.createdAt = orig.createdAt;
            copy.changedAt = orig.changedAt;

            copy.posTextShort = orig.posTextShort;
            copy.memoText = orig.memoText;
            copy.balanceId = orig.balanceId;
            copy.externalReference = orig.externalReference;
            copy.cachedBalancePosition = null;
            // Each discount is recreated for the copy, flagged when soft deleted, and gets the
            // original's status when creation succeeded.
            for (ReceiptPositionDiscount change : (ArrayList<ReceiptPositionDiscount>) orig.getDiscounts()) {
                int printState = change.getPrintState();
                ReceiptPositionDiscount newDiscount =
                    ReceiptPositionDiscount.create(
                        copy.receiptId, copy.receiptPosId, change.discountId, change.percentage, change.text, change.discountType,
                        change.status == ReceiptStatus.DELETED && printState == -2
                    );
                if (newDiscount.discountId != -1) {
                    newDiscount.status = change.status;
                    newDiscount.save();
                }
            }

            copy.changedUserId = orig.changedUserId;
            int currentState = orig.getPrintState();
            // Print state -2, which restoreDeletedPosition checks, is kept; any other print state
            // becomes -1.
            copy.setPrintState(currentState != -2 ? -1 : currentState);

            // The copy starts with no undo snapshots of its own.
            copy.snapshots.clear();
            copy.save();
            updateBookingBalance(Product.getById(copy.productId), Balance.findById(copy.balanceId),
                    oldQuantity, copy.quantity, oldPrice, copy.salesPricePerUnit, oldTaxRate, copy.taxPercentage, copy.status, copy.status);
        }

        return copy;
    }

    /**
     * Sets the quantity on a receipt position.
     *
     * @param pos       the receipt position to update
     * @param newAmount the new quantity to set
     * @param oldPrice  the price before the change, used for the balance booking
     */
    public static void setQuantity(ReceiptPosition pos, double newAmount, double oldPrice) {
        // Writes the new quantity with a 6-decimal protocol, refreshes the cached sums and books
        // the change. oldPrice comes from the caller because changeQuantity sets the new price
        // first, so the booking runs from old quantity × old price to new quantity × new price.
        double oldQuantity = pos.quantity;

        writeChangeProtocol(
            pos,
            R.string.lbl_quantity,
            Utility.formatRounded(oldQuantity, 6, Utility.quantityFormat),
            Utility.formatRounded(newAmount, 6, Utility.quantityFormat)
        );

        if (pos.isValid()) {
            pos.quantity = newAmount;
            pos.changedUserId = User.currentUser().userId;

            pos.save();
        } else {
            AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }

        // update cached sums on receipt
        Receipt.getById(pos.receiptId).updateCachedSums();

        Product product = Product.getById(pos.productId);
        Balance balance = Balance.findById(pos.balanceId);
        updateBookingBalance(
            product,
            balance,
            oldQuantity, newAmount,
            oldPrice, pos.salesPricePerUnit,
            pos.taxPercentage, pos.taxPercentage,
            pos.status, pos.status
        );
    }

    /**
     * Moves an amount of a position to a matching canceled position, or to a new canceled copy.
     *
     * @param pos    the receipt position to update
     * @param amount the quantity to move to the canceled position
     */
    public static void mergeCancelledPosition(ReceiptPosition pos, double amount) {
            // Moves amount printed units to a canceled twin: an existing CANCELED position on the
            // same receipt matching in type, product, prices, tax, trimmed texts and unit, or else
            // a new copy. The source's printed counts drop by amount in both cases.
            ReceiptPosition correctCancelledPosition = null;

            for (ReceiptPosition orig : (ArrayList<ReceiptPosition>) Receipt.getById(pos.receiptId).getPositions()) {
                if (orig.receiptPosId == pos.receiptPosId) continue;
                if (orig.posType != pos.posType) continue;
                if (orig.productId != pos.productId) continue;
                if (Utility.compareDoubles(orig.salesPricePerUnit, pos.salesPricePerUnit) != 0) continue;
                if (Utility.compareDoubles(orig.depositPricePerUnit, pos.depositPricePerUnit) != 0) continue;
                if (Utility.compareDoubles(orig.taxPercentage, pos.taxPercentage) != 0) continue;
                if (!orig.getText().trim().equals(pos.getText().trim())) continue;
                if (!orig.getMemoText().trim().equals(pos.getMemoText().trim())) continue;
                if (!orig.getQuantityUnit().equals(pos.getQuantityUnit())) continue;
                if (orig.status != ReceiptStatus.CANCELED) continue;
                correctCancelledPosition = orig;
                break;
            }

            // copy new position with the canceled amount, keep texts for future reference
            if (correctCancelledPosition == null) {
                // A new twin gets printed counts equal to amount, the source's texts, quantity
                // amount and finally status CANCELED.
                ReceiptPosition newCancel = copyPositionToReceipt(DbUtility.appContext, User.currentUser(), pos, pos.receiptId);
                newCancel.setPrintedQuantity(amount);
                newCancel.setPrintedQuantityOther(amount);

                setPositionTextInternal(newCancel, pos.getText(), false);
                setMemoText(newCancel, pos.getMemoText(), false);
                // The quantity change has validation off, so it does not call back into this
                // method.
                changeQuantity(newCancel, amount, false);
                setPositionStatus(newCancel, ReceiptStatus.CANCELED);
            } else {
                // An existing twin grows by amount in quantity and both printed counts, e.g. 2
                // printed plus amount 1 gives 3.
                correctCancelledPosition.setPrintedQuantity(correctCancelledPosition.voucherPrintedQuantity + amount);
                correctCancelledPosition.setPrintedQuantityOther(correctCancelledPosition.depositVoucherPrintedQuantity + amount);
                changeQuantity(correctCancelledPosition, correctCancelledPosition.quantity + amount, false);
            }
            pos.setPrintedQuantity(pos.voucherPrintedQuantity - amount);
            pos.setPrintedQuantityOther(pos.depositVoucherPrintedQuantity - amount);
    }

    /**
     * Changes the quantity of a position and recalculates its price. If there is a complementary position
     * (warehouse transition), its quantity is changed to the negative value.
     *
     * @param pos            the receipt position to update
     * @param newAmount      the new quantity to set
     * @param cancelValidate <code>true</code> if printed quantities have to be moved to canceled positions
     *
     * @return the success or failure message for the change process.
     */
    public static Message2 changeQuantity(ReceiptPosition pos, double newAmount, boolean cancelValidate) {
        // Equal quantities return Message2.EMPTY. The partner on a transition receipt gets the
        // negated quantity, e.g. 5 gives the partner -5.
        if (Utility.compareDoubles(pos.quantity, newAmount) == 0)
            return Message2.EMPTY;

        double complementaryAmount = -newAmount;
        ReceiptPosition complementary = getComplementaryPosition(pos);

        // Old prices are captured before repricing, for the balance booking in setQuantity.
        double oldPrice = pos.salesPricePerUnit;
        double oldPriceComplementary = complementary == null ? 0 : complementary.salesPricePerUnit;

        Message2 result;
        // The do-while(false) runs once and lets break jump to the result check.
        do {
            if (cancelValidate) {
                // Units to cancel = printed - max(new, 0): 3 printed and a new quantity of 1 send
                // 2 to a canceled twin; a new quantity of -2 sends all 3.
                double quantity = pos.voucherPrintedQuantity - Math.max(newAmount, 0);
                boolean hasPermission = User.currentUser().hasPermission(PermissionKey.RECEIPT, PermissionAction.RECEIPT_CANCEL);

                boolean isCancelledPos = isCancellable(pos, quantity);

                boolean isCancelledPosComp;
                double complementaryQuantity;
                if (complementary == null) {
                    isCancelledPosComp = false;
                    complementaryQuantity = 0;
                } else {
                    complementaryQuantity = complementary.voucherPrintedQuantity - Math.max(complementaryAmount, 0);
                    isCancelledPosComp = isCancellable(complementary, complementaryQuantity);
                }

                // Without the cancel right neither position is changed and the error is returned.
                if (isCancelledPos || isCancelledPosComp) {
                    if (!hasPermission) {
                        result = Message2.error();
                        result.setMessageRes(R.string.txt_receiptPosCancelQuantityNoPermission);
                        break;
                    }

                    if (isCancelledPos)
                        mergeCancelledPosition(pos, quantity);

                    if (complementary != null && isCancelledPosComp) {
                        mergeCancelledPosition(complementary, complementaryQuantity);
                    }
                }
            }

            int salesMode = Receipt.getById(pos.receiptId).taxMode;
            // Automatic prices are recomputed for the new quantity with discounts applied; manual
            // prices stay.
            if (!pos.manualPrice) {
                double priceWithLevel = computePriceWithLevel(pos, newAmount, salesMode);
                double combinedPrice = applyAllDiscounts(pos, priceWithLevel);

                pos.setBasePrice(priceWithLevel);
                pos.setPrice(combinedPrice);
            }
            if (complementary != null && !complementary.manualPrice) {
                double priceWithLevel = computePriceWithLevel(complementary, complementaryAmount, salesMode);

                complementary.setPrice(applyAllDiscounts(complementary, priceWithLevel));
                complementary.setBasePrice(priceWithLevel);
            }

            result = Message2.EMPTY;
        } while (false); // run once

        if (result.isError()) {
            return result;
        }

        // Quantities are written last, the partner after the position.
        setQuantity(pos, newAmount, oldPrice);
        if (complementary != null)
            setQuantity(complementary, complementaryAmount, oldPriceComplementary);

        return Message2.EMPTY;
    }

    /**
     * Moves a positive or negative quantity from a position to a matching position on another receipt.
     *
     * @param fromPos   the receipt position to move from
     * @param toReceipt the receipt to move to
     * @param amount    the quantity to move from source to target
     * @param create    <code>true</code> if a new position may be created when no matching one exists
     *
     * @return the target position, or <code>null</code> if there is none.
     */
    public static ReceiptPosition movePositionAmount(Context context, User sale, ReceiptPosition fromPos, Receipt toReceipt, double amount, boolean cancelCheck, boolean create) {
            // Moves amount units from fromPos to a matching position on toReceipt, or to a new
            // copy when create allows it. Matching uses the two filters with the discounts the
            // position should carry on the target and the tax rate of the target's sales mode.
            Receipt fromReceipt = Receipt.getById(fromPos.receiptId);
            Discount sourceDiscount = Customer.getById(fromReceipt.customerId).getDiscount();
            Discount targetDiscount = Customer.getById(toReceipt.customerId).getDiscount();

            int targetSalesMode = toReceipt.taxMode;
            Collection targetPositions = toReceipt.getPositions();
            int sourceSalesMode = fromReceipt.taxMode;

            // the discounts the moved position has to carry on the target receipt
            HashSet discountHandleSet = new HashSet<>();
            // Discounts for the target: the non-deleted discounts of fromPos except the source
            // customer's discount, plus the target customer's discount when its ID is 0 or more; a
            // target customer discount of -2 leaves the set empty.
            long targetDiscountID = targetDiscount.id;
            if (targetDiscountID != -2L) {
                for (ReceiptPositionDiscount check : (ArrayList<ReceiptPositionDiscount>) fromPos.getDiscounts()) {
                    if (!check.isDeleted()) {
                        long discountID = check.discountId;
                        if (discountID != sourceDiscount.id) {
                            discountHandleSet.add(Discount.getById(discountID));
                        }
                    }
                }

                if (targetDiscountID >= 0L) {
                    discountHandleSet.add(targetDiscount);
                }
            }

            double checkTaxRate;
            // The same sales mode keeps the position's rate; otherwise the product's rate for the
            // target mode, taxPercentage2 for mode 2.
            if (sourceSalesMode == targetSalesMode) {
                checkTaxRate = fromPos.taxPercentage;
            } else {
                Product product = Product.getById(fromPos.productId);
                checkTaxRate = targetSalesMode == 2 ? product.taxPercentage2 : product.taxPercentage;
            }
            // The first target position passing both filters, in list order, is used.
            Optional target = targetPositions.stream()
                .filter(new FilterPredicate(fromPos, discountHandleSet, checkTaxRate, cancelCheck))
                .filter(new ReceiptTotalMatchFilter(fromPos, sourceDiscount, targetDiscount, targetSalesMode))
                .findFirst();

            ReceiptPosition pos;
            if (target.isPresent()) {
                pos = (ReceiptPosition) target.get();
            } else {
                // No match with create false returns null without changes.
                if (!create) {
                    return null;
                }
                pos = copyPositionToReceipt(context, sale, fromPos, toReceipt.receiptId);
                // A new copy starts with no printed units and quantity 0, so the amount is added
                // below just as for a found position.
                pos.setPrintedQuantity(0.0);
                pos.setPrintedQuantityOther(0.0);

                changeQuantity(pos, 0.0, false);

                // A target customer discount of -2 removes every discount from the copy; a
                // different customer discount is swapped, and the new one is added only if active.
                if (targetDiscountID == -2L) {
                    for (ReceiptPositionDiscount discount : (ArrayList<ReceiptPositionDiscount>) pos.getDiscounts())
                        removeDiscountFor(pos, Discount.getById(discount.discountId));
                } else if (sourceDiscount.id != targetDiscountID) {
                    removeDiscountFor(pos, sourceDiscount);
                    addDiscountIfActive(pos, targetDiscount);
                }
            }

            // Tax and price are adapted to the target's sales mode before the quantity changes, so
            // the new quantity is priced for the target.
            updatePriceForLevel(pos, targetSalesMode);
            // Target first, then source, both without cancel checks.
            changeQuantity(pos, pos.quantity + amount, false);
            changeQuantity(fromPos, fromPos.quantity - amount, false);

            // Printed units follow up to amount: source printed 5 with amount 3 gives the target
            // +3 and leaves 2; source printed 2 with amount 3 gives the target +2 and leaves 0.
            // Deposit voucher counts follow the same rule.
            if (Math.abs(fromPos.voucherPrintedQuantity) >= Math.abs(amount)) {
                pos.setPrintedQuantity(pos.voucherPrintedQuantity + amount);
                fromPos.setPrintedQuantity(fromPos.voucherPrintedQuantity - amount);
            } else {
                pos.setPrintedQuantity(pos.voucherPrintedQuantity + fromPos.voucherPrintedQuantity);
                fromPos.setPrintedQuantity(0.0);
            }

            if (Math.abs(fromPos.depositVoucherPrintedQuantity) >= Math.abs(amount)) {
                pos.setPrintedQuantityOther(pos.depositVoucherPrintedQuantity + amount);
                fromPos.setPrintedQuantityOther(fromPos.depositVoucherPrintedQuantity - amount);
                return pos;
            }
            pos.setPrintedQuantityOther(pos.depositVoucherPrintedQuantity + fromPos.depositVoucherPrintedQuantity);
            fromPos.setPrintedQuantityOther(0.0);
            return pos;
    }

    /**
     * Sets the gross price on a receipt position, removing all its discounts, and marks the price as manual.
     *
     * @param pos        the receipt position to update
     * @param grossValue the new gross price
     */
    public static void setGrossPrice(ReceiptPosition pos, double grossValue) {
        // remove discounts
        for (ReceiptPositionDiscount pd : (ArrayList<ReceiptPositionDiscount>) pos.getDiscounts()) {
            // Discounts are deleted before the comparison, so even an unchanged price leaves the
            // position without discounts.
            pd.delete();
        }
        // update the sales price without discounts as new base
        double netValue = grossValue / (pos.taxPercentage / 100.0 + 1.0);
        // Gross becomes net by the position's tax, e.g. 11.90 at 19% gives 10.00; this net value
        // becomes both price and base price, and the price is marked manual.
        double oldNetAmount = pos.salesPricePerUnit;
        if (Utility.compareDoubles(oldNetAmount, netValue) == 0)
            return;

        ReceiptPositionProcedures.writeChangeProtocol(pos, R.string.lbl_productSalesPrice,
                new StringBuilder().append(Utility.formatRounded(pos.getPriceGross(), 2, Utility.twoDecimalFormat)).append(" ").append(SettingKey.CURRENCY.getString()).toString(),
                Utility.formatRounded(grossValue, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString());

        updatePriceValues(pos, oldNetAmount, netValue, netValue);

        setManualPrice(pos, true);
    }

    /**
     * Fresh state: nothing given initially, no minimum change, no previous user, no payment
     * started, finished or canceled; other fields keep their defaults.
     */
    public static PaymentState createPaymentState() {
        PaymentState paymentState = new PaymentState();
        paymentState.initialAmountGiven = 0.0;
        paymentState.minAmountChange = 0.0;
        paymentState.oldUserId = -1L;
        paymentState.paymentStarted = false;
        paymentState.paymentFinished = false;
        paymentState.paymentCanceled = false;
        paymentState.paymentMethodName = "";
        return paymentState;
    }

    /**
     * Sets new price values on a position and books the change on its balance.
     *
     * @param pos          the position to update
     * @param oldPrice     the price before the change
     * @param newPrice     the new price
     * @param newBasePrice the new price without discounts
     */
    public static void updatePriceValues(ReceiptPosition pos, double oldPrice, double newPrice, double newBasePrice) {
        // Sets price and base price, refreshes cached sums and books the price change at unchanged
        // quantity, tax and status; two coupon units going from 10.00 to 8.00 at 0% tax book
        // -4.00.
        pos.setPrice(newPrice);
        pos.setBasePrice(newBasePrice);

        // update cached sums on receipt
        Receipt.getById(pos.receiptId).updateCachedSums();

        Product product = Product.getById(pos.productId);
        Balance balance = Balance.findById(pos.balanceId);
        double quantity = pos.quantity;
        double taxRate = pos.taxPercentage;
        updateBookingBalance(product, balance,
                quantity, quantity,
                oldPrice, newPrice,
                taxRate, taxRate,
                pos.status, pos.status
        );
    }

    /**
     * Reverts the edit of a position to its last snapshot. A complementary position on the same receipt is reverted as well.
     *
     * @param activity used for the protocol entries
     * @param option   item that holds the position and its receipt.
     *
     * @return the result message.
     */
    public static Message2 undoPosition(ThemedActivity activity, PosReceiptItem option) {
            // Reverts the partner first, then the position. An immutable position result is
            // returned as it is; otherwise the partner's result is merged into it.
            ReceiptPosition complementary = ReceiptPositionProcedures.getComplementaryPosition(option.position);
            Message2 resultComplementary;
            if (complementary != null) {
                resultComplementary = ReceiptPositionProcedures.restoreSnapshot(activity, Receipt.getById(complementary.receiptId), complementary);
            } else {
                resultComplementary = Message2.success();
            }

            ReceiptPosition pos = option.position;
            Message2 resultFrom = ReceiptPositionProcedures.restoreSnapshot(activity, option.receipt, pos);
            if (resultFrom.immutable) {
                AppLogger.warnTagged("Speedy", "Message: immutable message may not be altered!");
                return resultFrom;     // return immutable messages directly
            }

            resultFrom.merge(null, resultComplementary, true, true);

            return resultFrom;
    }

    /**
     * Applies the discounted sales price (newAmount) and base price (newPrice) when the sales
     * price differs; the protocol shows sales prices with 2 decimals.
     */
    public static void setSalesPrice(ReceiptPosition pos, double newAmount, double newPrice) {
        double oldAmount = pos.salesPricePerUnit;
        if (Utility.compareDoubles(oldAmount, newAmount) == 0)
            return;

        ReceiptPositionProcedures.writeChangeProtocol(pos, R.string.lbl_productSalesPrice,
                new StringBuilder().append(Utility.formatRounded(oldAmount, 2, Utility.twoDecimalFormat)).append(" ").append(SettingKey.CURRENCY.getString()).toString(),
                Utility.formatRounded(newAmount, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString());

        updatePriceValues(pos, oldAmount, newAmount, newPrice);
    }

    /**
     * Restores a position to its last snapshot, or discards it if it is a soft deleted new position.
     *
     * @param context       used for the protocol entry strings.
     * @param targetReceipt the receipt of the position.
     * @param posA          the position to restore.
     * @return a Message2 for the success of the operation.
     */
    public static Message2 restoreSnapshot(Context context, Receipt targetReceipt, ReceiptPosition posA) {
        // An editable position that is DELETED with print state -2 is treated as new: it is
        // removed and a discard entry logged. Other editable positions get their last snapshot
        // back; non-editable ones stay as they are with success.
        boolean discardCanceled = posA.isEditable()
            && posA.status == ReceiptStatus.DELETED
            && posA.getPrintState() == -2;

        long posID = posA.receiptPosId;
        long receiptID = posA.receiptId;

        if (discardCanceled) {
            posA.delete();

            Message2 message = Message2.success();

            StringBuilder label = new StringBuilder();
            label.append(context.getString(R.string.lbl_receipt)).append(" ").append(Receipt.getById(receiptID).getReceiptNumber())
                    .append(" ").append(context.getString(R.string.lbl_receiptPosShortAbbr)).append(" ").append(posID);

            ProtocolEntry.log(receiptID, label.toString(), context.getString(R.string.txt_receiptPositionDiscardProtocol), EntityType.RECEIPT);
            return message;
        }

        if (posA.isEditable()) {
            ArrayDeque stack = posA.snapshots;
            // getLast throws on an empty deque, so an editable position needs at least one
            // snapshot here; the deque is cleared after reading.
            ReceiptPositionParams snapshot = (ReceiptPositionParams) stack.getLast();
            stack.clear();

            // snapshotRestorer runs first, then each snapshot field is copied onto the position
            // field it is paired with here, the cached balance position is dropped and the
            // position saved.
            snapshotRestorer.accept(posA, snapshot);
            posA.posTextShort = snapshot.unit;
            posA.quantity = snapshot.price;
            posA.voucherPrintedQuantity = snapshot.amount;
            posA.depositVoucherPrintedQuantity = snapshot.discount;
            posA.salesPricePerUnit = snapshot.surcharge;
            posA.basePriceNet = snapshot.tax;
            posA.depositPricePerUnit = snapshot.rate;
            posA.manualPrice = snapshot.flagged;
            posA.priceLevel = snapshot.count;
            posA.taxPercentage = snapshot.weight;
            posA.state.set(snapshot.extra);
            posA.memoText = snapshot.code;
            posA.changedUserId = snapshot.startId;
            posA.balanceId = snapshot.endId;
            posA.contextData = snapshot.label;
            posA.cachedBalancePosition = null;
            posA.save();

            // discounts
            boolean isOkay = true;
            // Each snapshot discount (keyed by discount ID) is restored: a null value takes the
            // discount's last history entry, otherwise the value must be a PaymentLine still in
            // that history. Any failure marks the position inconsistent and makes the result an
            // error.
            for (Map.Entry entry : (Set<Map.Entry>) snapshot.attributes.entrySet()) {
                ReceiptPositionDiscount discount = ReceiptPositionDiscount.find(posA.receiptId, posA.receiptPosId, (Long) entry.getKey());
                ReceiptLine prev = (ReceiptLine) entry.getValue();

                ArrayDeque stackDiscount = discount.history;
                PaymentLine payment;
                restore:
                {
                    if (prev == null) {
                        payment = (PaymentLine) stackDiscount.getLast();
                        stackDiscount.clear();
                    } else {
                        if (!(prev instanceof PaymentLine) || !stackDiscount.contains(prev)) {
                            payment = null;
                            break restore;
                        }
                        payment = (PaymentLine) prev;
                        stackDiscount.clear();
                    }
                    discount.percentage = payment.amount;
                    discount.text = payment.label;
                    discount.status = payment.status;
                    discount.save();
                }

                if (payment == null) {
                    AppLogger.wtf("ReceiptPosition.restoreSnapshot: could not restore snapshot for discount '" + receiptID + ":" + posID + ":" + entry.getKey() + "', position is inconsistent.");
                    isOkay = false;
                }
            }

            // remove discounts that were added after the snapshot
            ((List<ReceiptPositionDiscount>) ReceiptPositionDiscount.findAll(receiptID, posID, true)).stream()
                    .filter(discount -> !snapshot.attributes.containsKey(discount.discountId))
                    .forEach(discount -> discount.delete());

            ReceiptPositionParams restored = snapshot;
            if (!isOkay) {
                restored = null;
            }

            // Cached sums are refreshed after position and discounts are back; the success
            // protocol shows the snapshot's time stamp.
            targetReceipt.updateCachedSums();
            Message2 message;
            if (restored != null) {
                message = Message2.success();

                StringBuilder label = new StringBuilder();
                label.append(context.getString(R.string.lbl_receipt)).append(" ").append(Receipt.getById(receiptID).getReceiptNumber())
                        .append(" ").append(context.getString(R.string.lbl_receiptPosShortAbbr)).append(" ").append(posID);

                String s = context.getString(R.string.txt_receiptPositionRestoreProtocol)
                        .replace("$1", Utility.formatDateTimeOrNull(restored.extra.stamp, Utility.dateTimeFormat, false));
                ProtocolEntry.log(receiptID, label.toString(), s, EntityType.RECEIPT);
            } else {
                AppLogger.error("Procedure_ReceiptPositionEdit.deletePositionIfPossibleOrRevert: could not revert to snapshot for position '" + targetReceipt.receiptId + ":" + posID + "'.");

                message = Message2.error();
                message.setMessageRes(R.string.txt_receiptPositionRestoreError);
            }

            DBManager.cleanupCaches();

            return message;
        }
        return Message2.success();
    }

    /**
     * Fixed price: discounts deleted, sales and base price set to value, price marked manual.
     */
    public static void setSalesPriceFixed(ReceiptPosition pos, double value) {
        // remove discounts
        for (ReceiptPositionDiscount pd : (ArrayList<ReceiptPositionDiscount>) pos.getDiscounts()) {
            pd.delete();
        }
        setSalesPrice(pos, value, value);
        setManualPrice(pos, true);
    }

    /**
     * Checks the entered amounts, books rounding and tip on the receipt and starts the payment with the driver of the payment method.
     *
     * @param context      used for protocol entries or error messages.
     * @param paymentState the state variables for the current process.
     * @param methodName   the name of the payment method.
     * @param callback     callback for the success or failure.
     *
     * @return <code>true</code> if properly started, <code>false</code> for failure at start.
     */
    public static boolean doBooking(Context context, PaymentState paymentState, String methodName, BookingCallback callback) {
        // Checks the amounts, writes them to the receipt and hands it to the payment method's
        // driver. Every refusal after the amounts are written calls restorePaymentAmounts, so the
        // receipt goes back to the state's initial values.
        if (!paymentState.receipt.isWritable(true)) {
            return false;
        }

        PaymentMethod method = PaymentMethod.findByName(methodName, true);

        // All amounts are in cents: the sum is the rounded gross, total and given fall back to it,
        // and change = given - total, raised to minAmountChange when lower.
        double sum = Utility.roundTo(paymentState.receipt.getSumGross(), 2);
        double amountSum = paymentState.amountSum == null ? sum : Utility.roundTo(paymentState.amountSum, 2);
        double amountGiven = paymentState.amountGiven == null ? amountSum : Utility.roundTo(paymentState.amountGiven, 2);
        double change = Utility.roundTo(amountGiven - amountSum, 2);

        paymentState.amountChange = change;
        if (change < 0) {
            paymentState.amountChange = change < paymentState.minAmountChange ? Utility.roundTo(paymentState.minAmountChange, 2) : Utility.roundTo(change, 2);
        }

        // check permission for surcharge
        double tipAmount = paymentState.tipAmount == null ? 0 : paymentState.tipAmount;
        // A positive tip needs the round-up right; refused before anything is written to the
        // receipt.
        if (tipAmount > 0 && !User.currentUser().hasPermission(PermissionKey.CASH_ROUNDING, PermissionAction.RECEIPT_CASH_ROUND_UP)) {
            AppUtils.showToast(DbUtility.requireContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_noPermissionFor).replace("$1", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashRoundPermissionRoundUp)), 900);
            return false;
        }

        paymentState.receipt.setAmountGiven(amountGiven);
        paymentState.receipt.setAmountChange(paymentState.amountChange);
        paymentState.receipt.setTipAmount(tipAmount);

        double givenRounded = Utility.roundTo(amountGiven, 2);
        // A total below gross that equals the given amount is raised back to gross: gross 18.50
        // with total and given 18.00 gives a total of 18.50, so the shortfall goes to rounding
        // down.
        if (Utility.compareDoubles(amountSum, givenRounded) == 0 && amountSum < sum) {
            amountSum = sum;
        }

        boolean amountEntered = paymentState.amountEntered;
        // Overpaid with a typed amount: roundCashUp sets the receipt's change to 0, so tip = given
        // - gross - change is the whole excess, 20.00 - 18.50 - 0 = 1.50. Without that call first,
        // the change of 1.50 written above would leave a tip of 0.
        if (amountEntered && givenRounded > amountSum && amountSum >= sum) {
            if (!roundCashUp(paymentState)) {
                restorePaymentAmounts(paymentState);
                return false;
            }
            // the amount above the sum becomes the tip
            double difference = paymentState.receipt.getAmountGiven() - paymentState.receipt.getSumGross();
            tipAmount = difference - paymentState.receipt.amountChange;
            paymentState.receipt.setTipAmount(tipAmount);
        } else if (amountEntered && givenRounded < amountSum) {
            // Underpaid with a typed amount: the gap becomes discounts.
            if (!roundCashDown(paymentState, method)) {
                restorePaymentAmounts(paymentState);
                return false;
            }
        } else if (!(givenRounded < amountSum) && (!(amountSum < sum) || !(givenRounded > amountSum)) || SettingKey.PAYMENT_PROCESS_MODE.getInt() == 0) {
            // Total below gross but more given than gross: both rounding steps run, up and then
            // down.
            if (amountSum < sum && givenRounded > sum && paymentState.amountEntered) {
                if (!roundCashUp(paymentState)) {
                    restorePaymentAmounts(paymentState);
                    return false;
                }
                if (!roundCashDown(paymentState, method)) {
                    restorePaymentAmounts(paymentState);
                    return false;
                }
            } else {
                // Otherwise an underpayment, given below total or total below gross plus the
                // allowed minimum tip, with non-negative change is refused as not paid.
                if ((givenRounded < amountSum || amountSum < (paymentState.amountEntered ? paymentState.minTipAmount : 0.0) + sum)
                        && paymentState.amountChange >= 0.0) {
                    AppUtils.showToast(DbUtility.requireContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptNotPayed), 900);
                    restorePaymentAmounts(paymentState);
                    return false;
                }
                // Paying more than the total with a non-cash method needs the cash-withdrawal
                // right.
                if (givenRounded > amountSum) {
                    User user = User.currentUser();
                    AppLogger.infoTagged("Speedy", "Procedure_ReceiptPay.doBooking: amountGiven (" + givenRounded + ") > amountSum (" + amountSum + ").");
                    AppLogger.infoTagged("Speedy", "Procedure_ReceiptPay.doBooking: check withdrawal permission for user " + user + ".");
                    if (!method.isCash() && !user.hasPermission(PermissionKey.CASH_WITHDRAWAL, PermissionAction.ALLOWED)) {
                        AppLogger.infoTagged("Speedy", "Procedure_ReceiptPay.doBooking: amountGiven > amountSum, but non-cash withdrawal is not allowed for user " + user + ".");
                        AppUtils.showToast(DbUtility.requireContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptCashWithdrawalNotAllowed), 900);
                        restorePaymentAmounts(paymentState);
                        return false;
                    }
                }
            }
        } else if (!roundCashDown(paymentState, method)) {
            restorePaymentAmounts(paymentState);
            return false;
        }

        // don't allow a tip above the limits of the payment method
        if (!method.isCash() && method.isTipTooHigh(sum, tipAmount)) {
            Context messageContext = DbUtility.requireContext();
            String message = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_tipIsToHighCashier);
            Receipt receipt = paymentState.receipt;
            Double zero = 0.0;
            double excessAmount;
            // The alert names the larger excess over the method's limits: a fixed limit of 5.00
            // with a 7.00 tip exceeds by 2.00, and 10% of 50.00 with a 7.00 tip also by 2.00; a
            // null limit counts as no excess.
            if (method.getMaxTipAmount() != null && receipt.getTipAmount() > Utility.parseDouble(method.getMaxTipAmount(), zero)) {
                excessAmount = receipt.getTipAmount() - Utility.parseDouble(method.getMaxTipAmount(), zero);
            } else {
                excessAmount = 0.0;
            }
            double excessPercentAmount;
            if (method.getMaxTipPercent() != null && receipt.getTipAmount() / receipt.getSumGross() * 100.0 > Utility.parseDouble(method.getMaxTipPercent(), zero)) {
                excessPercentAmount = receipt.getTipAmount() - Utility.parseDouble(method.getMaxTipPercent(), zero) * receipt.getSumGross() / 100.0;
            } else {
                excessPercentAmount = 0.0;
            }
            String excess;
            if (excessAmount > 0.0 && excessAmount > excessPercentAmount) {
                excess = Utility.formatRounded(excessAmount, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString();
            } else {
                excess = Utility.formatRounded(excessPercentAmount, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString();
            }
            AppUtils.showAlert(messageContext, message.replace("$1", excess));
            restorePaymentAmounts(paymentState);
            return false;
        }

        // The driver of the method's type gets a ReceiptPayCallback before anything else; an
        // unavailable driver restores the amounts and is refused.
        PaymentDriverBase driver = method.getType().driver;
        PaymentMethod methodPayed = PaymentMethod.findByName(methodName, true);
        driver.setListener(new ReceiptPayCallback(methodName, paymentState, methodPayed, callback, 3));

        if (!driver.isAvailable()) {
            AppLogger.warnTagged("Speedy", "Procedure_ReceiptPay.doBooking: " + driver.getClass() + " (payment method " + methodName + ") not available (license?!)");

            restorePaymentAmounts(paymentState);
            AppUtils.showToast(context, R.string.lbl_notAllowed);
            return false;
        }

        AppLogger.infoTagged("Speedy", "Procedure_ReceiptPay.doBooking: call execute on " + driver.getClass() + " for payment method '" + methodName + "' ...");

        long myID = paymentState.receipt.receiptId;

        // The start is logged with method name, gross, given amount and change before execution.
        StringBuilder receiptLabel = new StringBuilder();
        receiptLabel.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt)).append(" ").append(paymentState.receipt.getReceiptNumber());

        String s = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPaymentStarted).replace("$1", paymentState.paymentMethodName);
        s = s.replace("$2", Utility.formatRounded(paymentState.receipt.getSumGross(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString());
        s = s.replace("$3", Utility.formatRounded(givenRounded, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString());
        s = s.replace("$4", Utility.formatRounded(paymentState.receipt.amountChange, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString());
        ProtocolEntry.log(myID, receiptLabel.toString(), s, EntityType.RECEIPT);

        try {
            AppLogger.infoTagged("Speedy", "Procedure_ReceiptPay.doBooking: execute payment with amountGiven=" + paymentState.receipt.getAmountGiven()
                    + "; amountSumGross=" + paymentState.receipt.getSumGross() + "; amountChange=" + paymentState.receipt.amountChange + ".");
            AppLogger.infoTagged("Speedy", "Procedure_ReceiptPay.doBooking: execute payment as user " + User.currentUser() + ".");

            // true only means execute returned without an exception; an exception restores the
            // amounts, logs the abort with its class and message and shows an alert.
            driver.execute(context, method.getDescription3(), paymentState.receipt, methodName);
            return true;

        } catch (Exception e) {
            AppLogger.wtfException("Procedure_ReceiptPay.doBooking (" + methodName + "): execute failed.", e);

            restorePaymentAmounts(paymentState);

            long receiptID = paymentState.receipt.receiptId;
            StringBuilder label = new StringBuilder();
            label.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt)).append(" ").append(paymentState.receipt.getReceiptNumber());

            s = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPaymentAborted);
            s = s.replace("$1", methodName + "/" + method.getType().name());
            s = s.replace("$2", e.getClass() + " " + e.getMessage());
            ProtocolEntry.log(receiptID, label.toString(), s, EntityType.RECEIPT);

            AppUtils.showAlert(context, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPaymentAborted).replace("$1", methodName + "/" + method.getType().name()).replace("$2", "Execute failed with " + e.getClass() + " " + e.getMessage()));
            return false;
        }
    }

    /**
     * Restarts an interrupted payment of a receipt with the driver of the payment method.
     *
     * @param context              used for protocol entries or error messages.
     * @param myReceipt            the receipt whose payment is recovered.
     * @param methodName           the name of the payment method.
     * @param verificationCallback callback for the success or failure.
     * @param oldUserID            the user that started the payment.
     */
    public static void doBookingRecovery(Context context, Receipt myReceipt, String methodName, BookingCallback verificationCallback, long oldUserID) {
        // Resumes a payment whose amounts are already stored on the receipt: a fresh PaymentState
        // holds the receipt and the user who started it, and executeRecovery is called instead of
        // execute. Failures restore the amounts with the fresh state's values.
        long myID = myReceipt.receiptId;
        PaymentMethod method = PaymentMethod.findByName(methodName, true);
        PaymentDriverBase driver = method.getType().driver;
        PaymentState paymentState = createPaymentState();
        paymentState.oldUserId = oldUserID;
        paymentState.receipt = myReceipt;

        PaymentMethod methodPayed = PaymentMethod.findByName(methodName, true);
        driver.setListener(new ReceiptPayCallback(
            methodName, paymentState, methodPayed, verificationCallback, 3)
        );

        if (!driver.isAvailable()) {
            AppLogger.warnTagged("Speedy", "Procedure_ReceiptPay.doBookingRecovery: " + driver.getClass() + " (payment method " + methodName + ") not available (license?!)");

            restorePaymentAmounts(paymentState);
            AppUtils.showToast(context, R.string.lbl_notAllowed);
            return;
        }

        AppLogger.infoTagged("Speedy", "Procedure_ReceiptPay.doBookingRecovery: call execute on " + driver.getClass() + " for payment method '" + methodName + "' ...");

        String label = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + " " + myReceipt.getReceiptNumber();

        String s = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPaymentRecoveryStarted).replace("$1", methodName);
        s = s.replace("$2", Utility.formatRounded(myReceipt.getSumGross(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString());
        s = s.replace("$3", Utility.formatRounded(myReceipt.getAmountGiven(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString());
        s = s.replace("$4", Utility.formatRounded(myReceipt.amountChange, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getString());
        ProtocolEntry.log(myID, label, s, EntityType.RECEIPT);

        try {
            AppLogger.infoTagged("Speedy", "Procedure_ReceiptPay.doBookingRecovery: execute payment with amountGiven=" + myReceipt.getAmountGiven()
                    + "; amountSumGross=" + myReceipt.getSumGross() + "; amountChange=" + myReceipt.amountChange + ".");
            AppLogger.infoTagged("Speedy", "Procedure_ReceiptPay.doBookingRecovery: execute payment as user " + User.currentUser() + ".");
            AppLogger.infoTagged("Speedy", "Procedure_ReceiptPay.doBookingRecovery: execute payment with oldUserID "
                    + paymentState.oldUserId
                    + " for receipt " + paymentState.receipt.receiptId + ".");

            driver.executeRecovery(context, method.getDescription3(), myReceipt, methodName);

        } catch (Exception e) {
            AppLogger.wtfException("Procedure_ReceiptPay.doBookingRecovery (" + methodName + "): execute failed.", e);
            restorePaymentAmounts(paymentState);

            s = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPaymentRecoveryAborted);
            s = s.replace("$1", methodName + "/" + method.getType().name());
            s = s.replace("$2", e.getClass() + " " + e.getMessage());
            ProtocolEntry.log(myID, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + " " + myReceipt.getReceiptNumber(), s, EntityType.RECEIPT);

            AppUtils.showAlert(context, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPaymentAborted).replace("$1", methodName + "/" + method.getType().name()).replace("$2", "Execute failed with " + e.getClass() + " " + e.getMessage()));
        }
    }

    /**
     * Resets the payment amounts of an open receipt to the values of the payment state.
     *
     * @param paymentState the state variables for the current process
     */
    public static void restorePaymentAmounts(PaymentState paymentState) {
        // Only an OPEN receipt is reset: given to initialAmountGiven, change to minAmountChange,
        // tip to minTipAmount, payment note emptied.
        Receipt receipt = paymentState.receipt;
        if (receipt.status == ReceiptStatus.OPEN) {
            receipt.setAmountGiven(paymentState.initialAmountGiven);
            paymentState.receipt.setAmountChange(paymentState.minAmountChange);
            paymentState.receipt.setPaymentNote("");
            paymentState.receipt.setTipAmount(paymentState.minTipAmount);
        }
    }

    /**
     * Changes the status of a position and of its complementary position.
     *
     * @param pos       the receipt position to change
     * @param newStatus the new status to set
     */
    public static void setPositionStatus(ReceiptPosition pos, ReceiptStatus newStatus) {
            // The same status on pos does nothing; otherwise the partner changes first, then the
            // position, each with protocol, sums and booking.
            if (pos.status == newStatus)
                return;

            ReceiptPosition complementary = ReceiptPositionProcedures.getComplementaryPosition(pos);
            if (complementary != null)
                applyStatusChange(complementary, newStatus);

            applyStatusChange(pos, newStatus);
    }

    /**
     * DELETED removes all discounts with protocol logging off, so only the status entry is logged.
     * The booking gets both old and new status so updateBookingBalance can reverse or restore the
     * values.
     */
    public static void applyStatusChange(ReceiptPosition posReceipt, ReceiptStatus newStatus) {
        ReceiptStatus oldStatus = posReceipt.status;
        if (newStatus == ReceiptStatus.DELETED) {
            ProtocolEntry.disableLogging();
            for (ReceiptPositionDiscount pd : (ArrayList<ReceiptPositionDiscount>) posReceipt.getDiscounts()) {
                pd.delete();
            }
            ProtocolEntry.enableLogging();
        }

        writeChangeProtocol(posReceipt, R.string.lbl_status,
                DbUtility.resolveResourceString(DbUtility.requireContext().getResources(), oldStatus.labelResId),
                DbUtility.resolveResourceString(DbUtility.requireContext().getResources(), newStatus.labelResId));
        if (posReceipt.isValid()) {
            posReceipt.status = newStatus;
            posReceipt.save();
        } else {
            AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }

        Receipt.getById(posReceipt.receiptId).updateCachedSums();

        Product product = Product.getById(posReceipt.productId);
        Balance balance = Balance.findById(posReceipt.balanceId);
        updateBookingBalance(product, balance,
            posReceipt.quantity, posReceipt.quantity,
            posReceipt.salesPricePerUnit, posReceipt.salesPricePerUnit,
            posReceipt.taxPercentage, posReceipt.taxPercentage,
            oldStatus, newStatus
        );
    }

    /**
     * Loads a position and opens it for edit.
     *
     * @param mainActivity the current activity (main screen).
     * @param receiptID    the receipt of the position.
     * @param positionID   the position ID.
     */
    public static Message2 openPositionById(BaseActivity mainActivity, long receiptID, long positionID) {
        // IDs of -1 give an internal error; otherwise the position is loaded and opened without a
        // result listener.
        if (receiptID != -1 && positionID != -1) {
            return ReceiptPositionProcedures.openPositionEditor(mainActivity, ReceiptPosition.find(receiptID, positionID, true), null);
        }

        Message2 result = Message2.error();
        result.setMessageRes(R.string.txt_internalError);
        return result;
    }

    /**
     * Updates the tax rate of the position for the sales mode of its receipt and, for gross prices, converts the prices to net.
     *
     * @param pos       the position to update.
     * @param salesMode the sales mode of the receipt.
     */
    public static void updatePriceForLevel(ReceiptPosition pos, int salesMode) {
        // Adapts a position to a sales mode: the product's rate (taxPercentage2 for mode 2,
        // taxPercentage otherwise, the position's own rate when the product is missing) is applied
        // as the tax handling mode says.
        long productID = pos.productId;
        long productReceipt = pos.productId;
        double newTaxRate;
        if (Product.getById(productID).productId == -1L)
            newTaxRate = pos.taxPercentage;
        else if (salesMode == 2)
            newTaxRate = Product.getById(productReceipt).taxPercentage2;
        else
            newTaxRate = Product.getById(productReceipt).taxPercentage;

        // Mode 0 sets the tax to 0, mode 2 sets the rate only, other modes do nothing. Mode 1
        // keeps the gross values and derives net ones with the new rate before switching it: gross
        // 11.90 at a new 7% gives about 11.12 net.
        switch (AppUtils.getTaxHandlingMode()) {
        case 0:
            setTaxRate(pos, 0.0);
            break;
        case 1: {
            double gross = pos.getPriceGross();
            double factor = newTaxRate / 100.0 + 1.0;
            setSalesPrice(pos, gross / factor, pos.getBasePriceGross(false) / factor);
            setDepositPrice(pos, pos.getDepositPriceGross() / factor);
            setTaxRate(pos, newTaxRate);
            break;
        }
        case 2:
            setTaxRate(pos, newTaxRate);
            break;
        default:
            break;
        }
    }

    /**
     * Opens the detail screen that fits the type of the position.
     *
     * @param activity the current activity.
     * @param pos      the position to open.
     * @param listener if not <code>null</code>, the screen is opened for a result that is passed to this listener.
     */
    public static Message2 openPositionEditor(BaseActivity activity, ReceiptPosition pos, PositionEditListener listener) {
            // Opens the editor matching posType: 0 and 3 the product screen, 2 payment in or out,
            // 4 transit item, 10 warehouse; other types or position ID -1 give an internal error.
            // beginEdit runs before the screen starts.
            int type = pos.posType;
            long receiptID = pos.receiptId;
            long posID = pos.receiptPosId;

            switch (type) {
                case 0:
                case 3: {
                    if (posID == -1 || (type != 0 && type != 3)) {
                        Message2 msg = Message2.error();
                        msg.setMessageRes(R.string.txt_internalError);
                        return msg;
                    }

                    User user = User.currentUser();
                    // Negative quantities need the return right of the product type: the coupon or
                    // credit redeem right for ordinals 2 and 3, sales return for the rest.
                    switch (pos.productType.ordinal()) {
                        case 2:
                            if (!user.hasPermission(PermissionKey.COUPONS, PermissionAction.REDEEM) && pos.quantity < 0) {
                                String message = activity.getString(R.string.lbl_noPermissionFor).replace("$1", activity.getString(R.string.lbl_salesCouponReturn));

                                Message2 msg = Message2.error();
                                msg.setMessage(message);
                                return msg;
                            }
                            break;
                        case 3:
                            if (!user.hasPermission(PermissionKey.CREDIT_BOOKINGS, PermissionAction.REDEEM) && pos.quantity < 0) {
                                String message = activity.getString(R.string.lbl_noPermissionFor).replace("$1", activity.getString(R.string.lbl_salesCreditReturn));

                                Message2 msg = Message2.error();
                                msg.setMessage(message);
                                return msg;
                            }
                            break;
                        default:
                            if (!user.hasPermission(PermissionKey.SALES_RETURN, PermissionAction.ALLOWED) && pos.quantity < 0) {
                                String message = activity.getString(R.string.lbl_noPermissionFor).replace("$1", activity.getString(R.string.lbl_salesReturn));

                                Message2 msg = Message2.error();
                                msg.setMessage(message);
                                return msg;
                            }
                    }

                    pos.beginEdit();

                    Intent intent = new Intent(activity, PosDetailProductActivity.class);
                    intent.putExtra("receiptID", receiptID);
                    intent.putExtra("receiptPosID", posID);

                    // With a listener, the screen starts for a result under a code from
                    // computeRequestCode, after the listener is registered with that code; without
                    // one it starts plainly.
                    if (listener != null) {
                        int requestCode = computeRequestCode((short) -21134, pos);

                        activity.addActivityResultListener(new ActivityResultHandler(listener, requestCode, 0));
                        activity.startActivityForResult(intent, requestCode);
                    } else {
                        activity.startActivity(intent);
                    }
                    break;
                }
                case 2: {
                    if (posID == -1 || type != 2) {
                        Message2 msg = Message2.error();
                        msg.setMessageRes(R.string.txt_internalError);
                        return msg;
                    }
                    // Payment in or out positions open without the return permission checks used
                    // for products.
                    pos.beginEdit();

                    Intent intent = new Intent(activity, PosDetailPaymentInOutActivity.class);
                    intent.putExtra("receiptID", receiptID);
                    intent.putExtra("receiptPosID", posID);

                    if (listener != null) {
                        int requestCode = computeRequestCode((short) -21420, pos);

                        activity.addActivityResultListener(new ActivityResultHandler(listener, requestCode, 3));
                        activity.startActivityForResult(intent, requestCode);
                    } else {
                        activity.startActivity(intent);
                    }
                    break;
                }
                case 4: {
                    if (posID == -1 || type != 4) {
                        Message2 msg = Message2.error();
                        msg.setMessageRes(R.string.txt_internalError);
                        return msg;
                    }
                    pos.beginEdit();

                    Intent intent = new Intent(activity, PosDetailTransitItemActivity.class);
                    intent.putExtra("receiptID", receiptID);
                    intent.putExtra("receiptPosID", posID);

                    if (listener != null) {
                        int requestCode = computeRequestCode((short) -20939, pos);

                        activity.addActivityResultListener(new ActivityResultHandler(listener, requestCode, 1));
                        activity.startActivityForResult(intent, requestCode);
                    } else {
                        activity.startActivity(intent);
                    }
                    break;
                }
                case 10: {
                    if (posID == -1 || type != 10) {
                        Message2 msg = Message2.error();
                        msg.setMessageRes(R.string.txt_internalError);
                        return msg;
                    }
                    pos.beginEdit();

                    Intent intent = new Intent(activity, PosDetailWarehouseActivity.class);
                    intent.putExtra("receiptID", receiptID);
                    intent.putExtra("receiptPosID", posID);

                    if (listener != null) {
                        int requestCode = computeRequestCode((short) -21737, pos);

                        activity.addActivityResultListener(new ActivityResultHandler(listener, requestCode, 2));
                        activity.startActivityForResult(intent, requestCode);
                    } else {
                        activity.startActivity(intent);
                    }
                    break;
                }
                default: {
                    Message2 msg = Message2.error();
                    msg.setMessageRes(R.string.txt_internalError);
                    return msg;
                }
            }
            return Message2.EMPTY;
    }

    /**
     * Changes the tax rate of a receipt position and rebooks its balance.
     *
     * @param pos     the receipt position to update
     * @param taxRate the new tax rate
     */
    public static void setTaxRate(ReceiptPosition pos, double taxRate) {
        // Equal rates do nothing. The rate is saved, sums refreshed and the balance rebooked with
        // old and new rate at unchanged quantity and price: one credit unit of 10.00 going from 0%
        // to 20% books +2.00.
        if (Utility.compareDoubles(pos.taxPercentage, taxRate) == 0)
            return;

        double oldTaxRate = pos.taxPercentage;
        if (pos.isValid()) {
            pos.taxPercentage = taxRate;
            pos.changedUserId = User.currentUser().userId;
            pos.save();
        } else {
            AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }

        Receipt.getById(pos.receiptId).updateCachedSums();

        Product product = Product.getById(pos.productId);
        Balance balance = Balance.findById(pos.balanceId);
        double quantity = pos.quantity;
        double price = pos.salesPricePerUnit;
        updateBookingBalance(product, balance,
                quantity, quantity,
                price, price,
                oldTaxRate, taxRate,
                pos.status, pos.status
        );
    }

    /**
     * Finds the position whose amount is closest to the given amount.
     *
     * @param direction for positions with the same sign as the amount: 1 accepts bigger amounts only, -1 smaller amounts only.
     * @param amount    the amount to search for.
     * @param choices   the positions to search in.
     *
     * @return the best fitting position, or null.
     */
    public static ReceiptPosition findClosestPosition(int direction, double amount, ArrayList choices) {
        // An exact match returns at once. Same-signed candidates must be smaller (direction -1) or
        // bigger (direction 1) than amount; opposite-signed ones are judged by distance alone.
        // Amount 10 with 4, 7 and 12 gives 7 for -1 and 12 for 1.
        double minimumDiff = 0.0;
        ReceiptPosition choice = null;

        for (ReceiptPosition pos : (ArrayList<ReceiptPosition>) choices) {
            double candidateAmount = pos.getAmount();
            if (Utility.compareDoubles(candidateAmount, amount) == 0)
                return pos;

            double diff = Math.abs(amount - candidateAmount);
            boolean skip;
            if (Utility.compareDoubles(Math.signum(amount), Math.signum(candidateAmount)) == 0) {
                skip = (direction > 0 || Utility.compareDoubles(Math.abs(candidateAmount), Math.abs(amount)) >= 0)
                        && (direction < 0 || Utility.compareDoubles(Math.abs(candidateAmount), Math.abs(amount)) <= 0)
                        || choice != null && Utility.compareDoubles(diff, minimumDiff) >= 0;
            } else {
                skip = choice != null && Utility.compareDoubles(diff, minimumDiff) >= 0;
            }
            if (skip) {
                continue;
            }
            choice = pos;
            minimumDiff = diff;
        }
        return choice;
    }

    /**
     * Only receipts of documentType 0, open positions of products that print order vouchers (whose
     * printed quantity is tracked), and a positive quantity qualify.
     */
    public static boolean isCancellable(ReceiptPosition pos, double quantity) {
        // The quantity is the number of printed units that would be canceled, so 0 or less means
        // nothing to split off.
        return Receipt.getById(pos.receiptId).receiptType == 0
            && pos.status == ReceiptStatus.OPEN
            && Product.getById(pos.productId).printVoucher
            && quantity > 0.0;
    }

    // under the names the callers use

    public static Message2 setPositionText(ReceiptPosition pos, String textCaption, boolean cancelValidate) {
        // Alias of setPositionTextInternal.
        return setPositionTextInternal(pos, textCaption, cancelValidate);
    }

    public static Message2 setText(ReceiptPosition pos, String textCaption, boolean cancelValidate) {
        // Alias of setPositionTextInternal.
        return setPositionTextInternal(pos, textCaption, cancelValidate);
    }

    public static Message2 setVariantText(ReceiptPosition pos, ProductVariant variant, String text) {
        // Alias of changeVariantText.
        return changeVariantText(pos, variant, text);
    }

    public static void setWarehouse(ReceiptPosition pos, long newBalanceId) {
        // Alias of changeWarehouse.
        changeWarehouse(pos, newBalanceId);
    }

    public static void setTaxPercentage(ReceiptPosition pos, double taxRate) {
        // Alias of setTaxRate.
        setTaxRate(pos, taxRate);
    }

    /** The REST "salesPriceNetPerUnit": a fixed price without discounts, as the update handler sets it. */
    public static void setSalesPriceNetPerUnit(ReceiptPosition pos, double price) {
        setSalesPriceFixed(pos, price);
    }

    /** Goes on with the receipt cancel once the receipt edit password was confirmed. */
    public static void continueAfterPasswordCheck(BaseActivity activity, Receipt receipt, CallbackDispatcher dispatcher) {
        confirmCancelReceipt(activity, receipt, dispatcher);
    }

    public static void setDepositPriceNetPerUnit(ReceiptPosition pos, double price) {
        // Alias of setDepositPrice; the price is stored as the deposit price per unit.
        setDepositPrice(pos, price);
    }

    public static Message2 openPosition(BaseActivity activity, long receiptID, long positionID) {
        // Alias of openPositionById.
        return openPositionById(activity, receiptID, positionID);
    }
}
