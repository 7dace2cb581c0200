/*
 * Writes location.csv with one location row per DaldaFen id, taking the address, country and VAT
 * number from the appInfo JSON. Unlike the exports that buffer records, it writes rows directly in
 * write. lastTransactionId is reset to -1 in open and suppresses repeats when consecutive receipts
 * share an id. Only the last id is remembered, so receipts must arrive grouped by id, or an id
 * that reappears later gets a second row. open must succeed before write, and finish closes the
 * writer and returns the file, or null if closing failed.
 */
package app.export.dsfinvk;

import com.pepperm.cashbox.demo.R;

import io.csv.CsvWriter;
import csvformat.CsvFormat;
import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import errors.ErrorMessages;
import logging.ExceptionLogger;
import json.JsonUtils;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.settings3.Country;
import app.settings3.SettingKey;
import app.files2.Message2;
import app.files2.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class LocationExport implements ExportWriter
{
	public static final DateFormatter DATE_FORMAT = DateFormatFactory.create("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * Id of the DaldaFen written last; open sets it to -1 so the first write is not skipped unless
	 * its id is -1.
	 */
	public long lastTransactionId;

	public File file;
	public CsvWriter csvWriter;
	public String[] header;
	public HashMap row;

	@Override
	public final Message2 open(File folder)
	{
		try
		{
			lastTransactionId = -1L;

			// create file
			file = new File(folder.getAbsolutePath() + File.separator + "location.csv");
			// Truncates any earlier location.csv and encodes the text as ISO-8859-1.
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
			csvWriter = new CsvWriter(osw, new CsvFormat(';', "\r\n").build());

			// header
			List<String> lines = new ArrayList<>();
			lines.add("Z_KASSE_ID");
			lines.add("Z_ERSTELLUNG");
			lines.add("Z_NR");
			lines.add("LOC_NAME");
			lines.add("LOC_STRASSE");
			lines.add("LOC_PLZ");
			lines.add("LOC_ORT");
			lines.add("LOC_LAND");
			lines.add("LOC_USTID");
			header = lines.toArray(new String[1]);
			csvWriter.writeHeader(header);

			row = new HashMap();
		}
		catch(Exception e)
		{
			Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_StammOrte_Location.createFile: failed with "), " ", "Speedy");
			aavax.xml.stream.a_2.t(e, new StringBuilder("location.csv open: "), " ", message);
			return message;
		}

		return Message2.frozenInstance;
	}

	@Override
	public final Message2 write(DaldaFen currentDaldaFen, Receipt currentReceipt, JSONObject appInfo, JSONObject paymentInfo)
	{
		// check
		if(file == null || csvWriter == null || row == null || header == null)
		{
			// Reached when open was never called or failed before it set these fields.
			return ErrorMessages.createRuntimeRequest(R.string.txt_internalError, "Speedy", "DSFinVKExport_File_StammOrte_Location.write: some things are null!");
		}

		long zId = currentDaldaFen.id;

		// only one record!
		if(zId == lastTransactionId)
		{
			return Message2.frozenInstance;
		}
		// Recorded before the try, so an id whose row failed to write counts as done and is not
		// retried by later receipts with the same id.
		lastTransactionId = zId;

		try
		{
			// clear row and add new line
			row.clear();

			// A DaldaFen cashbox id of 0 counts as unset and falls back to the CASHBOX_ID setting.
			row.put("Z_KASSE_ID", (currentDaldaFen.cashboxId != 0L) ? currentDaldaFen.cashboxId : SettingKey.CASHBOX_ID.getValue());
			row.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(currentDaldaFen.currentDay, DATE_FORMAT, false));
			row.put("Z_NR", Utility.parseIntOrDefault(currentDaldaFen.number, true, 0));

			String locationName = JsonUtils.getStringOrDefault(appInfo, "cashboxLocationName", "");
			// Holds the cashbox name alone when no location name is set; otherwise name and
			// location are joined, so "Till 1" and "Main Store" give "Till 1, Main Store".
			row.put("LOC_NAME", currentDaldaFen.getCashboxName() + ((locationName.length() > 0) ? ", " + locationName : ""));

			row.put("LOC_STRASSE", JsonUtils.getStringOrDefault(appInfo, "cashboxLocationStreet", ""));
			row.put("LOC_PLZ", JsonUtils.getStringOrDefault(appInfo, "cashboxLocationPostalCode", ""));
			row.put("LOC_ORT", JsonUtils.getStringOrDefault(appInfo, "cashboxLocationCity", ""));
			// The country code from appInfo is looked up through Country and written as its ISO
			// alpha-3 form.
			row.put("LOC_LAND", Country.findByCode(JsonUtils.getStringOrDefault(appInfo, "cashboxLocationCountryCode", "")).isoAlpha3);
			row.put("LOC_USTID", JsonUtils.getStringOrDefault(appInfo, "companyVATNumber", ""));

			// Column order follows the header array built in open.
			csvWriter.writeRow(row, header);
		}
		catch(Exception e)
		{
			Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_StammOrte_Location.write: failed with "), " ", "Speedy");
			aavax.xml.stream.a_2.t(e, new StringBuilder("location.csv write: "), " ", message);
			return message;
		}

		return Message2.frozenInstance;
	}

	@Override
	public final File finish()
	{
		try
		{
			// close (only if opened)
			if(csvWriter != null)
			{
				csvWriter.close();
			}
		}
		catch(Exception e)
		{
			ExceptionLogger.logFailure(e, new StringBuilder("DSFinVKExport_File_StammOrte_Location.closeFile: failed with "), " ", "Speedy");

			// The caller receives null instead of the file when closing fails.
			return null;
		}

		return file;
	}
}
