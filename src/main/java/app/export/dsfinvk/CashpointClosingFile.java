/*
 * Builds cashpointclosing.csv with one row per closing run, using sums gathered over all receipts
 * of an export. open writes the 16-column header and creates an empty list of ClosingSummary
 * records. Each write call finds the record whose cashbox id and closing id match the run,
 * creating it from run and company data the first time, and adds the receipt's rounded amount.
 * Only the header is written until finish, which emits one row per record in first-seen order and
 * then closes the writer, so finish must follow the last write.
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
import app.settings3.Country;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import csvformat.CsvFormat;
import io.csv.CsvWriter;
import logging.ExceptionLogger;
import app.files2.Message2;
import app.files2.Utility;

public final class CashpointClosingFile implements ExportWriter {

	public static final DateFormatter dateFormat = DateFormatFactory.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
	public File file;
	public CsvWriter writer;
	public HashMap row;
	public String[] header;
	/**
	 * ClosingSummary records in the order their run was first seen; the lookup in write keeps one
	 * record per cashbox and closing id pair.
	 */
	public ArrayList closings;

	@Override
	public final File finish() {

		try {

			// Rows are written here rather than in write because the totals are only complete once
			// every receipt has been added.
			for (ClosingSummary closing : (ArrayList<ClosingSummary>)this.closings) {

				this.row.clear();

				this.row.put("Z_KASSE_ID", closing.cashboxId);
				this.row.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(closing.createdDate, dateFormat, false));
				// Z_NR is parsed from the run number, with 0 as the fallback.
				this.row.put("Z_NR", Utility.parseIntOrDefault(closing.closingNumber, true, 0));
				this.row.put("Z_BUCHUNGSTAG", Utility.formatDateTimeOrNull(closing.bookingDate, dateFormat, false));
				// Fixed taxonomy version string written into every row.
				this.row.put("TAXONOMIE_VERSION", "2.4");
				this.row.put("Z_START_ID", Long.toString(closing.startId));
				this.row.put("Z_ENDE_ID", Long.toString(closing.endId));
				this.row.put("NAME", closing.companyName);
				this.row.put("STRASSE", closing.companyStreet);
				this.row.put("PLZ", closing.companyPostalCode);
				this.row.put("ORT", closing.companyCity);
				this.row.put("LAND", closing.countryIso3);
				this.row.put("STNR", closing.taxNumber);
				this.row.put("USTID", closing.vatNumber);
				// Totals are summed as doubles during write and rounded to 2 decimals only here.
				this.row.put("Z_SE_ZAHLUNGEN", Utility.formatRounded(closing.salesTotal, 2, DsfinvkExport.FORMAT_2DEC));
				this.row.put("Z_SE_BARZAHLUNGEN", Utility.formatRounded(closing.cashTotal, 2, DsfinvkExport.FORMAT_2DEC));

				this.writer.writeRow(this.row, this.header);
			}

			if (null != this.writer) {

				this.writer.close();
			}

		} catch (Exception e) {

			ExceptionLogger.logError(e, new StringBuilder("DSFinVKExport_File_StammAbschluss_CashpointClosing.closeFile: failed with "), " ", "Speedy");
			return null;
		}

		return this.file;
	}

	@Override
	public final Message2 open(File folder) {

		Message2 r;

		try {

			this.file = new File(folder.getAbsolutePath() + File.separator + "cashpointclosing.csv");
			OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(this.file, false), "ISO-8859-1");
			this.writer = new CsvWriter(output, new CsvFormat(';', "\r\n").build());

			ArrayList<String> al = new ArrayList<String>();

			al.add("Z_KASSE_ID");
			al.add("Z_ERSTELLUNG");
			al.add("Z_NR");
			al.add("Z_BUCHUNGSTAG");
			al.add("TAXONOMIE_VERSION");
			al.add("Z_START_ID");
			al.add("Z_ENDE_ID");
			al.add("NAME");
			al.add("STRASSE");
			al.add("PLZ");
			al.add("ORT");
			al.add("LAND");
			al.add("STNR");
			al.add("USTID");
			al.add("Z_SE_ZAHLUNGEN");
			al.add("Z_SE_BARZAHLUNGEN");

			this.header = al.toArray(new String[1]);
			this.writer.writeHeader(this.header);

			this.row = new HashMap();
			// The record list is created only here, so write and finish depend on open having run
			// first.
			this.closings = new ArrayList();

			r = Message2.frozenInstance;

		} catch (Exception e) {

			r = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_StammAbschluss_CashpointClosing.createFile: failed with "), " ", "Speedy");
			aavax.xml.stream.a_2.t(e, new StringBuilder("cashpointclosing.csv open: "), " ", r);
		}

		return r;
	}

	@Override
	public final Message2 write(DaldaFen run, Receipt receipt, JSONObject dictCompany, JSONObject dictSellingPerson) {

		Message2 r;

		if ((file != null) && (writer != null) && (row != null) && (header != null)) {

			try {

				ClosingSummary closing = null;
				// The 0 fallback is applied before the lookup, so with a configured id of 5, a run
				// with cashbox id 0 matches the record stored under 5.
				long cashboxId = run.cashboxId;
				long closingId = run.id;

				if (cashboxId == 0) {

					cashboxId = SettingKey.CASHBOX_ID.getLong();
				}

				// find or create closing
				for (ClosingSummary summary : (ArrayList<ClosingSummary>)this.closings) {

					// A record is reused only when both the cashbox id and the closing id match.
					if ((summary.cashboxId == cashboxId) && (summary.closingId == closingId))  {

						// found
						closing = summary;
						break;
					}
				}

				if (null == closing) {

					// create data set
					closing = new ClosingSummary();
					// The first receipt of a run fixes the dates, number, receipt id range and
					// company data; later receipts of the same run only add to the totals.
					closing.cashboxId = cashboxId;
					closing.closingId = closingId;
					closing.createdDate = run.currentDay;
					closing.closingNumber = run.number;
					closing.bookingDate = run.getBusinessDay();
					closing.startId = run.receiptIdFrom;
					closing.endId = run.receiptIdTo;
					closing.companyName = AppUtils.getStringOrDefault(dictCompany, "companyName", "");
					closing.companyStreet = AppUtils.getStringOrDefault(dictCompany, "companyStreet", "");
					closing.companyPostalCode = AppUtils.getStringOrDefault(dictCompany, "companyPostalCode", "");
					closing.companyCity = AppUtils.getStringOrDefault(dictCompany, "companyCity", "");
					// The company's country code is mapped to its three-letter ISO code through
					// Country.findByCode.
					closing.countryIso3 = Country.findByCode(AppUtils.getStringOrDefault(dictCompany, "companyCountryCode", "")).isoAlpha3;
					closing.taxNumber = AppUtils.getStringOrDefault(dictCompany, "companyFiscalTaxID", "");
					closing.vatNumber = AppUtils.getStringOrDefault(dictCompany, "companyVATNumber", "");

					this.closings.add(closing);
				}

				// Every receipt adds its rounded difference to the sales total.
				closing.salesTotal += receipt.getRoundedDifference();

				// Added to the cash total only when the payment method result is empty: a 10.00
				// receipt with no method and a 5.00 receipt with one give sales 15.00 and cash
				// 10.00.
				if (receipt.getPaymentMethod(false).isEmpty()) {

					closing.cashTotal += receipt.getRoundedDifference();
				}

				r = Message2.frozenInstance;

			} catch (Exception e) {

				r = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_StammAbschluss_CashpointClosing.write: failed with "), " ", "Speedy");
				aavax.xml.stream.a_2.t(e, new StringBuilder("cashpointclosing.csv write: "), " ", r);
			}

		} else {

			// Reached when open was not called or failed.
			r = CommonUtils.createRuntimeRequest(R.string.txt_internalError, "Speedy", "DSFinVKExport_File_StammAbschluss_CashpointClosing.write: some things are null!");
		}

		return r;
	}
}
