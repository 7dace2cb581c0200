/*
 * Keeps the payment-method settings as a shared in-memory list guarded by LOCK and stores them as
 * CSV text in the PAYMENT_METHODS setting. ensureLoaded parses that CSV once, rebuilds each
 * method's tip buttons from its JSON config, and then adds deleted placeholders for method names
 * that appear only in the Receipts table. getFiltered, create and findByName all load first;
 * runAllPending writes the list back and detaches the setting listener around its own write. Tip
 * rules such as ranges, the maximum total and the maximum percent are read from config on every
 * call rather than cached.
 */
package app.settings3;

import android.database.Cursor;

import com.pepperm.cashbox.demo.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import payment.driver.PaymentProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import app.async.ItemStatus;
import app.log.AppLogger;
import app.files2.Utility;
import app.db.CashboxDbHelper;
import app.ui.helpers.AppUtils;
import app.cashbox.data.ProtocolEntry;
import cmd.dispatch.ResetTask;
import io.csv.CsvReader;
import io.csv.CsvWriter;
import csvformat.CsvFormat;
import logging.ExceptionLogger;
import app.helper.DbUtility;

public final class PaymentMethod extends PendingTask {

    /**
     * Shared list of loaded methods, read and changed only while holding LOCK; its order is the
     * order runAllPending writes, which moveUp and moveDown change.
     */
    public static final ArrayList<PaymentMethod> allMethods = new ArrayList<>();
    public static final Object LOCK = new Object();
    /**
     * Set by ensureLoaded and cleared by deleteAll; while false, runAllPending writes nothing, so
     * an unloaded empty list cannot overwrite the stored CSV.
     */
    public static boolean loaded = false;
    /**
     * Built-in entry with key 0 that is never put into allMethods; findByName falls back to it and
     * getFiltered prepends it on request.
     */
    public static final PaymentMethod CASH;

    public static final PaymentMethod NONE;

    /**
     * Not written to the CSV, so ensureLoaded gives keys 1, 2, 3… in row order and a method's key
     * can change after a reload or reordering.
     */
    public final long key;
    public String name = "";
    public String typeName = "";
    public String description = "";
    /**
     * JSON options read by the tip methods: maxTipTotal, maxTipPercent, the enable flags, the
     * from/to ranges and the fixTipBtns and percentageTipBtns arrays.
     */
    public JSONObject config = new JSONObject();
    public ItemStatus status = ItemStatus.ACTIVE;

    /**
     * Filled by parseTips; each amount is a percent of the sale, not a currency value.
     */
    public ArrayList<BookingValues> percentageTips = new ArrayList<>();

    /**
     * Filled by parseTips; each amount is a currency value.
     */
    public ArrayList<BookingValues> fixTips = new ArrayList<>();
    public boolean defaultEnabled = true;
    public boolean tipsAllowed = false;
    public boolean hasReceipt = false;
    public boolean isDefault = false;
    public boolean allowsChange = false;

    @Override
    public final EntityType getKind() {
        return EntityType.PAYMENTMETHOD;
    }

    @Override
    public final String getLabel() {
        return name == null ? "" : name;
    }

    @Override
    public final long getId() {
        return key;
    }

    @Override
    public final String[] getValues() {
        return new String[] {
                getLabel()
        };
    }

    @Override
    public final void cancel()
    {
        // Only marks the entry; it stays in allMethods and is still saved with the deleted status
        // code.
        status = ItemStatus.DELETED;
    }

    public final String getDescription3() {
        return description == null ? "" : description;
    }

    public final void setDescription3(String description3) {
        description = description3;
    }

    public final boolean isDefault() {
        return isDefault;
    }

    public final boolean hasReceipt() {
        return hasReceipt;
    }

    public final boolean allowsChange() {
        return allowsChange;
    }

    public final ItemStatus getStatus() {
        return status;
    }

    public final boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    public final boolean isTipsAllowed() {
        return tipsAllowed;
    }

    public final void setLabel(String label) {
        name = label;
    }

    /**
     * Stores the enum name; getType maps it back.
     */
    public final void setType(PaymentProvider type) {
        typeName = type.name();
    }

    /**
     * These alias methods only delegate to the config-based tip checks further down.
     */
    public final boolean isTipEnabled() {
        return isFixTipEnabled();
    }

    public final boolean isTipPercentEnabled() {
        return isPercentageTipEnabled();
    }

    public final boolean isFixTipAvailable(double amount) {
        return isFixTipApplicable(amount);
    }

    public final boolean isPercentageTipAvailable(double amount) {
        return isPercentageTipApplicable(amount);
    }

    public final boolean isTipApplicable(double amount) {
        return hasTipOptions(amount);
    }

    public final String getMaxTipAmount() {
        return getMaxTipTotal();
    }

    public final boolean isTipTooHigh(double amount, double tip) {
        return exceedsTipLimit(amount, tip);
    }

    public final ArrayList<BookingValues> getFixTips(double amount) {
        return getFixTipsFor(amount);
    }

    public final ArrayList<BookingValues> getPercentageTips(double amount) {
        return getPercentageTipsFor(amount);
    }

    /** What the terminal of this method's provider supports (e.g. a tip asked on the terminal). */
    public final TerminalConfig getTerminalConfig() {
        return new TerminalConfig(getType());
    }

    public final PaymentProvider getType() {
        // Linear name match; an empty or unknown typeName, as on receipt-only placeholders, yields
        // GENERIC.
        for(PaymentProvider p : PaymentProvider.values()) {
            if(p.name().equals(typeName)) {
                return p;
            }
        }
        return PaymentProvider.GENERIC;
    }

    public PaymentMethod(final long key) {
        this.key = key;
    }

    /**
     * Null when the key is absent, which the tip checks treat as no limit.
     */
    public final String getMaxTipPercent()
    {
        return AppUtils.getStringOrDefault(config, "maxTipPercent", null);
    }
    public final String getMaxTipTotal()
    {
        return AppUtils.getStringOrDefault(config, "maxTipTotal", null);
    }

    public final String formatMaxTip(double amount)
    {
        // Example: maxTipTotal "5", maxTipPercent "10", amount 80 gives maxTotal 5 and
        // maxByPercent 8, so 5 is shown since it is the lower limit.
        final double maxTotal = Utility.parseDoubleLocale(getMaxTipTotal(),0.0);
        final double maxByPercent = Utility.parseDoubleLocale(getMaxTipPercent(),0.0) * amount / 100.0;
        // A total of 0 counts as no total limit, unless no percent limit is set either; then the
        // total (possibly 0.00) is shown. The currency setting is appended after the number and a
        // space.
        if ((maxTotal>0.0 && maxTotal<maxByPercent) || maxByPercent==0.0) return ExceptionLogger.appendSetting(SettingKey.CURRENCY, new StringBuilder().append(Utility.formatRounded(maxTotal,2,Utility.twoDecimalFormat)).append(" "));
        return ExceptionLogger.appendSetting(SettingKey.CURRENCY, new StringBuilder().append(Utility.formatRounded(maxByPercent,2,Utility.twoDecimalFormat)).append(" "));
    }

    public final boolean isCash()
    {
        // Compares keys only; keys from nextKey start at 1, so no listed method matches CASH.
        return key == CASH.key;
    }

    public final boolean isFixTipEnabled() {
        return config.optBoolean("isFixTipEnabled",false);
    }
    public final boolean isPercentageTipEnabled() {
        return config.optBoolean("isPercentageTipEnabled",false);
    }
    public final boolean isFixTipApplicable(double tipAmount) {
        // Both bounds are inclusive and an absent bound is open; with fixTipFrom "10" and no
        // fixTipTo, an amount of 9.99 fails and 10 passes.
        boolean fixTipFrom = AppUtils.getStringOrDefault(config, "fixTipFrom",null) == null ||
                tipAmount >= Utility.parseDoubleLocale(AppUtils.getStringOrDefault(config, "fixTipFrom",null),0.0);
        boolean fixTipTo = AppUtils.getStringOrDefault(config, "fixTipTo",null) == null ||
                tipAmount <= Utility.parseDoubleLocale(AppUtils.getStringOrDefault(config, "fixTipTo",null),0.0);
        return fixTipFrom && fixTipTo;
    }
    public final boolean isPercentageTipApplicable(double tipAmount) {
        boolean percentageTipFrom = AppUtils.getStringOrDefault(config, "percentageTipFrom",null) == null ||
                tipAmount >= Utility.parseDoubleLocale(AppUtils.getStringOrDefault(config, "percentageTipFrom",null),0.0);
        boolean percentageTipTo = AppUtils.getStringOrDefault(config, "percentageTipTo",null) == null ||
                tipAmount <= Utility.parseDoubleLocale(AppUtils.getStringOrDefault(config, "percentageTipTo",null),0.0);
        return percentageTipFrom && percentageTipTo;
    }

    public final boolean exceedsTipLimit(final double amount, final double tip) {
        final boolean exceedsTotal = getMaxTipTotal() != null && tip > Utility.parseDoubleLocale(getMaxTipTotal(),0.0);
        // The percent check is skipped when amount is 0 so the division cannot happen; example:
        // amount 50, tip 6, maxTipPercent "10" gives 12 > 10, so the limit is exceeded.
        final boolean exceedsPercentage = amount!=0.0 && getMaxTipPercent() != null &&
                tip / amount * 100.0 > Utility.parseDoubleLocale(getMaxTipPercent(),0.0);
        return exceedsTotal || exceedsPercentage;
    }

    /**
     * True when at least one kind is enabled, the amount is inside that kind's range, and at least
     * one of its buttons survives the maximum filters.
     */
    public final boolean hasTipOptions(double amount) { return (isPercentageTipEnabled() && isPercentageTipApplicable(amount) && !getPercentageTipsFor(amount).isEmpty()) ||
            (isFixTipEnabled() && isFixTipApplicable(amount) && !getFixTipsFor(amount).isEmpty());
    }

    /**
     * Registered in the static block; removed and re-added around this class's own writes to the
     * setting.
     */
    public static final ResetTask listener=new ResetTask(5);

    /**
     * Appends to the existing lists without clearing them, so it should run once per freshly built
     * method, as ensureLoaded does.
     */
    public static void parseTips(PaymentMethod m){
        JSONArray fixTipArr=null;
        // getJSONArray throws when the key is missing or not an array; that is swallowed and the
        // method simply has no fixed-tip buttons.
        try{ fixTipArr=m.config.getJSONArray("fixTipBtns"); }catch (Exception ignore){}
        if(fixTipArr!=null) {
            for (int i = 0; i < fixTipArr.length(); i++) {
                final JSONObject o = AppUtils.getJsonObjectAt(fixTipArr, i);
                BookingValues v=new BookingValues();
                // A button without "value" becomes a 0.0 tip and one without "favorite" is not a
                // favorite.
                v.amount=o.optDouble("value",0.0);
                v.isFixed=true;
                v.favorite=o.optBoolean("favorite",false);
                m.fixTips.add(v);
            }
        }

        JSONArray percentTipArr=null;
        try{ percentTipArr = m.config.getJSONArray("percentageTipBtns"); } catch (Exception ignore){}
        if(percentTipArr!=null) {
            for (int i = 0; i < percentTipArr.length(); i++) {
                final JSONObject o = AppUtils.getJsonObjectAt(percentTipArr, i);
                final BookingValues v=new BookingValues();
                v.amount=o.optDouble("value",0.0);
                v.isFixed=false;
                v.favorite=o.optBoolean("favorite",false);
                m.percentageTips.add(v);
            }
        }
    }

    /**
     * Empties the stored CSV with the listener detached, then clears the list and resets loaded,
     * so the next access reloads and adds receipt-only names again as deleted entries.
     */
    public static void deleteAll() {
        SettingKey.PAYMENT_METHODS.removeListener(listener);
        SettingKey.PAYMENT_METHODS.setValue("", true);
        SettingKey.PAYMENT_METHODS.addListener(listener);
        synchronized (LOCK) {
            allMethods.clear();
            loaded = false;
        }
        ProtocolEntry.log(-1L, "", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted), EntityType.PAYMENTMETHOD);
    }

    /** Moves this method one place up in the list; the first stays where it is. */
    public final void moveUp() {
        synchronized (LOCK) {
            // A method that is not in the list gives index -1, and then nothing moves.
            int index = allMethods.indexOf(this);
            if (index > 0) {
                java.util.Collections.swap(allMethods, index, index - 1);
            }
        }
    }

    /** Moves this method one place down in the list; the last stays where it is. */
    public final void moveDown() {
        synchronized (LOCK) {
            int index = allMethods.indexOf(this);
            if (index >= 0 && index < allMethods.size() - 1) {
                java.util.Collections.swap(allMethods, index, index + 1);
            }
        }
    }

    public static void runAllPending() {
        ArrayList<PaymentMethod> methods;
        // The list is copied under the lock and the CSV is built outside it, so other threads are
        // not blocked by the write.
        synchronized (LOCK) {
            if (!loaded) return;
            methods = new ArrayList<>(allMethods);
        }
        try (StringWriter sw = new StringWriter(); CsvWriter csv = new CsvWriter(sw, CsvFormat.DEFAULT)) {
            for(PaymentMethod i : methods) {
                // Column order must match the indices read in ensureLoaded: name, type,
                // description, status code, config, then the five flags.
                final Object[] row = {i.getLabel(),i.getType(),i.getDescription3(),i.status.code,i.config == null ? new JSONObject() : i.config,i.isDefault,i.hasReceipt,i.allowsChange,i.tipsAllowed,i.defaultEnabled };
                csv.prepareRecord();
                csv.writeRecord(row);
            }
            csv.flush();
            sw.flush();
            // Detach the listener so our own write does not trigger a reload
            SettingKey.PAYMENT_METHODS.removeListener(listener);
            SettingKey.PAYMENT_METHODS.setValue(sw.toString(), true);
            SettingKey.PAYMENT_METHODS.addListener(listener);
            // Persists the change after the setting value has been replaced.
            SettingKey.commit();
        } catch (IOException e) {
            AppLogger.wtfTagged("Speedy", "PaymentMethod.saveAllToDB: Error writing payment method configuration: " + e.getClass() + " " + e.getMessage());
        }
    }

    static {
        // Both fixed entries exist before any loading and are never part of allMethods.
        CASH = new PaymentMethod(0);
        CASH.name = DbUtility.resolveResourceString(DbUtility.resources,R.string.lbl_paymentMethodCash);
        NONE = new PaymentMethod(-1);
        NONE.name = "<NONE>";
        SettingKey.PAYMENT_METHODS.addListener(listener);
    }

    /**
     * Highest key plus one, so 1 on an empty list; callers already holding LOCK can call it
     * because Java monitors are reentrant.
     */
    public static long nextKey() {
        synchronized (LOCK) {
            long maxKey = 0;
            for (PaymentMethod i : allMethods) {
                if (i.key > maxKey) maxKey = i.key;
            }
            return maxKey + 1;
        }
    }

    public static ArrayList<PaymentProvider> selectableTypes() {
        ArrayList<PaymentProvider> list = new ArrayList<>();
        for (PaymentProvider p : PaymentProvider.values()) {
            // Cash is left out because it is offered only through the fixed CASH entry.
            if (p == PaymentProvider.CASH) continue;
            list.add(p);
        }
        return list;
    }

    public static void ensureLoaded() {
        synchronized (LOCK) {
            if (!loaded) {
                // Cleared first so a reload after deleteAll starts from an empty list.
                allMethods.clear();
                String value = SettingKey.PAYMENT_METHODS.getValue();
                try (CsvReader sw = new CsvReader(new StringReader(value), CsvFormat.DEFAULT)) {
                    List<String> csvRow;
                    while ((csvRow = sw.getColumns()) != null) {
                        // The key is taken before the add, so each row gets the next free number
                        // in order.
                        PaymentMethod i = new PaymentMethod(nextKey());
                        if (csvRow.size() > 0) i.name = csvRow.get(0);
                        if (csvRow.size() > 1) i.typeName = csvRow.get(1);
                        if (csvRow.size() > 2) i.description = csvRow.get(2);
                        // A missing status column means ACTIVE; a column that does not parse as an
                        // integer becomes code 0 for fromCode.
                        if (csvRow.size() > 3) i.status = ItemStatus.fromCode(Utility.parseIntOrDefault(csvRow.get(3), false, 0));
                        else i.status = ItemStatus.ACTIVE;
                        // Deleted methods skip config and tip parsing and keep an empty config and
                        // empty tip lists.
                        if (csvRow.size() > 4 && i.status != ItemStatus.DELETED){
                            i.config=AppUtils.parseJsonObjectOptional(csvRow.get(4),true);
                            parseTips(i);
                        }
                        // Boolean.parseBoolean yields true only for "true" in any case; anything
                        // else, including an empty cell, gives false.
                        if (csvRow.size() > 5) i.isDefault = Boolean.parseBoolean(csvRow.get(5));
                        if (csvRow.size() > 6) i.hasReceipt = Boolean.parseBoolean(csvRow.get(6));
                        if (csvRow.size() > 7) i.allowsChange = Boolean.parseBoolean(csvRow.get(7));
                        if (csvRow.size() > 8) i.tipsAllowed = Boolean.parseBoolean(csvRow.get(8));
                        if (csvRow.size() > 9) i.defaultEnabled = Boolean.parseBoolean(csvRow.get(9));
                        allMethods.add(i);
                    }
                } catch (IOException e) {
                    AppLogger.wtfTagged("Speedy", "PaymentMethod.loadAllFromDB: Error reading payment method configuration: " + e.getClass() + " " + e.getMessage());
                }
                // Payment methods that only appear in stored receipts are added as deleted entries
                Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query("Receipts", new String[]{"PaymentMethod"}, null, null, "PaymentMethod", null, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String name = cursor.isNull(0) ? null : cursor.getString(0);
                        if (name != null) {
                            name = name.trim();
                            // The receipt name is trimmed but compared exactly against untrimmed
                            // method names, so " Card" on a method would not match "Card".
                            if (!name.isEmpty()) {
                                boolean found = false;
                                for (PaymentMethod i : allMethods) {
                                    if (name.equals(i.name)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    PaymentMethod i = new PaymentMethod(nextKey());
                                    i.name = name;
                                    i.typeName = "";
                                    i.description = "";
                                    i.status = ItemStatus.DELETED;
                                    i.config = new JSONObject();
                                    allMethods.add(i);
                                }
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                // Set even after a read error, so a partial list stays in use until deleteAll
                // resets the flag.
                loaded = true;
            }
        }
    }

    /**
     * Returns a new list, with CASH first when alsoCash is set; deleted and invisible entries are
     * skipped unless their flag allows them.
     */
    public static ArrayList<PaymentMethod> getFiltered(boolean alsoDeleted, boolean alsoInvisible, boolean alsoCash) {
        ensureLoaded();
        ArrayList<PaymentMethod> filtered = new ArrayList<>();
        if (alsoCash) filtered.add(CASH);
        synchronized (LOCK) {
            for (PaymentMethod i : allMethods) {
                if ((i.status == ItemStatus.DELETED && !alsoDeleted) ||
                        (i.status == ItemStatus.INVISIBLE && !alsoInvisible)) continue;
                filtered.add(i);
            }
        }
        return filtered;
    }

    /**
     * The new method is only in memory until runAllPending saves the list.
     */
    public static PaymentMethod create() {
        ensureLoaded();
        synchronized (LOCK) {
            PaymentMethod i = new PaymentMethod(nextKey());
            allMethods.add(i);
            return i;
        }
    }

    public static void clearAll() {
        deleteAll();
    }

    public static PaymentMethod getByKey(String name, boolean skipDeleted) {
        return findByName(name, skipDeleted);
    }

    /**
     * Returns the first match in list order after trimming both sides; null, empty or unmatched
     * names all return CASH, so callers cannot tell "not found" from cash.
     */
    public static PaymentMethod findByName(String name, boolean skipDeleted) {
        ensureLoaded();
        if (name == null || name.isEmpty()) return CASH;
        name = name.trim();
        synchronized (LOCK) {
            for (PaymentMethod i : allMethods) {
                if (i.status == ItemStatus.DELETED && skipDeleted)
                    continue;
                if (i.name != null && i.name.trim().equals(name)) {
                    return i;
                }
            }
        }
        return CASH;
    }

    @Override
    public final void execute() {
        runAllPending();
    }

    public final ArrayList<BookingValues> getPercentageTipsFor(double amount)
    {
        ArrayList<BookingValues> tips = new ArrayList<>(percentageTips);
        for(Iterator<BookingValues> iterator = tips.iterator(); iterator.hasNext();) {
            BookingValues tip = iterator.next();
            // Example: amount 40 and maxTipTotal "5" drop a 15 % button, since 15 % of 40 is 6;
            // maxTipPercent "10" would drop it too.
            if ((getMaxTipTotal() != null && tip.amount / 100.0 * amount > Utility.parseDoubleLocale(getMaxTipTotal(), 0.0))) {
                iterator.remove();
            } else if ((getMaxTipPercent() != null && tip.amount > Utility.parseDoubleLocale(getMaxTipPercent(), 0.0))) {
                iterator.remove();
            }
        }
        return tips;
    }
    public final ArrayList<BookingValues> getFixTipsFor(double amount)
    {
        ArrayList<BookingValues> tips = new ArrayList<>(fixTips);
        for(Iterator<BookingValues> iterator = tips.iterator(); iterator.hasNext();) {
            BookingValues tip = iterator.next();
            if ((getMaxTipTotal() != null && tip.amount > Utility.parseDoubleLocale(getMaxTipTotal(), 0.0))) {
                iterator.remove();
            } else if ((getMaxTipPercent() != null && tip.amount > Utility.parseDoubleLocale(getMaxTipPercent(), 0.0) / 100.0 * amount)) {
                iterator.remove();
            }
        }
        return tips;
    }


}
