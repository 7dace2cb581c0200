/*
 * Keeps every product row of the Products table in a process-wide cache and lets the rest of the
 * app read, search, price and edit products through it. ensureLoaded reads all rows through
 * fromCursor into cacheById under cacheLock, and rebuildCaches then derives sorted lists under
 * listLock: all non-deleted products, visible ones, both of these per group, rated ones and unit
 * names. Each setter that sees a real change writes a ProtocolEntry and ends in toggleState, which
 * updates the lists for that one product, marks them for a lazy re-sort and hands over to the
 * inherited toggleState. execute later writes the whole object back with one UPDATE. Locks are
 * taken in the order cacheLock, then listLock.
 */
package app.product;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.async.ItemStatus;
import app.cashbox.data.Discount;
import app.cashbox.data.MappingFunction;
import app.cashbox.data.ProtocolEntry;
import app.customer.CustomerGroupComparator;
import app.db.CashboxDbHelper;
import app.db.CommonUtils;
import app.files2.Utility;
import app.group.BiActionConsumer;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Balance;
import app.receipt.BalancePosition;
import app.scale.ScaleDriverProxy;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.settings3.Snapshot;
import app.ui.helpers.AppUtils;
import com.pepperm.cashbox.demo.R;
import org.sqlite.database.DatabaseUtils;
import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

public final class Product extends PendingTask {

    /**
     * Sorts the all, visible and per-group lists; secondaryComparator below sorts only the two
     * rated lists.
     */
    public static final CustomerGroupComparator primaryComparator;
    public static final CustomerGroupComparator secondaryComparator;
    /**
     * Maps a Long product id to its Product for every loaded row, DELETED ones included; filled by
     * ensureLoaded and create and guarded by cacheLock.
     */
    public static final HashMap cacheById;
    /**
     * False until ensureLoaded has read the table; resetCache and deleteAll set it back so that
     * the next read reloads everything.
     */
    public static boolean cacheLoaded;
    public static final Object cacheLock;
    /**
     * Shared product with id -1 that getById returns for unknown ids and create returns for id -1,
     * so lookups never yield null; its fields keep the declared defaults.
     */
    public static final Product defaultObj;
    /**
     * Guards every derived list below and its dirty flag; it may be taken while cacheLock is held,
     * never the other way round.
     */
    public static final Object listLock;
    /**
     * Cached products whose status is not DELETED; the dirty flag set by markAllDirty makes the
     * next getter sort the list before copying it.
     */
    public static final ArrayList allProducts;
    public static boolean allProductsDirty;
    /**
     * Non-deleted, non-invisible products whose group is also shown and whose cashbox list admits
     * this cashbox.
     */
    public static final ArrayList visibleProducts;
    public static boolean visibleDirty;
    /**
     * Visible products per group, keyed by the ProductGroup instance that ProductGroup.getById
     * returns for the product's groupId.
     */
    public static final HashMap visibleByGroup;
    public static boolean visibleByGroupDirty;
    /**
     * Visible products with rating 1 to 5; ratedHighProducts holds those above 5, and ratings of 0
     * or below land in neither list.
     */
    public static final ArrayList ratedLowProducts;
    public static boolean ratedLowDirty;
    public static final ArrayList ratedHighProducts;
    public static boolean ratedHighDirty;
    /**
     * Sorted distinct quantity units of the non-deleted products, with an empty unit counted as
     * the localized default label.
     */
    public static final ArrayList unitNames;
    /**
     * Every non-deleted product per group, keyed the same way as visibleByGroup.
     */
    public static final HashMap allByGroup;
    public static boolean allByGroupDirty;
    /**
     * fromCursor reads columns by position, so this order must match its indexes (0 ProductID, 20
     * ChangedDateTimeUTC, 21 IsChangedLocally, 35 ScaleTare); adding or moving a name shifts every
     * later index.
     */
    public static final String[] productColumns = {"ProductID", "ProductNumber", "ProductTextShort", "ProductTextLong", "ProductGroupID", "SortIndex", "PurchasePrice", "SalesPrice", "SalesPrice2", "SalesPrice3", "SalesPrice4", "DepositPrice", "PrintVoucher", "PrintDepositVoucher", "Status", "TaxPercentage", "DiscountID", "TaxPercentage2", "BookingMethod", "ProductImagePath", "ChangedDateTimeUTC", "IsChangedLocally", "QuantityUnit", "MemoText", "BookingTextTemplates", "AlterSalesPrice", "AlterText", "AlterMemoText", "QuantityDecimalPlaces", "Rating", "ProductType", "Balances", "Cashboxes", "AlterQuantity", "BookingFocus", "ScaleTare"};
    public final long productId;
    public final long id; // the same as productId, under the name many callers use
    public String productNumber = "";
    /**
     * Lines of productNumber, split lazily by matchesSearchTerm; setProductNumber and fromCursor
     * set it back to null so that it is rebuilt.
     */
    public String[] searchTermsCache = null;
    public String textShort = "";
    public String textLong = "";
    /**
     * Defaults to -1, which fromCursor also uses for a NULL ProductGroupID column.
     */
    public long groupId = -1L;
    public int sortIndex = 0;
    public double purchasePrice = 0;
    public double salesPrice = 0;
    /**
     * Price levels 2 to 4 are lists of LineItem entries (quantity threshold, price), while level 1
     * is the single salesPrice above.
     */
    public ArrayList salesPrices2 = new ArrayList();
    public ArrayList salesPrices3 = new ArrayList();
    public ArrayList salesPrices4 = new ArrayList();
    public double depositPrice = 0;
    public boolean printVoucher = false;
    public boolean printDepositVoucher = false;
    public ItemStatus status = ItemStatus.ACTIVE;
    public double taxPercentage = 0;
    /**
     * Raw stored value; getDiscountId overrides it with -2 for coupons and customer credit, while
     * execute saves this field unchanged.
     */
    public long discountId = -1L;
    public String imagePath = "";
    public double taxPercentage2 = 0;
    /**
     * getBookingMethod may report 2 instead of this value for some product types.
     */
    public int bookingMethod = 1;
    public String quantityUnit = "";
    public String memoText = "";
    /**
     * Either null or a list of ProductVariant; setVariants compares it element by element against
     * the new list.
     */
    public List bookingTextTemplates = null;
    public boolean alterSalesPrice = true;
    public boolean alterText = true;
    public boolean alterMemoText = true;
    public boolean alterQuantity = true;
    /**
     * getQuantityDecimalPlaces ignores this value for g and kg units while a scale is configured.
     */
    public int quantityDecimalPlaces = 0;
    public int rating = 0;
    public ProductType productType = ProductType.PRODUCT_STANDARD;
    public long balancesId = -1;
    /**
     * Newline-separated cashbox names; an empty or blank value makes the product visible in every
     * cashbox.
     */
    public String cashboxes = "";
    /**
     * Result of isVisibleInCashbox, computed on first use; null means not yet computed.
     */
    public Boolean cashboxMatchCache = null;
    public int bookingFocus = 0;
    public String scaleTare = "";

    /** The price levels a product has prices for (salesPrice and salesPrices2 to 4). */
    public static final int[] PRICE_LEVELS = {1, 2, 3, 4};
    public static final int[] bookingFocusLabels = {R.string.txt_productBookingFocus_none, R.string.txt_productBookingFocus_quantity, R.string.txt_productBookingFocus_textAdd, R.string.txt_productBookingFocus_textReplace, R.string.txt_productBookingFocus_price, R.string.txt_productBookingFocus_memoTextAdd};

    static {
        primaryComparator = new CustomerGroupComparator(2);
        secondaryComparator = new CustomerGroupComparator(3);
        cacheById = new HashMap();
        cacheLoaded = false;
        cacheLock = new Object();
        defaultObj = new Product(-1);
        listLock = new Object();
        allProducts = new ArrayList();
        allProductsDirty = false;
        visibleProducts = new ArrayList();
        visibleDirty = false;
        visibleByGroup = new HashMap();
        visibleByGroupDirty = false;
        ratedLowProducts = new ArrayList();
        ratedLowDirty = false;
        ratedHighProducts = new ArrayList();
        ratedHighDirty = false;
        unitNames = new ArrayList();
        allByGroup = new HashMap();
        allByGroupDirty = false;
    }

    /**
     * Sets only the two id fields; the object joins no cache until create, ensureLoaded or
     * toggleState adds it.
     */
    public Product(long productId) {
        this.productId = productId;
        this.id = productId;
    }

    /**
     * Empties the derived lists only; cacheById, cacheLoaded and the dirty flags are untouched, so
     * callers clear those themselves, as deleteAll and resetCache do under cacheLock.
     */
    public static void clearCaches() {
        synchronized (listLock) {
            allProducts.clear();
            visibleProducts.clear();
            visibleByGroup.clear();
            ratedLowProducts.clear();
            ratedHighProducts.clear();
            unitNames.clear();
            allByGroup.clear();
        }
    }

    /**
     * Loads the cache first, then looks the id up; an unknown id gives defaultObj, so callers
     * detect a missing product by productId == -1 rather than by null.
     */
    public static Product getById(long id) {
        ensureLoaded();
        synchronized (cacheLock) {
            Product product = (Product) cacheById.get(Long.valueOf(id));
            Product product2 = defaultObj;
            if (product == null) {
                Objects.requireNonNull(product2, "defaultObj");
                product = product2;
            }
            return product;
        }
    }

    /**
     * A null or blank query returns getVisible(). Otherwise the lowercased, trimmed query is split
     * at single spaces and each term is checked against the fields whose search setting is on. For
     * example, "cola -zero" with only short-text search on keeps products whose short text
     * contains "cola" and not "zero". If every search setting is off, any ordinary term fails, so
     * the result is empty.
     */
    public static ArrayList search(String str, boolean includeHidden) {
        if (str != null) {
            int length = str.length();
            int codePoint;
            // Scans code points for the first non-whitespace one; the body returns as soon as it
            // finds one, so it runs at most once.
            for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                codePoint = str.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    ArrayList arrayList = new ArrayList();
                    String[] split = str.toLowerCase().trim().split(" ");
                    if (split.length != 0) {
                        // The six search settings are read once per call, not once per product.
                        boolean byNumber = SettingKey.SEARCH_BY_PRODUCT_NUMBER.getBoolean();
                        boolean numberExactly = SettingKey.SEARCH_BY_PRODUCT_NUMBER_EXACTLY.getBoolean();
                        boolean byTextShort = SettingKey.SEARCH_BY_PRODUCT_TEXTSHORT.getBoolean();
                        boolean byTextLong = SettingKey.SEARCH_BY_PRODUCT_TEXTLONG.getBoolean();
                        boolean byMemoText = SettingKey.SEARCH_BY_PRODUCT_MEMOTEXT.getBoolean();
                        boolean bySalesPrice = SettingKey.SEARCH_BY_PRODUCT_SALESPRICE.getBoolean();
                        // Both getAll and getVisible return copies, so the loop runs without
                        // holding listLock.
                        Iterator it = (includeHidden ? getAll() : getVisible()).iterator();
                        while (it.hasNext()) {
                            Product product = (Product) it.next();
                            int length2 = split.length;
                            int i2 = 0;
                            // every term has to match; a term starting with "-" must not match
                            while (true) {
                                // Reached only when no term rejected the product, i.e. every plain
                                // term matched and no "-" term did.
                                if (i2 >= length2) {
                                    arrayList.add(product);
                                    break;
                                }
                                String str2 = split[i2];
                                // A bare "-" leaves an empty substring, which excludes nothing, so
                                // the term is skipped.
                                if (str2.startsWith("-")) {
                                    String substring = str2.substring(1);
                                    // The price check formats the default price level's price for
                                    // quantity 0, rounded to six places, and tests whether that
                                    // text starts with the term.
                                    if (substring.length() > 0 && (byTextShort && product.textShort.toLowerCase().contains(substring)
                                            || byTextLong && product.textLong.toLowerCase().contains(substring)
                                            || byMemoText && product.memoText.toLowerCase().contains(substring)
                                            || byNumber && product.matchesSearchTerm(substring, numberExactly)
                                            || bySalesPrice && Utility.formatRounded(product.getPrice(PriceLevel.getDefault().level, 0.0, false), 6, Utility.trailingZeroFormat).startsWith(substring))) {
                                        // Leaves the term loop without adding, so one matching
                                        // exclusion term drops the product.
                                        break;
                                    }
                                } else if ((!byTextShort || !product.textShort.toLowerCase().contains(str2))
                                        && (!byTextLong || !product.textLong.toLowerCase().contains(str2))
                                        && (!byMemoText || !product.memoText.toLowerCase().contains(str2))
                                        && (!byNumber || !product.matchesSearchTerm(str2, numberExactly))
                                        && (!bySalesPrice || !Utility.formatRounded(product.getPrice(PriceLevel.getDefault().level, 0.0, false), 6, Utility.trailingZeroFormat).startsWith(str2))) {
                                    break;
                                }
                                i2++;
                            }
                        }
                    }
                    return arrayList;
                }
            }
        }
        // Reached for a null query and for a query made only of whitespace.
        return getVisible();
    }

    /**
     * Sorts allProducts first if it is marked dirty, then returns a new list of the non-deleted
     * products of the given type in that order.
     */
    public static ArrayList getAllOfType(ProductType productType) {
        ArrayList arrayList;
        ensureLoaded();
        synchronized (listLock) {
            if (allProductsDirty) {
                allProducts.sort(primaryComparator);
                allProductsDirty = false;
            }
            arrayList = new ArrayList();
            Iterator it = allProducts.iterator();
            while (it.hasNext()) {
                Product product = (Product) it.next();
                if (product.productType.equals(productType)) {
                    arrayList.add(product);
                }
            }
        }
        return arrayList;
    }

    /**
     * Returns a copy taken under listLock, so callers may iterate or change it without affecting
     * the cache.
     */
    public static ArrayList getAll() {
        ensureLoaded();
        ArrayList arrayList;
        synchronized (listLock) {
            if (allProductsDirty) {
                allProducts.sort(primaryComparator);
                allProductsDirty = false;
            }
            arrayList = new ArrayList(allProducts);
        }
        return arrayList;
    }

    /**
     * Same pattern as getAll over the visible list.
     */
    public static ArrayList getVisible() {
        ensureLoaded();
        ArrayList arrayList;
        synchronized (listLock) {
            if (visibleDirty) {
                visibleProducts.sort(primaryComparator);
                visibleDirty = false;
            }
            arrayList = new ArrayList(visibleProducts);
        }
        return arrayList;
    }

    /**
     * A null group gives an immutable empty list. Otherwise all group lists are re-sorted if
     * marked dirty, and the cached list itself is returned, not a copy, so callers see later
     * updates and must not change it.
     */
    public static List getVisibleByGroup(ProductGroup productGroup) {
        List list;
        if (productGroup == null) {
            return Collections.emptyList();
        }
        ensureLoaded();
        synchronized (listLock) {
            if (visibleByGroupDirty) {
                Iterator it = visibleByGroup.values().iterator();
                while (it.hasNext()) {
                    ((List) it.next()).sort(primaryComparator);
                }
                visibleByGroupDirty = false;
            }
            List list2 = (List) visibleByGroup.get(productGroup);
            if (list2 == null) {
                list2 = Collections.emptyList();
                Objects.requireNonNull(list2, "defaultObj");
            }
            list = list2;
        }
        return list;
    }

    /**
     * Sorted with secondaryComparator, unlike the other lists; the result is a copy.
     */
    public static ArrayList getRatedLow() {
        ArrayList arrayList;
        ensureLoaded();
        synchronized (listLock) {
            if (ratedLowDirty) {
                ratedLowProducts.sort(secondaryComparator);
                ratedLowDirty = false;
            }
            arrayList = new ArrayList(ratedLowProducts);
        }
        return arrayList;
    }

    /**
     * Deletes every row, then empties cacheById and the derived lists and sets cacheLoaded to
     * false, so the next read reloads an empty table; the protocol entry uses product id -1.
     */
    public static void deleteAll() {
        CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM Products");
        synchronized (cacheLock) {
            cacheById.clear();
            clearCaches();
            cacheLoaded = false;
        }
        ProtocolEntry.log(-1L, "", DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_dataDeleted), EntityType.PRODUCT);
    }

    /**
     * Mirror of getRatedLow for ratings above 5.
     */
    public static ArrayList getRatedHigh() {
        ArrayList arrayList;
        ensureLoaded();
        synchronized (listLock) {
            if (ratedHighDirty) {
                ratedHighProducts.sort(secondaryComparator);
                ratedHighDirty = false;
            }
            arrayList = new ArrayList(ratedHighProducts);
        }
        return arrayList;
    }

    /**
     * Like getVisibleByGroup but over all non-deleted products and without the null check; a group
     * with no entry gives an immutable empty list, and a found list is returned uncopied.
     */
    public static List<Product> getAllByGroup(ProductGroup productGroup) {
        List list;
        ensureLoaded();
        synchronized (listLock) {
            if (allByGroupDirty) {
                Iterator it = allByGroup.values().iterator();
                while (it.hasNext()) {
                    ((List) it.next()).sort(primaryComparator);
                }
                allByGroupDirty = false;
            }
            List list2 = (List) allByGroup.get(productGroup);
            if (list2 == null) {
                list2 = Collections.emptyList();
                Objects.requireNonNull(list2, "defaultObj");
            }
            list = list2;
        }
        return list;
    }

    /**
     * Copies unitNames without calling ensureLoaded, so before the cache is loaded it holds only
     * what a scale adds. With a scale, "g" and "kg" are appended after the sorted names when
     * missing.
     */
    public static ArrayList getUnitNames() {
        ArrayList arrayList;
        synchronized (listLock) {
            arrayList = new ArrayList(unitNames);
        }
        if (ScaleDriverProxy.isConfigured()) {
            if (!arrayList.contains("g")) {
                arrayList.add("g");
            }
            if (!arrayList.contains("kg")) {
                arrayList.add("kg");
            }
        }
        return arrayList;
    }

    /**
     * Returns the price of the item with the largest threshold not above |quantity|, or null for a
     * null or empty list or when every threshold is larger. Example: items 0→2.00, 10→1.80,
     * 50→1.50 with quantity -12 pick 1.80. Since a candidate replaces the best only when its
     * threshold is at least the best's, the order of the list does not matter for non-negative
     * thresholds.
     */
    public static Double findPriceForThreshold(ArrayList arrayList, double quantity) {
        if (arrayList != null && !arrayList.isEmpty()) {
            LineItem lineItem = null;
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                LineItem lineItem2 = (LineItem) it.next();
                if (Math.abs(quantity) >= lineItem2.quantity && (lineItem == null ? 0.0d : Math.abs(lineItem.quantity)) <= lineItem2.quantity) {
                    lineItem = lineItem2;
                }
            }
            if (lineItem != null) {
                return Double.valueOf(lineItem.price);
            }
        }
        return null;
    }

    /**
     * Collects the distinct tax percentages of all non-deleted products in first-seen order;
     * taxPercentage2 values are added only when the alternative tax handling setting is non-zero.
     */
    public static ArrayList getDistinctPrices() {
        ArrayList arrayList = new ArrayList();
        ArrayList all = getAll();
        boolean useTax2 = AppUtils.getTaxAlternativeHandling() != 0;
        Iterator it = all.iterator();
        while (it.hasNext()) {
            Product product = (Product) it.next();
            if (!arrayList.contains(Double.valueOf(product.taxPercentage))) {
                arrayList.add(Double.valueOf(product.taxPercentage));
            }
            if (!arrayList.contains(Double.valueOf(product.taxPercentage2))) {
                if (useTax2) {
                    arrayList.add(Double.valueOf(product.taxPercentage2));
                }
            }
        }
        return arrayList;
    }

    /**
     * True as soon as any row was loaded, DELETED products included, since cacheById holds every
     * row.
     */
    public static boolean hasCachedProducts() {
        ensureLoaded();
        synchronized (cacheLock) {
            if (!cacheById.isEmpty()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Only sets flags; the sorting itself happens in the next getter that reads each list.
     */
    public static void markAllDirty() {
        synchronized (listLock) {
            allProductsDirty = true;
            visibleDirty = true;
            visibleByGroupDirty = true;
            ratedLowDirty = true;
            ratedHighDirty = true;
            allByGroupDirty = true;
        }
    }

    /**
     * All text setters follow one pattern: null becomes "", an equal value returns early,
     * otherwise a protocol entry with old and new value is written, the field is set and
     * toggleState runs. Here the entry is labelled with the new text.
     */
    public final void setTextShort(String str) {
        if (str == null) {
            str = "";
        }
        if (this.textShort.equals(str)) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_productTextShort, this.productId, str, this.textShort, str, EntityType.PRODUCT);
        this.textShort = str;
        toggleState();
    }

    /**
     * Compares by identity and logs the localized names of the old and new type.
     */
    public final void setProductType(ProductType productType) {
        ProductType productType2 = this.productType;
        if (productType2 == productType) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_productType, this.productId, this.textShort, DbUtility.resolveResourceString(DbUtility.appContext, productType2.nameResId), DbUtility.resolveResourceString(DbUtility.appContext, productType.nameResId), EntityType.PRODUCT);
        this.productType = productType;
        toggleState();
    }

    /**
     * Sums getTotalQuantity of this product's balance positions per Balance, in the order in which
     * each balance first appears. Entries are matched with ==, so two positions share an entry
     * only when Balance.findById returns the same instance for their balanceId.
     */
    public final ArrayList computeBalances() {
        BalancePosition next;
        BalanceQuantity balanceQuantity;
        long id = this.productId;
        ArrayList arrayList = new ArrayList();
        Iterator it = BalancePosition.findByProduct(id).iterator();
        while (it.hasNext()) {
            next = (BalancePosition) it.next();
            Iterator it2 = arrayList.iterator();
            while (true) {
                if (it2.hasNext()) {
                    balanceQuantity = (BalanceQuantity) it2.next();
                    if (balanceQuantity.balance == Balance.findById(next.balanceId)) {
                        break;
                    }
                } else {
                    balanceQuantity = null;
                    break;
                }
            }
            if (balanceQuantity == null) {
                balanceQuantity = new BalanceQuantity();
                balanceQuantity.balance = null;
                balanceQuantity.quantity = 0.0;
                balanceQuantity.balance = Balance.findById(next.balanceId);
                arrayList.add(balanceQuantity);
            }
            balanceQuantity.quantity = next.getTotalQuantity() + balanceQuantity.quantity;
            next.getTotalAmount();
        }
        return arrayList;
    }

    /**
     * Returns early when both lists are null, or when they have the same size, hold the same
     * objects in the same order and none is flagged changed. Otherwise both lists are logged as
     * comma-joined variant names, the new list replaces the old one and toggleState runs. The
     * changed flag is reset only on the first differing element found.
     */
    public final void setVariants(List list) {
        List list2 = this.bookingTextTemplates;
        if (list2 == null) {
            if (list == null) {
                return;
            }
        }
        if (list2 != null && list != null && list2.size() == list.size()) {
            boolean changed = false;
            for (int i = 0; i < list.size(); i++) {
                if (this.bookingTextTemplates.get(i) != list.get(i) || ((ProductVariant) list.get(i)).changed) {
                    ((ProductVariant) list.get(i)).changed = false;
                    changed = true;
                    break;
                }
            }
            if (!changed) {
                return;
            }
        }
        StringBuilder sb = new StringBuilder();
        List list3 = this.bookingTextTemplates;
        if (list3 != null) {
            Iterator it = list3.iterator();
            while (it.hasNext()) {
                ProductVariant productVariant = (ProductVariant) it.next();
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(productVariant.getName());
            }
        }
        StringBuilder sb2 = new StringBuilder();
        if (list != null) {
            Iterator it2 = list.iterator();
            while (it2.hasNext()) {
                ProductVariant productVariant2 = (ProductVariant) it2.next();
                if (sb2.length() > 0) {
                    sb2.append(", ");
                }
                sb2.append(productVariant2.getName());
            }
        }
        this.bookingTextTemplates = list;
        ProtocolEntry.logWithResource(R.string.lbl_productVariants, this.productId, this.textShort, sb.toString(), sb2.toString(), EntityType.PRODUCT);
        toggleState();
    }

    /**
     * For product types whose ordinal is 2 or 3, only methods 0 and 2 are kept and any other value
     * is reported as 2; e.g. a stored 1 yields 2. This depends on the declaration order of
     * ProductType.
     */
    public final int getBookingMethod() {
        int ordinal = this.productType.ordinal();
        if (ordinal == 2 || ordinal == 3) {
            int method = this.bookingMethod;
            if (method != 0 && method != 2) {
                return 2;
            }
        }
        return this.bookingMethod;
    }

    /**
     * compareDoubles decides equality; the protocol shows both values rounded to two decimals with
     * the currency setting appended, while the stored value is not rounded.
     */
    public final void setPurchasePrice(double price) {
        if (Utility.compareDoubles(this.purchasePrice, price) == 0) {
            return;
        }
        String str = SettingKey.CURRENCY.get();
        String oldText = aavax.xml.stream.a_2.j(new StringBuilder(), Utility.formatRounded(this.purchasePrice, 2, Utility.twoDecimalFormat), " ", str);
        String newText = aavax.xml.stream.a_2.j(new StringBuilder(), Utility.formatRounded(price, 2, Utility.twoDecimalFormat), " ", str);
        ProtocolEntry.logWithResource(R.string.lbl_productPurchasePrice, this.productId, this.textShort, oldText, newText, EntityType.PRODUCT);
        this.purchasePrice = price;
        toggleState();
    }

    public final double getDepositPrice() {
        return this.depositPrice;
    }

    public final void setQuantityUnit(String str) {
        if (str == null) {
            str = "";
        }
        if (this.quantityUnit.equals(str)) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_quantityUnit, this.productId, this.textShort, this.quantityUnit, str, EntityType.PRODUCT);
        this.quantityUnit = str;
        toggleState();
    }

    /**
     * Returns a Discount, not a group: the product's own discount, or the product group's discount
     * when the id is -1. Coupons and customer credit get -2 from getDiscountId and so never use
     * the group's discount.
     */
    public final Discount getGroup() {
        if (getDiscountId() == -1) {
            return Discount.getById(getGroupEntity().discountId);
        }
        return Discount.getById(getDiscountId());
    }

    /**
     * Logged through logChanged under the name of price level 1, where the other price setters use
     * a fixed resource label.
     */
    public final void setSalesPrice(double price) {
        if (Utility.compareDoubles(this.salesPrice, price) == 0) {
            return;
        }
        String str = SettingKey.CURRENCY.get();
        String name = PriceLevel.getByLevel(1).getName();
        String oldText = aavax.xml.stream.a_2.j(new StringBuilder(), Utility.formatRounded(this.salesPrice, 2, Utility.twoDecimalFormat), " ", str);
        String newText = aavax.xml.stream.a_2.j(new StringBuilder(), Utility.formatRounded(price, 2, Utility.twoDecimalFormat), " ", str);
        ProtocolEntry.logChanged(EntityType.PRODUCT, this.productId, this.textShort, name, oldText, newText);
        this.salesPrice = price;
        toggleState();
    }

    /**
     * COUPON and CUSTOMER_CREDIT always report -2, whatever discountId holds.
     */
    public final long getDiscountId() {
        ProductType productType = this.productType;
        if (productType != ProductType.COUPON) {
            if (productType != ProductType.CUSTOMER_CREDIT) {
                return this.discountId;
            }
        }
        return -2L;
    }

    /**
     * Logs the level's current text against the new text, then replaces the level's whole list
     * with the parsed text; for a level outside 2 to 4 it only logs and calls toggleState.
     */
    public final void setSalesPrices(int priceLevel, String str) {
        long id = this.productId;
        ProtocolEntry.logWithResource(R.string.lbl_priceBulks, id, this.textShort, formatSalesPrices(priceLevel), str, EntityType.PRODUCT);
        if (priceLevel != 2) {
            if (priceLevel != 3) {
                if (priceLevel == 4) {
                    this.salesPrices4 = parseSalesPrices(str);
                }
            } else {
                this.salesPrices3 = parseSalesPrices(str);
            }
        } else {
            this.salesPrices2 = parseSalesPrices(str);
        }
        toggleState();
    }

    /**
     * Sets or removes the threshold-0 base price of level 2, 3 or 4; other levels are ignored.
     * Example: for [0→2.00, 10→1.80], price 1.90 changes the first item and logs 2.00 → 1.90. A
     * null price removes the threshold-0 item; when no such item exists, a non-null price is
     * appended as a new one.
     */
    public final void addSalesPrice(int priceLevel, Double price) {
        ArrayList arrayList;
        if (priceLevel != 2) {
            if (priceLevel != 3) {
                if (priceLevel != 4) {
                    return;
                }
                arrayList = this.salesPrices4;
            } else {
                arrayList = this.salesPrices3;
            }
        } else {
            arrayList = this.salesPrices2;
        }
        // A null price on an empty list, or on a list whose only item has a negative threshold,
        // clears the level through setSalesPrices.
        if (price == null && (arrayList.isEmpty() || (arrayList.size() == 1 && Utility.compareDoubles(((LineItem) arrayList.get(0)).quantity, 0.0d) < 0))) {
            setSalesPrices(priceLevel, "");
            return;
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            LineItem lineItem = (LineItem) it.next();
            if (Utility.compareDoubles(lineItem.quantity, 0) == 0) {
                if (price == null) {
                    it.remove();
                } else if (Utility.compareDoubles(lineItem.price, price.doubleValue()) != 0) {
                    String str = SettingKey.CURRENCY.get();
                    String name = PriceLevel.getByLevel(priceLevel).getName();
                    String oldText = aavax.xml.stream.a_2.j(new StringBuilder(), Utility.formatRounded(lineItem.price, 2, Utility.twoDecimalFormat), " ", str);
                    String newText = Utility.formatRounded(price, 2, Utility.twoDecimalFormat) + " " + str;
                    ProtocolEntry.logChanged(EntityType.PRODUCT, this.productId, this.textShort, name, oldText, newText);
                    lineItem.setPrice(price.doubleValue());
                }
                // Runs after the threshold-0 item was found, whether it was removed, repriced or
                // already equal.
                toggleState();
                return;
            }
        }
        if (price != null) {
            arrayList.add(LineItem.create(0, price.doubleValue(), this));
        }
    }

    /**
     * Unlike the other setters, a sort index change writes no protocol entry.
     */
    public final void setSortIndex(int sortIndex) {
        if (this.sortIndex == sortIndex) {
            return;
        }
        this.sortIndex = sortIndex;
        toggleState();
    }

    public final void setStatus(ItemStatus itemStatus) {
        if (this.status == itemStatus) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_status, this.productId, this.textShort, this.status.getLabel(), itemStatus.getLabel(), EntityType.PRODUCT);
        this.status = itemStatus;
        toggleState();
    }

    /**
     * Logged with the raw double and "%", e.g. "19.0%"; setTaxPercentage2 uses the same label
     * resource.
     */
    public final void setTaxPercentage(double percentage) {
        if (Utility.compareDoubles(this.taxPercentage, percentage) == 0) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_taxPercentage, this.productId, this.textShort, this.taxPercentage + "%", percentage + "%", EntityType.PRODUCT);
        this.taxPercentage = percentage;
        toggleState();
    }

    public final void setTaxPercentage2(double percentage) {
        if (Utility.compareDoubles(this.taxPercentage2, percentage) == 0) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_taxPercentage, this.productId, this.textShort, this.taxPercentage2 + "%", percentage + "%", EntityType.PRODUCT);
        this.taxPercentage2 = percentage;
        toggleState();
    }

    public final String getMemoText() {
        return this.memoText;
    }

    public final ProductGroup getGroupEntity() {
        return ProductGroup.getById(this.groupId);
    }

    public final String getProductNumber() {
        String str = this.productNumber;
        if (str != null) {
            return str;
        }
        return "";
    }

    /**
     * Returns a new list every time and never null, so callers may change it freely.
     */
    public final ArrayList<ProductVariant> getVariantList() {
        List list = this.bookingTextTemplates;
        if (list != null && list.size() > 0) {
            return new ArrayList(this.bookingTextTemplates);
        }
        return new ArrayList();
    }

    /**
     * With a scale configured, a unit of exactly "g" formats as an integer and "kg" with three
     * decimals; every other case allows up to six decimals.
     */
    public final DecimalFormat getNumberFormat() {
        if (ScaleDriverProxy.isConfigured()) {
            String str = this.quantityUnit;
            if (str.equals("g")) {
                return Utility.integerFormat;
            }
            if (str.equals("kg")) {
                return Utility.threeDecimalFormat;
            }
        }
        return Utility.upToSixDecimalsFormat;
    }

    /**
     * Same unit rule as getNumberFormat: 0 places for "g", 3 for "kg", else the stored value.
     */
    public final int getQuantityDecimalPlaces() {
        if (ScaleDriverProxy.isConfigured()) {
            String str = this.quantityUnit;
            if (str.equals("g")) {
                return 0;
            }
            if (str.equals("kg")) {
                return 3;
            }
        }
        return this.quantityDecimalPlaces;
    }

    /**
     * Uses at least two places when the quantity differs from its rounded value by more than 0.01.
     * Example with 0 configured places: 1.5 differs by 0.5 and gives 2, while 1.005 differs by
     * about 0.005 and gives 0.
     */
    public final int getDecimalPlaces(double quantity) {
        int quantityDecimalPlaces = getQuantityDecimalPlaces();
        return Math.max(Math.abs(quantity - Utility.roundTo(quantity, quantityDecimalPlaces)) > 0.01d ? 2 : 0, quantityDecimalPlaces);
    }

    /**
     * execute saves this value, so an empty unit is written to the database as the localized
     * default label.
     */
    public final String getQuantityUnitOrDefault() {
        if (this.quantityUnit.isEmpty()) {
            return DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_quantityUnitDefault);
        }
        return this.quantityUnit;
    }

    public final double getSalesPriceValue() {
        return getPrice(1, 0.0, false);
    }

    /**
     * Level 1 always returns salesPrice; levels 2 to 4 use findPriceForThreshold, and any other
     * level gives no price. Without a price, the first call retries once with the default level
     * and isFallback set; that retry returns salesPrice when level 1 is ACTIVE and 0 otherwise.
     * Example: level 3 with thresholds from 10 and quantity 4 finds nothing and falls back to the
     * default level.
     */
    public final double getPrice(int priceLevel, double quantity, boolean isFallback) {
        Double price;
        if (priceLevel != 1) {
            if (priceLevel != 2) {
                if (priceLevel != 3) {
                    if (priceLevel != 4) {
                        price = null;
                    } else {
                        price = findPriceForThreshold(this.salesPrices4, quantity);
                    }
                } else {
                    price = findPriceForThreshold(this.salesPrices3, quantity);
                }
            } else {
                price = findPriceForThreshold(this.salesPrices2, quantity);
            }
        } else {
            price = Double.valueOf(this.salesPrice);
        }
        if (price != null) {
            return price.doubleValue();
        }
        if (isFallback) {
            if (PriceLevel.getByLevel(1).status == ItemStatus.ACTIVE) {
                return this.salesPrice;
            }
            return 0.0d;
        }
        return getPrice(PriceLevel.getDefault().level, quantity, true);
    }

    /**
     * The argument order differs from the other getPrice overload: tax type first, price level
     * last.
     */
    public final double getPrice(int taxType, double quantity, int priceLevel) {
        return getPriceWithTax(taxType, quantity, priceLevel);
    }

    /**
     * Tax type 2 selects taxPercentage2, any other value taxPercentage. Only when the tax handling
     * mode is 1 is the price divided by 1 + tax/100, e.g. 11.90 at 19% gives 10.00; otherwise it
     * is returned unchanged.
     */
    public final double getPriceWithTax(int taxType, double quantity, int priceLevel) {
        double price = getPrice(priceLevel, quantity, false);
        double tax = taxType == 2 ? this.taxPercentage2 : this.taxPercentage;
        if (AppUtils.getTaxHandlingMode() != 1) {
            return price;
        }
        return price / (tax / 100.0d + 1.0d);
    }

    @Override // app.settings3.PendingTask
    public final String getLabel() {
        return this.textShort;
    }

    /**
     * Level 1 always has a price; levels 2 to 4 have one when any threshold is at most |quantity|,
     * the same condition under which findPriceForThreshold returns a value; other levels have
     * none.
     */
    public final boolean hasPriceFor(double quantity, int priceLevel) {
        List list;
        if (priceLevel != 1) {
            if (priceLevel != 2) {
                if (priceLevel != 3) {
                    if (priceLevel != 4) {
                        return false;
                    }
                    list = this.salesPrices4;
                } else {
                    list = this.salesPrices3;
                }
            } else {
                list = this.salesPrices2;
            }
            Iterator it = list.iterator();
            while (it.hasNext()) {
                if (((LineItem) it.next()).quantity <= Math.abs(quantity)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * True when a level 2 to 4 list has more than one item, or a single item whose threshold is
     * above 0; e.g. [0→2.00] gives false and [5→1.80] gives true. Level 1 and unknown levels give
     * false.
     */
    public final boolean hasMultiplePrices(int priceLevel) {
        List list;
        if (priceLevel != 2) {
            if (priceLevel != 3) {
                if (priceLevel != 4) {
                    return false;
                }
                list = this.salesPrices4;
            } else {
                list = this.salesPrices3;
            }
        } else {
            list = this.salesPrices2;
        }
        if (list.size() <= 1) {
            if (list.size() > 0 && ((LineItem) list.get(0)).quantity > 0.0d) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override // app.settings3.PendingTask
    public final EntityType getKind() {
        return EntityType.PRODUCT;
    }

    /**
     * Each line of productNumber is a candidate: a line containing "*" is matched by
     * Utility.wildcardMatch, otherwise exact mode compares whole lines ignoring case and prefix
     * mode checks that the line starts with the term. Example: number "4001234" matches "400" only
     * in prefix mode. An empty number or term never matches.
     */
    public final boolean matchesSearchTerm(String str, boolean exactly) {
        if (str != null && !str.isEmpty()) {
            if (this.searchTermsCache == null && this.productNumber.length() > 0) {
                this.searchTermsCache = this.productNumber.trim().split("\n");
            }
            String[] strArr = this.searchTermsCache;
            if (strArr != null) {
                for (String str2 : strArr) {
                    if (str2.contains("*")) {
                        if (Utility.wildcardMatch(str, str2)) {
                            return true;
                        }
                    } else {
                        if (exactly && str2.equalsIgnoreCase(str)) {
                            return true;
                        }
                        if (!exactly && str2.regionMatches(true, 0, str, 0, str.length())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override // app.settings3.PendingTask
    public final long getId() {
        return this.productId;
    }

    /**
     * Gives the short text and the product number, in that order.
     */
    @Override // app.settings3.PendingTask
    public final String[] getValues() {
        return new String[]{this.textShort, getProductNumber()};
    }

    /**
     * A scale-weighed unit ("g" or "kg" with a scale configured) forbids changing the quantity
     * whatever alterQuantity holds; isAlterQuantity returns the raw field instead.
     */
    public final boolean isAlterQuantityAllowed() {
        if (ScaleDriverProxy.isConfigured()) {
            String str = this.quantityUnit;
            if (str.equals("g") || str.equals("kg")) {
                return false;
            }
        }
        return this.alterQuantity;
    }

    public final boolean isWeightUnit() {
        return ScaleDriverProxy.isConfigured() && (this.quantityUnit.equals("kg") || this.quantityUnit.equals("g"));
    }

    /**
     * Computed once and cached: an empty list admits every cashbox, otherwise a trimmed line must
     * equal the trimmed CASHBOX_NAME setting. Later changes of that setting are seen only after
     * setCashboxes or fromCursor reset the cached value.
     */
    public final boolean isVisibleInCashbox() {
        if (this.cashboxMatchCache == null) {
            if (this.cashboxes.trim().isEmpty()) {
                this.cashboxMatchCache = Boolean.TRUE;
            } else {
                String[] split = this.cashboxes.split("\n");
                String trim = SettingKey.CASHBOX_NAME.get().trim();
                this.cashboxMatchCache = Boolean.FALSE;
                for (String str : split) {
                    if (str.trim().equals(trim)) {
                        this.cashboxMatchCache = Boolean.TRUE;
                    }
                }
            }
        }
        return this.cashboxMatchCache.booleanValue();
    }

    /**
     * Null or empty text gives an empty list. Text without a newline is a single price at
     * threshold 0. With newlines, each line is "price;quantity" with an optional quantity, e.g.
     * "2.00;0\n1.80;10" gives [0→2.00, 10→1.80]. A line that throws while parsing is logged and
     * skipped, so the rest still load.
     */
    public final ArrayList parseSalesPrices(String str) {
        Double defaultValue = 0.0;
        ArrayList arrayList = new ArrayList();
        if (str == null) {
            return arrayList;
        }
        if (str.isEmpty()) {
            return arrayList;
        }
        if (str.contains("\n")) {
            String[] split = str.split("\n");
            int length = split.length;
            int i = 0;
            while (i < length) {
                String str2 = split[i];
                String[] split2 = str2.split(";");
                if (split2.length != 0) {
                    try {
                        double quantity = Utility.parseDoubleLocale(split2.length > 1 ? split2[1] : null, defaultValue);
                        double price = Utility.parseDoubleLocale(split2[0], defaultValue);
                        arrayList.add(new LineItem(quantity, price, this));
                    } catch (Exception e) {
                        AppLogger.wtfException(eu.elnerex.mapi.opi.ch.a_2.j("Product.parseDBStringToSalesPrices: failed to parse line '", str2, "' for product ").append(this.productId).toString(), e);
                    }
                }
                i++;
            }
            return arrayList;
        }
        try {
            arrayList.add(new LineItem(0.0d, Utility.parseDoubleLocale(str, defaultValue), this));
        } catch (Exception e2) {
            AppLogger.wtfException("Product.parseDBStringToSalesPrices: failed to parse '" + str + "' to double.", e2);
        }
        return arrayList;
    }

    /**
     * Levels other than 3 and 4 use salesPrices2. An empty list gives "", a single item is written
     * as its bare price rounded to six decimals, and more items are written as one LineItem text
     * per line, each followed by a newline. execute stores this text, and fromCursor reads it back
     * with parseSalesPrices.
     */
    public final String formatSalesPrices(int priceLevel) {
        List list;
        if (priceLevel != 2) {
            if (priceLevel != 3) {
                if (priceLevel != 4) {
                    list = this.salesPrices2;
                } else {
                    list = this.salesPrices4;
                }
            } else {
                list = this.salesPrices3;
            }
        } else {
            list = this.salesPrices2;
        }
        if (list.isEmpty()) {
            return "";
        }
        if (list.size() == 1) {
            return String.valueOf(Utility.roundTo(((LineItem) list.get(0)).price, 6));
        }
        StringBuilder sb = new StringBuilder();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            sb.append(((LineItem) it.next()).toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Writes every field in one UPDATE keyed by productId, taking ChangedDateTimeUTC and
     * IsChangedLocally from the Snapshot in state. Only SQLException is caught and logged. A
     * missing row is not created here; create inserts it first.
     */
    @Override // app.settings3.PendingTask
    public final void execute() {
        try {
            Snapshot snapshot = (Snapshot) this.state.get();
            SQLiteDatabase database = CashboxDbHelper.getCheckedDatabase(false);
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE Products SET  ProductNumber=");
            // The product number is escaped with DatabaseUtils.sqlEscapeString and the other text
            // fields with Utility.sqlEscape.
            sb.append(DatabaseUtils.sqlEscapeString(getProductNumber()));
            sb.append(", ProductTextShort=");
            sb.append(Utility.sqlEscape(this.textShort));
            sb.append(", ProductTextLong=");
            sb.append(Utility.sqlEscape(this.textLong));
            sb.append(", ProductGroupID=");
            sb.append(this.groupId);
            sb.append(", SortIndex=");
            sb.append(this.sortIndex);
            sb.append(", PurchasePrice=");
            sb.append(this.purchasePrice);
            sb.append(", SalesPrice=");
            sb.append(this.salesPrice);
            sb.append(", SalesPrice2='");
            sb.append(formatSalesPrices(2));
            sb.append("', SalesPrice3='");
            sb.append(formatSalesPrices(3));
            sb.append("', SalesPrice4='");
            sb.append(formatSalesPrices(4));
            sb.append("', DepositPrice=");
            sb.append(this.depositPrice);
            sb.append(", PrintVoucher=");
            // The voucher flags are written as -1 or 0 and the alter flags as 1 or 0; fromCursor
            // treats any non-zero value as true, so both read back correctly.
            sb.append(this.printVoucher ? "-1" : "0");
            sb.append(", PrintDepositVoucher=");
            sb.append(this.printDepositVoucher ? "-1" : "0");
            sb.append(", Status=");
            sb.append(this.status.code);
            sb.append(", TaxPercentage=");
            sb.append(this.taxPercentage);
            sb.append(", DiscountID=");
            sb.append(this.discountId);
            sb.append(", TaxPercentage2=");
            sb.append(this.taxPercentage2);
            sb.append(", BookingMethod=");
            sb.append(this.bookingMethod);
            sb.append(", ProductImagePath=");
            sb.append(Utility.sqlEscape(this.imagePath));
            sb.append(", ChangedDateTimeUTC='");
            sb.append(Utility.formatDateTimeMillisUtc(snapshot.stamp));
            sb.append("', IsChangedLocally=");
            sb.append(snapshot.revision);
            sb.append(", QuantityUnit=");
            sb.append(Utility.sqlEscape(getQuantityUnitOrDefault()));
            sb.append(", MemoText=");
            sb.append(Utility.sqlEscape(this.memoText));
            sb.append(", BookingTextTemplates=");
            sb.append(Utility.sqlEscape(ProductVariant.serializeVariants(this.bookingTextTemplates)));
            sb.append(", AlterSalesPrice=");
            sb.append(this.alterSalesPrice ? "1" : "0");
            sb.append(", AlterText=");
            sb.append(this.alterText ? "1" : "0");
            sb.append(", AlterMemoText=");
            sb.append(this.alterMemoText ? "1" : "0");
            sb.append(", QuantityDecimalPlaces=");
            sb.append(this.quantityDecimalPlaces);
            sb.append(", Rating=");
            sb.append(this.rating);
            sb.append(", ProductType=");
            sb.append(this.productType.code);
            sb.append(", Balances=");
            sb.append(this.balancesId);
            sb.append(", Cashboxes=");
            sb.append(Utility.sqlEscape(this.cashboxes));
            sb.append(", AlterQuantity=");
            sb.append(this.alterQuantity ? "1" : "0");
            sb.append(", BookingFocus=");
            sb.append(this.bookingFocus);
            sb.append(", ScaleTare=");
            sb.append(Utility.sqlEscape(this.scaleTare));
            sb.append("  WHERE ProductID=");
            sb.append(this.productId);
            database.execSQL(sb.toString());
        } catch (SQLException e) {
            AppLogger.wtfException("Product.saveToDB: failed.", e);
        }
    }

    /**
     * The label resource is chosen from the type of the new balance, and both balances are logged
     * by their labels.
     */
    public final void setBalancesId(long balancesId) {
        if (this.balancesId == balancesId) {
            return;
        }
        ProtocolEntry.logWithResource(CommonUtils.paymentLabelRes(Balance.findById(balancesId).type), this.productId, this.textShort, Balance.findById(this.balancesId).getLabel(), Balance.findById(balancesId).getLabel(), EntityType.PRODUCT);
        this.balancesId = balancesId;
        toggleState();
    }

    /**
     * The match cache is cleared before toggleState so that updateCaches works out visibility from
     * the new cashbox list; the protocol shows both lists comma-separated.
     */
    public final void setCashboxes(String str) {
        if (str == null) {
            str = "";
        }
        if (this.cashboxes.equals(str)) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_cashboxes, this.productId, this.textShort, this.cashboxes.replace("\n", ", "), str.replace("\n", ", "), EntityType.PRODUCT);
        this.cashboxes = str;
        this.cashboxMatchCache = null;
        toggleState();
    }

    /**
     * Every setter, create and save end here. updateCaches first moves this product into or out of
     * the derived lists, markAllDirty then makes the next getters re-sort them, and finally the
     * inherited toggleState runs.
     */
    @Override // app.settings3.PendingTask
    public final void toggleState() {
        updateCaches(this);
        markAllDirty();
        super.toggleState();
    }

    public final void setDepositPrice(double price) {
        if (Utility.compareDoubles(this.depositPrice, price) == 0) {
            return;
        }
        String str = SettingKey.CURRENCY.get();
        String oldText = aavax.xml.stream.a_2.j(new StringBuilder(), Utility.formatRounded(this.depositPrice, 2, Utility.twoDecimalFormat), " ", str);
        String newText = aavax.xml.stream.a_2.j(new StringBuilder(), Utility.formatRounded(price, 2, Utility.twoDecimalFormat), " ", str);
        ProtocolEntry.logWithResource(R.string.lbl_productDepositPrice, this.productId, this.textShort, oldText, newText, EntityType.PRODUCT);
        this.depositPrice = price;
        toggleState();
    }

    /**
     * Both discounts are logged by their text, looked up through Discount.getById.
     */
    public final void setDiscountId(long id) {
        long oldId = this.discountId;
        if (oldId == id) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_discount, this.productId, this.textShort, Discount.getById(oldId).text, Discount.getById(id).text, EntityType.PRODUCT);
        this.discountId = id;
        toggleState();
    }

    public final void setMemoText(String str) {
        if (str == null) {
            str = "";
        }
        if (this.memoText.equals(str)) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_memoText, this.productId, this.textShort, this.memoText, str, EntityType.PRODUCT);
        this.memoText = str;
        toggleState();
    }

    public final void setPrintDepositVoucher(boolean printDepositVoucher) {
        if (this.printDepositVoucher == printDepositVoucher) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_productPrintDepositVoucher, this.productId, this.textShort, Utility.yesNoLabel(this.printDepositVoucher), Utility.yesNoLabel(printDepositVoucher), EntityType.PRODUCT);
        this.printDepositVoucher = printDepositVoucher;
        toggleState();
    }

    /**
     * toggleState then moves the product between group lists, because updateCaches removes it from
     * the lists of every other group.
     */
    public final void setGroupId(long id) {
        long oldId = this.groupId;
        if (oldId == id) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_productGroup, this.productId, this.textShort, ProductGroup.getById(oldId).getText(), ProductGroup.getById(id).getText(), EntityType.PRODUCT);
        this.groupId = id;
        toggleState();
    }

    public final void setImagePath(String str) {
        if (str == null) {
            str = "";
        }
        if (this.imagePath.equals(str)) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_image, this.productId, this.textShort, this.imagePath, str, EntityType.PRODUCT);
        this.imagePath = str;
        toggleState();
    }

    /**
     * Also clears searchTermsCache so that the next search splits the new number.
     */
    public final void setProductNumber(String str) {
        if (str == null) {
            str = "";
        }
        if (this.productNumber.equals(str)) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_productNumber, this.productId, this.textShort, this.productNumber, str, EntityType.PRODUCT);
        this.productNumber = str;
        this.searchTermsCache = null;
        toggleState();
    }

    public final void setTextLong(String str) {
        if (str == null) {
            str = "";
        }
        if (this.textLong.equals(str)) {
            return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_productTextLong, this.productId, this.textShort, this.textLong, str, EntityType.PRODUCT);
        this.textLong = str;
        toggleState();
    }

    /**
     * Calls runAllPending, then reads MAX(ProductID) and MAX(SortIndex) within the configured id
     * range. The new id is the maximum plus one, or the range minimum plus one when the range is
     * empty; the sort index is 1000 above the highest one found. Example: range 1000 to 1999
     * holding up to id 1005 with top sort index 3000 gives id 1006 and sort index 4000.
     */
    public static Product createNew() {
        runAllPending();
        String[] strArr = new String[2];
        long nextId = SettingKey.NUMBER_RANGE_MIN_ID.getLong();
        long maxId = SettingKey.NUMBER_RANGE_MAX_ID.getLong();
        String[] columns = {"MAX(ProductID)", "MAX(SortIndex)"};
        strArr[0] = Long.toString(nextId);
        strArr[1] = Long.toString(maxId);
        Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("Products", columns, "ProductID>=? AND ProductID<=?", strArr, null, null, null, null);
        int sortIndex;
        try {
            boolean moveToFirst = query.moveToFirst();
            sortIndex = 1000;
            if (moveToFirst) {
                long highestId;
                if (query.isNull(0)) {
                    highestId = nextId;
                } else {
                    highestId = query.getLong(0);
                }
                // A NULL maximum was replaced by the range minimum above, so only a minimum of 0
                // keeps nextId unchanged here.
                if (highestId != 0) {
                    nextId = 1 + highestId;
                }
                sortIndex = 1000 + (!query.isNull(1) ? query.getInt(1) : 0);
            }
        } catch (Throwable th) {
            // The cursor is closed on the error path too, with a failure while closing kept as a
            // suppressed exception of the original one.
            if (query != null) {
                try {
                    query.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        query.close();
        return create(sortIndex, nextId, DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_new));
    }

    /**
     * Id -1 returns defaultObj without touching the database. Otherwise a row holding only id,
     * short text, sort index and the default unit is inserted, and a matching object is built.
     * toggleState adds it to the lists and marks it for saving, and then it enters cacheById and
     * the creation is logged.
     */
    public static Product create(int sortIndex, long id, String str) {
        if (id == -1) {
            return defaultObj;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("ProductID", Long.valueOf(id));
        contentValues.put("ProductTextShort", str);
        contentValues.put("SortIndex", Integer.valueOf(sortIndex));
        contentValues.put("QuantityUnit", DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_quantityUnitDefault));
        CashboxDbHelper.getCheckedDatabase(false).insert("Products", null, contentValues);
        Product product = new Product(id);
        if (str == null) {
            str = "";
        }
        product.textShort = str;
        product.sortIndex = sortIndex;
        product.quantityUnit = DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_quantityUnitDefault);
        product.toggleState();
        synchronized (cacheLock) {
            cacheById.put(Long.valueOf(id), product);
        }
        ProtocolEntry.logCreated(id, product.textShort, EntityType.PRODUCT);
        return product;
    }

    /**
     * Reuses the given product only when its id matches the row, so cached references stay valid
     * on reload; otherwise it builds a new one. NULL columns take the field defaults, except the
     * price levels: a NULL there is parsed as "0", which gives one item with threshold 0 and price
     * 0.
     */
    public static Product fromCursor(Cursor cursor, Product product) {
        long id;
        if (cursor.isNull(0)) {
            id = -1;
        } else {
            id = cursor.getLong(0);
        }
        Product product2 = product;
        if (product2 == null || product2.productId != id) {
            product2 = new Product(id);
        }
        product2.productNumber = cursor.isNull(1) ? "" : cursor.getString(1);
        product2.searchTermsCache = null;
        product2.textShort = cursor.isNull(2) ? "" : cursor.getString(2);
        product2.textLong = cursor.isNull(3) ? "" : cursor.getString(3);
        product2.groupId = cursor.isNull(4) ? -1L : cursor.getLong(4);
        product2.sortIndex = cursor.isNull(5) ? 0 : cursor.getInt(5);
        product2.purchasePrice = cursor.isNull(6) ? 0.0d : cursor.getDouble(6);
        product2.salesPrice = cursor.isNull(7) ? 0.0d : cursor.getDouble(7);
        product2.salesPrices2 = product2.parseSalesPrices(cursor.isNull(8) ? "0" : cursor.getString(8));
        product2.salesPrices3 = product2.parseSalesPrices(cursor.isNull(9) ? "0" : cursor.getString(9));
        product2.salesPrices4 = product2.parseSalesPrices(cursor.isNull(10) ? "0" : cursor.getString(10));
        product2.depositPrice = cursor.isNull(11) ? 0.0d : cursor.getDouble(11);
        // NULL alter flags count as true: -1 is non-zero, and only a stored 0 turns a flag off.
        boolean alterQuantity = true;
        product2.printVoucher = (cursor.isNull(12) ? 0 : cursor.getInt(12)) != 0;
        product2.printDepositVoucher = (cursor.isNull(13) ? 0 : cursor.getInt(13)) != 0;
        product2.status = ItemStatus.fromCode(cursor.isNull(14) ? 0 : cursor.getInt(14));
        product2.taxPercentage = cursor.isNull(15) ? 0.0d : cursor.getDouble(15);
        product2.discountId = cursor.isNull(16) ? -1L : cursor.getLong(16);
        product2.taxPercentage2 = !cursor.isNull(17) ? cursor.getDouble(17) : 0.0d;
        product2.bookingMethod = cursor.isNull(18) ? 1 : cursor.getInt(18);
        product2.imagePath = cursor.isNull(19) ? "" : cursor.getString(19);
        product2.quantityUnit = cursor.isNull(22) ? "" : cursor.getString(22);
        product2.memoText = cursor.isNull(23) ? "" : cursor.getString(23);
        product2.bookingTextTemplates = ProductVariant.parseVariants(cursor.isNull(24) ? "" : cursor.getString(24));
        product2.alterSalesPrice = (cursor.isNull(25) ? -1 : cursor.getInt(25)) != 0;
        product2.alterText = (cursor.isNull(26) ? -1 : cursor.getInt(26)) != 0;
        product2.alterMemoText = (cursor.isNull(27) ? -1 : cursor.getInt(27)) != 0;
        product2.quantityDecimalPlaces = cursor.isNull(28) ? 0 : cursor.getInt(28);
        product2.rating = cursor.isNull(29) ? 0 : cursor.getInt(29);
        product2.productType = ProductType.fromCode(cursor.isNull(30) ? 0 : cursor.getInt(30));
        product2.balancesId = Utility.parseLongOrDefault(-1L, cursor.isNull(31) ? "" : cursor.getString(31));
        product2.cashboxes = cursor.isNull(32) ? "" : cursor.getString(32);
        product2.cashboxMatchCache = null;
        if ((cursor.isNull(33) ? -1 : cursor.getInt(33)) == 0) {
            alterQuantity = false;
        }
        product2.alterQuantity = alterQuantity;
        product2.bookingFocus = cursor.isNull(34) ? 0 : cursor.getInt(34);
        product2.scaleTare = cursor.isNull(35) ? "" : cursor.getString(35);
        // The Snapshot is built last from IsChangedLocally (index 21) and ChangedDateTimeUTC
        // (index 20).
        product2.state.set(new Snapshot(cursor.isNull(21) ? 0 : cursor.getInt(21), Utility.parseDateTimeDbUtc(cursor.isNull(20) ? null : cursor.getString(20), false)));
        return product2;
    }

    /**
     * Loads at most once per reset: under cacheLock it runs resetCache, reads every row including
     * DELETED ones into cacheById, then builds the derived lists. resetCache takes cacheLock
     * again, which works because Java monitors are reentrant.
     */
    public static void ensureLoaded() {
        synchronized (cacheLock) {
            if (!cacheLoaded) {
                resetCache();
                Cursor query = CashboxDbHelper.getCheckedDatabase(false).query("Products", productColumns, null, null, null, null, null);
                if (query.moveToFirst()) {
                    while (!query.isAfterLast()) {
                        Product fromCursor = fromCursor(query, null);
                        cacheById.put(Long.valueOf(fromCursor.productId), fromCursor);
                        query.moveToNext();
                    }
                }
                query.close();
                rebuildCaches();
                cacheLoaded = true;
            }
        }
    }

    /**
     * Incremental form of rebuildCaches for one product, applying the same membership rules: it
     * adds to or removes from each list and also removes the product from the lists of every other
     * group, so a group change moves it. New entries are appended unsorted, and the caller's
     * markAllDirty triggers the re-sort; only unitNames is sorted here, and it only grows until
     * the next rebuild.
     */
    public static void updateCaches(Product product) {
        synchronized (listLock) {
            if (product.status != ItemStatus.DELETED) {
                ArrayList arrayList = allProducts;
                if (!arrayList.contains(product)) {
                    arrayList.add(product);
                }
            } else {
                allProducts.remove(product);
            }
            ProductGroup byId = ProductGroup.getById(product.groupId);
            // Visibility needs both product and group to be neither INVISIBLE nor DELETED, the
            // product's cashbox list to admit this cashbox and the group to be shown in this
            // cashbox.
            if (product.status != ItemStatus.INVISIBLE && product.status != ItemStatus.DELETED && byId.getStatus() != ItemStatus.INVISIBLE && byId.getStatus() != ItemStatus.DELETED && product.isVisibleInCashbox() && byId.isInCashbox()) {
                ArrayList arrayList2 = visibleProducts;
                if (!arrayList2.contains(product)) {
                    arrayList2.add(product);
                }
            } else {
                visibleProducts.remove(product);
            }
            boolean isVisible = visibleProducts.contains(product);
            // Fetches the list for the product's current group, creating it on first use, then
            // adds or removes the product according to its visibility.
            List list2 = (List) visibleByGroup.computeIfAbsent(ProductGroup.getById(product.groupId), new MappingFunction(2));
            if (isVisible) {
                if (!list2.contains(product)) {
                    list2.add(product);
                }
            } else {
                list2.remove(product);
            }
            // Compares each key's groupId with the product's, so the product disappears from every
            // list except that of its current group.
            Iterator it = visibleByGroup.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                if (((ProductGroup) entry.getKey()).groupId != product.groupId) {
                    ((List) entry.getValue()).remove(product);
                }
            }
            ArrayList arrayList3 = visibleProducts;
            int rating = product.rating;
            // The rated lists take only visible products: 1 to 5 goes to the low list and above 5
            // to the high list.
            if (arrayList3.contains(product) && rating > 0 && rating <= 5) {
                ArrayList arrayList4 = ratedLowProducts;
                if (!arrayList4.contains(product)) {
                    arrayList4.add(product);
                }
            } else {
                ratedLowProducts.remove(product);
            }
            if (arrayList3.contains(product) && product.rating > 5) {
                ArrayList arrayList6 = ratedHighProducts;
                if (!arrayList6.contains(product)) {
                    arrayList6.add(product);
                }
            } else {
                ratedHighProducts.remove(product);
            }
            ArrayList arrayList5 = unitNames;
            if (!arrayList5.contains(product.getQuantityUnitOrDefault())) {
                arrayList5.add(product.getQuantityUnitOrDefault());
            }
            Collections.sort(arrayList5);
            boolean inAll = allProducts.contains(product);
            List list = (List) allByGroup.computeIfAbsent(ProductGroup.getById(product.groupId), new MappingFunction(3));
            if (inAll) {
                if (!list.contains(product)) {
                    list.add(product);
                }
            } else {
                list.remove(product);
            }
            Iterator it2 = allByGroup.entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry entry2 = (Map.Entry) it2.next();
                if (((ProductGroup) entry2.getKey()).groupId != product.groupId) {
                    ((List) entry2.getValue()).remove(product);
                }
            }
        }
    }

    /**
     * Runs BiActionConsumer(7) on every id and product pair while holding cacheLock.
     */
    public static void applyToCache() {
        synchronized (cacheLock) {
            cacheById.forEach(new BiActionConsumer(7));
        }
    }

    /**
     * Copies the cached products under cacheLock and releases it, then builds every list under
     * listLock. Group lists are filled from the already sorted all and visible lists, so they
     * start out sorted; the dirty flags are left as they were.
     */
    public static void rebuildCaches() {
        ArrayList arrayList;
        synchronized (cacheLock) {
            arrayList = new ArrayList(cacheById.values());
        }
        synchronized (listLock) {
            allProducts.clear();
            Iterator it = arrayList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Product product = (Product) it.next();
                if (product.status != ItemStatus.DELETED) {
                    allProducts.add(product);
                }
            }
            ArrayList arrayList2 = allProducts;
            arrayList2.sort(primaryComparator);
            visibleProducts.clear();
            Iterator it2 = arrayList2.iterator();
            while (it2.hasNext()) {
                Product product2 = (Product) it2.next();
                ProductGroup byId = ProductGroup.getById(product2.groupId);
                // The explicit DELETED check on the product is not needed here, because the loop
                // reads allProducts, which holds no deleted products.
                if (product2.status != ItemStatus.INVISIBLE && byId.getStatus() != ItemStatus.INVISIBLE && byId.getStatus() != ItemStatus.DELETED && product2.isVisibleInCashbox() && byId.isInCashbox()) {
                    visibleProducts.add(product2);
                }
            }
            ArrayList arrayList3 = visibleProducts;
            arrayList3.sort(primaryComparator);
            visibleByGroup.clear();
            Iterator it3 = arrayList3.iterator();
            while (it3.hasNext()) {
                Product product6 = (Product) it3.next();
                ((List) visibleByGroup.computeIfAbsent(ProductGroup.getById(product6.groupId), new MappingFunction(4))).add(product6);
            }
            ratedLowProducts.clear();
            Iterator it4 = visibleProducts.iterator();
            while (it4.hasNext()) {
                Product product3 = (Product) it4.next();
                int i = product3.rating;
                if (i > 0 && i <= 5) {
                    ratedLowProducts.add(product3);
                }
            }
            ratedLowProducts.sort(secondaryComparator);
            ratedHighProducts.clear();
            Iterator it5 = visibleProducts.iterator();
            while (it5.hasNext()) {
                Product product4 = (Product) it5.next();
                if (product4.rating > 5) {
                    ratedHighProducts.add(product4);
                }
            }
            ratedHighProducts.sort(secondaryComparator);
            unitNames.clear();
            Iterator it6 = allProducts.iterator();
            while (it6.hasNext()) {
                Product product5 = (Product) it6.next();
                ArrayList arrayList4 = unitNames;
                if (!arrayList4.contains(product5.getQuantityUnitOrDefault())) {
                    arrayList4.add(product5.getQuantityUnitOrDefault());
                }
            }
            Collections.sort(unitNames);
            allByGroup.clear();
            Iterator it7 = allProducts.iterator();
            while (it7.hasNext()) {
                Product product7 = (Product) it7.next();
                ((List) allByGroup.computeIfAbsent(ProductGroup.getById(product7.groupId), new MappingFunction(5))).add(product7);
            }
        }
    }

    /**
     * Calls runAllPending before clearing, then empties cacheById and the derived lists; the next
     * read calls ensureLoaded, which reloads from the database.
     */
    public static void resetCache() {
        runAllPending();
        synchronized (cacheLock) {
            cacheById.clear();
            clearCaches();
            cacheLoaded = false;
        }
    }

    /**
     * Builds new LineItem objects for the first product from the second product's list for the
     * level, with levels other than 3 and 4 using salesPrices2. It assigns nothing itself, and on
     * any exception it logs a warning and returns an empty list.
     */
    public static ArrayList copySalesPrices(Product product, Product product2, int priceLevel) {
        try {
            ArrayList arrayList = new ArrayList();
            List list = product2.salesPrices2;
            if (priceLevel != 2) {
                if (priceLevel != 3) {
                    list = priceLevel != 4 ? product2.salesPrices2 : product2.salesPrices4;
                } else {
                    list = product2.salesPrices3;
                }
            }
            Iterator it = list.iterator();
            while (it.hasNext()) {
                LineItem lineItem2 = (LineItem) it.next();
                LineItem create = LineItem.create(lineItem2.quantity, lineItem2.price, product);
                arrayList.add(create);
            }
            return arrayList;
        } catch (Exception e) {
            AppLogger.warnException("Product.copySalesPrice", e);
            return new ArrayList();
        }
    }

    // ##########################################################################################################
    //  under the names the callers use
    // ##########################################################################################################

    public static final Product defaultProduct = defaultObj;

    /**
     * Same as setSalesPrices, so the text replaces the level's whole list.
     */
    public final void setFieldValue(int priceLevel, String str) {
        setSalesPrices(priceLevel, str);
    }

    public static Product findById(long id) {
        return getById(id);
    }

    public static Product get(long id) {
        return getById(id);
    }

    public static ArrayList getList(ProductType productType) {
        return getAllOfType(productType);
    }

    /**
     * Returns the change stamp kept by the inherited state.
     */
    public final time.DateTime getChangedDateTime() {
        return getStamp();
    }

    /**
     * Returns the same Discount as getGroup, including the fallback to the group's discount.
     */
    public final Discount getDiscount() {
        return getGroup();
    }

    public final long getGroupId() {
        return this.groupId;
    }

    public final String getNumber() {
        return getProductNumber();
    }

    /**
     * Returns the whole product number unsplit; matchesSearchTerm is where it is split into lines.
     */
    public final String getNumberLines() {
        return getProductNumber();
    }

    public final int getPositionMode() {
        return getBookingMethod();
    }

    public final int getQuantityDecimals(double quantity) {
        return getDecimalPlaces(quantity);
    }

    /**
     * Raw unit, possibly empty; getQuantityUnitOrDefault substitutes the default label.
     */
    public final String getQuantityUnit() {
        return this.quantityUnit;
    }

    public final ArrayList getVariants() {
        return getVariantList();
    }

    /**
     * Raw flag; unlike isAlterQuantityAllowed it ignores the scale weight rule.
     */
    public final boolean isAlterQuantity() {
        return this.alterQuantity;
    }

    /**
     * false maps to INACTIVE, which stays in the visible lists, unlike INVISIBLE or DELETED.
     */
    public final void setActive(boolean active) {
        setStatus(active ? ItemStatus.ACTIVE : ItemStatus.INACTIVE);
    }

    public final void setDiscount(long id) {
        setDiscountId(id);
    }

    public final void setGroup(long id) {
        setGroupId(id);
    }

    /**
     * Only calls toggleState; the database write happens later in execute.
     */
    public final void save() {
        toggleState();
    }
}
