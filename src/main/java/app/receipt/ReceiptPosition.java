/*
 * Models one line of a receipt, both in memory and as a row of the ReceiptPositions table.
 * fromCursor reads a row. insertPosition first inserts a row in a transaction, then fills in
 * price, tax, deposit, balance and discounts from the product, customer and receipt;
 * createPosition wraps it and recalculates the receipt. A static cache, made of instances and
 * recentReceiptIds and guarded by cacheLock, holds the loaded positions of each receipt. find and
 * listForReceipt load a receipt's rows once and then search that cache, and isValid means the
 * object is still in it. Setters change fields and call toggleState, execute writes every non-key
 * column back to the row, and snapshot pushes undo states for the position and its discounts.
 */
package app.receipt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

import com.pepperm.cashbox.demo.R;

import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.cashbox.data.Discount;
import app.cashbox.data.ProtocolEntry;
import app.customer.Customer;
import app.database.DBManager;
import time.DateTime;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.group.User;
import app.log.AppLogger;
import app.product.Product;
import app.product.ProductType;
import app.product.ProductVariant;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PendingTask;
import app.receipt.ReceiptPositionParams;
import app.settings3.SettingKey;
import app.settings3.Snapshot;
import app.ui.helpers.AppUtils;

/**
 * Built on PendingTask, whose state holds a Snapshot of revision and timestamp; execute stores
 * that revision as IsChangedLocally and the timestamp as ChangedDateTimeUTC.
 */
public final class ReceiptPosition extends PendingTask
{
    /**
     * Together with receiptId this forms the row key used by execute's update and cancel's delete;
     * -1 marks the placeholder.
     */
    public final long receiptPosId;

    public final long receiptId;

    /**
     * A NULL column reads as -1. insertPosition uses this id to look up the product for prices and
     * discounts.
     */
    public final long productId;

    public final long productGroupId;

    /**
     * getTypeLabel names the codes 0, 2, 3, 4 and 10; code 10 (warehouse booking) gets all prices
     * and tax set to zero in insertPosition.
     */
    public final int posType;

    public final ProductType productType;

    /**
     * The only mutable identity field. DELETED together with revision -2 marks a position created
     * canceled, which cancel removes outright instead of re-marking.
     */
    public ReceiptStatus status;

    /**
     * May be negative: createPosition inserts a counter position with the negated quantity.
     */
    public double quantity = 0.0;

    /**
     * The gross getters multiply this by (1 + taxPercentage / 100); with a tax of 10.0 a value of
     * 5.0 gives 5.5.
     */
    public double salesPricePerUnit = 0.0;

    /**
     * When tax handling mode is 1, insertPosition stores it with the tax taken out of the
     * product's deposit price.
     */
    public double depositPricePerUnit = 0.0;

    /**
     * The printed-quantity setters compare old and new with Utility.compareDoubles and skip equal
     * values.
     */
    public double voucherPrintedQuantity = 0.0;

    public double depositVoucherPrintedQuantity = 0.0;

    /**
     * Held as a percentage, so 19.0 yields the factor 1.19 in every gross calculation.
     */
    public double taxPercentage = 0.0;

    /**
     * A NULL column also reads as 1.
     */
    public int priceLevel = 1;

    /**
     * Set to true when insertPosition receives an explicit price; execute stores it as "-1" or
     * "0", and fromCursor treats any non-zero value as true.
     */
    public boolean manualPrice = false;

    /**
     * New positions from insertPosition get 1; rows without a value read as 0.
     */
    public int sortIndex = 0;

    /**
     * -1 when no user is recorded. The text, price and unit setters overwrite it with the current
     * user; the printed-quantity setters do not.
     */
    public long changedUserId = -1;

    /**
     * -1 means no balance. insertPosition picks the balance by product type, and execute writes it
     * back.
     */
    public long balanceId = -1;

    public String posTextShort = "";

    public String quantityUnit = "";

    public String memoText = "";

    /**
     * Serialized JSON, or "" for none. getContextJson parses it lazily, and setScaleData rewrites
     * it.
     */
    public String contextData = "";

    /**
     * Price without tax after variant but before discounts
     */
    public double basePriceNet;

    /**
     * Reset to null in fromCursor so that the first getContextJson call parses contextData.
     */
    public JSONObject contextJson = null; // lazily loaded on demand

    /**
     * Copied from the product's purchase price when the position is created.
     */
    public double purchasePriceNet;
    /** When the position was created and last changed; a copy keeps those of its original. */
    public DateTime createdAt;
    public DateTime changedAt;
    /** The position's id in an external order system, "" without one. */
    public String externalReference = "";
    /** The balance position of balanceId, once looked up; cleared when balanceId may change. */
    public BalancePosition cachedBalancePosition;

    /** Undo stack of state snapshots. */
    public final ArrayDeque<ReceiptPositionParams> snapshots = new ArrayDeque<>(5);

    /**
     * Guards both instances and recentReceiptIds; every read and write of those lists in this
     * class happens under it.
     */
    public static final Object cacheLock = new Object();
    /**
     * Every live position object. Membership is what isValid checks, so removing a position here
     * makes its setters log and do nothing.
     */
    public static final ArrayList<ReceiptPosition> instances = new ArrayList<>();
    /**
     * Receipts whose rows are already in instances. Each use moves the id to the end, so the most
     * recently used receipt is last.
     */
    public static final ArrayList<Long> recentReceiptIds = new ArrayList<>();
    /**
     * Returned for unknown ids and for a failed insert. It is never added to instances here, so
     * isValid is false for it.
     */
    public static final ReceiptPosition placeholder = new ReceiptPosition(
            -1, -1, -1, -1, -1, ProductType.PRODUCT_STANDARD,
            ReceiptStatus.UNKNOWN, 0, new DateTime(0));

    /**
     * Sets only the identity fields and the PendingTask state; it does not add the position to the
     * cache, which cachePosition does.
     */
    public ReceiptPosition(final long receiptId,
                            final long receiptPosId,
                            final int posType,
                            final long productId,
                            final long productGroupId,
                            final ProductType productType,
                            final ReceiptStatus status,
                            final int revision,
                            final DateTime timestamp)
    {
        this.receiptPosId = receiptPosId;
        this.receiptId = receiptId;
        this.posType = posType;
        this.productId = productId;
        this.productGroupId = productGroupId;
        this.productType = productType;
        this.status = status;
        // Revision and timestamp live in the inherited state, not in fields of this class;
        // getRevision and getStamp read them back.
        this.state.set(new Snapshot(revision, timestamp));
    }

    /**
     * The order must match the indexes used by fromCursor and execute. loadForReceipt queries with
     * this array, so cursor column n is entry n. Entries 0 and 1 are the key and are never written
     * by execute.
     */
    public static final String[] columnNames = new String[]
    {
        "ReceiptID",           //  0
        "ReceiptPosID",        //  1
        "PosType",             //  2
        "Status",              //  3
        "SortIndex",           //  4
        "PosTextShort",        //  5
        "MemoText",            //  6
        "ProductID",           //  7
        "ProductGroupID",      //  8
        "Quantity",            //  9
        "QuantityUnit",        // 10
        "TaxPercentage",       // 11
        "SalesPricePerUnit",   // 12
        "DepositPricePerUnit", // 13
        "VoucherPrintedQuantity",
        "DepositVoucherPrintedQuantity",
        "ChangedUserID",       // 16
        "ChangedDateTimeUTC",  // 17
        "IsChangedLocally",    // 18
        "ProductType",         // 19
        "BalanceID",
        "ManualPrice",         // 21
        "PriceLevel",
        "ContextData",
        "BasePriceNetPerUnit",
        "PurchasePriceNetPerUnit",
    };

    /**
     * Expects a cursor whose columns follow columnNames. NULL columns map to defaults (-1 for ids,
     * 0 or "" for values, 1 for price level) instead of failing.
     */
    public static ReceiptPosition fromCursor(final Cursor cursor) {
        final long receiptId = cursor.isNull(0) ? -1 : cursor.getLong(0);
        final long receiptPosId = cursor.isNull(1) ? -1 : cursor.getLong(1);
        final int posType = cursor.isNull(2) ? 0 : cursor.getInt(2);
        final long productId = cursor.isNull(7) ? -1 : cursor.getLong(7);
        final long productGroupId = cursor.isNull(8) ? -1 : cursor.getLong(8);
        final ProductType productType = ProductType.fromCode(cursor.isNull(19) ? 0 : cursor.getInt(19));
        // A NULL status falls back to code 2.
        final ReceiptStatus status = ReceiptStatus.fromCode(cursor.isNull(3) ? 2 : cursor.getInt(3));
        // IsChangedLocally is read as the revision, which is how a -2 marker for a
        // created-canceled position survives a reload.
        final int revision = cursor.isNull(18) ? 0 : cursor.getInt(18);
        final String timestampDB = cursor.isNull(17) ? null : cursor.getString(17);
        // timestampDB may be null here when the column is empty.
        final DateTime timestamp = Utility.parseDateTimeDbUtc(timestampDB, false);

        final ReceiptPosition position = new ReceiptPosition(
                receiptId, receiptPosId, posType, productId, productGroupId, productType, status, revision, timestamp);
        position.sortIndex = cursor.isNull(4) ? 0 : cursor.getInt(4);
        position.posTextShort = cursor.isNull(5) ? "" : cursor.getString(5);
        position.memoText = cursor.isNull(6) ? "" : cursor.getString(6);
        position.quantity = cursor.isNull(9) ? 0.0 : cursor.getDouble(9);
        position.quantityUnit = cursor.isNull(10) ? "" : cursor.getString(10);
        position.taxPercentage = cursor.isNull(11) ? 0.0 : cursor.getDouble(11);
        position.salesPricePerUnit = cursor.isNull(12) ? 0.0 : cursor.getDouble(12);
        position.depositPricePerUnit = cursor.isNull(13) ? 0.0 : cursor.getDouble(13);
        position.voucherPrintedQuantity = cursor.isNull(14) ? 0.0 : cursor.getDouble(14);
        position.depositVoucherPrintedQuantity = cursor.isNull(15) ? 0.0 : cursor.getDouble(15);
        position.changedUserId = cursor.isNull(16) ? -1 : cursor.getLong(16);
        position.balanceId = cursor.isNull(20) ? -1 : cursor.getLong(20);
        position.manualPrice = cursor.isNull(21) ? false : cursor.getInt(21) != 0;
        position.priceLevel = cursor.isNull(22) ? 1 : cursor.getInt(22);
        position.contextData = cursor.isNull(23) ? "" : cursor.getString(23);
        position.contextJson = null;
        position.basePriceNet = cursor.isNull(24) ? 0.0 : cursor.getDouble(24);
        position.purchasePriceNet = cursor.isNull(25) ? 0.0 : cursor.getDouble(25);
        // A freshly read position starts with an empty undo stack.
        position.snapshots.clear();

        // Rows stored without BasePriceNetPerUnit get a base price derived here; rows that have
        // one keep the stored value.
        final boolean basePriceMissing = cursor.isNull(24); // BasePriceNetPerUnit column
        if (basePriceMissing)
        {
            // No stored base price: derive it from the sales price by adding the discounts back.
            // A 100 % discount falls back to the product price plus the used variants.
            double discounts = 0.0;
            double variantsSum = 0.0;
            double basePrice = position.salesPricePerUnit;

            // Walks the discounts in the order findByReceiptPosition returns them, undoing each
            // one on the sales price.
            for (final ReceiptPositionDiscount discount : position.getSubPositions())
            {
                // A 100 % discount leaves a sales price of 0 that cannot be divided back, so the
                // base is rebuilt from the product instead.
                if (Utility.compareDoubles(discount.percentage, 100.0) == 0)
                {
                    final ArrayList<ProductVariant> usedVariants = new ArrayList<>();
                    final Product product = Product.getById(position.productId);
                    // Collects the product variants that ReceiptPositionProcedures.containsVariant
                    // finds on this position.
                    for (final ProductVariant variant : product.getVariantList())
                    {
                        if (ReceiptPositionProcedures.containsVariant(position, variant))
                        {
                            usedVariants.add(variant);
                        }
                    }

                    for (final ProductVariant variant : usedVariants)
                    {
                        final double priceWithTax = variant.price;
                        if (variant.exempt)
                        {
                            final Matcher matcher = ReceiptPositionProcedures.createVariantPattern(variant)
                                    .matcher(ReceiptPositionProcedures.getVariantSourceText(position, variant));
                            final Integer bookedQuantity = ReceiptPositionProcedures.parseBookedVariantAmount(matcher);
                            // Exempt variants are priced per booked count, parsed from the variant
                            // text; a null count adds nothing. Dividing by the tax factor makes
                            // the price net: count 2, price 2.38 and tax 19 give 2 * 2.38 / 1.19 =
                            // 4.0.
                            variantsSum += (bookedQuantity == null ? 0 : bookedQuantity.intValue()) * priceWithTax
                                    / (position.taxPercentage / 100.0 + 1.0);
                        }
                        else
                        {
                            // A non-exempt variant adds its price once, made net the same way.
                            variantsSum += priceWithTax / (position.taxPercentage / 100.0 + 1.0);
                        }
                    }

                    // The product price is taken for the receipt's tax mode, the quantity and the
                    // price level, plus the variants. break ends the loop, so discounts after a
                    // 100 % one are not applied.
                    final double priceWithVariants = Product.getById(position.productId).getPriceWithTax(Receipt.getById(position.receiptId).taxMode, position.quantity, position.priceLevel) + variantsSum;
                    basePrice = priceWithVariants;
                    break;
                }
                else
                {
                    final double discountedPrice = position.salesPricePerUnit + discounts;
                    // Adds back discount p on the price reached so far, price * p / (100 - p).
                    // With sales 8.0 and 20 %, discountedPrice is 8 and discounts becomes 8 * 20 /
                    // 80 = 2, giving base 10. A following 50 % then adds 10 * 50 / 50 = 10, so
                    // discounts is 12 and base is 20.
                    discounts += discountedPrice * discount.percentage / (100.0 - discount.percentage);
                    basePrice = discounts + position.salesPricePerUnit;
                }
            }
            // Without any discounts the loop never runs, and the base equals the sales price.
            position.basePriceNet = basePrice;
        }
        return position;
    }

    /**
     * Returns only the first inserted position. For a receipt of type 12 whose posType is 10 and
     * that has a replaced receipt, it also inserts a mirror position with the negated quantity,
     * booked against the replaced receipt's balance.
     */
    public static ReceiptPosition createPosition(final Context context,
                                                  final User currentUser,
                                                  final long receiptId,
                                                  final int posType,
                                                  final long productId,
                                                  final double quantity,
                                                  final Double priceNetPerUnit,
                                                  final Integer priceLevel,
                                                  final Balance balanceChangeIn,
                                                  final boolean applyDiscounts,
                                                  final boolean createCanceled)
    {
        final ReceiptPosition position = insertPosition(context, currentUser, receiptId, posType, productId, quantity, priceNetPerUnit, priceLevel, balanceChangeIn, applyDiscounts, createCanceled);

        final Receipt receipt = Receipt.getById(position.receiptId);
        final Balance replacedReceipt = receipt.replacedReceipt;

        if (receipt.receiptType == 12 && position.posType == 10 && replacedReceipt != null)
        {
            // The replaced receipt is passed as balanceChangeIn. A quantity of 3 is thus booked as
            // -3 on that balance, for the product types whose balance comes from balanceChangeIn.
            insertPosition(context, currentUser, receiptId, posType, productId, -quantity, priceNetPerUnit, priceLevel, replacedReceipt, applyDiscounts, createCanceled);
        }
        // Recalculates once, after both inserts, so the receipt totals include the mirror
        // position.
        receipt.recalculate();

        if (SettingKey.PRODUCT_PRICE_LEVEL_MODE.getInt() == 1)
        {
            DBManager.cachedPriceLevel = -1;
        }

        return position;
    }

    /**
     * Creates the row, builds and caches the position, fills it from product, customer and
     * receipt, logs a protocol entry, applies discounts, calls toggleState and updates the
     * warehouse booking, in that order. Returns the placeholder when the row insert yields -1.
     */
    public static ReceiptPosition insertPosition(@NonNull Context context, @NonNull User currentUser, long receiptId, int posType, long productId, double quantity, @Nullable Double priceNetPerUnit, @Nullable Integer priceLevel, @Nullable Balance balanceChangeIn, boolean applyDiscounts, boolean createCanceled) {
        // A position created canceled starts as DELETED with revision -2. cancel, find and
        // isEditable all look for that pair.
        final ReceiptStatus receiptStatus = createCanceled ? ReceiptStatus.DELETED : ReceiptStatus.OPEN;
        final DateTime timestamp = SystemClock2.getCurrentTime();
        final int changeRevision = createCanceled ? -2 : -1;

        // ReceiptPositionInitializer runs inside a transaction and returns the new ReceiptPosID,
        // or -1 on failure.
        final long receiptPosId = CashboxDbHelper.runInTransaction(new ReceiptPositionInitializer(receiptId, productId, posType, changeRevision, timestamp, receiptStatus));

        if (receiptPosId == -1)
        {
            return ReceiptPosition.placeholder;
        }

        final Product product = Product.getById(productId);

        // assign productType
        final ProductType productType;
        // Product types other than the standard one are used only when the licensed count is 2 and
        // the license version is at least 3.6.
        final boolean extendedTypesAvailable = LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6);
        if (extendedTypesAvailable)
        {
            productType = product.productType;
        }
        else
        {
            productType = ProductType.PRODUCT_STANDARD;
        }

        final ReceiptPosition position = new ReceiptPosition(receiptId, receiptPosId, posType, productId, product.groupId, productType, receiptStatus, changeRevision, timestamp);
        position.changedUserId = currentUser.userId;
        position.quantity = quantity;
        position.sortIndex = 1;

        // Cached right after construction, so isValid is already true while the rest of this
        // method fills the position in.
        cachePosition(position);

        position.quantityUnit = product.getQuantityUnitOrDefault();
        position.purchasePriceNet = product.purchasePrice;
        // The product's long text is used when it is non-empty; otherwise the short text.
        position.posTextShort = !product.textLong.isEmpty() ? product.textLong : product.textShort;
        final long oldProductId = position.productId;
        final Receipt receipt = Receipt.getById(receiptId);

        // Tax handling mode 0 means no tax at all. Otherwise receipt tax mode 2 selects the
        // product's second rate.
        if (AppUtils.getTaxHandlingMode() != 0)
        {
            if (receipt.taxMode == 2)
            {
                position.taxPercentage = product.taxPercentage2;
            }
            else
            {
                position.taxPercentage = product.taxPercentage;
            }
        }
        else
        {
            position.taxPercentage = 0.0;
        }

        // Fetch price level and price per unit
        final Customer customer = Customer.getById(receipt.customerId);
        // Without an explicit level, DBManager.findPriceLevel chooses one from the customer and
        // user groups, the product, the text and the quantity.
        if (priceLevel == null)
        {
            position.priceLevel = DBManager.findPriceLevel(customer.groupId, customer.customerId, currentUser.userGroupId, currentUser.userId, product, position.posTextShort, position.quantity);
        }
        else
        {
            position.priceLevel = priceLevel;
        }

        if (priceNetPerUnit == null)
        {
            // Fetch appropriate default price for customer
            position.basePriceNet = position.salesPricePerUnit = product.getPriceWithTax(receipt.taxMode, Math.abs(quantity), position.priceLevel);
        }
        else
        {
            position.manualPrice = true;
            position.salesPricePerUnit = priceNetPerUnit;
            position.basePriceNet = priceNetPerUnit;
        }

        // Deposit is set only when licensed and deposit handling is enabled; otherwise it stays
        // 0.0.
        if (LicenseManager.getLicensedCount() != 0 && SettingKey.ENABLE_DEPOSIT_HANDLING.getBoolean())
        {
            // Deposit price per unit; with tax handling mode 1 the tax is taken out of it.
            double currentTaxPercentage;
            if (receipt.taxMode == 2)
            {
                currentTaxPercentage = product.taxPercentage2;
            }
            else
            {
                currentTaxPercentage = product.taxPercentage;
            }

            if (AppUtils.getTaxHandlingMode() == 1)
            {
                // Example: a deposit of 0.238 with 19 % tax gives 0.238 / 1.19 = 0.2 per unit.
                position.depositPricePerUnit = product.depositPrice / (currentTaxPercentage / 100.0 + 1.0);
            }
            else
            {
                position.depositPricePerUnit = product.depositPrice;
            }
        }

        // balance by product type ordinal
        switch(productType.ordinal())
        {
            case 1:
                long balanceId = (balanceChangeIn == null || balanceChangeIn.id == -1) ? product.balancesId : balanceChangeIn.id;
                if (balanceId == -1) {
                    balanceId = SettingKey.WAREHOUSE_DEFAULT_ID.getLong();
                }
                position.balanceId = balanceId;
                break;

            case 2:
            case 3:
                position.balanceId = (balanceChangeIn == null) ? -1 : balanceChangeIn.id;
                break;

            default:
                position.balanceId = -1;
                break;
        }

        switch(productType.ordinal())
        {
            // Ordinal 3 replaces the balance chosen above with the customer's balance. Without a
            // customer it only logs, and the earlier balance stays.
            case 3:
                // credit position: book on the customer's balance
                if (customer.customerId != -1)
                    position.balanceId = Balance.findByCustomer(customer.customerId, true).id;
                else
                    AppLogger.error("ReceiptPosition.initializePositionWithProduct: added a credit position, but receipt " + receipt.receiptId + " has no customer assigned.");
                break;

            case 4:
            {
                // Ordinal 4 positions carry no price, deposit or tax, and so neither does their
                // total.
                position.salesPricePerUnit = 0.0;
                position.basePriceNet = 0.0;
                position.depositPricePerUnit = 0.0;
                position.taxPercentage = 0.0;
            }
        }

        // Applied after the type switch, so a warehouse booking is zero-priced whatever its
        // product type.
        if (position.posType == 10)
        {
            position.salesPricePerUnit = 0.0;
            position.basePriceNet = 0.0;
            position.depositPricePerUnit = 0.0;
            position.taxPercentage = 0.0;
        }

        // Protocol title: receipt label, receipt number, position abbreviation and position id.
        final StringBuilder builder = new StringBuilder();
        builder.append(context.getString(R.string.lbl_receipt)).append(" ");
        builder.append(Receipt.getById(receiptId).getReceiptNumber()).append(" ");
        builder.append(context.getString(R.string.lbl_receiptPosShortAbbr)).append(" ").append(position.receiptPosId);

        final String message;
        {
            final StringBuilder sb = new StringBuilder();
            sb.append(context.getString(R.string.txt_protocolEntityCreated)).append(" ");

            // The quantity is left out of the message when it is zero; the gross price is always
            // included.
            if (position.getQuantity() != 0.0)
            {
                sb.append(context.getString(R.string.lbl_quantity)).append(" ");
                sb.append(Utility.formatRounded(position.getQuantity(), 6, Utility.upToSixDecimalsFormat)).append(". ");
            }
            sb.append(context.getString(R.string.lbl_price)).append(" ");
            sb.append(Utility.formatRounded(position.getSalesPriceGross(), 6, Utility.trailingZeroFormat));
            message = sb.toString();
        }

        ProtocolEntry.log(receiptId, builder.toString(), message, EntityType.RECEIPT);

        // Discounts need applyDiscounts, an existing product (id other than -1) and a license. An
        // id of -2 marks no discount. The product's group discount is only tried inside the
        // customer-discount branch, so it is skipped when the customer has none.
        if (applyDiscounts && Product.getById(oldProductId).productId != -1 && LicenseManager.getLicensedCount() != 0)
        {
            // Add customer discount
            {
                final Discount customerDiscount = Customer.getById(Receipt.getById(receiptId).customerId).getDiscount();
                if (customerDiscount.id != -2)
                {
                    ReceiptPositionProcedures.addDiscountIfActive(position, customerDiscount);

                    // Add product discount, if needed
                    final Discount discount = Product.getById(oldProductId).getGroup();
                    if (discount.id != -2)
                    {
                        ReceiptPositionProcedures.addDiscountIfActive(position, discount);
                    }
                }
            }
        }

        // Called only after every field above is set.
        position.toggleState();

        // recalculate warehouse booking
        ReceiptPositionProcedures.updateBookingBalance(Product.getById(oldProductId), Balance.findById(position.balanceId), 0.0, position.getQuantity(), 0.0, position.salesPricePerUnit, 0.0, position.taxPercentage, position.status, position.status);
        return position;
    }

    @Override
    public long getId()
    {
        return receiptPosId;
    }

    public int getPosType()
    {
        return posType;
    }

    public ProductType getProductType()
    {
        return productType;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getVoucherPrintedQuantity() {
        return voucherPrintedQuantity;
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public String getPosTextShort() {
        return posTextShort != null ? posTextShort : "";
    }

    public String getQuantityUnit() {
        return quantityUnit != null ? quantityUnit : "";
    }

    public String getMemoText() {
        return memoText != null ? memoText : "";
    }

    /**
     * An empty contextData always yields null. Otherwise the text is parsed once and kept. Invalid
     * JSON yields null, and the next call tries to parse it again.
     */
    public JSONObject getContextJson()
    {
        if (contextData.isEmpty())
        {
            contextJson = null;
        }
        else if (contextJson == null)
        {
            try
            {
                contextJson = new JSONObject(contextData);
            }
            catch (JSONException e)
            {
                contextJson = null;
            }
        }
        return contextJson;
    }

    /**
     * A null data removes the scaleData entry, and anything else sets it. contextData is then
     * re-serialized, or becomes "" when nothing is left. This method neither calls toggleState nor
     * changes changedUserId.
     */
    public void setScaleData(JSONObject data, String originalText)
    {
        // Makes sure contextJson reflects contextData before it is edited.
        getContextJson();
        try
        {
            if(data == null && contextJson == null)
            {
                return;
            }
            if(data == null)
            {
                contextJson.remove("scaleData");
            }
            else
            {
                if(contextJson == null)
                {
                    contextJson = new JSONObject();
                    contextJson.put("scaleData", data);
                }
                else
                {
                    contextJson.put("scaleData", data);
                }
            }
        }
        catch (JSONException e)
        {
            AppLogger.wtfException("ReceiptPosition.updateContextData: Could not add data to context.", e);
        }

        // An object left without entries collapses to contextData "", the same as never having
        // context.
        if(contextJson == null || contextJson.length() <= 0)
        {
            contextJson = null;
            contextData = "";
        }
        else
        {
            contextData = contextJson.toString();
        }
    }

    public double getDepositPricePerUnit()
    {
        return depositPricePerUnit;
    }
    /**
     * Net deposit for the whole quantity: 2 units at 0.25 give 0.5.
     */
    public double getDepositTotal()
    {
        return quantity * depositPricePerUnit;
    }

    public double getDepositPriceGross()
    {
        return (depositPricePerUnit) * (taxPercentage / 100.0 + 1.0);
    }

    public double getDepositTotalGross()
    {
        return (quantity * depositPricePerUnit) * (taxPercentage / 100.0 + 1.0);
    }

    public double getUnitPriceWithDepositGross()
    {
        return (salesPricePerUnit + depositPricePerUnit) * (taxPercentage / 100.0 + 1.0);
    }

    /**
     * Example: quantity 2, sales 5.0, deposit 0.25 and tax 10 give 2 * 5.25 * 1.1 = 11.55.
     */
    public double getTotalWithDepositGross()
    {
        return (quantity * (salesPricePerUnit + depositPricePerUnit)) * (taxPercentage / 100.0 + 1.0);
    }

    /**
     * Queries the discounts again on every call; nothing is cached in this class.
     */
    public ArrayList<ReceiptPositionDiscount> getSubPositions()
    {
        return ReceiptPositionDiscount.findByReceiptPosition(this.receiptId, this.receiptPosId, false);
    }

    /**
     * Compounds every type-1 discount first, then the other discounts in list order up to the
     * given one, and multiplies by quantity. Base 10, a type-1 10 % and another 20 % before the
     * target give 10 → 9 → 7.2, and with quantity 2 the result is 14.4.
     */
    public double getDiscountedBasePriceBefore(ReceiptPositionDiscount discount) {
        final ArrayList<ReceiptPositionDiscount> discounts = getSubPositions();

        double result = basePriceNet;
        for(ReceiptPositionDiscount item : discounts) {
            if(item.discountType == 1) {
                result -= item.percentage / 100.0 * result;
            }
        }

        for(ReceiptPositionDiscount item : discounts) {
            if(item.equals(discount)) {
                break;
            }

            if(item.discountType != 1) {
                result -= item.percentage / 100.0 * result;
            }
        }

        return result * quantity;
    }

    /**
     * Only type-1 discounts are applied, and only when includeVariants is true; with false the
     * base price is returned unchanged.
     */
    public double getBasePriceAfterDiscounts(boolean includeVariants) {
        double result = basePriceNet;
        if (includeVariants) {
            ArrayList<ReceiptPositionDiscount> subPositions = getSubPositions();
            for (ReceiptPositionDiscount discount : subPositions) {
                if (discount.discountType == 1) result -= discount.percentage / 100.0 * result;
            }
        }
        return result;
    }

    public double getSalesPriceGross() {
        return salesPricePerUnit * (taxPercentage / 100.0 + 1.0);
    }

    public double getSalesTotalNet() {
        return quantity * salesPricePerUnit;
    }

    public double getSalesTotalGross() {
        return quantity * salesPricePerUnit * (taxPercentage / 100.0 + 1.0);
    }

    public double getBasePriceGross(boolean includeVariants) {
        return getBasePriceAfterDiscounts(includeVariants) * (taxPercentage / 100.0 + 1.0);
    }

    /**
     * Tax on both the sales price and the deposit. Quantity 2, sales 5.0, deposit 0.25 and tax 10
     * give 1.0 + 0.05 = 1.05.
     */
    public double getTaxTotal() {
        return quantity * salesPricePerUnit * taxPercentage / 100.0 + quantity * depositPricePerUnit * taxPercentage / 100;
    }

    /**
     * Does nothing when the position has left the cache or the unit is unchanged. Otherwise it
     * records the current user and calls toggleState.
     */
    public void setQuantityUnit(String newUnit)
    {
        if (!isValid())
        {
            AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
            return;
        }
        if (quantityUnit.equals(newUnit))
            return;

        quantityUnit = newUnit;
        changedUserId = User.currentUser().userId;
        toggleState();
    }

    /**
     * Unlike the unit setter, this has no equality check, so the same price still updates
     * changedUserId and calls toggleState.
     */
    public void setSalesPricePerUnit(double newPrice)
    {
        if (isValid())
        {
            salesPricePerUnit = newPrice;
            changedUserId = User.currentUser().userId;
            toggleState();
        }
        else
        {
            AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    public void setBasePriceNet(double newPrice)
    {
        if (isValid())
        {
            basePriceNet = newPrice;
            changedUserId = User.currentUser().userId;
            toggleState();
        }
        else
        {
            AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    public void setPosTextShort(final String newValue) {
        if (isValid())
        {
            posTextShort = newValue;
            changedUserId = User.currentUser().userId;
            toggleState();
        }
        else
        {
            AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    /**
     * Skips values equal within Utility.compareDoubles and leaves changedUserId untouched.
     */
    public void setDepositVoucherPrintedQuantity(double x)
    {
        if (!isValid())
        {
            AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
            return;
        }
        if (Utility.compareDoubles(depositVoucherPrintedQuantity, x) == 0)
            return;
        depositVoucherPrintedQuantity = x;
        toggleState();
    }

    public void setVoucherPrintedQuantity(double x)
    {
        if (!isValid())
        {
            AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
            return;
        }
        if (Utility.compareDoubles(voucherPrintedQuantity, x) == 0)
            return;
        voucherPrintedQuantity = x;
        toggleState();
    }

    /**
     * Writes columns 2 to 25 of this position's row, keyed by receiptId and receiptPosId. Revision
     * and timestamp come from the PendingTask state. An SQLException is logged and not rethrown.
     */
    @Override
    public void execute()
    {
        try
        {
            final Snapshot state = (Snapshot)this.state.get();
            // save to db
            final ContentValues values = new ContentValues(25);
            values.put(columnNames[2], posType);
            values.put(columnNames[3], status.code);
            values.put(columnNames[4], sortIndex);
            values.put(columnNames[5], getPosTextShort());
            values.put(columnNames[6], getMemoText());
            values.put(columnNames[7], productId);
            values.put(columnNames[8], productGroupId);
            values.put(columnNames[9], quantity);
            values.put(columnNames[10], getQuantityUnit());
            values.put(columnNames[11], taxPercentage);
            values.put(columnNames[12], salesPricePerUnit);
            values.put(columnNames[13], depositPricePerUnit);
            values.put(columnNames[14], voucherPrintedQuantity);
            values.put(columnNames[15], depositVoucherPrintedQuantity);
            values.put(columnNames[16], changedUserId);
            values.put(columnNames[17], Utility.formatDateTimeMillisUtc(state.stamp));
            values.put(columnNames[18], state.revision);
            values.put(columnNames[19], productType.code);
            values.put(columnNames[20], balanceId);
            // Stored as "-1" or "0"; fromCursor reads any non-zero value as true.
            values.put(columnNames[21], this.manualPrice ? "-1" : "0");
            values.put(columnNames[22], priceLevel);
            values.put(columnNames[23], this.contextData);
            values.put(columnNames[24], this.basePriceNet);
            values.put(columnNames[25], this.purchasePriceNet);
            final SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
            // The count of updated rows is ignored, so a missing row writes nothing without any
            // error.
            db.update("ReceiptPositions", values, "ReceiptID=? AND ReceiptPosID=?", new String[]{Long.toString(receiptId), Long.toString(receiptPosId)});
        }
        catch (SQLException e)
        {
            AppLogger.wtfException("ReceiptPosition.saveToDB: failed.", e);
            return;
        }
    }

    /**
     * A receipt already in recentReceiptIds is only moved to the end, with no query. Otherwise its
     * rows are read outside the lock, and they are cached only if no other load listed the receipt
     * in the meantime.
     */
    public static void loadForReceipt(long receiptId) {
        synchronized (cacheLock) {
            if (recentReceiptIds.contains(receiptId)) {
                // receiptId is a long, so remove boxes it and removes by value, not by index.
                recentReceiptIds.remove(receiptId);
                recentReceiptIds.add(receiptId);
                return;
            }
        }


        final ArrayList<ReceiptPosition> positions = new ArrayList<>();

        // Rows with Status code 5 are skipped unless their IsChangedLocally is -2, the marker of a
        // position created canceled.
        String sWhere = "ReceiptID=" + receiptId + " AND (Status<>? OR IsChangedLocally=?)";
        String[] params = { Integer.toString(5), Integer.toString(-2)};
        String sOrderBy = "ReceiptPosID";

        try(Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query("ReceiptPositions", columnNames, sWhere, params, null, null, sOrderBy)) {
            while(cursor.moveToNext()) {
                positions.add(fromCursor(cursor));
            }
        }

        synchronized (cacheLock) {
            if (!recentReceiptIds.contains(receiptId)) {
                for (ReceiptPosition pos : positions) {
                    // cachePosition also adds the receipt to recentReceiptIds, so later calls skip
                    // the query.
                    cachePosition(pos);
                }
            }
        }
    }

    /**
     * Drops every cached position of the receipt along with its recent entry. Objects callers
     * still hold become invalid, and their setters only log.
     */
    public static void evictReceipt(long receiptId) {
        synchronized (cacheLock) {
            Iterator<ReceiptPosition> it = instances.iterator();
            recentReceiptIds.remove(receiptId);
            while (it.hasNext()) {
                if (it.next().receiptId == receiptId) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns the placeholder for -1 ids or when nothing matches.
     */
    public static ReceiptPosition find(final long receiptId, final long id, final boolean loadDeleted)
    {
        if (receiptId == -1 || id == -1)
            return placeholder;

        loadForReceipt(receiptId);

        synchronized (cacheLock) {
            // A DELETED position matches only when loadDeleted is true and its revision is -2;
            // positions with any other status always match.
            for (ReceiptPosition position : instances)
                if (position.receiptId == receiptId && position.receiptPosId == id &&
                        !(position.status == ReceiptStatus.DELETED && (!loadDeleted || (position.status == ReceiptStatus.DELETED && position.getRevision() != -2))))
                    return position;
        }
        return placeholder;
    }

    /**
     * DELETED positions are always left out, and CANCELED ones are also left out when activeOnly
     * is set. The order is the cache's insertion order.
     */
    public static ArrayList<ReceiptPosition> listForReceipt(long receiptId, boolean activeOnly) {
        final ArrayList<ReceiptPosition> list = new ArrayList<>();
        if (receiptId == -1)
            return list;

        loadForReceipt(receiptId);

        synchronized (cacheLock) {
            for (ReceiptPosition pos : instances) {
                if (activeOnly) {
                    if (pos.receiptId == receiptId && pos.status != ReceiptStatus.DELETED && pos.status != ReceiptStatus.CANCELED) {
                        list.add(pos);
                    }
                } else if (pos.receiptId == receiptId && pos.status != ReceiptStatus.DELETED) {
                    list.add(pos);
                }
            }
        }
        return list;
    }

    public static String getTypeLabel(Context context, int posType) {
        switch (posType) {
            case 0: return context.getString(R.string.lbl_closingTurnoverProducts);
            case 2: return context.getString(R.string.lbl_payment);
            case 3: return context.getString(R.string.lbl_productTypeText);
            case 4: return context.getString(R.string.lbl_transitItems);
            case 10: return context.getString(R.string.lbl_warehouseBooking);
            default: return "---";
        }
    }

    /**
     * Adds the position at most once, as judged by contains, and moves its receipt id to the end
     * of recentReceiptIds.
     */
    public static void cachePosition(ReceiptPosition position) {
        synchronized (cacheLock) {
            if (!instances.contains(position)) {
                instances.add(position);
            }
            recentReceiptIds.remove((Long) position.receiptId);
            recentReceiptIds.add(position.receiptId);
        }
    }

    /**
     * A position created canceled is removed from the cache, cancelled in PendingTask, deleted
     * from the table, and its discounts are cancelled. Any other valid position is only set to
     * DELETED through ReceiptPositionProcedures.
     */
    @Override
    public void cancel() {
        if(!isValid()) {
            AppLogger.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
            return;
        }

        if (status == ReceiptStatus.DELETED && getRevision() == -2) {
            synchronized (cacheLock) {
                instances.remove(this);
            }
            super.cancel();
            String whereClause = "ReceiptID=? AND ReceiptPosID=?";
            String[] whereArgs = new String[]{Long.toString(receiptId), Long.toString(receiptPosId)};
            CashboxDbHelper.getCheckedDatabase(false).delete("ReceiptPositions", whereClause, whereArgs);


            // The discounts are looked up by the receipt and position ids, which still work after
            // the row itself is deleted.
            for (ReceiptPositionDiscount discount : getSubPositions()) {
                discount.cancel();
            }
            return;
        }
        ReceiptPositionProcedures.setPositionStatus(this, ReceiptStatus.DELETED);
    }

    // ================== START PendingTask Interface ===========================
    // ==========================================================================

    @Override
    public @NonNull
    String getLabel() {
        return getPosTextShort();
    }

    @Override
    public @NonNull
    EntityType getKind() {
        return EntityType.RECEIPT;
    }

    /**
     * Editable when OPEN, or when created canceled (DELETED with revision -2), and only if the
     * receipt is editable too.
     */
    public boolean isEditable()
    {
        if(!isValid()) {
            AppLogger.errorTagged("Speedy","ReceiptPosition: wrong instance access! Instance not valid anymore!");
            return false;
        }
        return (status == ReceiptStatus.OPEN || (status == ReceiptStatus.DELETED && ((Snapshot) this.state.get()).revision == -2)) && Receipt.getById(receiptId).isEditable(true);
    }

    // ================== END PendingTask Interface =============================
    // ==========================================================================

    public boolean isValid() {
        // False after evictReceipt, refreshReceipt or an outright cancel has removed this object,
        // even when an equal row is cached again.
        synchronized (cacheLock) {
            return instances.contains(this);
        }
    }

    // editing starts with a snapshot to undo to, and a finished edit drops the undo stacks
    public ReceiptPositionParams beginEdit() {
        return snapshot();
    }

    public void commitEdit() {
        resetUndoStacks();
    }

    /**
     * Clears the position's stack and each discount's history together, so they stay in step.
     */
    public void resetUndoStacks() {
        snapshots.clear();
        for (ReceiptPositionDiscount child : getSubPositions()) {
            child.history.clear();
        }
    }

    /**
     * Captures the current state (and all subdiscounts') onto the undo stacks; keeps the history
     * of all discounts aligned in sequence with the top-level snapshot stack.
     */
    public ReceiptPositionParams snapshot()
    {
        final HashMap<Long, PaymentLine> subdiscountStates = new HashMap<>();
        // Each discount found with the flag true gets its own history entry. The map is keyed by
        // discountId, so a repeated id keeps only the last state.
        for (final ReceiptPositionDiscount subdiscount : ReceiptPositionDiscount.findByReceiptPosition(receiptId, receiptPosId, true)) {
            final Long id = subdiscount.discountId;
            final PaymentLine item = new PaymentLine(subdiscount.percentage, subdiscount.text, subdiscount.status);
            subdiscount.history.push(item);
            subdiscountStates.put(id, item);
        }

        final ReceiptPositionParams item = new ReceiptPositionParams(status, quantityUnit, quantity, voucherPrintedQuantity, depositVoucherPrintedQuantity, salesPricePerUnit, basePriceNet, depositPricePerUnit, manualPrice, priceLevel, taxPercentage, posTextShort, memoText, changedUserId, balanceId, contextData, (Snapshot) state.get(), subdiscountStates);
        snapshots.push(item);
        return item;
    }

    // ##########################################################################################################
    //  under the names the callers use
    // ##########################################################################################################

    public void save() {
        toggleState();
    }

    /**
     * Takes a snapshot of the current state (see snapshot()); the REST update handler calls it
     * before it puts the receipt's user on the position, as the create handler does.
     */
    public ReceiptPositionParams refresh() {
        return snapshot();
    }

    /**
     * The product group id as text, the form in which print filters list the groups (a printer's
     * voucher groups are stored as "3,7,12").
     */
    public String getGroupKey() {
        // Example: group 7 gives "7", matching one entry of "3,7,12".
        return Long.toString(productGroupId);
    }

    public boolean isDirty() {
        return isQueued();
    }

    public DateTime getChangedDate() {
        return getStamp();
    }

    public Receipt getReceipt() {
        return Receipt.getById(receiptId);
    }

    public Product getProduct() {
        return Product.getById(productId);
    }

    public ReceiptStatus getState() {
        return status;
    }

    public ReceiptStatus getStatus() {
        return status;
    }

    public double getTaxPercentage() {
        return taxPercentage;
    }

    public String getText() {
        return getPosTextShort();
    }

    public void setText(String newValue) {
        setPosTextShort(newValue);
    }

    public ArrayList<ReceiptPositionDiscount> getDiscounts() {
        return getSubPositions();
    }

    public double getPriceGross() {
        return getSalesPriceGross();
    }

    public void setPrice(double newPrice) {
        setSalesPricePerUnit(newPrice);
    }

    public void setBasePrice(double newPrice) {
        setBasePriceNet(newPrice);
    }

    public double getPrintedQuantity() {
        return voucherPrintedQuantity;
    }

    public void setPrintedQuantity(double x) {
        setVoucherPrintedQuantity(x);
    }

    public void setPrintedQuantityOther(double x) {
        setDepositVoucherPrintedQuantity(x);
    }

    /**
     * Both this and getPrintState return the PendingTask revision, the value -2 marks for
     * positions created canceled.
     */
    public int getDeletedMarker() {
        return getRevision();
    }

    public int getPrintState() {
        return getRevision();
    }

    /**
     * Changes only the revision; the timestamp is kept.
     */
    public void setPrintState(int revision) {
        updateState(revision, getStamp());
    }

    public void delete() {
        cancel();
    }

    /**
     * getAmount and getTotal return the same gross total including deposit.
     */
    public double getAmount() {
        return getTotalWithDepositGross();
    }

    public double getTotal() {
        return getTotalWithDepositGross();
    }

    public double getUnitAmount() {
        return getUnitPriceWithDepositGross();
    }

    // drops the cached positions of the receipt and reads them again
    public static void refreshReceipt(long receiptId) {
        // Evicting first removes the receipt from recentReceiptIds, so loadForReceipt really
        // queries. Objects held from before become invalid.
        evictReceipt(receiptId);
        loadForReceipt(receiptId);
    }
}
