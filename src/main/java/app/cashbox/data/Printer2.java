/*
 * Keeps the rows of the Printers table in a static map keyed by printer id, and represents each
 * row as a mutable object that holds print, drawer, cutter, keyword and driver settings. The
 * static methods fill that map lazily under a shared lock, add rows with the next free id, drop or
 * reload the map, and turn cursor rows into objects through readFromCursor. Each set method
 * ignores a value equal to the current one; otherwise it writes an old/new entry through
 * ProtocolEntry, stores the value and calls toggleState from PendingTask. execute writes every
 * column back to the row, and helper methods derive effective print forms, the driver instance,
 * payment methods, group ids and parsed keyword lists.
 */
package app.cashbox.data;

import android.content.ContentValues;
import android.database.Cursor;

import app.async.ItemStatus;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.group.FilterPredicate;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.product.ProductGroup;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.PendingTask;
import app.settings3.Snapshot;

import com.brideto.cashbox.model.devices.printer.PrinterDriverType;
import com.brideto.cashbox.model.printforms.InvoicePrintSorting;
import com.brideto.cashbox.model.printforms.VoucherPrintSorting;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sqlite.database.SQLException;

public final class Printer2 extends PendingTask implements PrinterConnection {
	/**
	 * The order of these names is the column order of the query in loadCache, so readFromCursor
	 * reads each field by its position in this array (for example index 29 is VoucherPrintSorting
	 * and index 36 is InvoicePrintSorting); adding or moving a name means changing those index
	 * reads as well.
	 */
	public static final String[] columnNames = new String[] {
		"PrinterID", "PrinterName", "SortIndex", "Status", "MemoText",
		"PrinterDriver", "PrinterAddress", "PaperWidth", "InvoicePrintEnabled",
		"InvoiceCopyPrintEnabled", "InvoicePrintForm",
		"InvoicePrintFormCustom", "VoucherPrintEnabled",
		"VoucherCopyPrintEnabled", "VoucherProductGroups", "VoucherPrintForm",
		"VoucherPrintFormCustom", "DepositVoucherPrintEnabled",
		"DaldaFenPrintEnabled", "DrawerEnabled", "LogoPrintEnabled",
		"HeaderTextPrintEnabled", "FooterTextPrintEnabled",
		"CustomerPrintEnabled", "PaymentsPrintEnabled",
		"BidirectionalEnabled", "CutterEnabled",
		"VoucherCancelationPrintEnabled", "PrintPause", "VoucherPrintSorting",
		"BarcodePrintMode", "InvoicePaymentMethods", "VoucherKeywords",
		"QRCodeEnabled", "ChangedDateTimeUTC", "IsChangedLocally",
		"InvoicePrintSorting"
	};

	/**
	 * Guards both cache and cacheLoaded; every read or change of either field in this class
	 * happens inside a synchronized block on this object.
	 */
	public static final Object lock = new Object();
	/**
	 * Maps Long printer ids to instances; because a TreeMap orders by key, its values stream out
	 * in ascending id order, which decides which printer survives the limit(1) in the listing
	 * methods.
	 */
	public static final TreeMap cache = new TreeMap();
	/**
	 * Set only after a full load has been copied into cache, and reset by invalidateCache and
	 * deleteAll, so the next loadCache reads the table again.
	 */
	public static boolean cacheLoaded = false;
	/**
	 * Shared placeholder with id -1 that findById returns for unknown ids and insertPrinter
	 * returns for id -1; callers get a default-filled object instead of null, and none of these
	 * paths insert it into the map or the table.
	 */
	public static final Printer2 missingPrinter = new Printer2(-1L);

	public boolean bidirectionalEnabled;
	public boolean daldaFenPrintEnabled;
	public boolean customerPrintEnabled;
	public boolean cutterEnabled;
	public boolean depositVoucherPrintEnabled;
	public String driverName;
	public boolean drawerEnabled;
	public boolean footerTextPrintEnabled;
	public boolean headerTextPrintEnabled;
	public final long id;
	public InvoicePrintSorting invoicePrintSorting;
	public String invoicePaymentMethods;
	public com.brideto.cashbox.model.printforms.PrintFormType invoicePrintForm;
	public boolean invoiceCopyPrintEnabled;
	public boolean invoicePrintEnabled;
	public boolean logoPrintEnabled;
	public String memoText;
	public String name;
	public int paperWidth;
	public boolean paymentsPrintEnabled;
	public int printPause;
	public int barcodePrintMode;
	public String invoicePrintFormCustom;
	public VoucherPrintSorting voucherPrintSorting;
	public int sortIndex;
	public ItemStatus status;
	public boolean voucherCancelationPrintEnabled;
	public boolean voucherCopyPrintEnabled;
	public String voucherKeywords;
	public String voucherProductGroups;
	public com.brideto.cashbox.model.printforms.PrintFormType voucherPrintForm;
	public String voucherPrintFormCustom;
	public boolean voucherPrintEnabled;
	public String address;
	public boolean qrCodeEnabled;
	/**
	 * These four lists stay null until parseKeywords fills them; readFromCursor and
	 * setVoucherKeywordFilter set them back to null so the next getVoucherKeywords call parses the
	 * current keyword text again.
	 */
	public ArrayList keywordLines;
	public ArrayList excludedLines;
	public ArrayList keywordLinesLower;
	public ArrayList excludedLinesLower;

	/**
	 * Loads the cache if needed, reads the license count before taking the lock, and filters the
	 * cached printers in id order. With a license value other than 2 or 3 the result holds at most
	 * one printer, the lowest id that passes the filter. The list is built inside the lock, so
	 * callers get a separate List and can iterate it without holding the lock.
	 */
	public static List listPrinters() {
		loadCache();
		int lc = LicenseManager.getLicensedCount();

		List ret;
		synchronized (lock) {
			Stream stream = cache.values().stream().filter(new FilterPredicate(23));
			// Only the first printer unless the license value is 2 or 3
			if(lc != 2 && lc != 3) {
				stream = stream.limit(1);
			}
			ret = (List) stream.collect(Collectors.toList());
		}
		return ret;
	}

	/**
	 * Works like listPrinters, but the second filter runs after limit(1). With a license value
	 * other than 2 or 3, if the lowest-id printer that passes the first filter then fails the
	 * second, the result is empty rather than falling through to the next printer.
	 */
	public static List listFilteredPrinters() {
		loadCache();
		int lc = LicenseManager.getLicensedCount();

		List ret;
		synchronized (lock) {
			Stream stream = cache.values().stream().filter(new FilterPredicate(24));
			// Only the first printer unless the license value is 2 or 3
			if(lc != 2 && lc != 3) {
				stream = stream.limit(1);
			}
			ret = (List) stream.filter(new FilterPredicate(25))
			.collect(Collectors.toList());
		}
		return ret;
	}

	/**
	 * Returns the same list as listFilteredPrinters, only cast to a typed List so callers can
	 * iterate Printer2 without casting.
	 */
	@SuppressWarnings("unchecked")
	public static List<Printer2> listActivePrinters() {
		return (List<Printer2>) listFilteredPrinters();
	}

	/**
	 * Delegates to describeIds; formatProductGroups below does the same, so both produce identical
	 * text.
	 */
	public static String describeProductGroups(String groupIds) {
		return describeIds(groupIds);
	}

	public static String formatProductGroups(String groupIds) {
		return describeIds(groupIds);
	}

	/**
	 * Splits a comma-separated id string and joins the getText values of the matching product
	 * groups with ", ". A parse failure or a failed lookup throws inside the try and is swallowed,
	 * so the loop simply continues with the next entry.
	 */
	public static String describeIds(String groupIds) {
		String[] ids = groupIds.split(",");
		StringBuilder sb = new StringBuilder();
		for(String d : ids) {
			try {
				if(sb.length() > 0) {
					sb.append(", ");
				}
				// Long.parseLong rejects surrounding spaces, so an entry such as " 4" throws here
				// and no group text is added for it.
				ProductGroup obj = ProductGroup.getById(Long.parseLong(d));
				sb.append(obj.getText());
			} catch(Exception ignored) {
			}
		}
		return sb.toString();
	}

	/**
	 * The early check under the lock avoids a database query once the cache is loaded; the query
	 * itself runs outside the lock, so other threads can keep reading the cache while it runs.
	 */
	public static void loadCache() {
		synchronized (lock) {
			if(cacheLoaded) return;
		}

		// Rows are collected into a local map first, so the shared cache is only touched once all
		// rows have been read.
		HashMap tempMap = new HashMap();
		try (Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query("Printers", columnNames, null, null, null, null, null)) {
			while(cursor.moveToNext()) {
				Printer2 printer = readFromCursor(cursor, null);
				tempMap.put(Long.valueOf(printer.id), printer);
			}
		}
		// A second check is needed because two threads can pass the first one and both query the
		// table; only the first one to reach this block installs its map, and the later result is
		// discarded.
		synchronized (lock) {
			if(!cacheLoaded) {
				cache.clear();
				cache.putAll(tempMap);
				cacheLoaded = true;
			}
		}
	}

	/**
	 * Calls PendingTask.runAllPending first, then empties the cache and clears the flag so the
	 * next loadCache reads the table again.
	 */
	public static void invalidateCache() {
		PendingTask.runAllPending();

		ArrayList tempList = new ArrayList();
		synchronized (lock) {
			// Cache entries are handed to DriverCollector while the lock is held, and the
			// collected list is processed after the lock is released, so the work of
			// ActionConsumer never runs while holding the lock.
			cache.forEach(new DriverCollector(tempList));
			cache.clear();
			cacheLoaded = false;
		}
		tempList.forEach(new ActionConsumer(0));
	}

	/**
	 * Removes every row from the table, then empties the cache and clears the loaded flag, so a
	 * later loadCache reads the now empty table rather than serving the removed printers.
	 */
	public static void deleteAll() {
		CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM Printers");
		synchronized (lock) {
			cache.clear();
			cacheLoaded = false;
		}
		// The protocol entry uses object id -1 and an empty name because it covers all printers
		// rather than one row.
		ProtocolEntry.log(-1L, "", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted), EntityType.PRINTER);
	}

	/**
	 * Picks the next id as one above the current maximum PrinterID and inserts a row with the
	 * localized "new" label as its name. Example: ids 3 and 7 in the table give a new id of 8; an
	 * empty table gives a new id of 1.
	 */
	public static Printer2 createPrinter() {
		PendingTask.runAllPending();

		long maxId = 1;
		String[] selectColumns = new String[] { "MAX(PrinterID)" };
		try (Cursor q1 = CashboxDbHelper.getCheckedDatabase(false).query("Printers", selectColumns, null, null, null, null, null, "1")) {
			if(q1.moveToFirst()) {
				// MAX over an empty table returns SQL NULL, which becomes -1 here; because of the
				// lastId >= 0 check, maxId then keeps its starting value of 1.
				long lastId = q1.isNull(0) ? -1 : q1.getLong(0);
				if(lastId >= 0) {
					maxId = 1 + lastId;
				}
			}
		}
		String newPrinterName = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_new);
		return insertPrinter(maxId, newPrinterName);
	}

	/**
	 * Inserts a row containing only PrinterID and PrinterName and builds a matching instance with
	 * default settings. A null name is stored as an empty string, and id -1 returns the shared
	 * placeholder without touching the table or the cache.
	 */
	public static Printer2 insertPrinter(long newId, String name) {
		if(newId == -1) {
			return missingPrinter;
		}
		if(name == null) {
			name = "";
		}

		String tbl = "Printers";
		ContentValues newValues = new ContentValues();
		newValues.put("PrinterID", newId);
		newValues.put("PrinterName", name);
		// Only the id and name columns are set here; the other defaults below exist only in the
		// returned object until execute writes the whole row.
		CashboxDbHelper.getCheckedDatabase(false).insert(tbl, null, newValues);

		// These defaults differ from the constructor's: for example paperWidth is 32 here but 0 in
		// the constructor, and cutter and drawer start enabled here but disabled in the
		// constructor.
		Printer2 printer = new Printer2(newId);
		printer.name = name;
		printer.paperWidth = 32;
		printer.cutterEnabled = true;
		printer.drawerEnabled = true;
		printer.bidirectionalEnabled = false;
		printer.logoPrintEnabled = false;
		printer.headerTextPrintEnabled = true;
		printer.footerTextPrintEnabled = true;
		printer.customerPrintEnabled = true;
		printer.invoicePrintEnabled = true;
		printer.voucherPrintEnabled = true;
		printer.voucherCancelationPrintEnabled = true;
		printer.daldaFenPrintEnabled = true;
		printer.paymentsPrintEnabled = true;
		// Called after the defaults are set, the same way every set method calls it after changing
		// a field.
		printer.toggleState();

		// Putting the new instance into the cache lets findById return this same object without
		// reloading, even when the cache had already been loaded.
		synchronized (lock) {
			cache.put(Long.valueOf(newId), printer);
		}
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logCreated(newId, printer.name, kind);
		return printer;
	}

	/**
	 * Fills a Printer2 from one cursor row whose columns follow columnNames. If printer is given
	 * and has the same id, that object is updated in place and keeps its identity; otherwise a new
	 * object is created. A NULL id becomes -1.
	 */
	public static Printer2 readFromCursor(Cursor cursor, Printer2 printer) {
		long id = cursor.isNull(0) ? -1 : cursor.getLong(0);
		// Reuse the given instance only if it belongs to the same row
		if(printer == null || printer.id != id) {
			printer = new Printer2(id);
		}
		printer.name = cursor.isNull(1) ? "" : cursor.getString(1);
		printer.sortIndex = cursor.isNull(2) ? 0 : cursor.getInt(2);
		printer.status = ItemStatus.fromCode(cursor.isNull(3) ? 0 : cursor.getInt(3));
		printer.memoText = cursor.isNull(4) ? "" : cursor.getString(4);
		printer.driverName = cursor.isNull(5) ? "" : cursor.getString(5);
		printer.address = cursor.isNull(6) ? "" : cursor.getString(6);
		// A NULL paper width reads as 32, the same value insertPrinter uses for a new printer.
		printer.paperWidth = cursor.isNull(7) ? 32 : cursor.getInt(7);
		// Flags are stored as -1 for true and 0 for false, and any non-zero value reads as true.
		// For NULL, flags that default to -1 read as true (invoice, voucher, dalda fen, drawer,
		// logo, header, footer, customer, cancelation, QR code) and those that default to 0 read
		// as false.
		printer.invoicePrintEnabled = (cursor.isNull(8) ? -1 : cursor.getInt(8)) != 0;
		printer.invoiceCopyPrintEnabled = (cursor.isNull(9) ? 0 : cursor.getInt(9)) != 0;
		printer.invoicePrintForm = com.brideto.cashbox.model.printforms.PrintFormType.fromKey(cursor.isNull(10) ? "" : cursor.getString(10));
		printer.invoicePrintFormCustom = cursor.isNull(11) ? "" : cursor.getString(11);
		printer.voucherPrintEnabled = (cursor.isNull(12) ? -1 : cursor.getInt(12)) != 0;
		printer.voucherCopyPrintEnabled = (cursor.isNull(13) ? 0 : cursor.getInt(13)) != 0;
		printer.voucherProductGroups = cursor.isNull(14) ? "" : cursor.getString(14);
		printer.voucherPrintForm = com.brideto.cashbox.model.printforms.PrintFormType.fromKey(cursor.isNull(15) ? "" : cursor.getString(15));
		printer.voucherPrintFormCustom = cursor.isNull(16) ? "" : cursor.getString(16);
		printer.depositVoucherPrintEnabled = (cursor.isNull(17) ? 0 : cursor.getInt(17)) != 0;
		printer.daldaFenPrintEnabled = (cursor.isNull(18) ? -1 : cursor.getInt(18)) != 0;
		printer.drawerEnabled = (cursor.isNull(19) ? -1 : cursor.getInt(19)) != 0;
		printer.logoPrintEnabled = (cursor.isNull(20) ? -1 : cursor.getInt(20)) != 0;
		printer.headerTextPrintEnabled = (cursor.isNull(21) ? -1 : cursor.getInt(21)) != 0;
		printer.footerTextPrintEnabled = (cursor.isNull(22) ? -1 : cursor.getInt(22)) != 0;
		printer.customerPrintEnabled = (cursor.isNull(23) ? -1 : cursor.getInt(23)) != 0;
		printer.paymentsPrintEnabled = (cursor.isNull(24) ? 0 : cursor.getInt(24)) != 0;
		printer.bidirectionalEnabled = (cursor.isNull(25) ? 0 : cursor.getInt(25)) != 0;
		printer.cutterEnabled = (cursor.isNull(26) ? 0 : cursor.getInt(26)) != 0;
		printer.voucherCancelationPrintEnabled = (cursor.isNull(27) ? -1 : cursor.getInt(27)) != 0;
		printer.printPause = cursor.isNull(28) ? 0 : cursor.getInt(28);
		String val = cursor.isNull(29) ? "" : cursor.getString(29);
		// The stored text must match an enum constant name exactly; an empty, unknown or
		// differently cased value leaves the default AS_BOOKED. Example: "AS_BOOKED" matches,
		// while "as_booked" falls back to the default, which here is the same constant.
		VoucherPrintSorting vpsDefault = VoucherPrintSorting.AS_BOOKED, vps = vpsDefault;
		for(VoucherPrintSorting vps2 : VoucherPrintSorting.values()) {
			if(vps2.name().equals(val)) {
				vps = vps2;
				break;
			}
		}
		printer.voucherPrintSorting = vps;
		printer.barcodePrintMode = cursor.isNull(30) ? 0 : cursor.getInt(30);
		printer.invoicePaymentMethods = cursor.isNull(31) ? "" : cursor.getString(31);
		printer.voucherKeywords = cursor.isNull(32) ? "" : cursor.getString(32);
		printer.qrCodeEnabled = (cursor.isNull(33) ? -1 : cursor.getInt(33)) != 0;
		// Columns 35 and 34 (IsChangedLocally, then ChangedDateTimeUTC) go into one Snapshot;
		// execute later writes the snapshot's revision and stamp back to the same two columns.
		Snapshot snapshot = new Snapshot(cursor.isNull(35) ? 0 : cursor.getInt(35),
				Utility.parseDateTimeDbUtc(cursor.isNull(34) ? "" : cursor.getString(34), false));
		val = cursor.isNull(36) ? "" : cursor.getString(36);
		InvoicePrintSorting ipsDefault = InvoicePrintSorting.AS_BOOKED, ips = ipsDefault;
		for(InvoicePrintSorting ips2 : InvoicePrintSorting.values()) {
			if(ips2.name().equals(val)) {
				ips = ips2;
				break;
			}
		}
		printer.invoicePrintSorting = ips;
		// The snapshot is stored last, after all fields are assigned.
		printer.state.set(snapshot);
		// Clearing the parsed keyword lists means a reused instance will not keep lists parsed
		// from an older keyword text.
		printer.keywordLines = null;
		printer.excludedLines = null;
		printer.keywordLinesLower = null;
		printer.excludedLinesLower = null;
		return printer;
	}

	/**
	 * Returns the cached instance for id, or the shared placeholder with id -1 when no row has
	 * that id, so callers must check the id rather than testing for null.
	 */
	public static Printer2 findById(long id) {
		loadCache();

		synchronized (lock) {
			return (Printer2) cache.getOrDefault(Long.valueOf(id), missingPrinter);
		}
	}

	/**
	 * Sets empty strings, NONE print forms, AS_BOOKED sortings and all flags off except
	 * qrCodeEnabled, so fields are never null even before readFromCursor or insertPrinter fills
	 * them.
	 */
	public Printer2(long id) {
		this.name = "";
		this.sortIndex = 0;
		this.status = ItemStatus.ACTIVE;
		this.memoText = "";
		this.driverName = "";
		this.address = "";
		// Zero here is replaced by 32 in insertPrinter and by the stored or default value in
		// readFromCursor.
		this.paperWidth = 0;
		this.invoicePrintEnabled = false;
		this.invoiceCopyPrintEnabled = false;
		this.invoicePrintForm = com.brideto.cashbox.model.printforms.PrintFormType.NONE;
		this.invoicePrintFormCustom = "";
		this.invoicePaymentMethods = "";
		this.voucherPrintEnabled = false;
		this.voucherCopyPrintEnabled = false;
		this.voucherProductGroups = "";
		this.voucherKeywords = "";
		this.voucherPrintForm = com.brideto.cashbox.model.printforms.PrintFormType.NONE;
		this.voucherPrintFormCustom = "";
		this.depositVoucherPrintEnabled = false;
		this.daldaFenPrintEnabled = false;
		this.drawerEnabled = false;
		this.logoPrintEnabled = false;
		this.headerTextPrintEnabled = false;
		this.footerTextPrintEnabled = false;
		this.customerPrintEnabled = false;
		this.paymentsPrintEnabled = false;
		this.bidirectionalEnabled = false;
		this.cutterEnabled = false;
		this.voucherCancelationPrintEnabled = false;
		this.printPause = 0;
		this.voucherPrintSorting = VoucherPrintSorting.AS_BOOKED;
		this.invoicePrintSorting = InvoicePrintSorting.AS_BOOKED;
		this.barcodePrintMode = 0;
		this.qrCodeEnabled = true;
		this.keywordLines = null;
		this.excludedLines = null;
		this.keywordLinesLower = null;
		this.excludedLinesLower = null;
		this.id = id;
	}

	/**
	 * Splits invoicePaymentMethods on commas and keeps the filtered payment methods whose label
	 * equals one of the parts exactly. Example: "Cash,Card" matches labels "Cash" and "Card", but
	 * "Cash, Card" leaves " Card" with a leading space, which matches no label. An empty string
	 * returns an empty list without querying payment methods.
	 */
	public final ArrayList getPaymentMethods() {
		ArrayList outMethods = new ArrayList();
		if(this.invoicePaymentMethods.length() > 0) {
			ArrayList groupIdIn = new ArrayList(Arrays.asList(this.invoicePaymentMethods.split(",")));
			ArrayList<PaymentMethod> l = (ArrayList<PaymentMethod>) PaymentMethod.getFiltered(false, true, true);
			for(PaymentMethod pm : l) {
				if(groupIdIn.contains(pm.getLabel())) {
					outMethods.add(pm);
				}
			}
		}
		return outMethods;
	}

	/**
	 * NONE stands for no form chosen, so invoices then use INVOICE_SHORT_TEXTS; any other stored
	 * value is returned unchanged.
	 */
	public final com.brideto.cashbox.model.printforms.PrintFormType getEffectiveInvoicePrintForm() {
		return this.invoicePrintForm == com.brideto.cashbox.model.printforms.PrintFormType.NONE
				? com.brideto.cashbox.model.printforms.PrintFormType.INVOICE_SHORT_TEXTS
				: this.invoicePrintForm;
	}

	/**
	 * Asks DeviceDriver for a buffered instance for this printer's driver type and address. If
	 * that throws, the error is logged and a NONE-type driver with an empty address is returned
	 * instead, so callers still get an instance.
	 */
	public final PrinterDevice getPrinterDriver() {
		PrinterDevice prn;
		String address = this.address;
		try {
			prn = (PrinterDevice) DeviceDriver.getBufferedInstance(this.getDriverType(), address);
		} catch(Exception e) {
			AppLogger.wtfException("Printer.getPrinterDriver: Error getting printer driver instance of " + this.getDriverType().name() + " for printer '" + this.name + "'", e);
			prn = (PrinterDevice) DeviceDriver.getBufferedInstance(PrinterDriverType.NONE, "");
		}
		return prn;
	}

	/**
	 * Returns the driver type whose key equals driverName, checking values() in order. An empty or
	 * unknown driverName yields NONE.
	 */
	public final PrinterDriverType getDriverType() {
		PrinterDriverType[] printerDriverTypes = PrinterDriverType.values();
		for(PrinterDriverType printerDriverType : printerDriverTypes) {
			if(!printerDriverType.key.equals(this.driverName)) continue;
			return printerDriverType;
		}
		return PrinterDriverType.NONE;
	}

	public final String getPrinterName() {
		return this.name;
	}

	/**
	 * Parses the keyword text on first use and then returns one of the parsed lists. Both lists
	 * are checked, so the text is parsed again whenever either of them is null.
	 */
	public final List getVoucherKeywords(boolean lowerCase) {
		if(this.keywordLines == null || this.keywordLinesLower == null) {
			this.parseKeywords();
		}
		return lowerCase ? this.keywordLinesLower : this.keywordLines;
	}

	/**
	 * NONE falls back to VOUCHER_AS_BOOKED, the same way getEffectiveInvoicePrintForm falls back
	 * for invoices.
	 */
	public final com.brideto.cashbox.model.printforms.PrintFormType getEffectiveVoucherPrintForm() {
		return this.voucherPrintForm == com.brideto.cashbox.model.printforms.PrintFormType.NONE
				? com.brideto.cashbox.model.printforms.PrintFormType.VOUCHER_AS_BOOKED
				: this.voucherPrintForm;
	}

	/**
	 * Returns the numeric ids in voucherProductGroups in stored order, skipping parts that are not
	 * plain numbers. Example: "3,x,5" gives [3, 5], and an empty string splits into one empty part
	 * that fails to parse, giving an empty list.
	 */
	public final ArrayList getVoucherProductGroupIds() {
		ArrayList outList = new ArrayList();
		String[] groupIds = this.voucherProductGroups.split(",");
		for(String s : groupIds) {
			try {
				long id_ = Long.parseLong(s);
				outList.add(Long.valueOf(id_));
			} catch(NumberFormatException e) {
			}
		}
		return outList;
	}

	public final boolean isCustomerPrintEnabled() { return this.customerPrintEnabled; }
	public final boolean isCutterEnabled() { return this.cutterEnabled; }
	public final boolean isDrawerEnabled() { return this.drawerEnabled; }
	public final boolean isFooterTextPrintEnabled() { return this.footerTextPrintEnabled; }
	public final boolean isHeaderTextPrintEnabled() { return this.headerTextPrintEnabled; }
	public final boolean isLogoPrintEnabled() { return this.logoPrintEnabled; }

	/**
	 * Like the boolean setters below, this one returns early on an equal value; otherwise it logs
	 * the old and new values as decimal strings before assigning and calling toggleState.
	 */
	public final void setBarcodePrintMode(int barCodePrintMode) {
		if(this.barcodePrintMode == barCodePrintMode) {
			return;
		}
		int resId = R.string.lbl_barcodePrintMode;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Integer.toString(this.barcodePrintMode);
		String newValue = Integer.toString(barCodePrintMode);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.barcodePrintMode = barCodePrintMode;
		this.toggleState();
	}

	/**
	 * Follows the common pattern: return if unchanged, log old and new values as yes/no labels
	 * under the field's label resource with the current name, assign, then call toggleState.
	 */
	public final void setBidirectionalEnabled(boolean bidirectionalEnabled) {
		if(this.bidirectionalEnabled == bidirectionalEnabled) {
			return;
		}
		int resId = R.string.lbl_printerBidirectionalEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.bidirectionalEnabled);
		String newValue = Utility.yesNoLabel(bidirectionalEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.bidirectionalEnabled = bidirectionalEnabled;
		this.toggleState();
	}

	/**
	 * Same pattern as the other boolean setters, logged under the dalda fen label resource.
	 */
	public final void setDaldaFenPrintEnabled(boolean daldaFenPrintEnabled) {
		if(this.daldaFenPrintEnabled == daldaFenPrintEnabled) {
			return;
		}
		int resId = R.string.lbl_daldaFenPrintEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.daldaFenPrintEnabled);
		String newValue = Utility.yesNoLabel(daldaFenPrintEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.daldaFenPrintEnabled = daldaFenPrintEnabled;
		this.toggleState();
	}

	/**
	 * Same pattern; insertPrinter and readFromCursor treat this flag as enabled by default.
	 */
	public final void setCustomerPrintEnabled(boolean customerPrintEnabled) {
		if(this.customerPrintEnabled == customerPrintEnabled) {
			return;
		}
		int resId = R.string.lbl_customerPrintEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.customerPrintEnabled);
		String newValue = Utility.yesNoLabel(customerPrintEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.customerPrintEnabled = customerPrintEnabled;
		this.toggleState();
	}

	/**
	 * Same pattern as the other boolean setters, logged under the cutter label resource.
	 */
	public final void setCutterEnabled(boolean cutterEnabled) {
		if(this.cutterEnabled == cutterEnabled) {
			return;
		}
		int resId = R.string.lbl_printerCutterEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.cutterEnabled);
		String newValue = Utility.yesNoLabel(cutterEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.cutterEnabled = cutterEnabled;
		this.toggleState();
	}

	/**
	 * Same pattern as the other boolean setters, logged under the drawer label resource.
	 */
	public final void setDrawerEnabled(boolean drawerEnabled) {
		if(this.drawerEnabled == drawerEnabled) {
			return;
		}
		int resId = R.string.lbl_printerDrawerEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.drawerEnabled);
		String newValue = Utility.yesNoLabel(drawerEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.drawerEnabled = drawerEnabled;
		this.toggleState();
	}

	/**
	 * Same pattern; readFromCursor reads a NULL footer flag as enabled.
	 */
	public final void setFooterTextPrintEnabled(boolean footerTextPrintEnabled) {
		if(this.footerTextPrintEnabled == footerTextPrintEnabled) {
			return;
		}
		int resId = R.string.lbl_footerTextPrintEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.footerTextPrintEnabled);
		String newValue = Utility.yesNoLabel(footerTextPrintEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.footerTextPrintEnabled = footerTextPrintEnabled;
		this.toggleState();
	}

	/**
	 * Same pattern; readFromCursor reads a NULL header flag as enabled.
	 */
	public final void setHeaderTextPrintEnabled(boolean headerTextPrintEnabled) {
		if(this.headerTextPrintEnabled == headerTextPrintEnabled) {
			return;
		}
		int resId = R.string.lbl_headerTextPrintEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.headerTextPrintEnabled);
		String newValue = Utility.yesNoLabel(headerTextPrintEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.headerTextPrintEnabled = headerTextPrintEnabled;
		this.toggleState();
	}

	/**
	 * Same pattern; readFromCursor reads a NULL copy flag as disabled, unlike the main invoice
	 * flag.
	 */
	public final void setInvoiceCopyPrintEnabled(boolean invoiceCopyPrintEnabled) {
		if(this.invoiceCopyPrintEnabled == invoiceCopyPrintEnabled) {
			return;
		}
		int resId = R.string.lbl_invoiceCopyPrintEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.invoiceCopyPrintEnabled);
		String newValue = Utility.yesNoLabel(invoiceCopyPrintEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.invoiceCopyPrintEnabled = invoiceCopyPrintEnabled;
		this.toggleState();
	}

	/**
	 * Marks the printer DELETED and logs it with logDeleted instead of an old/new entry. The row
	 * and the cache entry stay; only the status changes, and a second call returns early.
	 */
	@Override
	public final void cancel() {
		if(this.status == ItemStatus.DELETED) {
			return;
		}
		this.status = ItemStatus.DELETED;
		this.toggleState();
		ProtocolEntry.logDeleted(this.id, this.name, EntityType.PRINTER);
	}

	/**
	 * A null filter is stored as an empty string, which getPaymentMethods reads as no payment
	 * method selected. The comma-separated text is logged as entered.
	 */
	public final void setInvoicePaymentsFilter(String invoicePaymentMethods) {
		if(invoicePaymentMethods == null) {
			invoicePaymentMethods = "";
		}
		if(this.invoicePaymentMethods.equals(invoicePaymentMethods)) {
			return;
		}
		int resId = R.string.lbl_invoicePaymentsFilter;
		long objectId = this.id;
		String name = this.name;
		String oldValue = this.invoicePaymentMethods;
		String newValue = invoicePaymentMethods;
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.invoicePaymentMethods = invoicePaymentMethods;
		this.toggleState();
	}

	@Override
	public final String getLabel() {
		return this.name;
	}

	public final void setInvoicePrintEnabled(boolean invoicePrintEnabled) {
		if(this.invoicePrintEnabled == invoicePrintEnabled) {
			return;
		}
		int resId = R.string.lbl_invoicePrintEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.invoicePrintEnabled);
		String newValue = Utility.yesNoLabel(invoicePrintEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.invoicePrintEnabled = invoicePrintEnabled;
		this.toggleState();
	}

	/**
	 * A null form is treated as NONE, so clearing the selection is logged as a change to the NONE
	 * label; getEffectiveInvoicePrintForm then supplies the fallback form.
	 */
	public final void setInvoicePrintForm(com.brideto.cashbox.model.printforms.PrintFormType invoicePrintForm) {
		if(invoicePrintForm == null) {
			invoicePrintForm = com.brideto.cashbox.model.printforms.PrintFormType.NONE;
		}
		if(this.invoicePrintForm == invoicePrintForm) {
			return;
		}
		int resId = R.string.lbl_invoicePrintForm;
		long objectId = this.id;
		String name = this.name;
		String oldValue = this.invoicePrintForm.getLabel();
		String newValue = invoicePrintForm.getLabel();
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.invoicePrintForm = invoicePrintForm;
		this.toggleState();
	}

	/**
	 * Equality is checked on the text, but the protocol entry gets empty old and new values, so
	 * only the fact of a change is logged and the custom text itself is not.
	 */
	public final void setInvoicePrintFormCustom(String invoicePrintFormCustom) {
		if(invoicePrintFormCustom == null) {
			invoicePrintFormCustom = "";
		}
		if(this.invoicePrintFormCustom.equals(invoicePrintFormCustom)) {
			return;
		}
		int resId = R.string.lbl_printFormCustom;
		long objectId = this.id;
		String name = this.name;
		String oldValue = "";
		String newValue = "";
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.invoicePrintFormCustom = invoicePrintFormCustom;
		this.toggleState();
	}

	@Override
	public final EntityType getKind() {
		return EntityType.PRINTER;
	}

	/**
	 * Unlike the print form setters, a null sorting is ignored rather than mapped to a default.
	 * Old and new values are logged as their localized label strings.
	 */
	public final void setInvoicePrintSorting(InvoicePrintSorting invoicePrintSorting) {
		if(invoicePrintSorting == null) {
			return;
		}
		if(this.invoicePrintSorting == invoicePrintSorting) {
			return;
		}
		int resId = R.string.lbl_invoicePrintSorting;
		long objectId = this.id;
		String name = this.name;
		String oldValue = DbUtility.resolveResourceString(DbUtility.resources, this.invoicePrintSorting.labelResId);
		String newValue = DbUtility.resolveResourceString(DbUtility.resources, invoicePrintSorting.labelResId);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.invoicePrintSorting = invoicePrintSorting;
		this.toggleState();
	}

	@Override
	public final long getId() {
		return this.id;
	}

	/**
	 * Same pattern as the other boolean setters, logged under the logo label resource.
	 */
	public final void setLogoPrintEnabled(boolean logoPrintEnabled) {
		if(this.logoPrintEnabled == logoPrintEnabled) {
			return;
		}
		int resId = R.string.lbl_logoPrintEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.logoPrintEnabled);
		String newValue = Utility.yesNoLabel(logoPrintEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.logoPrintEnabled = logoPrintEnabled;
		this.toggleState();
	}

	/**
	 * No range check is made; any int is stored and logged as decimal text, and readFromCursor
	 * only substitutes 32 for a NULL column.
	 */
	public final void setPaperWidth(int paperWidth) {
		if(this.paperWidth == paperWidth) {
			return;
		}
		int resId = R.string.lbl_printerPaperWidth;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Integer.toString(this.paperWidth);
		String newValue = Integer.toString(paperWidth);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.paperWidth = paperWidth;
		this.toggleState();
	}

	/**
	 * Same pattern; readFromCursor reads a NULL payments flag as disabled, although insertPrinter
	 * enables it for new printers.
	 */
	public final void setPaymentsPrintEnabled(boolean paymentsPrintEnabled) {
		if(this.paymentsPrintEnabled == paymentsPrintEnabled) {
			return;
		}
		int resId = R.string.lbl_paymentsPrintEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.paymentsPrintEnabled);
		String newValue = Utility.yesNoLabel(paymentsPrintEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.paymentsPrintEnabled = paymentsPrintEnabled;
		this.toggleState();
	}

	/**
	 * Before the address changes, the driver for the current type and address is shut down, but
	 * only if no other listed printer returns the very same driver object. Only printers in
	 * listFilteredPrinters are checked, so the license limit there also limits this check.
	 */
	public final void setPrinterAddress(String printerAddress) {
		if(printerAddress == null) {
			printerAddress = "";
		}
		if(this.address.equals(printerAddress)) {
			return;
		}
		DeviceDriver pd = (DeviceDriver) this.getPrinterDriver();
		if(pd != null) {
			// Shut the driver down unless another printer still uses it
			boolean otherUsage = false;
			List printers = listFilteredPrinters();
			Iterator printersIt = printers.iterator();
			while(true) {
				if(printersIt.hasNext()) {
					Printer2 printer = (Printer2) printersIt.next();
					// Compared by reference: a driver counts as shared only when getPrinterDriver
					// returns this exact object for another printer.
					if(printer != this && printer.getPrinterDriver() == pd) {
						otherUsage = true;
						break;
					}
				}
				else {
					break;
				}
			}
			if(!otherUsage) {
				pd.shutdown();
			}
		}
		int resId = R.string.lbl_printerAddress;
		long objectId = this.id;
		String name = this.name;
		String oldValue = this.address;
		String newValue = printerAddress;
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.address = printerAddress;
		this.toggleState();
	}

	/**
	 * Stores the driver key text; getDriverType maps it back to a type and gives NONE when no key
	 * matches.
	 */
	public final void setPrinterDriver(String printerDriver) {
		if(printerDriver == null) {
			printerDriver = "";
		}
		if(this.driverName.equals(printerDriver)) {
			return;
		}
		int resId = R.string.lbl_printerDriver;
		long objectId = this.id;
		String name = this.name;
		String oldValue = this.driverName;
		String newValue = printerDriver;
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.driverName = printerDriver;
		this.toggleState();
	}

	/**
	 * Unlike the other setters, the protocol entry carries the new name as the object name, since
	 * that is the name the printer has from now on.
	 */
	public final void setPrinterName(String printerName) {
		if(printerName == null) {
			printerName = "";
		}
		if(this.name.equals(printerName)) {
			return;
		}
		int resId = R.string.lbl_name;
		long objectId = this.id;
		String name = printerName;
		String oldValue = this.name;
		String newValue = printerName;
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.name = printerName;
		this.toggleState();
	}

	/**
	 * Same pattern; the constructor and readFromCursor both treat this flag as enabled by default.
	 */
	public final void setQRCodeEnabled(boolean qrCodeEnabled) {
		if(this.qrCodeEnabled == qrCodeEnabled) {
			return;
		}
		int resId = R.string.lbl_signatureQrcodeEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.qrCodeEnabled);
		String newValue = Utility.yesNoLabel(qrCodeEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.qrCodeEnabled = qrCodeEnabled;
		this.toggleState();
	}

	/**
	 * Old and new values are logged through the status labels. The equality check comes first, so
	 * setting the current status logs nothing.
	 */
	public final void setStatus(ItemStatus status) {
		if(this.status == status) {
			return;
		}
		int resId = R.string.lbl_status;
		long objectId = this.id;
		String name = this.name;
		String oldValue = this.status.getLabel();
		String newValue = status.getLabel();
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.status = status;
		this.toggleState();
	}

	/**
	 * Same pattern; readFromCursor reads a NULL cancelation flag as enabled.
	 */
	public final void setVoucherCancelationPrintEnabled(boolean voucherCancelationPrintEnabled) {
		if(this.voucherCancelationPrintEnabled == voucherCancelationPrintEnabled) {
			return;
		}
		int resId = R.string.lbl_voucherCancelationPrintEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.voucherCancelationPrintEnabled);
		String newValue = Utility.yesNoLabel(voucherCancelationPrintEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.voucherCancelationPrintEnabled = voucherCancelationPrintEnabled;
		this.toggleState();
	}

	/**
	 * Same pattern; readFromCursor reads a NULL voucher copy flag as disabled.
	 */
	public final void setVoucherCopyPrintEnabled(boolean voucherCopyPrintEnabled) {
		if(this.voucherCopyPrintEnabled == voucherCopyPrintEnabled) {
			return;
		}
		int resId = R.string.lbl_voucherCopyPrintEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.voucherCopyPrintEnabled);
		String newValue = Utility.yesNoLabel(voucherCopyPrintEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.voucherCopyPrintEnabled = voucherCopyPrintEnabled;
		this.toggleState();
	}

	/**
	 * Has no logic of its own and only runs execute.
	 */
	public final void save() {
		execute();
	}

	/**
	 * Updates every column except PrinterID in the row with this id. If no row has that id, the
	 * update changes nothing and no error is raised here. An SQLException is logged and swallowed,
	 * so callers cannot see that the save failed.
	 */
	@Override
	public final void execute() {
		try {
			String tbl = "Printers";
			ContentValues cv = new ContentValues();
			cv.put("PrinterName", name);
			cv.put("SortIndex", Integer.valueOf(sortIndex));
			cv.put("Status", Integer.valueOf(status.code));
			cv.put("MemoText", memoText);
			cv.put("PrinterDriver", driverName);
			cv.put("PrinterAddress", address);
			cv.put("PaperWidth", Integer.valueOf(paperWidth));
			// Writes true as -1 and false as 0, the encoding that readFromCursor reads back with
			// its != 0 checks.
			cv.put("InvoicePrintEnabled", Integer.valueOf(invoicePrintEnabled ? -1 : 0));
			cv.put("InvoiceCopyPrintEnabled", Integer.valueOf(invoiceCopyPrintEnabled ? -1 : 0));
			cv.put("InvoicePrintForm", invoicePrintForm.key);
			cv.put("InvoicePrintFormCustom", invoicePrintFormCustom);
			cv.put("VoucherPrintEnabled", Integer.valueOf(voucherPrintEnabled ? -1 : 0));
			cv.put("VoucherCopyPrintEnabled", Integer.valueOf(voucherCopyPrintEnabled ? -1 : 0));
			cv.put("VoucherProductGroups", voucherProductGroups);
			cv.put("VoucherPrintForm", voucherPrintForm.key);
			cv.put("VoucherPrintFormCustom", voucherPrintFormCustom);
			cv.put("DepositVoucherPrintEnabled", Integer.valueOf(depositVoucherPrintEnabled ? -1 : 0));
			cv.put("DaldaFenPrintEnabled", Integer.valueOf(daldaFenPrintEnabled ? -1 : 0));
			cv.put("DrawerEnabled", Integer.valueOf(drawerEnabled ? -1 : 0));
			cv.put("LogoPrintEnabled", Integer.valueOf(logoPrintEnabled ? -1 : 0));
			cv.put("HeaderTextPrintEnabled", Integer.valueOf(headerTextPrintEnabled ? -1 : 0));
			cv.put("FooterTextPrintEnabled", Integer.valueOf(footerTextPrintEnabled ? -1 : 0));
			cv.put("CustomerPrintEnabled", Integer.valueOf(customerPrintEnabled ? -1 : 0));
			cv.put("PaymentsPrintEnabled", Integer.valueOf(paymentsPrintEnabled ? -1 : 0));
			cv.put("BidirectionalEnabled", Integer.valueOf(bidirectionalEnabled ? -1 : 0));
			cv.put("CutterEnabled", Integer.valueOf(cutterEnabled ? -1 : 0));
			cv.put("VoucherCancelationPrintEnabled", Integer.valueOf(voucherCancelationPrintEnabled ? -1 : 0));
			cv.put("PrintPause", Integer.valueOf(printPause));
			cv.put("VoucherPrintSorting", voucherPrintSorting.name());
			cv.put("BarcodePrintMode", Integer.valueOf(barcodePrintMode));
			cv.put("InvoicePaymentMethods", invoicePaymentMethods);
			cv.put("VoucherKeywords", voucherKeywords);
			cv.put("QRCodeEnabled", Integer.valueOf(qrCodeEnabled ? -1 : 0));

			// Writes the stamp and revision of the current snapshot held in the inherited state,
			// matching the pair that readFromCursor builds from the same two columns.
			Snapshot snapshot = (Snapshot) state.get();
			cv.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(snapshot.stamp));
			cv.put("IsChangedLocally", Integer.valueOf(snapshot.revision));
			// Sortings are saved by enum name, because readFromCursor matches them back by name;
			// print forms above are saved by key, matching PrintFormType.fromKey.
			cv.put("InvoicePrintSorting", invoicePrintSorting.name());
			CashboxDbHelper.getCheckedDatabase(false).update(tbl, cv, "PrinterID=?", new String[] { Long.toString(id) });
		} catch(SQLException e) {
			AppLogger.wtfException("Printer.saveToDB: failed.", e);
		}
	}

	/**
	 * A null filter becomes an empty string. After storing the new text, the four parsed lists are
	 * cleared so that getVoucherKeywords parses the new text on its next call instead of returning
	 * stale lists.
	 */
	public final void setVoucherKeywordFilter(String voucherKeywords) {
		if(voucherKeywords == null) {
			voucherKeywords = "";
		}
		if(this.voucherKeywords.equals(voucherKeywords)) {
			return;
		}
		int resId = R.string.lbl_voucherKeywordFilter;
		long objectId = this.id;
		String name = this.name;
		String oldValue = this.voucherKeywords;
		String newValue = voucherKeywords;
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.voucherKeywords = voucherKeywords;
		this.keywordLines = null;
		this.excludedLines = null;
		this.keywordLinesLower = null;
		this.excludedLinesLower = null;
		this.toggleState();
	}

	public final void setVoucherPrintEnabled(boolean voucherPrintEnabled) {
		if(this.voucherPrintEnabled == voucherPrintEnabled) {
			return;
		}
		int resId = R.string.lbl_voucherPrintEnabled;
		long objectId = this.id;
		String name = this.name;
		String oldValue = Utility.yesNoLabel(this.voucherPrintEnabled);
		String newValue = Utility.yesNoLabel(voucherPrintEnabled);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.voucherPrintEnabled = voucherPrintEnabled;
		this.toggleState();
	}

	/**
	 * A null form becomes NONE; getEffectiveVoucherPrintForm then falls back to VOUCHER_AS_BOOKED.
	 */
	public final void setVoucherPrintForm(com.brideto.cashbox.model.printforms.PrintFormType voucherPrintForm) {
		if(voucherPrintForm == null) {
			voucherPrintForm = com.brideto.cashbox.model.printforms.PrintFormType.NONE;
		}
		if(this.voucherPrintForm == voucherPrintForm) {
			return;
		}
		int resId = R.string.lbl_voucherPrintForm;
		long objectId = this.id;
		String name = this.name;
		String oldValue = this.voucherPrintForm.getLabel();
		String newValue = voucherPrintForm.getLabel();
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);

		this.voucherPrintForm = voucherPrintForm;
		this.toggleState();
	}

	/**
	 * As for the invoice form text, the change is logged with empty old and new values, so the
	 * custom voucher text does not appear in the protocol.
	 */
	public final void setVoucherPrintFormCustom(String voucherPrintFormCustom) {
		if(voucherPrintFormCustom == null) {
			voucherPrintFormCustom = "";
		}
		if(this.voucherPrintFormCustom.equals(voucherPrintFormCustom)) {
			return;
		}
		int resId = R.string.lbl_printFormCustom;
		long objectId = this.id;
		String name = this.name;
		String oldValue = "";
		String newValue = "";
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.voucherPrintFormCustom = voucherPrintFormCustom;
		this.toggleState();
	}

	// Lines starting with "-" are exclusions, all other non-empty lines are keywords
	public final void parseKeywords() {
		// New lists are created on each call, so earlier lists returned by getVoucherKeywords are
		// not modified. Each exclusion or keyword also adds an entry to its lowercase list, so the
		// two lists of each pair always have the same length and order.
		this.keywordLines = new ArrayList();
		this.excludedLines = new ArrayList();
		this.keywordLinesLower = new ArrayList();
		this.excludedLinesLower = new ArrayList();
		String[] keywords = this.voucherKeywords.split("\n");
		String[] stringArray = keywords;
		int n = keywords.length;
		int n2 = 0;
		while(n2 < n) {
			String k = stringArray[n2];
			// An exclusion needs more than one character after trimming. Example:
			// "coffee\n-decaf\n\n -\nTea" gives keywords [coffee, -, Tea] and exclusions [decaf],
			// because " -" trims to "-", which has length 1 and so becomes a keyword.
			if(k.trim().length() > 1 && k.trim().startsWith("-")) {
				this.excludedLines.add(k.trim().substring(1));
				this.excludedLinesLower.add(k.trim().substring(1).toLowerCase());
			} else if(k.trim().length() > 0) {
				this.keywordLines.add(k.trim());
				this.keywordLinesLower.add(k.trim().toLowerCase());
			}
			++n2;
		}
	}

	/**
	 * A null sorting is ignored, as in setInvoicePrintSorting; otherwise the old and new sortings
	 * are logged by their localized label text before the value is stored and toggleState is
	 * called.
	 */
	public final void setVoucherPrintSorting(VoucherPrintSorting voucherPrintSorting) {
		if(voucherPrintSorting == null) {
			return;
		}
		if(this.voucherPrintSorting == voucherPrintSorting) {
			return;
		}
		int resId = R.string.lbl_voucherPrintSorting;
		long objectId = this.id;
		String name = this.name;
		String oldValue = DbUtility.resolveResourceString(DbUtility.resources, this.voucherPrintSorting.labelResId);
		String newValue = DbUtility.resolveResourceString(DbUtility.resources, voucherPrintSorting.labelResId);
		EntityType kind = EntityType.PRINTER;
		ProtocolEntry.logWithResource(resId, objectId, name, oldValue, newValue, kind);
		this.voucherPrintSorting = voucherPrintSorting;
		this.toggleState();
	}
}
