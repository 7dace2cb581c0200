/*
 * Holds one row of the Customers table as a mutable object and keeps every row in a static map
 * keyed by customer id. loadCache fills that map once, and getById, getAllCustomers and
 * getAllCached read from it. Rows are read through fromCursor, whose column indexes follow
 * customerColumns, and written back by execute, which updates every column except the id. Each
 * setter ignores an unchanged value, most record the old and new value through ProtocolEntry, and
 * each that changes a value ends with toggleState. create and createNext insert a new row and put
 * its object in the map, while deleteAll empties both.
 */
package app.customer;

import android.content.ContentValues;
import android.database.Cursor;

import app.async.ItemStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import app.helper.DbUtility;

import app.settings3.EntityType;
import app.settings3.PaymentMethod;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.settings3.Snapshot;

import app.cashbox.data.Discount;
import app.cashbox.data.ProtocolEntry;

import app.db.CashboxDbHelper;
import app.log.AppLogger;
import app.files2.Utility;
import time.DateTime;
import time.DateTimeValue;

import com.pepperm.cashbox.demo.R;

import org.sqlite.database.SQLException;

/** Customer, stored in the DB table Customers. */
public final class Customer extends PendingTask
{
    /**
     * Column order is a contract with fromCursor, which reads by index: 0 is the id, 11 the change
     * time, 12 the revision and 32 the tax mode. A new column belongs at the end, or every index
     * in fromCursor must shift with it. Several entries wrap the column in IFNULL, so the cursor
     * yields '' or 0 for them instead of NULL.
     */
    public static final String[] customerColumns =
    {
        "CustomerID", "IFNULL(CustomerName,'')", "IFNULL(CustomerAddress,'')", "IFNULL(SortIndex,0)",
        "Status", "IFNULL(MemoText,'')", "IFNULL(CustomerImagePath,'')", "DiscountID", "IFNULL(CustomerNumber,'')",
        "CustomerGroupID", "CustomerDefault", "ChangedDateTimeUTC", "IsChangedLocally", "CustomerTitle",
        "CustomerAcademicTitle", "CustomerName2", "PostalCode", "City", "Country", "PhoneNumberPrivate",
        "PhoneNumberOffice", "PhoneNumberMobile", "Email", "Homepage", "TaxNumber", "Birthday", "Rating",
        "InvoiceText", "NewsletterType", "Cashback", "PaymentMethods", "Cashboxes", "CustomerTaxMode"
    };

    /**
     * Every customer row, keyed by CustomerID. In this class it is read and written only while
     * holding cacheLock, and loadCache replaces its contents as a whole.
     */
    public static final java.util.HashMap<Long, Customer> cache = new java.util.HashMap();
    /**
     * Once true, loadCache returns at once. deleteAll sets it back to false, so the next read
     * reloads from the table.
     */
    public static boolean cacheLoaded = false; // protected by cacheLock
    public static final Object cacheLock = new Object();

    /**
     * Sentinel with id -1. getById returns it for an unknown id, and create returns it when asked
     * for id -1. This object is never put in the map or inserted into the table.
     */
    public static final Customer EMPTY = new Customer(-1);

    public final long customerId; // constant
    public final long id; // the same as customerId, under the name many callers use
    public String name = ""; // not null
    public String address = "";
    public int sortIndex = 0;
    public ItemStatus status = ItemStatus.ACTIVE; // not null
    public String memoText = "";
    public String imagePath = ""; // not null
    public long discountId = -1;
    public String customerNumber = ""; // not null
    /**
     * Lines of customerNumber, split on demand by matchesNumberPattern; null means not yet split.
     * setCustomerNumber and fromCursor reset it to null, so the next match splits the current
     * number again.
     */
    public String[] customerNumberLines = null;
    public long groupId = -1;
    public boolean defaultCustomer = false;
    public String title = ""; // not null
    public String academicTitle = ""; // not null
    public String name2 = ""; // not null
    public String postalCode = ""; // not null
    public String city = ""; // not null
    public String country = ""; // not null
    public String phonePrivate = ""; // not null
    public String phoneOffice = ""; // not null
    public String phoneMobile = ""; // not null
    public String email = ""; // not null
    public String homepage = ""; // not null
    public String taxNumber = ""; // not null
    public DateTime birthday = null;
    public int rating = 0;
    public String invoiceText = ""; // not null
    public int newsletterType = 0;
    public boolean cashback = false;
    /**
     * A value of exactly <NONE> stands for PaymentMethod.NONE alone, and a blank value gives an
     * empty list; see getPaymentMethodList.
     */
    public String paymentMethods = ""; // not null, ';'-separated
    /**
     * Cashbox names, one per line; a blank value makes isInCashbox return true.
     */
    public String cashboxes = ""; // not null
    /**
     * Cached result of isInCashbox; null until first computed, and reset to null by setCashboxes
     * and fromCursor.
     */
    public Boolean cashboxMatch = null;
    public int taxMode = 0;

    /**
     * Returns only customers whose status is ACTIVE, as a new untyped list built under the lock.
     * Its order is the map's iteration order, and callers hold a copy rather than the map.
     */
    public static List getAllCustomers()
    {
        loadCache();
        synchronized(cacheLock)
        {
            var list = cache.values().stream().filter((c -> c.status == ItemStatus.ACTIVE)).collect(Collectors.toList());
            return list;
        }
    }
    /** Returns all cached customers. Does not filter by status. */
    public static ArrayList<Customer> getAllCached()
    {
        loadCache();
        synchronized(cacheLock)
        {
            return new ArrayList<>(cache.values());
        }
    }
    /**
     * The flag is tested under the lock, but the query runs outside it, so other threads can take
     * the lock meanwhile. Two threads may both query, and the second check lets only the first
     * result land in the map.
     */
    public static void loadCache()
    {
        synchronized(cacheLock)
        {
            if(cacheLoaded) return;
        }
        var newMap = new HashMap<Long, Customer>();
        try(Cursor cur = CashboxDbHelper.getCheckedDatabase(false).
                query("Customers", customerColumns, null, null, null, null, null))
        {
            // Each row becomes its own Customer; a row whose id is NULL ends up under key -1.
            while(cur.moveToNext())
            {
                Customer c = fromCursor(cur);
                newMap.put(c.customerId, c);
            }
        }
        synchronized(cacheLock)
        {
            // Another thread may have loaded the map while this one queried; in that case its
            // contents are kept and newMap is dropped.
            if(!cacheLoaded)
            {
                cache.clear();
                cache.putAll(newMap);
                cacheLoaded = true;
            }
        }
    }
    /**
     * Picks the next id and a sort index after the current maximum, then inserts through create
     * with an empty name.
     */
    public static Customer createNext()
    {
        // Runs before the MAX query, so the query reads the table after the pending tasks have
        // run.
        PendingTask.runAllPending();
        long numberRangeMinId = SettingKey.NUMBER_RANGE_MIN_ID.getLong();
        long numberRangeMaxId = SettingKey.NUMBER_RANGE_MAX_ID.getLong();
        long nextCustomerId = numberRangeMinId;
        int nextSortIndex = 10;

        String[] queryColumns = { "MAX(CustomerID)", "MAX(SortIndex)" };
        StringBuilder queryWhere = aavax.xml.stream.a_2.m(numberRangeMinId, "CustomerID>=", " AND CustomerID<=");
        queryWhere.append(numberRangeMaxId);
        try(Cursor cur = CashboxDbHelper.getCheckedDatabase(false).
                query("Customers", queryColumns, queryWhere.toString(), null, null, null, null, "1"))
        {
            if(cur.moveToFirst())
            {
                // Example: with a minimum of 1000 and the highest id found at 1005, the next id is
                // 1006. When MAX is NULL the minimum 1000 stands in, giving 1001. When that value
                // is 0 the id stays at the minimum.
                long maxCustomerId = cur.isNull(0) ? numberRangeMinId : cur.getLong(0);
                if(maxCustomerId != 0) nextCustomerId = maxCustomerId + 1;
                // The sort index is 10 past the current maximum, e.g. 40 gives 50, or just 10 when
                // no row has one.
                nextSortIndex += cur.isNull(1) ? 0 : cur.getInt(1);
            }
        }
        return create(nextSortIndex, nextCustomerId, "");
    }
    /**
     * Removes every row first, then empties the map and clears cacheLoaded, so the next read
     * reloads from the now empty table. The protocol entry is written with id -1 and an empty
     * name.
     */
    public static void deleteAll()
    {
        CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM Customers");
        synchronized(cacheLock)
        {
            cache.clear();
            cacheLoaded = false;
        }
        ProtocolEntry.log(-1, "", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted), EntityType.CUSTOMER);
    }
    /**
     * An id of -1 returns EMPTY and touches neither table nor map. Otherwise the insert holds only
     * id, name and sort index, and the other columns get no value from it. The new object goes
     * into the map directly, with toggleState called after its fields are set.
     */
    public static Customer create(int sortIndex, long customerId, String name)
    {
        if(customerId == -1) return EMPTY;
        ContentValues cv = new ContentValues();
        cv.put("CustomerID", customerId);
        cv.put("CustomerName", name);
        cv.put("SortIndex", sortIndex);
        CashboxDbHelper.getCheckedDatabase(false).insert("Customers", null, cv);
        Customer customer = new Customer(customerId);
        customer.name = name;
        customer.sortIndex = sortIndex;
        customer.toggleState();
        synchronized(cacheLock)
        {
            cache.put(customerId, customer);
        }
        // Logged with the name just set, after the object is in the map.
        ProtocolEntry.logCreated(customerId, customer.name, EntityType.CUSTOMER);
        return customer;
    }
    /**
     * Reads by the indexes of customerColumns, so the cursor must come from a query with those
     * columns in that order. A NULL id yields id -1. NULL discount and group ids also become -1,
     * and NULL flags become false. Indexes 11 and 12 are read last, into the Snapshot that carries
     * revision and change time.
     */
    public static Customer fromCursor(Cursor cur)
    {
        Customer cu = new Customer(cur.isNull(0) ? -1 : cur.getLong(0));
        cu.name = cur.isNull(1) ? "" : cur.getString(1);
        cu.address = cur.isNull(2) ? "" : cur.getString(2);
        cu.sortIndex = cur.isNull(3) ? 0 : cur.getInt(3);
        cu.status = ItemStatus.fromCode(cur.isNull(4) ? 0 : cur.getInt(4));
        cu.memoText = cur.isNull(5) ? "" : cur.getString(5);
        cu.imagePath = cur.isNull(6) ? "" : cur.getString(6);
        cu.discountId = cur.isNull(7) ? -1 : cur.getLong(7);
        cu.customerNumber = cur.isNull(8) ? "" : cur.getString(8);
        cu.customerNumberLines = null;
        cu.groupId = cur.isNull(9) ? -1 : cur.getLong(9);
        // Any nonzero value counts as true, which covers the -1 that execute writes.
        cu.defaultCustomer = (cur.isNull(10) ? 0 : cur.getInt(10)) != 0;
        cu.title = cur.isNull(13) ? "" : cur.getString(13);
        cu.academicTitle = cur.isNull(14) ? "" : cur.getString(14);
        cu.name2 = cur.isNull(15) ? "" : cur.getString(15);
        cu.postalCode = cur.isNull(16) ? "" : cur.getString(16);
        cu.city = cur.isNull(17) ? "" : cur.getString(17);
        cu.country = cur.isNull(18) ? "" : cur.getString(18);
        cu.phonePrivate = cur.isNull(19) ? "" : cur.getString(19);
        cu.phoneOffice = cur.isNull(20) ? "" : cur.getString(20);
        cu.phoneMobile = cur.isNull(21) ? "" : cur.getString(21);
        cu.email = cur.isNull(22) ? "" : cur.getString(22);
        cu.homepage = cur.isNull(23) ? "" : cur.getString(23);
        cu.taxNumber = cur.isNull(24) ? "" : cur.getString(24);
        cu.birthday = Utility.parseDateTimeDbUtc(cur.isNull(25) ? null : cur.getString(25), true);
        cu.rating = cur.isNull(26) ? 0 : cur.getInt(26);
        cu.invoiceText = cur.isNull(27) ? "" : cur.getString(27);
        cu.newsletterType = cur.isNull(28) ? 0 : cur.getInt(28);
        cu.cashback = (cur.isNull(29) ? 0 : cur.getInt(29)) != 0;
        cu.paymentMethods = cur.isNull(30) ? "" : cur.getString(30);
        cu.cashboxes = cur.isNull(31) ? "" : cur.getString(31);
        cu.cashboxMatch = null;
        cu.taxMode = cur.isNull(32) ? 0 : cur.getInt(32);
        // Revision defaults to 0 and the change time to whatever parseDateTimeDbUtc returns for
        // null.
        Snapshot snapshot = new Snapshot(cur.isNull(12) ? 0 : cur.getInt(12), // revision
            Utility.parseDateTimeDbUtc(cur.isNull(11) ? null : cur.getString(11), false));
        cu.state.set(snapshot);
        return cu;
    }
    /**
     * Loads the map on first use. An unknown id returns EMPTY, so callers get no null from here.
     */
    public static Customer getById(long customerId)
    {
        loadCache();
        synchronized(cacheLock)
        {
            return cache.getOrDefault(customerId, EMPTY);
        }
    }

    /**
     * Both id fields get the same value, and being final they can't change afterwards.
     */
    public Customer(long customerId)
    {
        this.customerId = customerId;
        this.id = customerId;
    }

    @Override
    public long getId()
    {
        return customerId;
    }
    @Override
    public EntityType getKind() { return EntityType.CUSTOMER; }
    public String getName()
    {
        return name;
    }
    /**
     * Group displayMode 2 puts name2 first with a comma, so name X and name2 Y give 'Y, X'; any
     * other mode gives 'X Y'. The separator is added only when both parts are non-empty, so a lone
     * part comes back without it.
     */
    public String getDisplayName()
    {
        CustomerGroup g = CustomerGroup.getById(groupId);
        return g.displayMode == 2 ? (name2 + (name.length() > 0 && name2.length() > 0 ? ", " : "") + name) :
            (name + (name.length() > 0 && name2.length() > 0 ? " " : "") + name2);
    }

    /**
     * Same text as the non-2 mode of getDisplayName, without the group lookup.
     */
    @Override
    public String getLabel()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(name.length() > 0 && name2.length() > 0 ? " " : "").append(name2);
        return sb.toString();
    }

    public String getCustomerNumber()
    {
        return customerNumber;
    }
    /**
     * A customer with discountId -1 falls back to its group's discount; any other value is looked
     * up directly.
     */
    public Discount getDiscount()
    {
        return discountId == -1 ? Discount.getById(CustomerGroup.getById(groupId).discountId) :
                Discount.getById(discountId);
    }
    public String getEmail()
    {
        return email;
    }
    public String getHomepage()
    {
        return homepage;
    }
    public String getInvoiceText()
    {
        return invoiceText;
    }

    public String getMemoText()
    {
        return memoText;
    }
    /**
     * Blank or whitespace-only text gives an empty list, and <NONE> gives a list holding just
     * PaymentMethod.NONE. Otherwise each ';'-separated entry is matched by trimmed label against
     * the methods from getFiltered. For example, 'Cash; Card' yields those two in that order.
     * Unknown labels are dropped, and a repeated label adds its method again. Each call builds a
     * new list.
     */
    public ArrayList<PaymentMethod> getPaymentMethodList()
    {
        boolean isEmpty = true;
        for(int i = 0, n = paymentMethods.length(); i < n; )
        {
            int codePoint = paymentMethods.codePointAt(i);
            if(!Character.isWhitespace(codePoint))
            {
                isEmpty = false;
                break;
            }
            i += Character.charCount(codePoint);
        }
        if(isEmpty) return new ArrayList<>();
        // Compared before any trimming, so ' <NONE>' falls through to the label match below.
        if(paymentMethods.equals("<NONE>"))
        {
            ArrayList<PaymentMethod> noPaymentList = new ArrayList<>();
            noPaymentList.add(PaymentMethod.NONE);
            return noPaymentList;
        }
        ArrayList<PaymentMethod> payments = PaymentMethod.getFiltered(false, true, true);
        ArrayList<PaymentMethod> paymentList = new ArrayList<>();
        for(String csv : paymentMethods.split(";"))
            for(PaymentMethod payment : payments)
                if(payment.getLabel().trim().equals(csv.trim())) paymentList.add(payment);
        return paymentList;
    }
    public String getPhoneMobile()
    {
        return phoneMobile;
    }
    public String getPhoneOffice()
    {
        return phoneOffice;
    }
    public String getPhonePrivate()
    {
        return phonePrivate;
    }

    /**
     * Null or blank numbers never match. Each line of customerNumber is a pattern: a line
     * containing '*' is tested by Utility.wildcardMatch, and any other line matches when it starts
     * with the number, ignoring case. For a line 'AB123', 'ab1' matches, while 'AB1234' doesn't,
     * as the region runs past the line's end.
     */
    public boolean matchesNumberPattern(String number)
    {
        if(number == null) return false;
        boolean empty = true;
        for(int i = 0, n = number.length(); i < n; )
        {
            int codePoint = number.codePointAt(i);
            if(!Character.isWhitespace(codePoint))
            {
                empty = false;
                break;
            }
            i += Character.charCount(codePoint);
        }
        if(empty) return false;

        if(customerNumberLines == null) // split lazily, without synchronization
        {
            // Only the whole value is trimmed, so inner lines keep their own leading and trailing
            // spaces. An empty value gives no lines and therefore no match.
            if(customerNumber.length() > 0) customerNumberLines = customerNumber.trim().split("\n");
            else customerNumberLines = new String[0];
        }
        for(String customerNumberLine : customerNumberLines)
        {
            if(customerNumberLine.contains("*"))
            {
                if(Utility.wildcardMatch(number, customerNumberLine)) return true;
            }
            else
            {
                if(customerNumberLine.regionMatches(true, 0, number, 0, number.length())) return true;
            }
        }
        return false;
    }
    /**
     * Blank cashboxes means the customer belongs to every cashbox. Otherwise it belongs when any
     * line, trimmed, equals the trimmed CASHBOX_NAME setting. The result stays in cashboxMatch, so
     * the setting is read again only after setCashboxes or fromCursor clears it.
     */
    public boolean isInCashbox()
    {
        if(cashboxMatch == null)
        {
            boolean isEmpty = true;
            for(int i = 0, n = cashboxes.length(); i < n; )
            {
                int codePoint = cashboxes.codePointAt(i);
                if(!Character.isWhitespace(codePoint))
                {
                    isEmpty = false;
                    break;
                }
                i += Character.charCount(codePoint);
            }
            if(isEmpty) cashboxMatch = Boolean.TRUE;
            else
            {
                // Lines are split on '\n' only; each is trimmed before the comparison.
                String[] cashboxLines = this.cashboxes.split("\n");
                String cashboxName = SettingKey.CASHBOX_NAME.getString().trim();
                cashboxMatch = Boolean.FALSE;
                for(String cashboxLine : cashboxLines)
                    if(cashboxLine.trim().equals(cashboxName)) cashboxMatch = Boolean.TRUE;
            }
        }
        return cashboxMatch;
    }

    public CustomerGroup getGroup()
    {
        return CustomerGroup.getById(groupId);
    }
    /**
     * Two nulls, or two values equal by DateTimeValue.isEqual, leave the object untouched. The
     * stored value is cast to DateTimeValue for that comparison. Both values are logged in the dot
     * date format, with null allowed on either side.
     */
    public void setBirthday(DateTime birthday)
    {
        if(birthday == null && this.birthday == null) return;
        if(birthday != null && this.birthday != null && ((DateTimeValue)this.birthday).isEqual(birthday)) return;
        String customerName = name;
        DateTime oldBirthday = this.birthday;
        String oldValue = Utility.formatDateTimeOrNull(oldBirthday, Utility.dotDate, false);
        String newValue = Utility.formatDateTimeOrNull(birthday, Utility.dotDate, false);
        ProtocolEntry.logWithResource(R.string.lbl_birthday, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.birthday = birthday;
        toggleState();
    }
    /**
     * Newlines become spaces in both logged values. cashboxMatch is cleared so that isInCashbox
     * recomputes against the new lines.
     */
    public void setCashboxes(String cashboxes)
    {
        if(cashboxes == null) cashboxes = "";
        if(this.cashboxes.equals(cashboxes)) return;
        String customerName = name;
        String oldValue = Utility.replaceNewlinesWithSpace(this.cashboxes);
        String newValue = cashboxes.replace('\n', ' ');
        ProtocolEntry.logWithResource(R.string.lbl_cashboxes, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.cashboxes = cashboxes;
        cashboxMatch = null;
        toggleState();
    }
    public void setCity(String city)
    {
        if(city == null) city = "";
        if(this.city.equals(city)) return;
        String customerName = name;
        String oldValue = this.city;
        String newValue = city;
        ProtocolEntry.logWithResource(R.string.lbl_city, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.city = city;
        toggleState();
    }
    public void setCountry(String country)
    {
        if(country == null) country = "";
        if(this.country.equals(country)) return;
        String customerName = name;
        String oldValue = this.country;
        String newValue = country;
        ProtocolEntry.logWithResource(R.string.lbl_country, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.country = country;
        toggleState();
    }
    public void setAcademicTitle(String academicTitle)
    {
        if(academicTitle == null) academicTitle = "";
        if(this.academicTitle.equals(academicTitle)) return;
        String customerName = name;
        String oldValue = this.academicTitle;
        String newValue = academicTitle;
        ProtocolEntry.logWithResource(R.string.lbl_customerAcademicTitle, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.academicTitle = academicTitle;
        toggleState();
    }
    /**
     * Turning the flag on first turns it off on every cached customer, so afterwards no cached
     * customer but this one is default. Those nested calls take the false path and never touch the
     * map, which keeps the lock use flat. Turning the flag off affects only this object. No
     * protocol entry is written.
     */
    public void setDefault(boolean defaultCustomer)
    {
        if(this.defaultCustomer == defaultCustomer) return;
        if(defaultCustomer)
        {
            loadCache();
            synchronized(cacheLock)
            {
                cache.forEach((cacheId, cu) -> cu.setDefault(false));
            }
        }
        this.defaultCustomer = defaultCustomer;
        toggleState();
    }
    /**
     * Logs the texts of the old and new Discount, not their ids.
     */
    public void setDiscount(long discountId)
    {
        if(this.discountId == discountId) return;
        String customerName = name;
        String oldValue = Discount.getById(this.discountId).text;
        String newValue = Discount.getById(discountId).text;
        ProtocolEntry.logWithResource(R.string.lbl_discount, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.discountId = discountId;
        toggleState();
    }
    public void setEmail(String email)
    {
        if(email == null) email = "";
        if(this.email.equals(email)) return;
        String customerName = name;
        String oldValue = this.email;
        String newValue = email;
        ProtocolEntry.logWithResource(R.string.lbl_emailAddress, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.email = email;
        toggleState();
    }
    public void setHomepage(String homepage)
    {
        if(homepage == null) homepage = "";
        if(this.homepage.equals(homepage)) return;
        String customerName = name;
        String oldValue = this.homepage;
        String newValue = homepage;
        ProtocolEntry.logWithResource(R.string.lbl_homepage, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.homepage = homepage;
        toggleState();
    }
    public void setInvoiceText(String invoiceText)
    {
        if(invoiceText == null) invoiceText = "";
        if(this.invoiceText.equals(invoiceText)) return;
        String customerName = name;
        String oldValue = this.invoiceText;
        String newValue = invoiceText;
        ProtocolEntry.logWithResource(R.string.lbl_customerInvoiceText, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.invoiceText = invoiceText;
        toggleState();
    }
    public void setMemoText(String memoText)
    {
        if(memoText == null) memoText = "";
        if(this.memoText.equals(memoText)) return;
        String customerName = name;
        String oldValue = this.memoText;
        String newValue = memoText;
        ProtocolEntry.logWithResource(R.string.lbl_memoText, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.memoText = memoText;
        toggleState();
    }
    public void setPaymentMethods(String paymentMethods)
    {
        if(paymentMethods == null) paymentMethods = "";
        if(paymentMethods.equals(this.paymentMethods)) return;
        String customerName = name;
        String oldValue = this.paymentMethods;
        String newValue = paymentMethods;
        ProtocolEntry.logWithResource(R.string.lbl_paymentMethods, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.paymentMethods = paymentMethods;
        toggleState();
    }
    public void setPhoneMobile(String phoneMobile)
    {
        if(phoneMobile == null) phoneMobile = "";
        if(this.phoneMobile.equals(phoneMobile)) return;
        String customerName = name;
        String oldValue = this.phoneMobile;
        String newValue = phoneMobile;
        ProtocolEntry.logWithResource(R.string.lbl_phoneNumberMobile, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.phoneMobile = phoneMobile;
        toggleState();
    }
    public void setPhoneOffice(String phoneOffice)
    {
        if(phoneOffice == null) phoneOffice = "";
        if(this.phoneOffice.equals(phoneOffice)) return;
        String customerName = name;
        String oldValue = this.phoneOffice;
        String newValue = phoneOffice;
        ProtocolEntry.logWithResource(R.string.lbl_phoneNumberOffice, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.phoneOffice = phoneOffice;
        toggleState();
    }
    public void setPhonePrivate(String phonePrivate)
    {
        if(phonePrivate == null) phonePrivate = "";
        if(this.phonePrivate.equals(phonePrivate)) return;
        String customerName = name;
        String oldValue = this.phonePrivate;
        String newValue = phonePrivate;
        ProtocolEntry.logWithResource(R.string.lbl_phoneNumberPrivate, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.phonePrivate = phonePrivate;
        toggleState();
    }
    public void setPostalCode(String postalCode)
    {
        if(postalCode == null) postalCode = "";
        if(this.postalCode.equals(postalCode)) return;
        String customerName = name;
        String oldValue = this.postalCode;
        String newValue = postalCode;
        ProtocolEntry.logWithResource(R.string.lbl_postalCode, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.postalCode = postalCode;
        toggleState();
    }
    public void setRating(int rating)
    {
        if(this.rating == rating) return;
        String customerName = name;
        String oldValue = Integer.toString(this.rating);
        String newValue = Integer.toString(rating);
        ProtocolEntry.logWithResource(R.string.lbl_rating, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.rating = rating;
        toggleState();
    }
    public void setName(String name)
    {
        if(name == null) name = "";
        if(this.name.equals(name)) return;
        // logged under the new name
        String customerName = name;
        String oldValue = this.name;
        String newValue = name;
        ProtocolEntry.logWithResource(R.string.lbl_name, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.name = name;
        toggleState();
    }
    public void setName2(String name2)
    {
        if(name2 == null) name2 = "";
        if(this.name2.equals(name2)) return;
        String customerName = name;
        String oldValue = this.name2;
        String newValue = name2;
        ProtocolEntry.logWithResource(R.string.lbl_customerName2, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.name2 = name2;
        toggleState();
    }
    /**
     * Clearing customerNumberLines makes the next matchesNumberPattern split the new value.
     */
    public void setCustomerNumber(String customerNumber)
    {
        if(customerNumber == null) customerNumber = "";
        if(this.customerNumber.equals(customerNumber)) return;
        String customerName = name;
        String oldValue = this.customerNumber;
        String newValue = customerNumber;
        ProtocolEntry.logWithResource(R.string.lbl_customerNumber, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.customerNumber = customerNumber;
        this.customerNumberLines = null;
        toggleState();
    }
    public void setStreet(String street)
    {
        if(street == null) street = "";
        if(this.address.equals(street)) return;
        String customerName = name;
        String oldValue = this.address;
        String newValue = street;
        ProtocolEntry.logWithResource(R.string.lbl_street, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.address = street;
        toggleState();
    }
    public void setCustomerTitle(String title)
    {
        if(title == null) title = "";
        if(this.title.equals(title)) return;
        String customerName = name;
        String oldValue = this.title;
        String newValue = title;
        ProtocolEntry.logWithResource(R.string.lbl_customerTitle, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.title = title;
        toggleState();
    }
    /**
     * Order: name, name2, customer number, street, city, country, memo and group text. The group
     * text is looked up again on each call.
     */
    @Override
    public String[] getValues()
    {
        return new String[] { name, name2, customerNumber, address, city, country, memoText, getGroup().getText() };
    }
    /**
     * Logs the texts of the old and new group, not their ids.
     */
    public void setGroupId(long groupId)
    {
        if(this.groupId == groupId) return;
        String customerName = name;
        String oldValue = CustomerGroup.getById(this.groupId).getText();
        String newValue = CustomerGroup.getById(groupId).getText();
        ProtocolEntry.logWithResource(R.string.lbl_customerGroup, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.groupId = groupId;
        toggleState();
    }
    /**
     * Writes every field to the existing row with this id, including the change time and revision
     * from the current Snapshot. The id is never changed and no row is inserted, so the row must
     * already exist, as create makes it. An SQLException is logged and not rethrown.
     */
    @Override
    public void execute()
    {
        try
        {
            Snapshot snapshot = state.get();
            ContentValues cv = new ContentValues(35);
            cv.put("CustomerName", name);
            cv.put("CustomerAddress", address);
            cv.put("SortIndex", sortIndex);
            cv.put("Status", status.code);
            cv.put("MemoText", memoText);
            cv.put("CustomerImagePath", imagePath);
            cv.put("DiscountID", discountId);
            cv.put("CustomerNumber", customerNumber);
            cv.put("CustomerGroupID", groupId);
            // Booleans are stored as -1 or 0; fromCursor reads any nonzero value as true.
            cv.put("CustomerDefault", defaultCustomer ? -1 : 0);
            cv.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(snapshot.stamp));
            cv.put("IsChangedLocally", snapshot.revision);
            cv.put("CustomerTitle", title);
            cv.put("CustomerAcademicTitle", academicTitle);
            cv.put("CustomerName2", name2);
            cv.put("PostalCode", postalCode);
            cv.put("City", city);
            cv.put("Country", country);
            cv.put("PhoneNumberPrivate", phonePrivate);
            cv.put("PhoneNumberOffice", phoneOffice);
            cv.put("PhoneNumberMobile", phoneMobile);
            cv.put("Email", email);
            cv.put("Homepage", homepage);
            cv.put("TaxNumber", taxNumber);
            cv.put("Birthday", Utility.formatDateTimeMillis(birthday));
            cv.put("Rating", rating);
            cv.put("InvoiceText", invoiceText);
            cv.put("NewsletterType", newsletterType);
            cv.put("Cashback", cashback ? -1 : 0);
            cv.put("PaymentMethods", paymentMethods);
            cv.put("Cashboxes", cashboxes);
            cv.put("CustomerTaxMode", taxMode);
            // The id is bound as a parameter rather than pasted into the WHERE text.
            CashboxDbHelper.getCheckedDatabase(false).update("Customers", cv, "CustomerID=?", new String[] { Long.toString(customerId) });
        }
        catch(SQLException e)
        {
            AppLogger.wtfException("Customer.saveToDB: failed.", e);
        }
    }
    /**
     * Changes the order only; unlike most setters it writes no protocol entry.
     */
    public void setSortIndex(int sortIndex)
    {
        if(this.sortIndex == sortIndex) return;
        this.sortIndex = sortIndex;
        toggleState();
    }
    /**
     * Logs the labels of the old and new status.
     */
    public void setStatus(ItemStatus status)
    {
        if(this.status == status) return;
        String customerName = name;
        String oldValue = this.status.getLabel();
        String newValue = status.getLabel();
        ProtocolEntry.logWithResource(R.string.lbl_status, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.status = status;
        toggleState();
    }
    public void setImagePath(String imagePath)
    {
        if(imagePath == null) imagePath = "";
        if(this.imagePath.equals(imagePath)) return;
        String customerName = name;
        String oldValue = this.imagePath;
        String newValue = imagePath;
        ProtocolEntry.logWithResource(R.string.lbl_image, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.imagePath = imagePath;
        toggleState();
    }
    public void setTaxMode(int taxMode)
    {
        if(this.taxMode == taxMode) return;
        String customerName = name;
        String oldValue = String.valueOf(this.taxMode);
        String newValue = String.valueOf(taxMode);
        ProtocolEntry.logWithResource(R.string.lbl_taxAlternativeHandling, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.taxMode = taxMode;
        toggleState();
    }
    public void setTaxNumber(String taxNumber)
    {
        if(taxNumber == null) taxNumber = "";
        if(this.taxNumber.equals(taxNumber)) return;
        String customerName = name;
        String oldValue = this.taxNumber;
        String newValue = taxNumber;
        ProtocolEntry.logWithResource(R.string.lbl_taxNumber, customerId, customerName, oldValue, newValue, EntityType.CUSTOMER);
        this.taxNumber = taxNumber;
        toggleState();
    }

    /**
     * Returns the address: street, postal code and city, country,
     * one per line, skipping blank parts.
     */
    public String getFullAddress()
    {
        String address = this.address;
        String postalCode = this.postalCode;
        String city = this.city;
        String country = this.country;

        // Each part counts as blank when it holds only whitespace, tested code point by code
        // point.
        boolean emptyAnschriftAna = true;
        for(int i = 0, n = address.length(); i < n; )
        {
            int codePoint = address.codePointAt(i);
            if(!Character.isWhitespace(codePoint))
            {
                emptyAnschriftAna = false;
                break;
            }
            i += Character.charCount(codePoint);
        }
        boolean emptyPlzOrt = true;
        for(int i = 0, n = postalCode.length(); i < n; )
        {
            int codePoint = postalCode.codePointAt(i);
            if(!Character.isWhitespace(codePoint))
            {
                emptyPlzOrt = false;
                break;
            }
            i += Character.charCount(codePoint);
        }
        boolean emptyPlzOrt2 = true;
        for(int i = 0, n = city.length(); i < n; )
        {
            int codePoint = city.codePointAt(i);
            if(!Character.isWhitespace(codePoint))
            {
                emptyPlzOrt2 = false;
                break;
            }
            i += Character.charCount(codePoint);
        }
        boolean emptyUStLand = true;
        for(int i = 0, n = country.length(); i < n; )
        {
            int codePoint = country.codePointAt(i);
            if(!Character.isWhitespace(codePoint))
            {
                emptyUStLand = false;
                break;
            }
            i += Character.charCount(codePoint);
        }
        // Street comes first, then postal code and city on one line, with a space only when both
        // are present, and country last. All four are used untrimmed. Example: street 'Main 1',
        // postal code '', city 'Town' and country '' give 'Main 1\nTown'.
        StringBuilder fullAddress = new StringBuilder();
        if(!emptyAnschriftAna) fullAddress.append(address);
        if(!emptyPlzOrt || !emptyPlzOrt2)
        {
            if(fullAddress.length() > 0) fullAddress.append("\n");
            if(!emptyPlzOrt)
            {
                fullAddress.append(postalCode);
                if(!emptyPlzOrt2) fullAddress.append(" ");
            }
            if(!emptyPlzOrt2) fullAddress.append(city);
        }
        if(!emptyUStLand)
        {
            if(fullAddress.length() > 0) fullAddress.append("\n");
            fullAddress.append(country);
        }
        return fullAddress.toString();
    }

    /**
     * Returns the contact data: phone numbers, e-mail and homepage,
     * one per line, skipping blank parts.
     */
    public String getAddressLine()
    {
        // Returns the same text as getFullAddress.
        return getFullAddress();
    }

    public String getContactLine()
    {
        return getContactInfo();
    }

    /**
     * Joins private, office and mobile phone, e-mail and homepage in that order, one line per
     * non-blank field. Each is trimmed except homepage, which is appended as stored. Example:
     * office ' 123 ' and mobile '456' with the rest blank give '123\n456'.
     */
    public String getContactInfo()
    {
        String phonePrivate = this.phonePrivate;
        String phoneOffice = this.phoneOffice;
        String phoneMobile = this.phoneMobile;
        String email = this.email;
        String homepage = this.homepage;

        boolean emptyTelefonPrivat = true;
        for(int i = 0, n = phonePrivate.length(); i < n; )
        {
            int codePoint = phonePrivate.codePointAt(i);
            if(!Character.isWhitespace(codePoint))
            {
                emptyTelefonPrivat = false;
                break;
            }
            i += Character.charCount(codePoint);
        }
        boolean emptyTelefonGeschaeft = true;
        for(int i = 0, n = phoneOffice.length(); i < n; )
        {
            int codePoint = phoneOffice.codePointAt(i);
            if(!Character.isWhitespace(codePoint))
            {
                emptyTelefonGeschaeft = false;
                break;
            }
            i += Character.charCount(codePoint);
        }
        boolean emptyTelefonMobil = true;
        for(int i = 0, n = phoneMobile.length(); i < n; )
        {
            int codePoint = phoneMobile.codePointAt(i);
            if(!Character.isWhitespace(codePoint))
            {
                emptyTelefonMobil = false;
                break;
            }
            i += Character.charCount(codePoint);
        }
        boolean emptyEmail = true;
        for(int i = 0, n = email.length(); i < n; )
        {
            int codePoint = email.codePointAt(i);
            if(!Character.isWhitespace(codePoint))
            {
                emptyEmail = false;
                break;
            }
            i += Character.charCount(codePoint);
        }
        boolean emptyHomepage = true;
        for(int i = 0, n = homepage.length(); i < n; )
        {
            int codePoint = homepage.codePointAt(i);
            if(!Character.isWhitespace(codePoint))
            {
                emptyHomepage = false;
                break;
            }
            i += Character.charCount(codePoint);
        }
        StringBuilder contactData = new StringBuilder();
        if(!emptyTelefonPrivat)
        {
            contactData.append(phonePrivate.trim());
        }
        if(!emptyTelefonGeschaeft)
        {
            if(contactData.length() > 0) contactData.append("\n");
            contactData.append(phoneOffice.trim());
        }
        if(!emptyTelefonMobil)
        {
            if(contactData.length() > 0) contactData.append("\n");
            contactData.append(phoneMobile.trim());
        }
        if(!emptyEmail)
        {
            if(contactData.length() > 0) contactData.append("\n");
            contactData.append(email.trim());
        }
        if(!emptyHomepage)
        {
            if(contactData.length() > 0) contactData.append("\n");
            contactData.append(homepage);
        }
        return contactData.toString();
    }

    // under the names the callers use

    public static Customer findById(long customerId)
    {
        return getById(customerId);
    }

    public static ArrayList<Customer> loadAll()
    {
        return getAllCached();
    }

    public String getFullName()
    {
        return getDisplayName();
    }

    public void setDefaultCustomer(boolean defaultCustomer)
    {
        setDefault(defaultCustomer);
    }

    public void setDiscountId(long discountId)
    {
        setDiscount(discountId);
    }

    public void setAddress(String street)
    {
        setStreet(street);
    }

    public void setTitle(String title)
    {
        setCustomerTitle(title);
    }

    /**
     * Only calls toggleState; nothing is written to the table here directly.
     */
    public void save()
    {
        toggleState();
    }

    public DateTime getChangedDateTime()
    {
        return getStamp();
    }
}
