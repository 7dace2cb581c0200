/*
 * Exports stored accounting rows of closing runs (DaldaFenAccounting joined with ClosingRuns) for
 * a period and the current cashbox as a CSV with DATEV column headers; import only reports that it
 * is not supported. The constructor resolves the title, help text and twelve column labels once
 * and keeps the context weakly. apply uses ALL when the period is missing and delegates to
 * exportClosingRuns, which queries, writes and reports through the inherited state. The static
 * isDatevAvailable combines license checks with a configured account chart, and DatevBookingExport
 * reuses the labels, format and dateFormat.
 */
package app.exchange;

import android.content.Context;
import android.database.Cursor;

import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import androidx.emoji2.text.CsvSpreadsheetWriter;
import app.async.DateIntervalEnum;
import app.database.DBManager;
import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import app.time.ReceiptFilter;
import app.db.CashboxDbHelper;
import app.files2.FileHelper;
import app.files2.Utility;
import app.settings3.AndroidVersion;
import app.settings3.Conversions;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import logging.ExceptionLogger;

/**
 * Export closing accounting data in a DATEV compatible format
 * for a given exchange period.
 */
public class DatevClosingExport extends AbstractHolder {
	
	/** Title (R.string.lbl_closings) + " " + (R.string.lbl_DATEV) */
	public final String title;

	/**
	 * The context is held weakly; each export fetches it again and does nothing if it has been
	 * collected.
	 */
	public final WeakReference<Context> contextRef;
	
	public final String amountLabel;
	public final String amountTypeLabel;
	public final String accountLabel;
	public final String bookingTextLabel;
	public final String contraAccountLabel;
	public final String bookingDateLabel;
	public final String bookingDateShortLabel;
	public final String currencyLabel;
	public final String infoCategoryLabel;
	public final String infoContentLabel;
	public final String receiptNumberLabel;
	public final String lockedLabel;
	
	/**
	 * Day and month only, used for the short booking date column; for example, 5 March becomes
	 * "0503".
	 */
	public static final DateFormatter dateFormat = DateFormatFactory.create("ddMM");
	
	/**
	 * This is the text returned by getLabel.
	 */
	public final String helpText;
	
	/**
	 * update shows this message instead of importing.
	 */
	public final String notSupportedMessage;
	

	public DatevClosingExport(Context context) {
		contextRef = new WeakReference<>(context);
		
		notSupportedMessage = context.getString(R.string.txt_importNotSupported);
		
		this.title = context.getString(R.string.lbl_closings) + " " + context.getString(R.string.lbl_DATEV);
		
		helpText = context.getString(R.string.helpTxt_exImportDaldaFenDATEVExport);
		
		bookingDateLabel = context.getString(R.string.lbl_fieldNameDATEVBookingDate);
		bookingDateShortLabel = context.getString(R.string.lbl_fieldNameDATEVBookingDateShort);
		amountLabel = context.getString(R.string.lbl_fieldNameDATEVAmount);
		currencyLabel = context.getString(R.string.lbl_fieldNameDATEVCurrency);
		amountTypeLabel = context.getString(R.string.lbl_fieldNameDATEVAmountType);
		accountLabel = context.getString(R.string.lbl_fieldNameDATEVAccount);
		contraAccountLabel = context.getString(R.string.lbl_fieldNameDATEVAccountContra);
		receiptNumberLabel = context.getString(R.string.lbl_fieldNameDATEVReceiptNumber);
		bookingTextLabel = context.getString(R.string.lbl_fieldNameDATEVBookingText);
		infoCategoryLabel = context.getString(R.string.lbl_fieldNameDATEVInfoCategory1);
		infoContentLabel = context.getString(R.string.lbl_fieldNameDATEVInfoContent1);
		lockedLabel = context.getString(R.string.lbl_fieldNameDATEVLocked);
	}


	/**
	 * Requires a licensed count of 3, or a count of 2 with a license version of at least
	 * VERSION_3_5, and also an accounting system setting that is neither empty nor "NONE". For
	 * example, a count of 2 with an older version gives false whatever chart is set.
	 */
	public static boolean isDatevAvailable() {
		if (LicenseManager.getLicensedCount() != 3 &&
			!(LicenseManager.getLicensedCount() == 2 &&
			LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5))
			) {
			return false;
		}
		
		//--- Is an account chart configured for export? ---
		if (SettingKey.ACCOUNTING_SYSTEM.getValue().length() > 0 &&
			!SettingKey.ACCOUNTING_SYSTEM.getValue().equals("NONE")) {
			return true;
		}
		
		return false;
	}
	

	@Override
	public void apply(String targetPath, int formatId, 
			DateIntervalEnum periodLabel, boolean infoOnly) {
		// A null period becomes ALL both in the file name and in the queried interval, so the name
		// matches the data.
		exportClosingRuns(targetPath, 
				format(formatId, periodLabel == null ? DateIntervalEnum.ALL : periodLabel),
				periodLabel == null ? DateIntervalEnum.ALL : periodLabel, infoOnly);
	}
	
	
	@Override
	public final String format(int formatId, DateIntervalEnum periodLabel) {
		//--- If the period is not given we use ALL as default period ---
		DateIntervalEnum i = periodLabel != null ? periodLabel :
			                 DateIntervalEnum.ALL;
		// The name is the title, the period's long label, the cashbox name and ".csv", sanitized.
		// formatId is ignored, so the output is always CSV.
		return FileHelper
				.sanitizeFileName(title + " " + i.getLongLabel() + " "
					+ SettingKey.CASHBOX_NAME.getValue() + ".csv");
	}


	@Override
	public final String getLabel() {
		return helpText;
	}


	@Override
	public final String getKey() {
		return title;
	}


	@Override
	public final void update(String directory, int formatId, boolean infoOnly) {
		// Only the message is set; the state's info or error kind is not changed.
		state.setText(notSupportedMessage);
	}


	/**
	 * Export accounting data of closing runs in the given period.
	 * 
	 * @param directory Target directory.
	 * @param title File name of the export file.
	 * @param periodName Period whose closing runs are exported.
	 * @param infoOnly If true no file is written, only the number of entries is reported.
	 */
	public final void exportClosingRuns(String directory, String title,
			DateIntervalEnum periodName, boolean infoOnly) {
		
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
		
		Context context = contextRef.get();
		state.setInfo();
		state.setText("");
		
		if (!active || context == null) {
			return;
		}
		
		DBManager.cleanupCaches();

		// 1 = accounting switched off
		if (Conversions.chartFromName(SettingKey.ACCOUNTING_SYSTEM.getValue()) == 1) {
			state.setText(context.getString(R.string.lbl_switchedOff));
			return;
		}
		
		if (!active) {
			return;
		}
		
		//--- Get the closing runs in chronological order ---
		StringBuilder b = new StringBuilder();
		// The filter keeps closing runs whose DaldaFenDateTime lies in the period, with both ends
		// in millisecond timestamp format, and whose cashbox name equals the current one escaped
		// by Utility.sqlEscape. The end time and the following " AND c.CashboxName=" text are
		// appended to b by ExceptionLogger.formatDateAndTimeForDB.
		b.append(" c.DaldaFenDateTime BETWEEN '");
		ReceiptFilter timeInterval = periodName.getInterval();
		b.append(timeInterval.getStart().format(CashboxDbHelper.timestampMillisFormat));
		b.append("' AND '");
		ExceptionLogger.formatDateAndTimeForDB(timeInterval.getEnd(), CashboxDbHelper.timestampMillisFormat, b, "' AND c.CashboxName=");
		b.append(Utility.sqlEscape(SettingKey.CASHBOX_NAME.getValue()));

		// The cursor is read by position: 1 Amount, 2 AmountType, 3 BookingAccount, 4
		// BookingAccountContra, 5 BookingText, 6 BusinessDay, 7 CashboxName, 8 DaldaFenNumber.
		// Reordering this list breaks the getString indices below.
		String[] sColumns = new String[] {
					"a.DaldaFenID, a.Amount, a.AmountType, a.BookingAccount, a.BookingAccountContra, a.BookingText, " +
					"c.BusinessDay, c.CashboxName, c.DaldaFenNumber"
				};
		
		// The rows come sorted by DaldaFenDateTime, and try-with-resources closes the cursor on
		// every return path.
		try (Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query("DaldaFenAccounting as a left join ClosingRuns as c on a.DaldaFenID = c.DaldaFenID",
				sColumns, b.toString(), null, null, null, "DaldaFenDateTime")) {
			// Errors inside this try become the error message, while the outer try-with-resources
			// still closes the cursor. Index 0, DaldaFenID, is selected but never read.
			try {
				// Info mode reports the cursor's row count, which counts accounting rows, not
				// closing runs.
				if (infoOnly) {
					state.setInfo();
					state.setText(context.getString(R.string.txt_exportInfo)
							.replace("$1", Integer.toString(cursor.getCount()))
							.replace("$2", title));
					return;
				}
				if (!active) {
					return;
				}
				
				File file = new File(directory + File.separator + title);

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
				
				//Info category (DATEV 1)
				headers.add(infoCategory);
				//Info content (DATEV 1)
				headers.add(infoContent);

				headers.add(locked);
				
				writer.setHeaders(headers);

				String cashbox = context.getString(R.string.lbl_cashbox);
	           
	            // Rows are written in cursor order, and each null column becomes an empty cell.
	            // BusinessDay is parsed with isoDateFlexible and written twice, as dotDate and as
	            // ddMM. The stored cashbox name goes to info content, and the fixed cashbox label
	            // goes to info category.
	            if (cursor.moveToFirst()) {
	            	while (!cursor.isAfterLast()) {
						if (!active) {
							writer.close();
							return;
						}
						writer.appendRow();

						writer.putString(receiptNumber, 
								cursor.isNull(8) ? "" : cursor.getString(8));
	            		// Unlike the booking export, the stored sign is kept and the type column
	            		// is copied from AmountType. A null amount is written as 0 with two
	            		// decimals; 12.5 becomes "12,50".
	            		writer.putString(amount,
								Utility.formatRounded(cursor.isNull(1) ? 0 : cursor.getDouble(1), 2, Utility.twoDecimalFormat)
								.replace(".", ","));
						writer.putString(amountType, cursor.isNull(2) ? "" : cursor.getString(2));

						writer.putString(account, cursor.isNull(3) ? "" : cursor.getString(3));
						writer.putString(contraAccount, cursor.isNull(4) ? "" : cursor.getString(4));

						writer.putString(bookingText, cursor.isNull(5) ? "" : cursor.getString(5));
						writer.putString(bookingDate,
								Utility.formatDateTimeOrNull(
										Utility.parseDateTime(cursor.isNull(6) ? null : cursor.getString(6), Utility.isoDateFlexible, false),
										Utility.dotDate, false));
						writer.putString(bookingDateShort,
								Utility.formatDateTimeOrNull(
										Utility.parseDateTime(cursor.isNull(6) ? null : cursor.getString(6), Utility.isoDateFlexible, false),
										dateFormat, false));
						writer.putString(infoContent, cursor.isNull(7) ? "" : cursor.getString(7));
						writer.putString(currency, SettingKey.CURRENCY.getValue());
						writer.putString(infoCategory, cashbox);
						writer.putInt(1, locked);
						
						// The loop stops only through isAfterLast, so this call must end every
						// iteration.
						cursor.moveToNext();
					}
				}
				
				writer.writeToOutputStream();
				writer.close();

				FileHelper.updateFileInMediaStore(context, file);

				// A period with no rows still produces a file with only the header row, and then
				// reports txt_exportDATEVEmpty as an error. Otherwise the success text carries the
				// row count.
				if (cursor.getCount() == 0) {
					state.setError();
					state.setText(context.getString(R.string.txt_exportDATEVEmpty));
				} else {
					state.setInfo();
					state.setText(context.getString(R.string.txt_exportSuccess)
							.replace("$1", Integer.toString(cursor.getCount())));
				}
			} catch (Exception exc) {
				state.setError();
				if (exc.getMessage() == null) {
					// An exception without a message is reported by its class name.
					state.setText(exc.getClass().getName());
				} else {
					state.setText(exc.getMessage());
				}
			}
		}
	}
}
