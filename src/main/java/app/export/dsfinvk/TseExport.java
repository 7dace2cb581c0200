/*
 * Builds tse.csv, which describes the signing certificates used by receipts. write collects one
 * TseRecord per distinct combination of cashbox id, Z number and certificate id. It loads the
 * certificate and skips receipts that have no certificate or whose stored certificate text does
 * not start with a JSON brace. finish writes every collected record, splits the certificate text
 * across up to five 1000-character columns, and then closes the writer. open must run first,
 * because it creates the file, header, row map and record list.
 */
package app.export.dsfinvk;

import com.pepperm.cashbox.demo.R;

import app.cashbox.data.Certificate2;
import io.csv.CsvWriter;
import csvformat.CsvFormat;
import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import errors.ErrorMessages;
import logging.ExceptionLogger;
import json.JsonUtils;
import app.log.AppLogger;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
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

public final class TseExport implements ExportWriter
{
	public static final DateFormatter DATE_FORMAT = DateFormatFactory.create("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * Records collected by write and written only in finish; duplicates are found by a linear
	 * scan.
	 */
	public ArrayList<TseRecord> records;

	public File file;
	public CsvWriter csvWriter;
	public String[] header;
	public HashMap row;

	@Override
	public final Message2 open(File folder)
	{
		try
		{
			// create file
			file = new File(folder.getAbsolutePath() + File.separator + "tse.csv");
			// Truncates any earlier tse.csv and encodes the text as ISO-8859-1.
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
			csvWriter = new CsvWriter(osw, new CsvFormat(';', "\r\n").build());

			// header
			List<String> lines = new ArrayList<>();
			lines.add("Z_KASSE_ID");
			lines.add("Z_ERSTELLUNG");
			lines.add("Z_NR");
			lines.add("TSE_ID");
			lines.add("TSE_SERIAL");
			lines.add("TSE_SIG_ALGO");
			lines.add("TSE_ZEITFORMAT");
			lines.add("TSE_PD_ENCODING");
			lines.add("TSE_PUBLIC_KEY");
			lines.add("TSE_ZERTIFIKAT_I");
			lines.add("TSE_ZERTIFIKAT_II");
			lines.add("TSE_ZERTIFIKAT_III");
			lines.add("TSE_ZERTIFIKAT_IV");
			lines.add("TSE_ZERTIFIKAT_V");
			header = lines.toArray(new String[1]);
			csvWriter.writeHeader(header);

			row = new HashMap();
			records = new ArrayList<>();
		}
		catch(Exception e)
		{
			Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_StammTSE_Tse.createFile: failed with "), " ", "Speedy");
			aavax.xml.stream.a_2.t(e, new StringBuilder("tse.csv open: "), " ", message);
			return message;
		}

		return Message2.frozenInstance;
	}

	@Override
	public final Message2 write(DaldaFen currentDaldaFen, Receipt currentReceipt, JSONObject appInfo, JSONObject terminalInfo)
	{
		// check
		if(file == null || csvWriter == null || row == null || header == null)
		{
			// Reached when open was never called or failed before it set these fields.
			return ErrorMessages.createRuntimeRequest(R.string.txt_internalError, "Speedy", "DSFinVKExport_File_StammTSE_Tse.write: some things are null!");
		}

		try
		{
			long certId = currentReceipt.certificateId;
			if(certId == -1L)
			{
				// no TSE certificate assigned
				return Message2.frozenInstance;
			}
			// A receipt cashbox id of 0 counts as unset and falls back to the CASHBOX_ID setting,
			// read here as a long.
			long cashboxId = (currentReceipt.cashboxId != 0L) ? currentReceipt.cashboxId : SettingKey.CASHBOX_ID.getLong();

			// check in cache (if exists)
			boolean found = false;
			for(TseRecord entry : records)
			{
				// A match needs all three keys, so the same certificate under a new Z number
				// produces a new record.
				if(entry.cashboxId == cashboxId && entry.zNumber.equals(currentDaldaFen.number) && entry.tseId == certId)
				{
					found = true;
					break;
				}
			}

			// if not found create new record
			if(!found)
			{
				// load certificate
				Certificate2 cert = Certificate2.findById(certId);
				// A certificate not starting with "{" is logged and skipped without storing a
				// record, so each later receipt using it loads and checks it again.
				if(!cert.certificate.startsWith("{"))
				{
					AppLogger.errorTagged("Speedy", "DSFinVKExport_File_StammTSE_Tse.write: certificate ID " + cert.certificateId + " has no JSON format (no german TSE certificate?!). Ignore it!");
					return Message2.frozenInstance;
				}

				// create TSE record
				TseRecord tseRecord = new TseRecord();

				tseRecord.signatureAlgorithm = "";
				tseRecord.timeFormat = "";
				tseRecord.publicKey = "";
				tseRecord.certificate = "";

				tseRecord.cashboxId = cashboxId;
				tseRecord.zNumber = currentDaldaFen.number;
				tseRecord.tseId = certId;
				tseRecord.created = currentDaldaFen.currentDay;
				tseRecord.serial = cert.cardSerialNumber;
				tseRecord.signatureAlgorithm = JsonUtils.getStringOrDefault(terminalInfo, "signatureAlgorithm", "");
				// The time format is a fixed value, not read from terminalInfo.
				tseRecord.timeFormat = "unixTime";

				// Invalid JSON throws into the catch below; missing keys give empty strings.
				JSONObject certJson = new JSONObject(cert.certificate);
				tseRecord.publicKey = JsonUtils.getStringOrDefault(certJson, "publicKeyBase64", "");
				tseRecord.certificate = JsonUtils.getStringOrDefault(certJson, "certificateBase64", "");

				records.add(tseRecord);
			}
		}
		catch(Exception e)
		{
			Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_StammTSE_Tse.write: failed with "), " ", "Speedy");
			aavax.xml.stream.a_2.t(e, new StringBuilder("tse.csv write: "), " ", message);
			return message;
		}

		return Message2.frozenInstance;
	}

	@Override
	public final File finish()
	{
		try
		{
			for(TseRecord entry : records)
			{
				// clear row and add new line
				row.clear();

				row.put("Z_KASSE_ID", entry.cashboxId);
				row.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(entry.created, DATE_FORMAT, false));
				row.put("Z_NR", Utility.parseIntOrDefault(entry.zNumber, true, 0));
				row.put("TSE_ID", Long.toString(entry.tseId));
				// The serial goes through compressString and is then hex-encoded for the column.
				row.put("TSE_SERIAL", Utility.bytesToHex(Utility.compressString(entry.serial, false)));
				row.put("TSE_SIG_ALGO", entry.signatureAlgorithm);
				row.put("TSE_ZEITFORMAT", entry.timeFormat);
				// A constant value, written the same for every record.
				row.put("TSE_PD_ENCODING", "UTF-8");
				row.put("TSE_PUBLIC_KEY", entry.publicKey);

				// split certificate into chunks of 1000 characters
				String[] certs;
				if(entry.certificate == null || entry.certificate.isEmpty())
				{
					certs = new String[0];
				}
				else
				{
					ArrayList<String> aList = new ArrayList<>();
					int len = entry.certificate.length();
					for(int i = 0; i < len; i += 1000)
					{
						int lineIndex = i + 1000;
						String line = entry.certificate.substring(i, Math.min(len, lineIndex));
						aList.add(line);
					}
					certs = aList.toArray(new String[0]);
				}

				// Columns past the last chunk get no entry in the cleared row map.
				if(certs.length > 0)
				{
					row.put("TSE_ZERTIFIKAT_I", certs[0]);
				}
				if(certs.length > 1)
				{
					row.put("TSE_ZERTIFIKAT_II", certs[1]);
				}
				if(certs.length > 2)
				{
					row.put("TSE_ZERTIFIKAT_III", certs[2]);
				}
				if(certs.length > 3)
				{
					row.put("TSE_ZERTIFIKAT_IV", certs[3]);
				}
				if(certs.length > 4)
				{
					row.put("TSE_ZERTIFIKAT_V", certs[4]);
				}
				// More than five chunks means the text is longer than 5000 characters; the row is
				// still written with the first five chunks, and the rest is dropped after this log
				// line.
				if(certs.length > 5)
				{
					// warning!
					AppLogger.errorTagged("Speedy", "DSFinVKExport_File_StammTSE_Tse.closeFile: certificate length " + entry.certificate.length() + " exceeds the max length of 5.000 characters! Ignore the rest...");
				}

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
			ExceptionLogger.logFailure(e, new StringBuilder("DSFinVKExport_File_StammTSE_Tse.closeFile: failed with "), " ", "Speedy");

			// The caller receives null instead of the file when writing or closing fails.
			return null;
		}

		return file;
	}
}
