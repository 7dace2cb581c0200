/*
 * Creates pa.csv in the export folder with an 11-column header, delimited by semicolons,
 * terminated with CRLF and encoded as ISO-8859-1. write remembers only the id of the last run it
 * saw and returns early when the same id comes again. It adds no rows, so the file holds just the
 * header, and finish closes the writer and returns the file.
 */
package app.export.dsfinvk;

import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import app.db.CommonUtils;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import csvformat.CsvFormat;
import io.csv.CsvWriter;
import logging.ExceptionLogger;
import app.files2.Message2;

public final class PaFile implements ExportWriter {

	private static final DateFormatter dateFormat = DateFormatFactory.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
	public File file;
	public CsvWriter writer;
	public HashMap row;
	public String[] header;
	/**
	 * Run id seen by the previous write; reset to -1 in open, so a first run id of -1 would count
	 * as already seen.
	 */
	public long lastVersion;

	@Override
	public final File finish() {

		try {

			if (null != this.writer) {

				this.writer.close();
			}

		} catch (Exception e) {

			ExceptionLogger.logError(e, new StringBuilder("DSFinVKExport_File_StammAgenturen_Pa.closeFile: failed with "), " ", "Speedy");
			return null;
		}

		return this.file;
	}

	@Override
	public final Message2 open(File folder) {

		Message2 r;

		try {

			// Reset first, so a repeated open starts without a remembered run.
			this.lastVersion = -1;
			this.file = new File(folder.getAbsolutePath() + File.separator + "pa.csv");
			OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(this.file, false), "ISO-8859-1");
			this.writer = new CsvWriter(output, new CsvFormat(';', "\r\n").build());

			ArrayList<String> al = new ArrayList<String>();

			al.add("Z_KASSE_ID");
			al.add("Z_ERSTELLUNG");
			al.add("Z_NR");
			al.add("AGENTUR_ID");
			al.add("AGENTUR_NAME");
			al.add("AGENTUR_STRASSE");
			al.add("AGENTUR_PLZ");
			al.add("AGENTUR_ORT");
			al.add("AGENTUR_LAND");
			al.add("AGENTUR_STNR");
			al.add("AGENTUR_USTID");

			// The one-slot array is too small for 11 names, so toArray returns a new array of 11.
			this.header = al.toArray(new String[1]);
			this.writer.writeHeader(this.header);

			this.row = new HashMap();

			r = Message2.frozenInstance;

		} catch (Exception e) {

			r = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_StammAgenturen_Pa.createFile: failed with "), " ", "Speedy");
			aavax.xml.stream.a_2.t(e, new StringBuilder("pa.csv open: "), " ", r);
		}

		return r;
	}

	@Override
	public final Message2 write(DaldaFen run, Receipt receipt, JSONObject dictCompany, JSONObject dictSellingPerson) {

		Message2 r;

		// All four fields are set only by a successful open.
		if ((file != null) && (writer != null) && (row != null) && (header != null)) {

			long version = run.id;

			// Compared with the last id only: run ids 3, 3, 4 make the second call return at once,
			// while 3, 4, 3 treat the third call as new.
			if (version == this.lastVersion) {

				return Message2.frozenInstance;
			}

			this.lastVersion = version;
			r = Message2.frozenInstance;

		} else {

			// Reached when open was not called or failed.
			r = CommonUtils.createRuntimeRequest(R.string.txt_internalError, "Speedy", "DSFinVKExport_File_StammAgenturen_Pa.write: some things are null!");
		}

		return r;
	}
}
