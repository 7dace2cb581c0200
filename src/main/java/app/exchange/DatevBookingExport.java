/*
 * Writes the same twelve DATEV CSV columns as DatevClosingExport, but builds the rows from
 * accounting entries computed for each closing run of the period instead of querying stored
 * accounting rows. It reuses the inherited labels, weak context and short date format, and
 * overrides only apply, so format, the key and update stay inherited. Entries are collected for
 * the configured chart type and then written one row per entry, with the amount's sign moved into
 * its own column.
 */
package app.exchange;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import accounting.AccountingEntry;
import androidx.emoji2.text.CsvSpreadsheetWriter;
import app.accounting.DaldaFenAccountingUtils;
import app.async.DateIntervalEnum;
import app.database.DBManager;
import app.files2.FileHelper;
import app.files2.Utility;
import app.helper.DbUtility;
import app.receipt.DaldaFen;
import app.settings3.Conversions;
import app.settings3.SettingKey;
import transactions.AccountingEntryCollector;

/**
 * Export the accounting entries of the closing runs of a given
 * exchange period in a DATEV compatible format.
 */
public final class DatevBookingExport extends DatevClosingExport {
	
	public DatevBookingExport(Context context) {
		super(context);
	}
	

	@Override
	public final void apply(String targetPath, int formatId, 
			DateIntervalEnum periodLabel, boolean infoOnly) {
		ArrayList<DaldaFen> closingRuns = DaldaFen.loadForPeriod(periodLabel);
		final String title = format(formatId, periodLabel);
		final String locked = lockedLabel;
		final String infoContent = infoContentLabel;
		final String infoCategory = infoCategoryLabel;
		final String bookingText = bookingTextLabel;
		final String contraAccount = contraAccountLabel;
		final String account = accountLabel;
		final String amountType = amountTypeLabel;
		final String currency = currencyLabel;
		final String amount = amountLabel;
		final String receiptNumber = receiptNumberLabel;
		final String bookingDateShort = bookingDateShortLabel;
		final String bookingDate = bookingDateLabel;
		final Context context = contextRef.get();
		state.setInfo();
		state.setText("");
		
		if (!active || context == null) {
			return;
		}
		
		DBManager.cleanupCaches();

		// 1 = accounting switched off
		if (Conversions.chartFromName(SettingKey.ACCOUNTING_SYSTEM.getValue()) == 1) {
			state.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_switchedOff));
			return;
		}
		int chartType = Conversions.chartFromName(SettingKey.ACCOUNTING_SYSTEM.getValue());
		DbUtility.requireContext();
		// For each closing run, the collector gets position, tip, cash change and balance
		// difference entries, added in that order.
		AccountingEntryCollector entries = AccountingEntryCollector.forType(chartType);

		for (DaldaFen cr : closingRuns) {
			DaldaFenAccountingUtils.addReceiptPositionEntries(cr, entries);
			DaldaFenAccountingUtils.addTipEntries(cr, entries);
			DaldaFenAccountingUtils.addCashChangeEntry(cr, entries);
			DaldaFenAccountingUtils.addBalanceDiffEntry(cr, entries);
		}
		
		if (!active) {
			return;
		}
		
		try {
			if (infoOnly) {
				state.setInfo();
				// Info mode reports the number of closing runs, not the number of entries, and
				// writes no file.
				state.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_exportInfo)
						.replace("$1", Integer.toString(closingRuns.size()))
						.replace("$2", title));
				return;
			}
			
			File file = new File(targetPath + File.separator + title);

			FileOutputStream outputStream = new FileOutputStream(file, false);

            CsvSpreadsheetWriter writer = new CsvSpreadsheetWriter(3);
        	writer.M(null, outputStream);

        	ArrayList<String> headers = new ArrayList<>();
        	headers.add(bookingDate);
			headers.add(bookingDateShort);
			headers.add(receiptNumber);
			headers.add(amount);
			headers.add(currency);
			headers.add(amountType);
			headers.add(account);
			headers.add(contraAccount);
			headers.add(bookingText);
			headers.add(infoCategory);
			headers.add(infoContent);
			headers.add(locked);
			
			writer.setHeaders(headers);

			String cashbox = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_cashbox);
           
            for (AccountingEntry entry : entries.entries) {
				if (!active) {
					writer.close();
					return;
				}
				writer.appendRow();

        		// Both date columns come from the entry's dateTime: dotDate for the full date and
        		// the inherited ddMM pattern for the short one, so 5 March becomes "0503".
        		writer.putString(bookingDate, Utility.formatDateTimeOrNull(entry.dateTime, Utility.dotDate, false));
				writer.putString(bookingDateShort, Utility.formatDateTimeOrNull(entry.dateTime, dateFormat, false));
				// The amount is written as an absolute value with two decimals and a comma in
				// place of the point, and the sign goes to the type column: -12.5 gives "12,50"
				// with "H", while 12.5 or 0 gives "S".
				writer.putString(amount,
								 Utility.formatRounded(Math.abs(entry.amount), 2, Utility.twoDecimalFormat).replace(".", ","));
				writer.putString(currency, SettingKey.CURRENCY.getValue());

				writer.putString(amountType, (entry.amount < 0.0) ? "H" : "S");

				writer.putInt(entry.account, account);
				writer.putInt(entry.contraAccount, contraAccount);

				writer.putString(receiptNumber, entry.receiptNumber);
				writer.putString(bookingText, entry.bookingText);

				writer.putString(infoCategory, cashbox);
				writer.putString(infoContent, entry.infoContent);
				// Every row gets the locked flag 1, and the localized cashbox label as its info
				// category.
				writer.putInt(1, locked);
			}
			
			writer.writeToOutputStream();
			writer.close();

			FileHelper.updateFileInMediaStore(context, file);

			state.setInfo();
			// The success count is again the number of closing runs, not the number of rows
			// written.
			state.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_exportSuccess)
					.replace("$1", Integer.toString(closingRuns.size())));
		} catch (Exception exc) {
			state.setError();
			if (exc.getMessage() == null) {
				aavax.xml.stream.a_2.s(exc, state);
			} else {
				state.setText(exc.getMessage());
			}
		}
	}
}
