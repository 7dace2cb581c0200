/*
 * Keeps product groups in a lock-guarded static cache keyed by id. The cache is filled lazily from
 * the ProductGroups table, and unknown ids fall back to a shared default group with id -1. Most
 * setters compare the new value, log the change to the protocol and call toggleState(), which runs
 * the base state change, refreshes the cached data of the group's products and marks all products
 * dirty; execute() writes every editable column back to the row. New groups get the next id in the
 * configured number range and a sort index rounded up to the next hundred. Parent ids link groups
 * into a tree, and each group's path string is built from the sort indices along it.
 */
package app.product;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.pepperm.cashbox.demo.R;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.sqlite.database.SQLException;

import app.async.ItemStatus;
import app.attachment.ValueToIntFunction;
import app.db.CashboxDbHelper;
import app.cashbox.data.Discount;
import app.cashbox.data.ProtocolEntry;
import app.customer.CustomerGroupComparator;
import app.database.DBManager;
import app.dispatch2.MultiListener;
import app.files2.Utility;
import app.group.BiActionConsumer;
import app.group.FilterPredicate;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.settings3.Snapshot;
import app.sync.IdFilter;

public class ProductGroup extends PendingTask
{
    /**
     * Column order matters, because fromCursor() reads values by position: index 8 is
     * ChangedDateTimeUTC and index 9 is IsChangedLocally.
     */
    public static final String[] columns =
            {
                    "ProductGroupID", "ProductGroupName", "ProductGroupText", "BgColor", "TextColor", "SortIndex", "Status", "DiscountID",
                    "ChangedDateTimeUTC", "IsChangedLocally", "ParentProductGroupID", "DisplayMode", "Cashboxes"
            };

    /**
     * Guards cache and loaded; the static accessors touch the cache only inside this lock.
     */
    public static final Object lock = new Object();
    public static final HashMap<Long, ProductGroup> cache = new HashMap<>();

    /**
     * Stays false until load() has read the table; reset() and deleteAll() clear it so the next
     * access reads the table again.
     */
    public static boolean loaded = false;

    /**
     * Returned for id -1 and for any id missing from the cache; create() returns it for id -1
     * without inserting a row.
     */
    public static final ProductGroup defaultGroup = new ProductGroup(-1);

    public static final CustomerGroupComparator pool = new CustomerGroupComparator(4);
    /**
     * Loads on demand, then copies the filtered cache values into a new list while holding the
     * lock.
     */
    public static List<ProductGroup> getAll()
    {
        load();
        synchronized (lock)
        {
            return (List<ProductGroup>) cache.values().stream().filter(new FilterPredicate(29)).collect(Collectors.toList());
        }
    }

    /**
     * Works like getAll(), but keeps only the groups an IdFilter built from parentId accepts.
     */
    public static List<ProductGroup> getChildren(long parentId)
    {
        load();
        synchronized (lock)
        {
            return (List<ProductGroup>) cache.values().stream().filter(new IdFilter(parentId, 2)).collect(Collectors.toList());
        }
    }

    /**
     * Reads the table at most once until loaded is cleared. reset() runs first so the cache is
     * empty before rows are added; its own synchronized block re-enters the same lock, which Java
     * monitors allow. Each row becomes a group, cached under its id.
     */
    public static void load()
    {
        synchronized (lock)
        {
            if (loaded)
                return;
            reset();

            // Open DB table.
            var cursor = CashboxDbHelper.getCheckedDatabase(false)
                    .query("ProductGroups", columns, null, null, null, null, null);

            // Read entries.
            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    var group = fromCursor(cursor, null);
                    cache.put(group.groupId, group);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            loaded = true;
        }
    }

    public static void applyToAll()
    {
        synchronized (lock)
        {
            cache.forEach(new BiActionConsumer(8));
        }
    }

    /**
     * Deletes the rows before clearing the cache, so later lookups reload from an already empty
     * table.
     */
    public static void deleteAll()
    {
        // Remove all data from DB.
        CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM ProductGroups");
        synchronized (lock)
        {
            cache.clear();
            loaded = false;
        }

        // Log deletion.
        ProtocolEntry.log(-1L, "", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted), EntityType.PRODUCTGROUP);
    }

    /**
     * load() also calls this, so every reload first goes through runAllPending().
     */
    public static void reset()
    {
        // Flush write-back queue.
        runAllPending();

        // Clear data.
        synchronized (lock)
        {
            cache.clear();
            loaded = false;
        }
    }

    public String name = "";
    public String text = "";
    public String bgColorHex = "";
    /**
     * Derived from bgColorHex by parseColorOrDefault, with opaque black as the fallback;
     * setBgColor() and fromCursor() keep the two fields in step.
     */
    public int bgColor = 0xFF000000;
    public String textColorHex = "";
    /**
     * Derived from textColorHex by parseColorOrDefault, with opaque white as the fallback.
     */
    public int textColor = 0xFFFFFFFF;
    public int sortIndex = 0;
    public ItemStatus status = ItemStatus.ACTIVE;
    /**
     * -1 when the group has no discount, including a null DiscountID column.
     */
    public long discountId = -1L;

    /**
     * -1 marks a top-level group; updatePath() and the sort-index query in createNew() depend on
     * this value.
     */
    public long parentId = -1L;

    public int displayMode = 0;

    /**
     * Newline-separated cashbox names; a blank value means no restriction.
     */
    public String cashboxes = "";
    /**
     * Cached result of isInCashbox(); null forces a recomputation and is set by fromCursor() and
     * setCashboxes().
     */
    public Boolean cashboxMatch = null;

    /**
     * Built lazily by updatePath() and null until first needed.
     */
    public MultiListener path;

    public final long groupId;
    // callers read the group's id as "id"
    public final long id;

    public ProductGroup(long groupId)
    {
        super();
        this.groupId = groupId;
        this.id = groupId;
    }

    /**
     * Only triggers toggleState(); the row itself is written by execute().
     */
    public final void save()
    {
        toggleState();
    }

    /**
     * Picks the next id above the largest one within [NUMBER_RANGE_MIN_ID, NUMBER_RANGE_MAX_ID].
     * Example: with a minimum of 1000 and a largest id of 1005, the new id is 1006. With no id in
     * range, MAX yields NULL, maxId becomes the minimum and the new id is 1001.
     */
    public static ProductGroup createNew()
    {
        DBManager.cleanupCaches();

        // Calculate the next free product group ID.
        var rangeMin = SettingKey.NUMBER_RANGE_MIN_ID.getLong();
        var rangeMax = SettingKey.NUMBER_RANGE_MAX_ID.getLong();
        var productGroupId = rangeMin;
        var columns = new String[]{"MAX(ProductGroupID)"};
        var where = "ProductGroupID>=? AND ProductGroupID<=?";
        var args = new String[]{Long.toString(rangeMin), Long.toString(rangeMax)};
        try (var cursor = CashboxDbHelper.getCheckedDatabase(false).query("ProductGroups", columns, where, args, null, null, null, null))
        {
            if (cursor.moveToFirst())
            {
                // Set returned max number or the minimum number if the value is NULL.
                var maxId = cursor.isNull(0) ? rangeMin : cursor.getLong(0);

                // Increase the next ID.
                if (maxId != 0L)
                    productGroupId = maxId + 1L;
            }
        }

        // Calculate the next free sort index.
        var sortIndex = 100;
        // The sort index is taken only among top-level groups (parent -1) whose status code is not
        // 3.
        columns = new String[]{"MAX(SortIndex)"};
        where = "ParentProductGroupID =? AND Status !=?";
        args = new String[]{Long.toString(-1L), Integer.toString(3)};
        try (var cursor = CashboxDbHelper.getCheckedDatabase(false).query("ProductGroups", columns, where, args, null, null, null, null))
        {
            if (cursor.moveToFirst())
            {
                sortIndex = cursor.isNull(0) ? 0 : cursor.getInt(0);
                // Rounds up past the next hundred: a maximum of 250 gives 300, 300 gives 400, and
                // NULL gives 0 and then 100. If no row comes back, the initial 100 stays.
                sortIndex = (sortIndex / 100 + 1) * 100;
            }
        }

        // The new group's text starts as the lbl_new resource string.
        return create(sortIndex, productGroupId, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_new));
    }

    /**
     * Inserts a minimal row (id, text, sort index) before building the object, so execute() has a
     * row to update. A null text is stored as empty.
     */
    public static ProductGroup create(int sortIndex, long groupId, String text)
    {
        // Check if the group rather represents the default group.
        if (groupId == -1)
            return defaultGroup;

        // Create DB entry.
        if (text == null)
            text = "";
        ContentValues values = new ContentValues();
        values.put("ProductGroupID", groupId);
        values.put("ProductGroupText", text);
        values.put("SortIndex", sortIndex);
        CashboxDbHelper.getCheckedDatabase(false).insert("ProductGroups", null, values);

        // Initialize returned object.
        final var group = new ProductGroup(groupId);
        group.text = text;
        group.sortIndex = sortIndex;
        // Runs the state change and product refresh for the new group before it enters the cache.
        group.toggleState();

        // Add product group to the set.
        synchronized (lock)
        {
            cache.put(groupId, group);
        }

        // Log creation.
        ProtocolEntry.logCreated(groupId, group.text, EntityType.PRODUCTGROUP);
        return group;
    }

    /**
     * Reuses the given group only when its id matches the row; otherwise it builds a new one.
     * Every field is overwritten, null columns map to defaults such as -1 for ids and 0 for
     * numbers, and cashboxMatch is cleared so isInCashbox() recomputes.
     */
    public static ProductGroup fromCursor(Cursor cursor, ProductGroup group)
    {
        // Read group ID.
        var groupId = cursor.isNull(0) ? -1L : cursor.getLong(0);
        if (group == null || group.groupId != groupId)
            group = new ProductGroup(groupId);

        // Re-read fields.
        group.name = cursor.isNull(1) ? "" : cursor.getString(1);
        group.text = cursor.isNull(2) ? "" : cursor.getString(2);
        group.bgColorHex = cursor.isNull(3) ? "" : cursor.getString(3);
        group.bgColor = Utility.parseColorOrDefault(0xFF000000, group.bgColorHex);
        group.textColorHex = cursor.isNull(4) ? "" : cursor.getString(4);
        group.textColor = Utility.parseColorOrDefault(0xFFFFFFFF, group.textColorHex);
        group.sortIndex = cursor.isNull(5) ? 0 : cursor.getInt(5);
        group.status = ItemStatus.fromCode(cursor.isNull(6) ? 0 : cursor.getInt(6));
        group.discountId = cursor.isNull(7) ? -1L : cursor.getLong(7);
        // IsChangedLocally and the parsed ChangedDateTimeUTC go into the state snapshot; execute()
        // writes both back from that snapshot.
        group.state.set(new Snapshot(
                cursor.isNull(9) ? 0 : cursor.getInt(9),
                Utility.parseDateTimeDbUtc(cursor.isNull(8) ? null : cursor.getString(8), false)));
        group.parentId = cursor.isNull(10) ? -1l : cursor.getLong(10);
        group.displayMode = cursor.isNull(11) ? 0 : cursor.getInt(11);
        group.cashboxes = cursor.isNull(12) ? "" : cursor.getString(12);
        group.cashboxMatch = null;
        return group;
    }

    /**
     * Never returns null, because unknown ids map to defaultGroup.
     */
    public static ProductGroup getById(long groupId)
    {
        load();
        synchronized (lock)
        {
            return Objects.requireNonNullElse(cache.get(groupId), defaultGroup);
        }
    }

    public int getBgColor()
    {
        return bgColor;
    }

    public final List<ProductGroup> getChildGroups()
    {
        // Keeps the direct children of this group (ProductGroupFilter mode 0) and sorts them by a
        // ValueToIntFunction key.
        return (List<ProductGroup>) getAll().stream().filter(new ProductGroupFilter(this, 0)).sorted(Comparator.comparingInt(new ValueToIntFunction(2))).collect(Collectors.toList());
    }

    public Drawable getIcon()
    {
        return null;
    }

    public String getText()
    {
        return text;
    }

    public ItemStatus getStatus()
    {
        return status;
    }

    public int getTextColor()
    {
        return textColor;
    }

    /**
     * Computed once and cached in cashboxMatch. Example: cashboxes holding the lines Front and
     * Bar, with CASHBOX_NAME " Bar ", match after both sides are trimmed. A blank list matches
     * every cashbox.
     */
    public final boolean isInCashbox()
    {
        // Check for a cashbox restriction.
        if (cashboxMatch == null)
        {
            if (cashboxes.trim().isEmpty())
            {
                cashboxMatch = true;
            }
            else
            {
                var list = cashboxes.split("\n");
                var cashboxName = SettingKey.CASHBOX_NAME.getString().trim();

                cashboxMatch = false;
                // Checks every entry without stopping early; any single match sets the result to
                // true.
                for (var entry : list)
                {
                    if (entry.trim().equals(cashboxName))
                        cashboxMatch = true;
                }
            }
        }

        // Return the match.
        return cashboxMatch;
    }

    /**
     * Null counts as empty. An unchanged value returns before toggleState(), so no product refresh
     * happens. Colour changes are not logged.
     */
    public final void setBgColor(String newValue)
    {
        if (newValue == null)
            newValue = "";
        if (bgColorHex.equals(newValue))
            return;
        bgColorHex = newValue;
        bgColor = Utility.parseColorOrDefault(0xFF000000, bgColorHex);
        toggleState();
    }

    /**
     * Logs the old and new lists with newlines shown as commas, for example "Front, Bar". It then
     * clears cashboxMatch so the next isInCashbox() call re-evaluates.
     */
    public final void setCashboxes(String newValue)
    {
        if (newValue == null)
            newValue = "";
        if (cashboxes.equals(newValue))
            return;

        // Collect text data.
        var elementText = text;
        var oldValue = cashboxes.replace("\n", ", ");
        var newText = newValue.replace("\n", ", ");

        // Create protocol entry.
        ProtocolEntry.logWithResource(R.string.lbl_cashboxes, groupId, elementText, oldValue, newText, EntityType.PRODUCTGROUP);

        // Apply new value.
        cashboxes = newValue;
        cashboxMatch = null;
        toggleState();
    }

    /**
     * Logs the texts of the old and new discounts, each looked up by id, before applying the
     * change.
     */
    public final void setDiscountId(long newValue)
    {
        if (discountId == newValue)
            return;

        // Collect text data.
        var elementText = text;
        var oldValue = Discount.getById(discountId).text;
        var newText = Discount.getById(newValue).text;

        // Create protocol entry.
        ProtocolEntry.logWithResource(R.string.lbl_discount, groupId, elementText, oldValue, newText, EntityType.PRODUCTGROUP);

        // Apply new value.
        discountId = newValue;
        toggleState();
    }

    /**
     * Ignores unchanged values and any attempt to make a group its own parent. After logging the
     * old and new parent texts, it moves the group to the first free multiple of 100 among its new
     * siblings, leaving itself out of that list.
     */
    public final void setParentId(long newValue)
    {
        // Check if there is anything to do.
        if (parentId == newValue || groupId == newValue)
            return;

        // Collect text data.
        var elementText = text;
        var oldGroup = getById(parentId);
        var newGroup = getById(newValue);
        var oldValue = oldGroup.text;
        var newText = newGroup.text;

        // Create protocol entry.
        ProtocolEntry.logWithResource(R.string.lbl_productGroupParent, groupId, elementText, oldValue, newText, EntityType.PRODUCTGROUP);

        // Apply new value.
        parentId = newValue;

        // Get the current sort order of the siblings and find a free sort index.
        var consumer = new ValueToIntFunction(3);
        var siblings = (List<ProductGroup>) getChildren(newValue).stream().filter(new ProductGroupFilter(this, 1)).sorted(Comparator.comparingInt(consumer)).collect(Collectors.toList());
        var nextIndex = 100;
        // Example: siblings at 100, 200 and 400 in iteration order advance nextIndex to 300; 400
        // is greater, so the loop stops and 300 is used.
        for (var sibling : siblings)
        {
            if (sibling.sortIndex == nextIndex)
            {
                nextIndex += 100;
                continue;
            }

            if (sibling.sortIndex > nextIndex)
                break;
        }

        // Store the sort index.
        sortIndex = nextIndex;
        toggleState();
    }

    /**
     * The new text is logged both as the element label and as the new value.
     */
    public final void setText(String text)
    {
        var newValue = text;
        if (newValue == null)
            newValue = "";

        // Return if the values will not differ.
        if (this.text.equals(newValue))
            return;

        // Create protocol entry.
        var oldValue = this.text;
        ProtocolEntry.logWithResource(R.string.lbl_productGroup, groupId, newValue, oldValue, newValue, EntityType.PRODUCTGROUP);

        // Apply new value.
        this.text = newValue;
        toggleState();
    }

    /**
     * Logs the old and new status labels, then applies the status and calls toggleState().
     */
    public final void setStatus(ItemStatus status)
    {
        if (this.status == status)
            return;
        ProtocolEntry.logWithResource(R.string.lbl_status, groupId, text, this.status.getLabel(), status.getLabel(), EntityType.PRODUCTGROUP);
        this.status = status;
        toggleState();
    }

    public final void setTextColorHex(String newValue)
    {
        if (newValue == null)
            newValue = "";
        if (textColorHex.equals(newValue))
            return;
        textColorHex = newValue;
        textColor = Utility.parseColorOrDefault(0xFFFFFFFF, textColorHex);
        toggleState();
    }

    // PendingTask implementation

    @Override
    public final String getLabel()
    {
        return text;
    }

    @Override
    public final EntityType getKind()
    {
        return EntityType.PRODUCTGROUP;
    }

    @Override
    public final long getId()
    {
        return groupId;
    }

    @Override
    public final String[] getValues()
    {
        return new String[]{text};
    }

    /**
     * Writes every editable column to the row with this id. SQL failures are logged but not
     * rethrown, so callers see no exception.
     */
    @Override
    public final void execute()
    {
        // Update DB entry.
        var id = groupId;
        try
        {
            var snapshot = (Snapshot) state.get();

            ContentValues values = new ContentValues(12);
            values.put("ProductGroupName", name);
            values.put("ProductGroupText", text);
            values.put("BgColor", bgColorHex);
            values.put("TextColor", textColorHex);
            values.put("SortIndex", sortIndex);
            values.put("Status", status.code);
            values.put("DiscountID", discountId);
            values.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(snapshot.stamp));
            values.put("IsChangedLocally", snapshot.revision);
            values.put("ParentProductGroupID", parentId);
            values.put("DisplayMode", displayMode);
            values.put("Cashboxes", cashboxes);

            CashboxDbHelper.getCheckedDatabase(false).update("ProductGroups", values, "ProductGroupID=?", new String[]{
                    Long.toString(id)});
        }
        catch (SQLException exception)
        {
            AppLogger.wtfException("ProductGroup.saveToDB: failed for ID " + id + ".", exception);
        }
    }

    /**
     * The setters call this after the base state change; the cached data of each product in this
     * group is refreshed, and all products are flagged dirty.
     */
    @Override
    public final void toggleState()
    {
        super.toggleState();

        // Update all products in this group.
        for (var product : Product.getAllByGroup(this))
            Product.updateCaches(product);

        // Force the dirty flag.
        Product.markAllDirty();
    }

    /**
     * Builds the path from sort indices along the parent chain, computing a missing parent path
     * first. Example: a root with sort index 200 and its child with 300 give "200/300".
     */
    public final void updatePath()
    {
        if (parentId == -1)
        {
            path = new MultiListener(String.valueOf(sortIndex));
        }
        else
        {
            var builder = new StringBuilder();
            var parent = getById(parentId);
            if (parent.path == null)
                parent.updatePath();
            builder.append(parent.path).append("/").append(sortIndex);
            path = new MultiListener(builder.toString());
        }
    }

    // ##########################################################################################################
    //  under the names the callers use
    // ##########################################################################################################

    public static final Object cacheLock = lock;

    /**
     * Orders groups by text, ignoring case.
     */
    public static final java.util.Comparator<ProductGroup> NAME_COMPARATOR = (group1, group2) -> group1.getText().compareToIgnoreCase(group2.getText());

    /**
     * Unboxes the id, so a null argument throws NullPointerException.
     */
    public static ProductGroup findById(Long groupId)
    {
        return getById(groupId);
    }

    public static ProductGroup insert(int sortIndex, long groupId, String text)
    {
        return create(sortIndex, groupId, text);
    }

    public final time.DateTime getChangedDateTime()
    {
        return getStamp();
    }

    /**
     * Returns text, not the name field; the name field is set through setDescription().
     */
    public final String getName()
    {
        return text;
    }

    public final int getBackgroundColor()
    {
        return getBgColor();
    }

    public final String getBgColorHex()
    {
        return bgColorHex;
    }

    public final String getCashboxes()
    {
        return cashboxes;
    }

    public final long getDiscount()
    {
        return discountId;
    }

    public final int getDisplayMode()
    {
        return displayMode;
    }

    public final long getParentId()
    {
        return parentId;
    }

    public final String getPath()
    {
        // Builds the path on first use.
        if (path == null)
            updatePath();
        return path.toString();
    }

    public final void setColor(String newValue)
    {
        setBgColor(newValue);
    }

    public final void setTextColor(String newValue)
    {
        setTextColorHex(newValue);
    }

    public final void setDiscount(long newValue)
    {
        setDiscountId(newValue);
    }

    /**
     * Unlike the other setters, this one neither compares nor logs, and it always calls
     * toggleState().
     */
    public final void setDescription(String newValue)
    {
        name = newValue == null ? "" : newValue;
        toggleState();
    }
}
