/*
 * Writes lines.csv, a semicolon-separated file with one row per receipt position across an export.
 * open creates the file in the given folder, writes the fixed 21-column header and allocates the
 * shared row map. write is then called once per receipt and appends rows for its items, any
 * deposits and a tip, and finish closes the writer and returns the file. One row map is reused for
 * every output line, and write refuses to run unless open has set all four fields.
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
import app.async.ReceiptStatus;
import app.db.CommonUtils;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.product.ProductGroup;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import csvformat.CsvFormat;
import io.csv.CsvWriter;
import logging.ExceptionLogger;
import app.files2.Message2;
import app.files2.Utility;

public final class BonposLinesFile implements ExportWriter {

	/**
	 * Pattern for Z_ERSTELLUNG: date and time with a numeric zone offset, passed to
	 * Utility.formatDateTimeOrNull.
	 */
	public static final DateFormatter dateFormat = DateFormatFactory.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
	public File file;
	public CsvWriter writer;
	/**
	 * Raw map reused for every output line; keys are header names and values may be strings,
	 * numbers or other objects, and writeRow takes them in header order.
	 */
	public HashMap row;
	public String[] header;
	
	@Override
	public final File finish() {

		try {

			if (null != this.writer) {

				// Closing flushes buffered rows; when open never created a writer, the file field
				// is returned as it is.
				this.writer.close();
			}

		} catch (Exception e) {
			
			ExceptionLogger.logError(e, new StringBuilder("DSFinVKExport_File_Bonpos_Lines.closeFile: failed with "), " ", "Speedy");
			// A null result tells the caller that closing failed, instead of returning the file.
			return null;
		}

		return this.file;
	}

	@Override
	public final Message2 open(File folder) {

		Message2 r;
		
		try {
			
			this.file = new File(folder.getAbsolutePath() + File.separator + "lines.csv");
			// Append is false, so an earlier lines.csv in the folder is overwritten; with
			// ISO-8859-1 the encoder replaces characters outside Latin-1.
			OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(this.file, false), "ISO-8859-1");
			// Semicolon delimiter and CRLF line break; ARTIKELTEXT is stripped of both further
			// down.
			this.writer = new CsvWriter(output, new CsvFormat(';', "\r\n").build());
			
			ArrayList<String> al = new ArrayList<String>();
			
			al.add("Z_KASSE_ID");
			al.add("Z_ERSTELLUNG");
			al.add("Z_NR");
			al.add("BON_ID");
			al.add("POS_ZEILE");
			al.add("GUTSCHEIN_NR");
			al.add("ARTIKELTEXT");
			al.add("POS_TERMINAL_ID");
			al.add("GV_TYP");
			al.add("GV_NAME");
			al.add("INHAUS");
			al.add("P_STORNO");
			al.add("AGENTUR_ID");
			al.add("ART_NR");
			al.add("GTIN");
			al.add("WARENGR_ID");
			al.add("WARENGR");
			al.add("MENGE");
			al.add("FAKTOR");
			al.add("EINHEIT");
			al.add("STK_BR");
			
			// The one-slot array is too small for the 21 names, so toArray returns a new array of
			// exactly 21.
			this.header = al.toArray(new String[1]);
			this.writer.writeHeader(this.header);
			
			this.row = new HashMap();
			
			r = Message2.frozenInstance;
		
		} catch (Exception e) {

			r = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_Bonpos_Lines.createFile: failed with "), " ", "Speedy");
			aavax.xml.stream.a_2.t(e, new StringBuilder("lines.csv open: "), " ", r);
		}

		return r;
	}

	@Override
	public final Message2 write(DaldaFen run, Receipt receipt, JSONObject dictCompany, JSONObject dictSellingPerson) {
		
		long receiptId = receipt.receiptId;
		Message2 r;
		long receiptPosId = 0;
		// Boxed 1 and 0, shared by FAKTOR, the tip's MENGE and the Z_NR fallback.
		Integer ione = Integer.valueOf(1), izero = Integer.valueOf(0);
		
		// All four fields are set only by a successful open, so calls made before open or after it
		// failed take the error branch.
		if ((file != null) && (writer != null) && (row != null) && (header != null)) {

			try {
				
				ArrayList<ReceiptPosition> aList = receipt.getPositions();
				long cashboxId = receipt.cashboxId;
				
				for (ReceiptPosition recPos : aList) {

					// The id is taken before the deleted check, so a deleted last position still
					// sets the tip line number.
					receiptPosId = recPos.receiptPosId;
					long productGroupId = recPos.productGroupId;
					
					// Deleted positions produce neither an item line nor a deposit line.
					if (recPos.status == ReceiptStatus.DELETED) {
						
						continue;
					}

					// Cleared per position so no column from the previous position carries over.
					row.clear();

					RemoteSupport remNote = CashboxUtils.buildBookingInfo(run, recPos);
					
					// Positions whose booking info reports running are left out of the file.
					if (remNote.running) {
						
						continue;
					}

					// A receipt cashbox id of 0 falls back to the configured cashbox id.
					row.put("Z_KASSE_ID", cashboxId == 0 ? SettingKey.CASHBOX_ID.getLong() : cashboxId);
					row.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(run.currentDay, dateFormat, false));
					row.put("Z_NR", Utility.parseIntOrDefault(run.number, true, izero));
					row.put("BON_ID", Long.toString(receiptId));
					row.put("POS_ZEILE", receiptPosId);
					row.put("GUTSCHEIN_NR", (String)remNote.formatInfo);
					
					String text = recPos.getPosTextShort();
					
					// Missing or empty text becomes the placeholder <empty>, so the column is
					// never blank.
					if ((null == text) || (text.length() == 0)) {
						
						text = "<empty>";
					}
					
					// Newlines become spaces and semicolons commas, so the text stays on one line
					// and holds no delimiter; "Cola;0,5l" is written as "Cola,0,5l".
					text = text.replace("\n", " ");
					text = text.replace(";", ",");
					
					// Cut after the replacements; a 300-character text keeps its first 255
					// characters.
					if (text.length() > 255) {
					
						text = text.substring(0, 255);
					}

					row.put("ARTIKELTEXT", text);
					row.put("POS_TERMINAL_ID", "");
					row.put("GV_TYP", (String)remNote.matrix);
					row.put("GV_NAME", (String)remNote.versionInfo);
					// "1" only when the receipt's taxMode is 1, otherwise "0".
					row.put("INHAUS", (receipt.taxMode == 1 ? "1" : "0"));
					// "1" when either the whole receipt or this position is canceled, otherwise an
					// empty cell rather than "0".
					row.put("P_STORNO", (String)((receipt.status == ReceiptStatus.CANCELED) || (recPos.status == ReceiptStatus.CANCELED) ? "1" : ""));
					row.put("AGENTUR_ID", "");
					row.put("ART_NR", recPos.productId);
					row.put("GTIN", "");
					// A group id of -1 is written as an empty cell; any other id is written as a
					// Long.
					row.put("WARENGR_ID", (productGroupId == -1 ? "" : Long.valueOf(productGroupId)));
					row.put("WARENGR", ProductGroup.getById(productGroupId).text);
					// Quantity is rounded to 3 decimals and the gross unit price below to 4.
					row.put("MENGE", Utility.formatRounded(recPos.quantity, 3, DsfinvkExport.FORMAT_3DEC));
					row.put("FAKTOR", ione);
					row.put("EINHEIT", recPos.getQuantityUnit());
					row.put("STK_BR", Utility.formatRounded(recPos.getSalesPriceGross(), 4, DsfinvkExport.FORMAT_5DEC));

					writer.writeRow(row, header);
					
					// put deposit line, if current position has deposited item
					
					if (recPos.depositPricePerUnit != 0.0) {
						
						// The row is not cleared here, so columns not overwritten below (ids,
						// ARTIKELTEXT, INHAUS, P_STORNO, group columns) repeat the item's values;
						// a deposit total of exactly 0 counts as the paid case.
						if (recPos.getDepositTotal() >= 0) {
							
							// positive deposit line: customer pays the deposit to the store
							
							row.put("GV_TYP", "Pfand");
							row.put("GV_NAME", (String)"");
						
						} else {
							
							// negative deposit line: deposit is refunded by store to customer
							
							row.put("GV_TYP", "PfandRueckzahlung");
							row.put("GV_NAME", (String)"");
						}

						// The deposit line takes the item's number plus "b"; position 7 yields 7b.
						row.put("POS_ZEILE", receiptPosId + "b");
						row.put("GUTSCHEIN_NR", "");
						row.put("ART_NR", "<empty>");
						row.put("MENGE", Utility.formatRounded(recPos.quantity, 3, DsfinvkExport.FORMAT_3DEC));
						row.put("FAKTOR", "1");
						row.put("EINHEIT", recPos.getQuantityUnit());
						// Unit price is the gross deposit per unit, while MENGE repeats the item
						// quantity.
						row.put("STK_BR", Utility.formatRounded(recPos.getDepositPriceGross(), 4, DsfinvkExport.FORMAT_5DEC));
						
						writer.writeRow(row, header);
					}
				}
				
				// submit tip as item
				
				if (receipt.status == ReceiptStatus.PAYED_READONLY) {
					
					// Tip line only for receipts in PAYED_READONLY status, and only when the tip
					// is strictly positive.
					double tip = receipt.getAmountTip();
					
					if (tip > 0.0) {
						
						// Needed because the row still holds the last position's values.
						row.clear();
						
						row.put("Z_KASSE_ID", cashboxId == 0 ? SettingKey.CASHBOX_ID.getLong() : cashboxId);
						row.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(run.currentDay, dateFormat, false));
						row.put("Z_NR", Utility.parseIntOrDefault(run.number, true, izero));
						row.put("BON_ID", Long.toString(receiptId));
						row.put("POS_ZEILE", receiptPosId + 1);
						row.put("GUTSCHEIN_NR", (String)"");
						row.put("ARTIKELTEXT", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_tip));
						row.put("POS_TERMINAL_ID", (String)"");
						row.put("GV_TYP", (String)"TrinkgeldAN");
						row.put("GV_NAME", (String)"");
						row.put("INHAUS", (receipt.taxMode == 1 ? "1" : "0"));
						row.put("P_STORNO", (String)"");
						row.put("AGENTUR_ID", (String)"");
						row.put("ART_NR", "<empty>");
						row.put("GTIN", (String)"");
						row.put("WARENGR_ID", (String)"");
						row.put("WARENGR", (String)"");
						// Quantity 1 at the tip amount, so the line total equals the tip.
						row.put("MENGE", ione);
						row.put("FAKTOR", ione);
						row.put("EINHEIT", (String)"");
						row.put("STK_BR", Utility.formatRounded(tip, 4, DsfinvkExport.FORMAT_5DEC));
						
						writer.writeRow(row, header);
					}
				}
				
				r = Message2.frozenInstance;
			
			} catch (Exception e) {
				
				r = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_Bonpos_Lines.write: failed with "), " ", "Speedy");
				aavax.xml.stream.a_2.t(e, new StringBuilder("lines.csv write: "), " ", r);
			}
			
		} else {
			
			// Reached when open was not called or failed, so no row is written.
			r = CommonUtils.createRuntimeRequest(R.string.txt_internalError, "Speedy", "DSFinVKExport_File_Bonpos_Lines.write: some things are null!");
		}
		
		return r;
	}
}
