/*
 * Keeps the configured price levels in a shared static array built from setting strings of the
 * form name;status;default;enabled, and writes them back in the same format. How many levels exist
 * depends on the licensed count, and PriceLevelReloadListener rebuilds the array when the license
 * status changes. Listeners on the four level setting keys are attached when the class is
 * initialized. The lookup helpers search or filter this array and fall back to its first entry.
 * Saving any level writes all of them through runAllPending().
 */
package app.product;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

import app.async.ItemStatus;
import app.cashbox.data.ProtocolEntry;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import cmd.dispatch.ResetTask;

public final class PriceLevel extends PendingTask
{
    /**
     * Shared by every lookup; load() replaces the whole array, so a caller holding an older
     * reference keeps the previous levels.
     */
    public static PriceLevel[] levels;

    static
    {
        // Listen to changes in the core settings.
        var pendingApply = new ResetTask(6);
        // Builds the array before any listener is attached, so lookups have at least one entry
        // from the start.
        PriceLevel.load();

        // Listen to changes in the configuration.
        SettingKey.PRODUCT_PRICE_LEVEL1.addListener(pendingApply);
        SettingKey.PRODUCT_PRICE_LEVEL2.addListener(pendingApply);
        SettingKey.PRODUCT_PRICE_LEVEL3.addListener(pendingApply);
        SettingKey.PRODUCT_PRICE_LEVEL4.addListener(pendingApply);

        // Listen to license changes.
        LicenseManager.addStatusListener(new PriceLevelReloadListener());
    }

    public final int level;
    public ItemStatus status = ItemStatus.ACTIVE;
    public String name = "";
    public boolean enabled = false;
    public boolean defaultFlag = false;

    /**
     * Parses a stored string. Example: ";0;1;0" splits into "", "0", "1", "0", which gives an
     * empty name, status code 0, defaultFlag true and enabled false; the empty name later makes
     * getName() fall back to a resource label. Only an exact "1" sets a flag, and a missing third
     * or fourth part leaves that flag false.
     */
    public PriceLevel(String dbString, int level)
    {
        this.level = level;

        // Divide components.
        String[] parts = dbString.split(";");

        // Check validity of array.
        if (parts.length < 2)
        {
            // With fewer than two parts the level keeps its defaults: empty name, ACTIVE status
            // and both flags false.
            AppLogger.wtfTagged("Speedy", "parseDBString: received too few arguments from db: " + dbString);
            return;
        }

        // Apply name.
        name = parts[0];

        // Apply status.
        try
        {
            // A status that is not a number is logged and leaves the status at ACTIVE, so
            // construction still succeeds.
            status = ItemStatus.fromCode(Integer.parseInt(parts[1]));
        }
        catch (Exception ignored)
        {
            AppLogger.wtfTagged("Speedy", "parseDBString: Not a number: " + parts[1]);
        }

        // Apply default level flag.
        if (parts.length >= 3)
            defaultFlag = "1".equals(parts[2]);

        // Apply the "use price level" flag.
        if (parts.length >= 4)
            enabled = "1".equals(parts[3]);
    }

    /**
     * Chooses the levels from the licensed count: 3 yields levels 1 and 2, 2 yields levels 1 to 4,
     * and any other count yields one unnamed level 1 flagged as default, so the array always has
     * at least one entry.
     */
    public static void load()
    {
        switch (LicenseManager.getLicensedCount())
        {
            case 3 ->
            {
                levels = new PriceLevel[]{
                        new PriceLevel(SettingKey.PRODUCT_PRICE_LEVEL1.getString(), 1),
                        new PriceLevel(SettingKey.PRODUCT_PRICE_LEVEL2.getString(), 2),
                };
            }
            case 2 ->
            {
                levels = new PriceLevel[]{
                        new PriceLevel(SettingKey.PRODUCT_PRICE_LEVEL1.getString(), 1),
                        new PriceLevel(SettingKey.PRODUCT_PRICE_LEVEL2.getString(), 2),
                        new PriceLevel(SettingKey.PRODUCT_PRICE_LEVEL3.getString(), 3),
                        new PriceLevel(SettingKey.PRODUCT_PRICE_LEVEL4.getString(), 4),
                };
            }
            default ->
            {
                levels = new PriceLevel[]{
                        new PriceLevel(";0;1;0", 1),
                };
            }
        }
    }

    /**
     * Serializes each existing level with toDbString() and stores it under the matching setting
     * key. Keys beyond the array length stay unchanged; with two levels, only PRODUCT_PRICE_LEVEL1
     * and PRODUCT_PRICE_LEVEL2 are written.
     */
    public static void runAllPending()
    {
        // Update all settings.
        String level1DbString = null, level2DbString = null, level3DbString = null, levelDbString = null;
        if (levels.length > 0)
            level1DbString = levels[0].toDbString();
        if (levels.length > 1)
            level2DbString = levels[1].toDbString();
        if (levels.length > 2)
            level3DbString = levels[2].toDbString();
        if (levels.length > 3)
            levelDbString = levels[3].toDbString();

        if (level1DbString != null)
            SettingKey.PRODUCT_PRICE_LEVEL1.setValue(level1DbString, true);
        if (level2DbString != null)
            SettingKey.PRODUCT_PRICE_LEVEL2.setValue(level2DbString, true);
        if (level3DbString != null)
            SettingKey.PRODUCT_PRICE_LEVEL3.setValue(level3DbString, true);
        if (levelDbString != null)
            SettingKey.PRODUCT_PRICE_LEVEL4.setValue(levelDbString, true);
    }

    /**
     * Linear search by level number; an unknown number returns the first entry instead of null.
     */
    public static PriceLevel getByLevel(int level)
    {
        for (var item : levels)
            if (item.level == level)
                return item;
        return levels[0];
    }

    /**
     * Returns a new list, so callers may change it without touching the shared array.
     */
    public static ArrayList<PriceLevel> getActive()
    {
        var list = new ArrayList<PriceLevel>();
        for (var item : levels)
            if (item.status == ItemStatus.ACTIVE)
                list.add(item);
        return list;
    }

    /**
     * The first level with the default flag wins; when none is flagged, the first entry is used.
     */
    public static PriceLevel getDefault()
    {
        for (var item : levels)
            if (item.defaultFlag)
                return item;
        return levels[0];
    }

    /**
     * Keeps every status except INVISIBLE, so levels whose status is neither ACTIVE nor INVISIBLE
     * appear here but not in getActive().
     */
    public static ArrayList<PriceLevel> getVisible()
    {
        var list = new ArrayList<PriceLevel>();
        for (var item : levels)
            if (item.status != ItemStatus.INVISIBLE)
                list.add(item);
        return list;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Setting the current status again does nothing. Hiding a visible level is silently refused
     * when it is the only visible one. Every change that passes is logged with its old and new
     * status labels.
     */
    public final void setStatus(ItemStatus status)
    {
        if (this.status == status)
            return;
        if (status == ItemStatus.INVISIBLE && this.status != ItemStatus.INVISIBLE)
        {
            // Keep at least one visible price level.
            var visible = 0;
            for (var item : levels)
                if (item.status != ItemStatus.INVISIBLE)
                    visible++;
            if (visible <= 1)
                return;
        }
        ProtocolEntry.logWithResource(R.string.lbl_status, level, getName(), this.status.getLabel(), status.getLabel(), EntityType.BASICSETTING);
        this.status = status;
    }

    @Override
    public final String getLabel()
    {
        return getName();
    }

    @Override
    public final EntityType getKind()
    {
        return EntityType.PRODUCTPRICINGRULE;
    }

    @Override
    public final long getId()
    {
        // The level number serves as the task id.
        return level;
    }

    @Override
    public final void execute()
    {
        // Running the task for any one level persists all levels at once.
        PriceLevel.runAllPending();
    }

    /**
     * Reverses the constructor's parsing. Example: name "Happy", status code 1, default set and
     * enabled unset give "Happy;1;1;0". Each call also logs the result as a warning.
     */
    public final String toDbString()
    {
        var result = name + ";" + status.code + ";" + (defaultFlag ? "1" : "0") + ";"
                + (enabled ? "1" : "0");
        AppLogger.warnTagged("Speedy", "ProductPriceLevel.getDBString: " + result);
        return result;
    }

    /**
     * A stored name wins. Otherwise, level 1 or below shows the sales-price label, and higher
     * levels show the price-level label followed by the number.
     */
    public final String getName()
    {
        if (name.isEmpty())
        {
            if (level <= 1)
                return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_productSalesPrice);
            return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_priceLevel) + " " + level;
        }
        return name;
    }
}
