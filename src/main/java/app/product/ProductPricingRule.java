/*
 * Keeps pricing rules that tie a price level to sets of customer groups, customers, product
 * groups, products, user groups and users, plus keywords, a date range, a time-of-day range and
 * weekdays, one row each in the ProductPricingRules table. Rules are read once into the shared
 * CACHE by loadCache, which LOCK guards, and findById and the rule lists filter that list. Most
 * setters compare the new value with the current one, write an audit entry through ProtocolEntry
 * and then call toggleState from PendingTask; execute turns the whole object back into a row
 * update. The parse methods resolve the stored id strings when a cursor is read, and joinIds
 * rebuilds them when the row is written.
 */
package app.product;

import android.content.ContentValues;
import android.database.Cursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;
import app.cashbox.data.ProtocolEntry;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.db.CashboxDbHelper;
import app.db.CommonUtils;
import app.files2.Utility;
import app.group.User;
import app.group.UserGroup;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.SelectableItem;
import app.settings3.SettingKey;
import app.settings3.Snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

// List fields are stored in the db as comma separated IDs
public final class ProductPricingRule extends PendingTask {

    /**
     * cursorToInstance reads by position in this array, so moving or inserting a column also needs
     * its reads updated; loadCache passes the array as the projection.
     */
    public static final String[] COLUMNS = {
            "ProductPricingRuleID",       // 0
            "CustomerGroupIDs",          // 1
            "CustomerIDs",               // 2
            "ProductGroupIDs",           // 3
            "ProductIDs",                // 4
            "UserGroupIDs",              // 5
            "UserIDs",                   // 6
            "Keywords",                  // 7
            "StartDate",                   // 8
            "EndDate",                  // 9
            "StartTime",                    // 10
            "EndTime",                        // 11
            "DaysOfWeek",                         // 12
            "SortIndex",                       // 13
            "PriceLevel",                        // 14
            "Status",                         // 15
            "ChangedDateTimeUTC",             // 16
            "IsChangedLocally"            // 17
    };

    /**
     * Guards both CACHE and cacheLoaded; each read or change of them in this class takes this
     * monitor.
     */
    public static final Object LOCK = new Object();

    /**
     * Holds the rules in SortIndex order as loaded, with rules from insertRule appended at the
     * end; cancel removes entries and deleteAll empties it.
     */
    public static final ArrayList<ProductPricingRule> CACHE = new ArrayList<>();
    /**
     * Once true, loadCache returns at once; deleteAll sets it back to false so the next lookup
     * reloads from the table.
     */
    public static boolean cacheLoaded = false;

    public final long id;
    public int sortIndex;
    public List<ProductGroup> productGroups = new ArrayList<>();
    public List<Product> products = new ArrayList<>();
    public List<CustomerGroup> customerGroups = new ArrayList<>();

    public List<Customer> customers = new ArrayList<>();

    public List<UserGroup> userGroups = new ArrayList<>();

    public List<User> users = new ArrayList<>();

    public String keywords="";

    public int priceLevel;

    /**
     * startDate and endDate are either both set with hasDateRange true, or both null with it
     * false; setDateRange and cursorToInstance keep the three in step, and execute formats the
     * dates only when the flag is set.
     */
    public time.DateTime startDate=null;
    public time.DateTime endDate=null;
    public boolean hasDateRange=false;

    /**
     * Same rule as the date range: startTime, endTime and hasTimeRange change together.
     */
    public time.DateTime startTime=null;

    public time.DateTime endTime=null;
    public boolean hasTimeRange=false;

    /**
     * Weekday numbers that daysToNames uses as indexes into Utility.getDayOfWeekNames(), so each
     * value must be a valid index there.
     */
    public ArrayList<Integer> days=new ArrayList<>();


    public ItemStatus status;


    /**
     * A new rule starts ACTIVE at price level 1 with empty lists; the id -1 form is what findById
     * returns when nothing matches.
     */
    public ProductPricingRule(long id) {
        this.id = id;
        status = ItemStatus.ACTIVE;


        priceLevel = 1;
    }

    /**
     * A null or empty string gives an empty list, because the single empty piece from split is
     * skipped; a piece that fails Long.parseLong or whose lookup throws is logged and dropped,
     * e.g. "3,,x,8" looks up 3 and 8 only.
     */
    public static ArrayList<ProductGroup> parseProductGroupList(String str){
        if (str==null){str="";}
        String[] items = str.split(",");
        ArrayList<ProductGroup> result = new ArrayList<>();
        for (String item : items) {
            try {
                if (!item.isEmpty()) {
                    ProductGroup pg = ProductGroup.getById(Long.parseLong(item));
                    result.add(pg);
                }
            }
            catch (Exception ex){
                AppLogger.errorTagged("Speedy", "setProductGroupListByString: Failed to parse ProductGroupID, skipping: " + item);
            }
        }
        return result;
    }
    /**
     * Works like parseProductGroupList, resolving each id through Product.getById.
     */
    public static ArrayList<Product> parseProductList(String str){
        if (str==null){str="";}
        String[] items = str.split(",");
        ArrayList<Product> result = new ArrayList<>();
        for (String item : items) {
            try {
                if (!item.isEmpty()) {
                    Product  c = Product.getById(Long.parseLong(item));

                    result.add(c);

                }
            }
            catch (Exception ex){
                AppLogger.errorTagged("Speedy", "setProductListByString: Failed to parse ProductID, skipping: " + item);
            }
        }
        return result;
    }
    /**
     * Works like parseProductGroupList, resolving each id through UserGroup.getById.
     */
    public static ArrayList<UserGroup> parseUserGroupList(String str){
        if (str==null){str="";}
        String[] items = str.split(",");
        ArrayList<UserGroup> result = new ArrayList<>();
        for (String item : items) {
            try {
                if (!item.isEmpty()) {
                    UserGroup ug = UserGroup.getById(Long.parseLong(item));
                    result.add(ug);
                }
            }
            catch (Exception ex){
                AppLogger.errorTagged("Speedy", "setUserGroupListByString: Failed to parse UserGroupID, skipping: " + item);
            }
        }
        return result;
    }
    /**
     * Same parsing, but users are resolved with User.findById.
     */
    public static ArrayList<User> parseUserList(String str){
        if (str==null){str="";}
        String[] items = str.split(",");
        ArrayList<User> result = new ArrayList<>();
        for (String item : items) {
            try {
                if (!item.isEmpty()) {
                    User c = User.findById(Long.parseLong(item));
                    result.add(c);
                }
            }
            catch (Exception ex){
                AppLogger.errorTagged("Speedy", "setUserListByString: Failed to parse UserID, skipping: " + item);
            }
        }
        return result;
    }

    /**
     * Never returns null: when no cached rule has the id, a new unsaved rule with id -1 comes
     * back, and the setters skip their audit entries for that id.
     */
    public static ProductPricingRule findById(long id) {
        loadCache();
        synchronized (LOCK) {
            for (ProductPricingRule item : CACHE) {
                if (item.id == id) {
                    return item;
                }
            }
        }
        return new ProductPricingRule(-1L);
    }

    /**
     * Returns a new list built under the lock, so callers can iterate it while other threads
     * change CACHE.
     */
    public static List<ProductPricingRule> getActiveRules() {
        loadCache();
        synchronized (LOCK) {
            return CACHE.stream()
                    .filter(r -> r.status == ItemStatus.ACTIVE)
                    .collect(Collectors.toList());
        }
    }
    /** All rules that are not deleted, active and inactive (the edit list, reset and export). */
    public static List<ProductPricingRule> getInactiveRules() {
        loadCache();
        synchronized (LOCK) {
            return CACHE.stream()
                    .filter(r -> r.status != ItemStatus.DELETED)
                    .collect(Collectors.toList());
        }
    }

    /**
     * The query runs outside the lock, so two threads may both load; only the first to re-enter
     * the lock installs its list and the other result is dropped, so CACHE is never filled twice.
     */
    public static void loadCache() {
        synchronized (LOCK) {
            if (cacheLoaded) {
                return;
            }
        }
        ArrayList<ProductPricingRule> loaded = new ArrayList<>();
        SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        // Sorting by SortIndex here is what gives CACHE its order.
        try (Cursor cr = db.query("ProductPricingRules", COLUMNS, null, null, null, null, "SortIndex ASC", null)) {
            while (cr.moveToNext()) {
                loaded.add(cursorToInstance(cr, null));
            }
        }
        synchronized (LOCK) {
            if (!cacheLoaded) {
                cacheLoaded = true;
                CACHE.clear();
                CACHE.addAll(loaded);
            }
        }
    }


    /**
     * The lists count as unchanged when they have the same size and each new id appears among the
     * old ones, order ignored; then nothing is logged or marked. Otherwise the old and new names
     * go to the audit log unless the id is -1, the field takes the caller's list object and
     * toggleState is called.
     */
    public final void setProductGroups(List<ProductGroup> newProductGroups) {
        boolean sameList=true;
        if (newProductGroups.size()!= productGroups.size()){
            sameList=false;
        }else {
            for (ProductGroup newGroup : newProductGroups) {
                boolean contains=false;
                for (ProductGroup oldGroup : productGroups) {
                    if (oldGroup.getId()==newGroup.getId()){
                        contains=true;
                        break;
                    }
                }
                if (!contains){
                    sameList=false;
                    break;
                }
            }
        }
        if (sameList){
            return;
        }
        String logReason = joinNames(productGroups);
        String logValue = joinNames(newProductGroups);
        if (this.id!= -1L) {
            ProtocolEntry.logWithResource( R.string.lbl_productGroups, this.id, "", logReason, logValue, EntityType.PRODUCTPRICINGRULE);
        }
        productGroups = newProductGroups;
        toggleState();
    }
    /**
     * Same compare, log and replace steps as setProductGroups, applied to products.
     */
    public final void setProducts(List<Product> newProducts) {
        boolean sameList=true;
        if (newProducts.size()!= products.size()){
            sameList=false;
        }else {
            for (Product newItem: newProducts) {
                boolean contains=false;
                for (Product oldItem : products) {
                    if (oldItem.getId()==newItem.getId()){
                        contains=true;
                        break;
                    }
                }
                if (!contains){
                    sameList=false;
                    break;
                }
            }
        }
        if (sameList){
            return;
        }
        String logReason = joinNames(products);
        String logValue = joinNames(newProducts);
        if (this.id!= -1L) {
            ProtocolEntry.logWithResource( R.string.lbl_products, this.id, "", logReason, logValue, EntityType.PRODUCTPRICINGRULE);
        }
        products = newProducts;
        toggleState();
    }
    /**
     * Same compare, log and replace steps as setProductGroups, applied to customer groups.
     */
    public final void setCustomerGroups(List<CustomerGroup> newCustomerGroups) {
        boolean sameList=true;
        if (newCustomerGroups.size()!= customerGroups.size()){
            sameList=false;
        }else {
            for (CustomerGroup newItem: newCustomerGroups) {
                boolean contains=false;
                for (CustomerGroup oldItem : customerGroups) {
                    if (oldItem.getId()==newItem.getId()){
                        contains=true;
                        break;
                    }
                }
                if (!contains){
                    sameList=false;
                    break;
                }
            }
        }
        if (sameList){
            return;
        }
        String logReason = joinNames(customerGroups);
        String logValue = joinNames(newCustomerGroups);
        if (this.id!= -1L) {
            ProtocolEntry.logWithResource( R.string.lbl_customerGroups, this.id, "", logReason, logValue, EntityType.PRODUCTPRICINGRULE);
        }
        customerGroups = newCustomerGroups;
        toggleState();
    }

    /**
     * Same compare, log and replace steps as setProductGroups, applied to customers.
     */
    public final void setCustomers(List<Customer> newCustomers) {
        boolean sameList=true;
        if (newCustomers.size()!= customers.size()){
            sameList=false;
        }else {
            for (Customer newItem: newCustomers) {
                boolean contains=false;
                for (Customer oldItem : customers) {
                    if (oldItem.getId()==newItem.getId()){
                        contains=true;
                        break;
                    }
                }
                if (!contains){
                    sameList=false;
                    break;
                }
            }
        }
        if (sameList){
            return;
        }
        String logReason = joinNames(customers);
        String logValue = joinNames(newCustomers);
        if (this.id!= -1L) {
            ProtocolEntry.logWithResource( R.string.lbl_customers, this.id, "", logReason, logValue, EntityType.PRODUCTPRICINGRULE);
        }
        customers = newCustomers;
        toggleState();
    }

    /**
     * Same compare, log and replace steps as setProductGroups, applied to user groups.
     */
    public final void setUserGroups(List<UserGroup> newUserGroups) {
        boolean sameList=true;
        if (newUserGroups.size()!= userGroups.size()){
            sameList=false;
        }else {
            for (UserGroup newItem: newUserGroups) {
                boolean contains=false;
                for (UserGroup oldItem : userGroups) {
                    if (oldItem.getId()==newItem.getId()){
                        contains=true;
                        break;
                    }
                }
                if (!contains){
                    sameList=false;
                    break;
                }
            }
        }
        if (sameList){
            return;
        }
        String logReason = joinNames(userGroups);
        String logValue = joinNames(newUserGroups);
        if (this.id!= -1L) {
            ProtocolEntry.logWithResource( R.string.lbl_userGroups, this.id, "", logReason, logValue, EntityType.PRODUCTPRICINGRULE);
        }
        userGroups = newUserGroups;
        toggleState();
    }

    /**
     * Same compare, log and replace steps as setProductGroups, applied to users.
     */
    public final void setUsers(List<User> newUsers) {
        boolean sameList=true;
        if (newUsers.size()!= users.size()){
            sameList=false;
        }else {
            for (User newItem: newUsers) {
                boolean contains=false;
                for (User oldItem : users) {
                    if (oldItem.getId()==newItem.getId()){
                        contains=true;
                        break;
                    }
                }
                if (!contains){
                    sameList=false;
                    break;
                }
            }
        }
        if (sameList){
            return;
        }
        String logReason = joinNames(users);
        String logValue = joinNames(newUsers);
        if (this.id!= -1L) {
            ProtocolEntry.logWithResource( R.string.lbl_users, this.id, "", logReason, logValue, EntityType.PRODUCTPRICINGRULE);
        }
        users = newUsers;
        toggleState();
    }

    /**
     * Unlike the list setters, this writes an audit entry and calls toggleState on every call,
     * even when the range is the same or the id is -1. The parameters are the new bounds: both
     * non-null set the range, and either one null clears all three fields.
     */
    public final void setDateRange(time.DateTime oldStart, time.DateTime oldEnd) {

        // The current range is formatted before the fields are overwritten, with "<Empty>"
        // standing for no range.
        String logReason = "<Empty>";
        if (startDate != null && endDate!= null) {
            StringBuilder sb = new StringBuilder();
            k9.b_2.x(startDate, Utility.isoDate, sb, " - ");
            logReason = aavax.xml.stream.a_2.k(endDate, Utility.isoDate, sb);
        }
        String logValue = "<Empty>";

        if (oldStart != null && oldEnd!= null) {
            hasDateRange=true;
            startDate = oldStart;
            endDate = oldEnd;
            StringBuilder sb = new StringBuilder();
            k9.b_2.x(oldStart, Utility.isoDate, sb, " - ");
            logValue = aavax.xml.stream.a_2.k(oldEnd, Utility.isoDate, sb);
        } else {
            hasDateRange=false;
            startDate = null;
            endDate = null;
        }

        ProtocolEntry.logWithResource( R.string.lbl_dateInterval, id, "", logReason, logValue, EntityType.PRODUCTPRICINGRULE);
        toggleState();

    }
    /**
     * Mirrors setDateRange for the time of day, formatting with Utility.timeSeconds instead of
     * Utility.isoDate.
     */
    public final void setTimeRange(time.DateTime oldStart, time.DateTime oldEnd) {

        String logReason = "<Empty>";
        if (startTime != null && endTime!= null) {
            StringBuilder sb = new StringBuilder();
            k9.b_2.x(startTime, Utility.timeSeconds, sb, " - ");
            logReason = aavax.xml.stream.a_2.k(endTime, Utility.timeSeconds, sb);
        }
        String logValue = "<Empty>";

        if (oldStart != null && oldEnd!= null) {
            hasTimeRange=true;
            startTime = oldStart;
            endTime = oldEnd;
            StringBuilder sb = new StringBuilder();
            k9.b_2.x(oldStart, Utility.timeSeconds, sb, " - ");
            logValue = aavax.xml.stream.a_2.k(oldEnd, Utility.timeSeconds, sb);
        } else {
            hasTimeRange=false;
            startTime = null;
            endTime = null;
        }

        ProtocolEntry.logWithResource( R.string.lbl_timeInterval, id, "", logReason, logValue, EntityType.PRODUCTPRICINGRULE);
        toggleState();

    }
    /**
     * The labeled block has three outcomes: a size difference falls through the empty branch to
     * the update; equal sizes with some old day missing from the new list break out to the update;
     * otherwise the method returns. Example: old [1,3] and new [3,1] return without logging, while
     * new [1,4] is logged and stored.
     */
    public final void setDays(ArrayList<Integer> newDays) {
        checkList:
        if (newDays.size() != days.size()) {

        } else {
            for (int day : days) {
                boolean contains = false;
                for (Integer cday : newDays) {
                    if (cday == day) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    break checkList;
                }
            }
            return;
        }
        // The old names are taken before days is replaced, since daysToNames reads the field.
        String logReason = this.daysToNames();
        days = newDays;
        if (id != -1L) {
            ProtocolEntry.logWithResource(R.string.lbl_days, id, "", logReason, this.daysToNames(), EntityType.PRODUCTPRICINGRULE);
        }
        toggleState();
    }



    /**
     * Null counts as empty text, so passing null to a rule without keywords changes nothing.
     */
    public final void setKeywords(String newKeywords) {
        String logReason = keywords;
        if (newKeywords == null) {
            newKeywords = "";
        }
        if (newKeywords.equals(keywords)) {
            return;
        }

        if (id != -1L) {
            ProtocolEntry.logWithResource( R.string.lbl_keywords, id, "", logReason, newKeywords, EntityType.PRODUCTPRICINGRULE);
        }
        keywords = newKeywords;
        toggleState();
    }

    /**
     * Both the old and the new level are turned into names through PriceLevel.getByLevel for the
     * audit entry.
     */
    public final void setPriceLevel(int newLevel) {
        if (priceLevel == newLevel) {
            return;
        }
        String logReason = PriceLevel.getByLevel(priceLevel).getName();
        if (id != -1L) {
            ProtocolEntry.logWithResource( R.string.lbl_priceLevel, id, "", logReason, PriceLevel.getByLevel(newLevel).getName(), EntityType.PRODUCTPRICINGRULE);
        }
        priceLevel = newLevel;
        toggleState();
    }

    /**
     * Sort indexes are compared and logged as plain integers.
     */
    public final void setSortIndex(int newSortIndex) {
        if (sortIndex == newSortIndex) {
            return;
        }
        String logReason = Integer.toString(sortIndex);
        if (id != -1L) {
            ProtocolEntry.logWithResource( R.string.lbl_fieldNameSortIndex, id, "", logReason, Integer.toString(newSortIndex), EntityType.PRODUCTPRICINGRULE);
        }
        sortIndex = newSortIndex;
        toggleState();
    }
    /**
     * Removes every row with one SQL delete and resets the cache, so the next lookup reloads the
     * now empty table.
     */
    public static void deleteAll() {
        SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        db.execSQL("DELETE FROM ProductPricingRules");
        synchronized (LOCK) {
            cacheLoaded = false;
            CACHE.clear();
        }
        ProtocolEntry.log(-1L, "",  DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted), EntityType.PRODUCTPRICINGRULE);
    }
    /**
     * Picks the next id inside the configured number range and a sort index past the highest one
     * found there, then inserts through insertRule.
     */
    public static ProductPricingRule create() {
        // Pending tasks are run before the maxima are queried.
        PendingTask.runAllPending();

        long start = SettingKey.NUMBER_RANGE_MIN_ID.getLong();

        long end = SettingKey.NUMBER_RANGE_MAX_ID.getLong();


        String[] maximumFields = {"MAX(ProductPricingRuleID)", "MAX(SortIndex)"};

        StringBuilder sb = new StringBuilder();

        // The WHERE clause bounds both maxima to the configured range, e.g. start 1000 and end
        // 1999 give "ProductPricingRuleID>=1000 AND ProductPricingRuleID<=1999".
        sb.append("ProductPricingRuleID").append(">=").append(start).append(" AND ").append("ProductPricingRuleID").append("<=").append(end);

        // Sort indexes step by 10: with no rows in range the new rule gets 10, and a highest
        // SortIndex of 30 gives 40.
        int is = 10;
        SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        try (Cursor cr = db.query("ProductPricingRules", maximumFields, sb.toString(), null, null, null, null, "1")) {
            if (cr.moveToFirst()) {
                // next id follows the highest one found within the number range
                long maxId = cr.isNull(0) ? start : cr.getLong(0);
                if (maxId != 0L) {
                    start = maxId + 1;
                }
                if (!cr.isNull(1)) {
                    is = 10 + cr.getInt(1);
                }
            }
        }
        return insertRule(is, start);
    }
    /**
     * Only the id and SortIndex columns are inserted; the other columns keep their table defaults
     * until execute writes the full row. The new object is marked through toggleState, appended to
     * CACHE and logged as a new entry.
     */
    public static ProductPricingRule insertRule(int sortIndex, long id) {
        ContentValues values = new ContentValues(2);
        values.put("ProductPricingRuleID", id);
        values.put("SortIndex", sortIndex);

        SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        db.insert("ProductPricingRules", null, values);

        ProductPricingRule instance = new ProductPricingRule(id);
        instance.sortIndex = sortIndex;
        instance.toggleState();
        synchronized (LOCK) {
            CACHE.add(instance);
        }
        ProtocolEntry.log(id, "", "", EntityType.PRODUCTPRICINGRULE);
        return instance;
    }
    /**
     * Reads one row in COLUMNS order. The given instance is reused only when its id equals the
     * row's; otherwise, including when null is passed, a new rule is made. Null columns fall back
     * to empty lists and text, sort index 0, price level 1 and status code 0.
     */
    public static ProductPricingRule cursorToInstance(Cursor cr, ProductPricingRule instance) {
        long id;
        if (cr.isNull(0)) {
            id = -1L;
        } else {
            id = cr.getLong(0);
        }

        if (instance == null || instance.id != id) {
            instance = new ProductPricingRule(id);
        }
        String items = cr.isNull(1) ? "" : cr.getString(1);
        instance.customerGroups = ProductPricingRule.parseCustomerGroupList(items);
        items = cr.isNull(2) ? "" : cr.getString(2);
        instance.customers = ProductPricingRule.parseCustomerList(items);
        items = cr.isNull(3) ? "" : cr.getString(3);
        instance.productGroups = ProductPricingRule.parseProductGroupList(items);
        items = cr.isNull(4) ? "" : cr.getString(4);
        instance.products = ProductPricingRule.parseProductList(items);
        items = cr.isNull(5) ? "" : cr.getString(5);
        instance.userGroups = ProductPricingRule.parseUserGroupList(items);
        items = cr.isNull(6) ? "" : cr.getString(6);
        instance.users = ProductPricingRule.parseUserList(items);
        instance.keywords = cr.isNull(7) ? "" : cr.getString(7);
        String startDate = cr.isNull(8) ? "" : cr.getString(8);
        String endDate = cr.isNull(9) ? "" : cr.getString(9);

        // A range counts only when both ends are non-empty; one missing end clears the whole
        // range.
        if (!startDate.isEmpty() && !endDate.isEmpty()) {
            instance.hasDateRange=true;
            instance.startDate = Utility.parseDateTime(startDate, Utility.isoDate, true);
            instance.endDate = Utility.parseDateTime(endDate, Utility.isoDate, true);
        } else {
            instance.hasDateRange=false;
            instance.startDate = null;
            instance.endDate = null;
        }
        String startTime = cr.isNull(10) ? "" : cr.getString(10);
        String endTime = cr.isNull(11) ? "" : cr.getString(11);

        if (!startTime.isEmpty() && !endTime.isEmpty()) {
            instance.hasTimeRange=true;
            instance.startTime = Utility.parseDateTime(startTime, Utility.timeSeconds, true);
            instance.endTime = Utility.parseDateTime(endTime, Utility.timeSeconds, true);
        } else {
            instance.hasTimeRange=false;
            instance.startTime = null;
            instance.endTime = null;
        }

        String daysStr = cr.isNull(12) ? "" : cr.getString(12);
        instance.days = parseDays(daysStr);

        instance.sortIndex = cr.isNull(13) ? 0 : cr.getInt(13);
        instance.priceLevel = cr.isNull(14) ? 1 : cr.getInt(14);
        instance.status = ItemStatus.fromCode(cr.isNull(15) ? 0 : cr.getInt(15));



        // The revision and timestamp come from IsChangedLocally and ChangedDateTimeUTC, the same
        // pair execute writes back from state.revision and state.stamp.
        Snapshot state = new Snapshot(cr.isNull(17) ? 0 : cr.getInt(17), Utility.parseDateTimeDbUtc(cr.isNull(16) ? null : cr.getString(16), false));
        instance.state.set(state);
        return instance;
    }

    /**
     * Same parsing as the other list parsers, resolving each id through CustomerGroup.getById.
     */
    public static ArrayList<CustomerGroup> parseCustomerGroupList(String str) {
        if (str==null){str="";}
        String[] items = str.split(",");
        ArrayList<CustomerGroup> result = new ArrayList<>();
        for (String item : items) {
            try {
                if (!item.isEmpty()) {
                    CustomerGroup cg = CustomerGroup.getById(Long.parseLong(item));
                    result.add(cg);
                }
             }
            catch (Exception ex){
                AppLogger.errorTagged("Speedy", "setCustomerGroupListByString: Failed to parse CustomerGroupID, skipping: " + item);
            }
        }
        return result;
    }
    /**
     * Same parsing as the other list parsers, resolving each id through Customer.getById.
     */
    public static ArrayList<Customer> parseCustomerList(String str){
        if (str==null){str="";}
        String[] items = str.split(",");
        ArrayList<Customer> result = new ArrayList<>();
        for (String item : items) {
            try {
                if (!item.isEmpty()) {
                    Customer c = Customer.getById(Long.parseLong(item));
                    result.add(c);
                }
             }
            catch (Exception ex){
                AppLogger.errorTagged("Speedy", "setCustomerListByString: Failed to parse CustomerID, skipping: " + item);
            }
        }
        return result;
    }

    /**
     * Unlike the id list parsers there is no empty-piece check, so "1,,5" logs a failure for the
     * empty piece and returns [1, 5]; null or empty input gives an empty list.
     */
    public static ArrayList<Integer> parseDays(String daysStr) {
        ArrayList<Integer> result = new ArrayList<>();
        if (daysStr!=null && daysStr.length()>0){
            String[] items = daysStr.split(",");
            for (String item : items) {
                try {
                    int id  = Integer.parseInt(item);
                    result.add(id);
                } catch (Exception e) {
                    AppLogger.wtfTagged("Speedy", CommonUtils.concatFive("cursorToInstance: failed to parse day: '", item, "'. skipping. Full days content: '", daysStr,  "'"));
                }
            }
        }
        return result;
    }

    /**
     * Builds the DaysOfWeek column text, e.g. days [1, 5] give "1,5", which parseDays reads back.
     */
    public final String daysToString() {
        StringBuilder sb = new StringBuilder();
        for (int day:days){
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(day);
        }
        return sb.toString();
    }
    /**
     * Same order as daysToString, but each number is replaced by its entry in
     * Utility.getDayOfWeekNames() and the names are joined with ", " for audit entries.
     */
    public final String daysToNames() {
        StringBuilder sb = new StringBuilder();
        String[]items= Utility.getDayOfWeekNames();
        for (int day:days){
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(items[day]);
        }
        return sb.toString();
    }


    /**
     * Each element is cast to PendingTask, so a list of any other type fails with
     * ClassCastException; ids are joined without spaces, e.g. ids 4 and 7 give "4,7", the form the
     * parse methods read.
     */
    public static String joinIds(List<?> items) {
        StringBuilder ids = new StringBuilder();
        for (Object item : items) {
            SelectableItem entry = (PendingTask) item;
            long id = entry.getId();
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(id);
        }
        return ids.toString();
    }
    /**
     * Uses the same cast as joinIds and joins the getLabel values with ", " to form the old and
     * new values of audit entries.
     */
    public static String joinNames(List<?> items) {
        StringBuilder names = new StringBuilder();
        for (Object item : items) {
            SelectableItem entry = (PendingTask) item;
            String value = entry.getLabel();
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(value);
        }
        return names.toString();
    }
    @Override
    public long getId() {
        return id;
    }

    /**
     * Logs a deletion on every call but sets DELETED and calls toggleState only once; the rule
     * then leaves CACHE, so findById and the rule lists stop returning it, while the row itself is
     * not removed here.
     */
    @Override
    public void cancel() {
        ProtocolEntry.logDeleted(id, "", EntityType.PRODUCTPRICINGRULE);
        if (status != ItemStatus.DELETED) {
            status = ItemStatus.DELETED;
            toggleState();
        }
        synchronized (LOCK) {
            CACHE.remove(this);
        }
    }

    /**
     * Writes every field except the id into the row whose ProductPricingRuleID matches. Absent
     * date or time ranges are stored as empty strings, which cursorToInstance reads back as no
     * range.
     */
    @Override
    public void execute() {
        String startDateStr="";
        String endDateStr="";
        if (hasDateRange){
            startDateStr = Utility.formatDateTimeOrNull(startDate, Utility.isoDate, false);
            endDateStr = Utility.formatDateTimeOrNull(endDate, Utility.isoDate, false);
        }
        String startTimeStr="";
        String endTimeStr="";
        if (hasTimeRange){
            startTimeStr = Utility.formatDateTimeOrNull(startTime, Utility.timeSeconds, false);
            endTimeStr = Utility.formatDateTimeOrNull(endTime, Utility.timeSeconds, false);
        }

        // The stamp and revision of the shared state go into ChangedDateTimeUTC and
        // IsChangedLocally.
        Snapshot state  = super.state.get();
        ContentValues cv = new ContentValues(18);
        cv.put("CustomerGroupIDs", this.joinIds(this.customerGroups));
        cv.put("CustomerIDs", this.joinIds(this.customers));
        cv.put("ProductGroupIDs", this.joinIds(this.productGroups));
        cv.put("ProductIDs", this.joinIds(this.products));
        cv.put("UserGroupIDs", this.joinIds(this.userGroups));
        cv.put("UserIDs", this.joinIds(this.users));
        cv.put("Keywords", this.keywords);
        cv.put("StartDate", startDateStr);
        cv.put("EndDate",  endDateStr );
        cv.put("StartTime", startTimeStr  );
        cv.put("EndTime", endTimeStr );
        cv.put("DaysOfWeek", this.daysToString());
        cv.put("SortIndex", this.sortIndex);
        cv.put("PriceLevel", this.priceLevel);
        cv.put("Status", this.status.code);
        cv.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(state.stamp));
        cv.put("IsChangedLocally", state.revision);

        SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        db.update("ProductPricingRules", cv, "ProductPricingRuleID=?", new String[]{Long.toString(this.id)});
    }

    @Override
    public EntityType getKind() {
        return EntityType.PRODUCTPRICINGRULE;
    }

    @Override
    public String getLabel() {
       return "";
    }

    /**
     * save and delete below just call markModified and cancel.
     */
    public final void markModified() {
        toggleState();
    }

    public final void save() {
        markModified();
    }

    public final void delete() {
        cancel();
    }

    /**
     * Returns the stamp kept by the PendingTask base.
     */
    public final time.DateTime getChangedDateTime() {
        return getStamp();
    }
}
