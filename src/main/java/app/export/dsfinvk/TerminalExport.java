/*
 * Sets up slaves.csv with its terminal column header but writes no data rows, so the finished file
 * holds only the header line. write checks the shared state and tracks the last DaldaFen id in the
 * same way as the other master-data exports. finish closes the writer and returns the file, or
 * null if closing failed.
 */
package app.export.dsfinvk;

import com.pepperm.cashbox.demo.R;

import io.csv.CsvWriter;
import csvformat.CsvFormat;
import dateformat.DateFormatFactory;
import errors.ErrorMessages;
import logging.ExceptionLogger;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.files2.Message2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class TerminalExport implements ExportWriter
{
	/**
	 * Last DaldaFen id seen by write; open resets it to -1.
	 */
	public long lastTransactionId;

	public File file;
	public CsvWriter csvWriter;
	public String[] header;
	public HashMap row;

	static
	{
		DateFormatFactory.create("yyyy-MM-dd'T'HH:mm:ssZ");
	}

	@Override
	public final Message2 open(File folder)
	{
		try
		{
			lastTransactionId = -1L;

			// create file
			file = new File(folder.getAbsolutePath() + File.separator + "slaves.csv");
			// Truncates any earlier slaves.csv and encodes the text as ISO-8859-1.
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
			csvWriter = new CsvWriter(osw, new CsvFormat(';', "\r\n").build());

			// header
			List<String> lines = new ArrayList<>();
			lines.add("Z_KASSE_ID");
			lines.add("Z_ERSTELLUNG");
			lines.add("Z_NR");
			lines.add("TERMINAL_ID");
			lines.add("TERMINAL_BRAND");
			lines.add("TERMINAL_MODELL");
			lines.add("TERMINAL_SERIENNR");
			lines.add("TERMINAL_SW_BRAND");
			lines.add("TERMINAL_SW_VERSION");
			// This header is the only line ever written to the file.
			header = lines.toArray(new String[1]);
			csvWriter.writeHeader(header);

			row = new HashMap();
		}
		catch(Exception e)
		{
			Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_StammTerminals_Slaves.createFile: failed with "), " ", "Speedy");
			aavax.xml.stream.a_2.t(e, new StringBuilder("slaves.csv open: "), " ", message);
			return message;
		}

		return Message2.frozenInstance;
	}

	@Override
	public final Message2 write(DaldaFen daldaFen, Receipt receipt, JSONObject jsonObject, JSONObject jsonObject2)
	{
		// check
		if(file == null || csvWriter == null || row == null || header == null)
		{
			// Reached when open was never called or failed before it set these fields.
			return ErrorMessages.createRuntimeRequest(R.string.txt_internalError, "Speedy", "DSFinVKExport_File_StammTerminals_Slaves.write: some things are null!");
		}

		long zId = daldaFen.id;

		// only one record!
		if(zId == lastTransactionId)
		{
			return Message2.frozenInstance;
		}
		// Updating the id has no effect on the output because no row follows.
		lastTransactionId = zId;

		// Note: Do nothing here!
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
			ExceptionLogger.logFailure(e, new StringBuilder("DSFinVKExport_File_StammTerminals_Slaves.closeFile: failed with "), " ", "Speedy");

			// The caller receives null instead of the file when closing fails.
			return null;
		}

		return file;
	}
}
