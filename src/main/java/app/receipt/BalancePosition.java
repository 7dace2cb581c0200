/*
 * Keeps an in-memory cache of the BalancePositions table, one entry per balance, product and
 * variant name, and tracks each entry's booked quantity and amount in four stages. Values are
 * booked into the transient stage, moved to local by finalizeReceiptSave, moved to temp by
 * prepareServerTransmission, and replaced at the server stage by finalizeServerTransmission. The
 * totals add all four stages together. The static list is filled once from the table by
 * ensureLoaded and dropped by reset; cacheLock guards the list and the loaded flag, and updateLock
 * guards the stage values. execute writes the three stored stages back to the row, while the
 * transient stage lives only in memory.
 */
package app.receipt;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

import app.async.ReceiptStatus;
import app.database.DBManager;
import logging.ExceptionLogger;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.product.Product;
import enums.BarcodeTypes;

public final class BalancePosition extends PendingTask {

    public final long balanceId;
    // callers read the balance id as "id"
    public final long id;

    public final long productId;

    public final String variantName;

    // Booked values move from transient to local, from local to temp while sent, and end up as server values.
    public double transientQuantity;

    public double transientAmount;

    public double localQuantity;

    public double localAmount;

    public double tempQuantity;

    public double tempAmount;

    public double serverQuantity;

    public double serverAmount;

    /**
     * Column order here fixes the indices fromCursor reads, keys at 0 to 2 and stages at 3 to 8;
     * IFNULL makes a missing stored stage come back as 0 even before the isNull checks there.
     */
    public static final String[] BALANCE_COLUMNS = new String[] {
            "BalanceID",
            "ProductID",
            "ProductVariantName",
            "IFNULL(QuantityLocal,0)",
            "IFNULL(AmountLocal,0)",
            "IFNULL(QuantityTemp,0)",
            "IFNULL(AmountTemp,0)",
            "IFNULL(QuantityServer,0)",
            "IFNULL(AmountServer,0)"
    };

    /**
     * Shared cache filled by ensureLoaded and extended by create; every find method scans it
     * linearly, so a lookup costs one pass over all cached positions.
     */
    public static final ArrayList<BalancePosition> balances = new ArrayList<>();

    /**
     * Set only by ensureLoaded after a full read and cleared by reset; while it is false, the next
     * lookup reloads the whole table.
     */
    public static boolean loaded = false;

    public static final Object cacheLock = new Object();

    /**
     * Sentinel returned when nothing matches or create gets a -1 id; its balance and product ids
     * are -1 and its variant name is empty.
     */
    public static final BalancePosition NONE = new BalancePosition("", -1L, -1L);

    /**
     * Guards the eight stage fields of every instance; prepareServerTransmission and
     * finalizeReceiptSave call ensureLoaded while holding it, so there it is taken before
     * cacheLock.
     */
    public static final Object updateLock = new Object();

    /**
     * Every stage starts at zero, and balanceId is copied to id as well.
     */
    public BalancePosition(String variantName, long balanceId, long productId) {
        this.transientQuantity = 0.0;
        this.transientAmount = 0.0;
        this.localQuantity = 0.0;
        this.localAmount = 0.0;
        this.tempQuantity = 0.0;
        this.tempAmount = 0.0;
        this.serverQuantity = 0.0;
        this.serverAmount = 0.0;
        this.balanceId = balanceId;
        this.id = balanceId;
        this.productId = productId;
        this.variantName = variantName;
    }

    /**
     * Returns the first cached position matching all three keys, or NONE. A null variantName never
     * matches, because equals against null is false; create stores a null name as an empty string,
     * so such entries are found with "".
     */
    public static BalancePosition find(String variantName, long balanceId, long productId) {
        ensureLoaded();
        Iterator iterator = balances.iterator();

        BalancePosition pos;
        do {
            if (!iterator.hasNext()) {
                return NONE;
            }

            pos = (BalancePosition) iterator.next();
        } while (pos.balanceId != balanceId || pos.productId != productId || !pos.variantName.equals(variantName));

        return pos;
    }

    /**
     * Collects every cached position of the balance and product across all variant names; the list
     * is empty when none match.
     */
    public static ArrayList findByBalanceAndProduct(long balanceId, long productId) {
        ensureLoaded();
        final ArrayList result = new ArrayList();
        Iterator<BalancePosition> iterator = balances.iterator();

        while (true) {
            BalancePosition pos;
            do {
                if (!iterator.hasNext()) {
                    return result;
                }

                pos = iterator.next();
            } while (pos.balanceId != balanceId || pos.productId != productId);

            result.add(pos);
        }
    }

    /**
     * Collects every cached position of the product across all balances and variant names.
     */
    public static ArrayList findByProduct(long productId) {
        ensureLoaded();
        final ArrayList result = new ArrayList();
        Iterator<BalancePosition> iterator = balances.iterator();

        while (iterator.hasNext()) {
            BalancePosition pos = iterator.next();
            if (pos.productId == productId) {
                result.add(pos);
            }
        }

        return result;
    }

    /**
     * Reads the whole table once under cacheLock. reset runs first, so entries that create added
     * to a still unloaded list are replaced by fresh instances read from their rows.
     */
    public static void ensureLoaded() {
        synchronized (cacheLock) {
            if (!loaded) {
                reset();
                SQLiteDatabase database = CashboxDbHelper.getCheckedDatabase(false);
                Cursor cursor = database.query("BalancePositions", BALANCE_COLUMNS, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        balances.add(fromCursor(cursor));
                        cursor.moveToNext();
                    }
                }

                // loaded becomes true even when the table is empty, so an empty table is not
                // queried again until reset.
                cursor.close();
                loaded = true;
            }
        }
    }

    /**
     * Moves each position's local stage into temp, adding to what temp already holds. For example,
     * temp 2 and local 3 become temp 5 and local 0, so repeated calls before a server reply keep
     * accumulating in temp. Positions whose local quantity and amount are both zero are skipped
     * and get no toggleState call.
     */
    public static void prepareServerTransmission() {
        synchronized (updateLock) {
            ensureLoaded();
            Iterator iterator = balances.iterator();

            while (iterator.hasNext()) {
                BalancePosition pos = (BalancePosition) iterator.next();
                if (pos.localQuantity != 0.0 || pos.localAmount != 0.0) {
                    pos.tempQuantity += pos.localQuantity;
                    pos.tempAmount += pos.localAmount;
                    pos.localQuantity = 0.0;
                    pos.localAmount = 0.0;
                    // Every stage change in this class is followed by the inherited toggleState.
                    pos.toggleState();
                    // These log lines are written after local was zeroed, so their local part
                    // reads 0.
                    AppLogger.warnTagged("Speedy",
                            new StringBuilder()
                                    .append("BalancePosition.prepareServerTransmission: quantity of balanceID ")
                                    .append(pos.balanceId)
                                    .append(": server ")
                                    .append(pos.serverQuantity)
                                    .append(" + temp ")
                                    .append(pos.tempQuantity)
                                    .append(" + local ")
                                    .append(pos.localQuantity)
                                    .append(" + transientLocal ")
                                    .append(pos.transientQuantity)
                                    .append(" = ")
                                    .append(pos.serverQuantity + pos.tempQuantity + pos.localQuantity + pos.transientQuantity)
                                    .toString());
                    AppLogger.warnTagged("Speedy",
                            new StringBuilder()
                                    .append("BalancePosition.prepareServerTransmission: amount of balanceID ")
                                    .append(pos.balanceId)
                                    .append(": server ")
                                    .append(pos.serverAmount)
                                    .append(" + temp ")
                                    .append(pos.tempAmount)
                                    .append(" + local ")
                                    .append(pos.localAmount)
                                    .append(" + transientLocal ")
                                    .append(pos.transientAmount)
                                    .append(" = ")
                                    .append(pos.serverAmount + pos.tempAmount + pos.localAmount)
                                    .toString());
                }
            }
        }
    }

    /**
     * runAllPending is called before the list is cleared and outside cacheLock; the next lookup
     * then reloads everything from the table.
     */
    public static void reset() {
        runAllPending();
        synchronized (cacheLock) {
            balances.clear();
            loaded = false;
        }
    }

    /**
     * Inserts a row holding only the three keys and adds an instance with all stages at zero to
     * the list; a -1 balance or product id returns NONE without touching the table. A null variant
     * name is stored as "". The list is not loaded first, so if it is still unloaded, the next
     * ensureLoaded replaces the returned instance with one read from the new row.
     */
    public static BalancePosition create(String variantName, long balanceId, long productId) {
        if (balanceId != -1 && productId != -1) {
            final String safeVariantName = variantName == null ? "" : variantName;
            ContentValues values = new ContentValues();
            values.put("BalanceID", balanceId);
            values.put("ProductID", productId);
            values.put("ProductVariantName", safeVariantName);
            SQLiteDatabase database = CashboxDbHelper.getCheckedDatabase(false);
            database.insert("BalancePositions", null, values);
            BalancePosition pos = new BalancePosition(safeVariantName, balanceId, productId);
            pos.toggleState();
            balances.add(pos);
            return pos;
        } else {
            return NONE;
        }
    }

    /**
     * Maps one row in BALANCE_COLUMNS order. Null keys become -1, and a null variant name or stage
     * becomes "" or 0. The transient stages stay at zero because no column is read for them.
     */
    public static BalancePosition fromCursor(Cursor cursor) {
        final long balanceId = cursor.isNull(0) ? -1L : cursor.getLong(0);
        final long productId = cursor.isNull(1) ? -1L : cursor.getLong(1);
        final String variantName = cursor.isNull(2) ? "" : cursor.getString(2);
        BalancePosition pos = new BalancePosition(variantName, balanceId, productId);
        pos.localQuantity = cursor.isNull(3) ? 0.0 : cursor.getDouble(3);
        pos.localAmount = cursor.isNull(4) ? 0.0 : cursor.getDouble(4);
        pos.tempQuantity = cursor.isNull(5) ? 0.0 : cursor.getDouble(5);
        pos.tempAmount = cursor.isNull(6) ? 0.0 : cursor.getDouble(6);
        pos.serverQuantity = cursor.isNull(7) ? 0.0 : cursor.getDouble(7);
        pos.serverAmount = cursor.isNull(8) ? 0.0 : cursor.getDouble(8);
        return pos;
    }

    /**
     * Moves each position's transient stage into local. For example, local 1 plus transient 0.5
     * gives local 1.5 and transient 0. Positions whose transient quantity and amount are both zero
     * are skipped.
     */
    public static void finalizeReceiptSave() {
        synchronized (updateLock) {
            ensureLoaded();
            Iterator iterator = balances.iterator();

            while (iterator.hasNext()) {
                BalancePosition pos = (BalancePosition) iterator.next();
                if (pos.transientQuantity != 0.0 || pos.transientAmount != 0.0) {
                    pos.localQuantity += pos.transientQuantity;
                    pos.localAmount += pos.transientAmount;
                    pos.transientQuantity = 0.0;
                    pos.transientAmount = 0.0;
                    pos.toggleState();
                    AppLogger.warnTagged("Speedy",
                            new StringBuilder()
                                    .append("BalancePosition.finalizeReceiptSave: quantity of balanceID ")
                                    .append(pos.balanceId)
                                    .append(": server ")
                                    .append(pos.serverQuantity)
                                    .append(" + temp ")
                                    .append(pos.tempQuantity)
                                    .append(" + local ")
                                    .append(pos.localQuantity)
                                    .append(" + transientLocal ")
                                    .append(pos.transientQuantity)
                                    .append(" = ")
                                    .append(pos.serverQuantity + pos.tempQuantity + pos.localQuantity + pos.transientQuantity)
                                    .toString());
                    AppLogger.warnTagged("Speedy",
                            new StringBuilder()
                                    .append("BalancePosition.finalizeReceiptSave:   amount of balanceID ")
                                    .append(pos.balanceId)
                                    .append(": server ")
                                    .append(pos.serverAmount)
                                    .append(" + temp ")
                                    .append(pos.tempAmount)
                                    .append(" + local ")
                                    .append(pos.localAmount)
                                    .append(" + transientLocal ")
                                    .append(pos.transientAmount)
                                    .append(" = ")
                                    .append(pos.serverAmount + pos.tempAmount + pos.localAmount)
                                    .toString());
                }
            }
        }
    }

    /**
     * Sums all four amount stages under updateLock, for example 10 + 2 + 1 + 0.5 = 13.5. The sum
     * is returned only when the balance type classifies as 1 or 2; any other class returns 0.
     */
    public double getTotalAmount() {
        double total = 0.0;
        synchronized (updateLock) {
            Balance balance = Balance.findById(this.balanceId);
            switch (BarcodeTypes.classify(balance.type)) {
                case 1:
                case 2:
                    total = this.serverAmount + this.tempAmount + this.localAmount + this.transientAmount;
            }

            return total;
        }
    }

    /**
     * Sums all four quantity stages under updateLock, whatever the balance type.
     */
    public double getTotalQuantity() {
        synchronized (updateLock) {
            double total = this.serverQuantity + this.tempQuantity + this.localQuantity + this.transientQuantity;
            return total;
        }
    }

    /**
     * Reads this balance and product's positions with PosType 0 from receipts that are neither
     * deleted nor canceled, newest receipt first, and returns them as Tally items. A limit of zero
     * or less passes no limit to the query, so every matching position is returned.
     */
    public ArrayList getReceiptPositions(int limit, boolean excludeZeroPrices) {
        DBManager.cleanupCaches();
        final String limitStr;
        if (limit > 0) {
            limitStr = Integer.toString(limit);
        } else {
            limitStr = null;
        }

        ArrayList result = new ArrayList();
        // The ids and status values are written into the selection text, so no selection arguments
        // are passed to the query.
        String selection = new StringBuilder()
                .append("BalanceID=")
                .append(this.balanceId)
                .append(" AND ProductID=")
                .append(this.productId)
                .append(" AND PosType=0 AND Status<>")
                .append(ReceiptStatus.DELETED)
                .append(" AND Status<>")
                .append(ReceiptStatus.CANCELED)
                .toString();
        // The added condition text drops positions whose quantity or unit price is zero.
        if (excludeZeroPrices) {
            selection = aavax.xml.stream.a_2.h(selection, " AND rp.Quantity<>0 AND rp.SalesPricePerUnit<>0");
        }

        String[] columns = {
                "rp.ReceiptID",
                "rp.ReceiptPosID",
                "r.ReceiptDateTime",
                "rp.PosTextShort",
                "rp.Quantity",
                "rp.SalesPricePerUnit",
                "rp.TaxPercentage",
                "r.ReceiptNumber"
        };
        SQLiteDatabase database = CashboxDbHelper.getCheckedDatabase(false);
        Cursor cursor = database.query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID = r.ReceiptID",
                columns,
                selection,
                null,
                null,
                null,
                "r.ReceiptDateTime DESC",
                limitStr);
        // Each row becomes a Tally holding the receipt number, the receipt time parsed with the
        // millisecond timestamp format, the quantity, and a gross unit price. The gross unit price
        // is obtained by passing the tax percentage and the stored unit price to applyPercentage.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Tally item = new Tally();
                item.receiptNumber = "";
                item.receiptDateTime = null;
                item.quantity = 0.0;
                item.grossPricePerUnit = 0.0;
                DbUtility.getLongOrDefault(cursor, 0, -1L);
                DbUtility.getLongOrDefault(cursor, 1, -1L);
                String receiptDateTimeText = cursor.isNull(2) ? null : cursor.getString(2);
                item.receiptDateTime = Utility.parseDateTime(receiptDateTimeText, CashboxDbHelper.timestampMillisFormat, false);
                DbUtility.getStringOrDefault(cursor, 3, "");
                item.quantity = cursor.isNull(4) ? 0.0 : cursor.getDouble(4);
                double pricePerUnit = cursor.isNull(5) ? 0.0 : cursor.getDouble(5);
                double taxPercentage = cursor.isNull(6) ? 0.0 : cursor.getDouble(6);
                item.grossPricePerUnit = ExceptionLogger.applyPercentage(taxPercentage, 100.0, 1.0, pricePerUnit);
                String receiptNumber = cursor.isNull(7) ? "" : cursor.getString(7);
                item.receiptNumber = receiptNumber;
                result.add(item);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return result;
    }

    @Override
    public final String getLabel() {
        // The label is the short text of the product, so all variants and balances of one product
        // share it.
        return Product.getById(this.productId).textShort;
    }

    @Override
    public final EntityType getKind() {
        return EntityType.BALANCE;
    }

    @Override
    public final long getId() {
        // The task id is the balance id, so every position of one balance reports the same id.
        return this.balanceId;
    }

    public final void setSyncStatus(int flag) {
        // The flag is passed unchanged to the inherited setChangedFlag.
        setChangedFlag(flag);
    }

    @Override
    public final String[] getValues() {
        // These values come from the product, not from this position's stages.
        return Product.getById(this.productId).getValues();
    }

    /**
     * Writes the local, temp and server stages to the row matching all three keys; the transient
     * values are never written. The SQL text is built under updateLock, so the six values are read
     * together, and the statement runs after the lock is released. A SQLException is logged and
     * not rethrown.
     */
    @Override
    public final void execute() {
        try {
            String sql;
            synchronized (updateLock) {
                sql = new StringBuilder()
                        .append("UPDATE BalancePositions SET ")
                        .append(" QuantityLocal=").append(this.localQuantity)
                        .append(", AmountLocal=").append(this.localAmount)
                        .append(", QuantityTemp=").append(this.tempQuantity)
                        .append(", AmountTemp=").append(this.tempAmount)
                        .append(", QuantityServer=").append(this.serverQuantity)
                        .append(", AmountServer=").append(this.serverAmount)
                        .append("  WHERE BalanceID=")
                        .append(this.balanceId)
                        .append(" AND ProductID=")
                        .append(this.productId)
                        .append(" AND ProductVariantName=")
                        .append(Utility.sqlEscape(this.variantName))
                        .toString();
            }

            SQLiteDatabase database = CashboxDbHelper.getCheckedDatabase(false);
            database.execSQL(sql);
        } catch (SQLException ex) {
            AppLogger.wtfException("BalancePosition.saveToDB: failed.", ex);
        }
    }

    /**
     * Books into the transient amount only and leaves every quantity stage unchanged. For example,
     * transient 0.5 plus 2 gives 2.5, which getTotalAmount counts until finalizeReceiptSave moves
     * it to local.
     */
    public void addAmount(double amount) {
        synchronized (updateLock) {
            this.transientAmount += amount;
            toggleState();
            AppLogger.warnTagged("Speedy",
                    new StringBuilder()
                            .append("BalancePosition.addAmount ")
                            .append(amount)
                            .append(": server ")
                            .append(this.serverAmount)
                            .append(" + temp ")
                            .append(this.tempAmount)
                            .append(" + local ")
                            .append(this.localAmount)
                            .append(" + transientLocal ")
                            .append(this.transientAmount)
                            .append(" = ")
                            .append(this.serverAmount + this.tempAmount + this.localAmount + this.transientAmount)
                            .toString());
        }
    }

    /**
     * Replaces the server stages with the reported values rather than adding to them. With
     * resetTemporaryAmounts set, temp is cleared: server 10 and temp 5 followed by a report of 15
     * leave server 15 and temp 0. Without it, temp stays and still adds to both totals.
     */
    public void finalizeServerTransmission(double serverQuantity, double serverAmount, boolean resetTemporaryAmounts) {
        synchronized (updateLock) {
            this.serverQuantity = serverQuantity;
            this.serverAmount = serverAmount;
            if (resetTemporaryAmounts) {
                this.tempQuantity = 0.0;
                this.tempAmount = 0.0;
            }

            AppLogger.warnTagged("Speedy",
                    new StringBuilder()
                            .append("BalancePosition.finalizeServerTransmission: quantity of balanceID ")
                            .append(this.balanceId)
                            .append(": server ")
                            .append(this.serverQuantity)
                            .append(" + temp ")
                            .append(this.tempQuantity)
                            .append(" + local ")
                            .append(this.localQuantity)
                            .append(" + transientLocal ")
                            .append(this.transientQuantity)
                            .append(" = ")
                            .append(
                                    this.serverQuantity + this.tempQuantity + this.localQuantity + this.transientQuantity)
                            .toString());
            AppLogger.warnTagged("Speedy",
                    new StringBuilder()
                            .append("BalancePosition.finalizeServerTransmission: amount of balanceID ")
                            .append(this.balanceId)
                            .append(": server ")
                            .append(this.serverAmount)
                            .append(" + temp ")
                            .append(this.tempAmount)
                            .append(" + local ")
                            .append(this.localAmount)
                            .append(" + transientLocal ")
                            .append(this.transientAmount)
                            .append(" = ")
                            .append(this.serverAmount + this.tempAmount + this.localAmount + this.transientAmount)
                            .toString());
            toggleState();
        }
    }

    // under the names the callers use

    public void save() {
        // Only calls the inherited toggleState.
        toggleState();
    }

    // books a value change, like the quantity changes, into the transient amount
    public void addValue(double value) {
        // Makes the same booking as addAmount but writes no log line; save runs while updateLock
        // is still held.
        synchronized (updateLock) {
            transientAmount += value;
            save();
        }
    }
}
