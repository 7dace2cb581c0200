/*
 * Builds the cashregister.csv master-data file. open creates the file and writes the header. write
 * runs once per receipt and keeps one CashRegisterRecord per DaldaFen id in memory. finish writes
 * every collected record as a row and closes the writer. Rows wait until finish because a later
 * receipt with the same id can still set the no-VAT-assignment flag on a record that is already
 * stored. open sets the file, writer, header, row map and record list as shared fields, so it must
 * run before write and finish.
 */
package app.export.dsfinvk;

import com.pepperm.cashbox.demo.R;

import io.csv.CsvWriter;
import csvformat.CsvFormat;
import app.startup2.AppStartup;
import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import errors.ErrorMessages;
import logging.ExceptionLogger;
import json.JsonUtils;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import app.async.ReceiptStatus;
import app.files2.Message2;
import app.files2.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class CashRegisterExport implements ExportWriter
{
	/**
	 * Shared pattern for the Z_ERSTELLUNG column: date and time joined by a literal T, followed by
	 * a numeric zone offset.
	 */
	public static final DateFormatter DATE_FORMAT = DateFormatFactory.create("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * One record per DaldaFen id, filled by write and emptied into the file only in finish;
	 * duplicates are found by a linear scan.
	 */
	public ArrayList<CashRegisterRecord> records;

	public File file;
	public CsvWriter csvWriter;
	public String[] header;
	/**
	 * Column-name-to-value map reused for every row and cleared before each use, so no value
	 * carries over from the previous row.
	 */
	public HashMap row;

	@Override
	public final Message2 open(File folder)
	{
		try
		{
			// create file
			file = new File(folder.getAbsolutePath() + File.separator + "cashregister.csv");
			// Append mode is false, so an earlier cashregister.csv in the folder is truncated;
			// text is encoded as ISO-8859-1, and characters outside that set are replaced by the
			// encoder.
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
			// Semicolon separators and CRLF line endings.
			csvWriter = new CsvWriter(osw, new CsvFormat(';', "\r\n").build());

			// header
			List<String> lines = new ArrayList<>();
			lines.add("Z_KASSE_ID");
			lines.add("Z_ERSTELLUNG");
			lines.add("Z_NR");
			lines.add("KASSE_BRAND");
			lines.add("KASSE_MODELL");
			lines.add("KASSE_SERIENNR");
			lines.add("KASSE_SW_BRAND");
			lines.add("KASSE_SW_VERSION");
			lines.add("KASSE_BASISWAEH_CODE");
			lines.add("KEINE_UST_ZUORDNUNG");
			// The array order fixes the column order; finish passes the same array to writeRow so
			// each row lines up with this header.
			header = lines.toArray(new String[1]);
			csvWriter.writeHeader(header);

			row = new HashMap();
			records = new ArrayList<>();
		}
		catch(Exception e)
		{
			// The failure is returned to the caller as a Message2 instead of being thrown.
			Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_StammKassen_CashRegister.createFile: failed with "), " ", "Speedy");
			aavax.xml.stream.a_2.t(e, new StringBuilder("cashregister.csv open: "), " ", message);
			return message;
		}

		return Message2.frozenInstance;
	}

	@Override
	public final Message2 write(DaldaFen currentDaldaFen, Receipt currentReceipt, JSONObject appInfo, JSONObject paymentInfo)
	{
		long zId = currentDaldaFen.id;

		// check
		if(file == null || csvWriter == null || row == null || header == null)
		{
			// Reached when open was never called or failed before it set these fields.
			return ErrorMessages.createRuntimeRequest(R.string.txt_internalError, "Speedy", "DSFinVKExport_File_StammKassen_CashRegister.write: some things are null!");
		}

		try
		{
			// clear row and add new line
			row.clear();

			// look up the record of this Z-ID
			CashRegisterRecord record = null;
			// Reuses an existing record for this id, so each id yields at most one row even though
			// write runs once per receipt.
			for(CashRegisterRecord entry : records)
			{
				if(entry.id == zId)
				{
					record = entry;
					break;
				}
			}
			if(record == null)
			{
				record = new CashRegisterRecord();
				record.cashboxId = 0L;
				record.created = null;
				record.number = "";
				record.brand = "";
				record.model = "";
				record.serialNumber = 0L;
				record.softwareBrand = "";
				record.softwareVersion = "";
				record.currencyCode = "";
				record.noVatAssignment = false;

				record.id = zId;
				// A receipt cashbox id of 0 counts as unset and falls back to the CASHBOX_ID
				// setting; the serial number below uses the same fallback, based on the DaldaFen's
				// cashbox id.
				record.cashboxId = (currentReceipt.cashboxId != 0L) ? currentReceipt.cashboxId : SettingKey.CASHBOX_ID.getValue();
				record.created = currentDaldaFen.currentDay;
				record.number = currentDaldaFen.number;
				// Joins manufacturer and brand with a comma, so manufacturer X and brand Y give
				// "X, Y".
				record.brand = android.os.Build.MANUFACTURER + ", " + android.os.Build.BRAND;
				record.model = android.os.Build.MODEL;
				record.serialNumber = (currentDaldaFen.cashboxId != 0L) ? currentDaldaFen.cashboxId : SettingKey.CASHBOX_ID.getValue();
				// Keys missing from appInfo yield empty strings rather than exceptions.
				record.softwareBrand = JsonUtils.getStringOrDefault(appInfo, "appTitle", "");
				record.softwareVersion = JsonUtils.getStringOrDefault(appInfo, "installedVersionName", "");
				record.currencyCode = AppStartup.normalizeCurrencyCode(currentDaldaFen.currency, false);
				record.noVatAssignment = false;

				// add
				records.add(record);
			}

			// any active position of type 4 sets KEINE_UST_ZUORDNUNG
			for(ReceiptPosition p : currentReceipt.getPositions())
			{
				// Deleted and canceled positions are skipped so they cannot set the flag.
				if(p.status == ReceiptStatus.DELETED || p.status == ReceiptStatus.CANCELED)
				{
					continue;
				}

				// One active type-4 position is enough; nothing resets the flag, so it stays true
				// for this id across later receipts.
				if(p.posType == 4)
				{
					record.noVatAssignment = true;
					break;
				}
			}
		}
		catch(Exception e)
		{
			Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_StammKassen_CashRegister.write: failed with "), " ", "Speedy");
			aavax.xml.stream.a_2.t(e, new StringBuilder("cashregister.csv write: "), " ", message);
			return message;
		}

		return Message2.frozenInstance;
	}

	@Override
	public final File finish()
	{
		try
		{
			// append all stored records
			for(CashRegisterRecord entry : records)
			{
				// clear row and add new line (main information)
				row.clear();

				// Values come from the stored record, so every column except the accumulated flag
				// reflects the first receipt seen for this id.
				row.put("Z_KASSE_ID", entry.cashboxId);
				row.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(entry.created, DATE_FORMAT, false));
				// The Z number is stored as text and parsed here, with 0 as the default.
				row.put("Z_NR", Utility.parseIntOrDefault(entry.number, true, 0));
				row.put("KASSE_BRAND", entry.brand);
				row.put("KASSE_MODELL", entry.model);
				row.put("KASSE_SERIENNR", entry.serialNumber);
				row.put("KASSE_SW_BRAND", entry.softwareBrand);
				row.put("KASSE_SW_VERSION", entry.softwareVersion);
				row.put("KASSE_BASISWAEH_CODE", entry.currencyCode);
				// The flag is written as 1 or as an empty cell, never as 0.
				row.put("KEINE_UST_ZUORDNUNG", (entry.noVatAssignment) ? "1" : "");

				csvWriter.writeRow(row, header);
			}

			// close (only if opened)
			if(csvWriter != null)
			{
				csvWriter.close();
			}
		}
		catch(Exception e)
		{
			ExceptionLogger.logFailure(e, new StringBuilder("DSFinVKExport_File_StammKassen_CashRegister.closeFile: failed with "), " ", "Speedy");

			// The caller receives null instead of the file when writing or closing fails.
			return null;
		}

		return file;
	}
}
