/*
 * Writes vat.csv, a fixed table of VAT rates. For each new DaldaFen id, write emits the same seven
 * rows, keys 1 to 7 with their rates and German descriptions, through writeVatRow.
 * lastTransactionId is reset to -1 in open and suppresses repeats when consecutive receipts share
 * an id, so receipts must arrive grouped by id to avoid duplicate tables. Between tables only the
 * cashbox id, creation time and Z number change; the rates are constants and are not read from the
 * receipts.
 */
package app.export.dsfinvk;

import com.pepperm.cashbox.demo.R;

import io.csv.CsvWriter;
import csvformat.CsvFormat;
import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import time.DateTime;
import errors.ErrorMessages;
import logging.ExceptionLogger;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.settings3.SettingKey;
import app.files2.Message2;
import app.files2.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class VatExport implements ExportWriter
{
	public static final DateFormatter DATE_FORMAT = DateFormatFactory.create("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * Last DaldaFen id whose table was written; open resets it to -1.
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
			file = new File(folder.getAbsolutePath() + File.separator + "vat.csv");
			// Truncates any earlier vat.csv and encodes the text as ISO-8859-1.
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
			csvWriter = new CsvWriter(osw, new CsvFormat(';', "\r\n").build());

			// header
			List<String> lines = new ArrayList<>();
			lines.add("Z_KASSE_ID");
			lines.add("Z_ERSTELLUNG");
			lines.add("Z_NR");
			lines.add("UST_SCHLUESSEL");
			lines.add("UST_SATZ");
			lines.add("UST_BESCHR");
			header = lines.toArray(new String[1]);
			csvWriter.writeHeader(header);

			row = new HashMap();
		}
		catch(Exception e)
		{
			Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_StammUSt_Vat.createFile: failed with "), " ", "Speedy");
			aavax.xml.stream.a_2.t(e, new StringBuilder("vat.csv open: "), " ", message);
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
			return ErrorMessages.createRuntimeRequest(R.string.txt_internalError, "Speedy", "DSFinVKExport_File_StammUSt_Vat.write: some things are null!");
		}

		long zId = currentDaldaFen.id;

		// only one record (today)!
		if(zId == lastTransactionId)
		{
			return Message2.frozenInstance;
		}
		// Recorded before the try, so a failed table is not retried for this id; rows written
		// before the failure stay in the file.
		lastTransactionId = zId;

		try
		{
			// write VAT entries
			long cashboxId = (currentReceipt.cashboxId != 0L) ? currentReceipt.cashboxId : SettingKey.CASHBOX_ID.getLong();
			// Keys 1 and 2 carry 19 and 7 percent, keys 3 and 4 carry the two averaged rates, and
			// keys 5 to 7 are all 0 and differ only in their descriptions.
			writeVatRow(cashboxId, currentDaldaFen.currentDay, currentDaldaFen.number, 1, 19d, "Allgemeiner Steuersatz");
			writeVatRow(cashboxId, currentDaldaFen.currentDay, currentDaldaFen.number, 2, 7d, "Erm\u00e4\u00dfigter Steuersatz");
			writeVatRow(cashboxId, currentDaldaFen.currentDay, currentDaldaFen.number, 3, 10.7d, "Durchschnittsatz (\u00a7 24 Abs. 1 Nr. 3 UStG) \u00fcbrige F\u00e4lle");
			writeVatRow(cashboxId, currentDaldaFen.currentDay, currentDaldaFen.number, 4, 5.5d, "Durchschnittsatz (\u00a7 24 Abs. 1 Nr. 1 UStG)");
			writeVatRow(cashboxId, currentDaldaFen.currentDay, currentDaldaFen.number, 5, 0d, "Nicht Steuerbar");
			writeVatRow(cashboxId, currentDaldaFen.currentDay, currentDaldaFen.number, 6, 0d, "Umsatzsteuerfrei");
			writeVatRow(cashboxId, currentDaldaFen.currentDay, currentDaldaFen.number, 7, 0d, "UmsatzsteuerNichtErmittelbar");
		}
		catch(Exception e)
		{
			Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_StammUSt_Vat.write: failed with "), " ", "Speedy");
			aavax.xml.stream.a_2.t(e, new StringBuilder("vat.csv write: "), " ", message);
			return message;
		}

		return Message2.frozenInstance;
	}

	/**
	 * Fills the shared row map and writes one row in header order; an IOException from the writer
	 * propagates to write, which returns it as a Message2.
	 */
	public final void writeVatRow(long cashboxId, DateTime created, String number, int key, double percent, String word) throws IOException
	{
		// clear row and add new line (main information)
		row.clear();

		row.put("Z_KASSE_ID", cashboxId);
		row.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(created, DATE_FORMAT, false));
		row.put("Z_NR", Utility.parseIntOrDefault(number, true, 0));
		row.put("UST_SCHLUESSEL", Integer.toString(key));
		// The rate is rounded to two places and formatted with the shared FORMAT_2DEC format.
		row.put("UST_SATZ", Utility.formatRounded(percent, 2, DsfinvkExport.FORMAT_2DEC));
		row.put("UST_BESCHR", word);

		csvWriter.writeRow(row, header);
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
			ExceptionLogger.logFailure(e, new StringBuilder("DSFinVKExport_File_StammUSt_Vat.closeFile: failed with "), " ", "Speedy");

			// The caller receives null instead of the file when closing fails.
			return null;
		}

		return file;
	}
}
