/*
 * Writes one semicolon-separated CSV row of payment data per receipt into an export directory.
 * `open` creates `datapayment.csv`, encoded ISO-8859-1 with CRLF line ends, and writes a
 * nine-column header. `write` fills a reused row map keyed by those header names and appends one
 * record. `finish` closes the writer and returns the file. Calls must run in the order open, then
 * write any number of times, then finish. Exceptions are caught, logged and returned as a message
 * rather than thrown.
 */
package app.export.dsfinvk;

import com.pepperm.cashbox.demo.R;

import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import app.db.CommonUtils;
import app.files2.Message2;
import app.files2.Utility;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.settings3.SettingKey;
import text.util.StringUtils;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import csvformat.CsvFormat;
import io.csv.CsvWriter;
import logging.ExceptionLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class DataPaymentExport implements ExportWriter {
   /**
    * Timestamp pattern with a numeric zone offset, used only for the Z_ERSTELLUNG column.
    */
   public static final DateFormatter timeFormat = DateFormatFactory.create("yyyy-MM-dd'T'HH:mm:ssZ");
   /**
    * Reused for every record and cleared at the start of each write; its keys must match the
    * entries in headers.
    */
   public HashMap<String, Object> row;
   public File file;
   public CsvWriter csvWriter;
   public String[] headers;

   @Override
   public Message2 open(File exportDir) {
      Message2 msg;
      try {
         // The stream is opened with append set to false, so an existing file from an earlier
         // export is overwritten.
         file = new File(exportDir.getAbsolutePath() + File.separator + "datapayment.csv");

         OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
         csvWriter = new CsvWriter(fileWriter, new CsvFormat(';', "\r\n").build());

         ArrayList<String> recordHeaders = new ArrayList<String>();
         recordHeaders.add("Z_KASSE_ID");
         recordHeaders.add("Z_ERSTELLUNG");
         recordHeaders.add("Z_NR");
         recordHeaders.add("BON_ID");
         recordHeaders.add("ZAHLART_TYP");
         recordHeaders.add("ZAHLART_NAME");
         recordHeaders.add("ZAHLWAEH_CODE");
         recordHeaders.add("ZAHLWAEH_BETRAG");
         recordHeaders.add("BASISWAEH_BETRAG");

         // This array fixes the column order of the header and of every record written later.
         headers = recordHeaders.toArray(new String[1]);
         csvWriter.writeHeader(headers);

         row = new HashMap<String, Object>();
         msg = Message2.frozenInstance;
      }
      catch (Exception e) {
         // A failure here can leave some fields set and others null, which the null check in write
         // catches.
         msg = OpiChHelpers.failWithException(e, new StringBuilder("DSFinVKExport_File_BonkopfZahlarten_DataPayment.createFile: failed with "), " ", "Speedy");
         StringUtils.logWithResult(e, new StringBuilder("datapayment.csv open: "), " ", msg);
      }
      return msg;
   }

   @Override
   public Message2 write(DaldaFen daldaFen, Receipt receipt, JSONObject jsonTseData, JSONObject jsonTourismTax) {
      // All four fields are only set together by a successful open, so this rejects writes before
      // open or after a failed open.
      if (file == null || csvWriter == null || row == null || headers == null) {
         Message2 msg = CommonUtils.createRuntimeRequest(R.string.txt_internalError, "Speedy", "DSFinVKExport_File_BonkopfZahlarten_DataPayment.write: some things are null!");
         return msg;
      }
      Message2 msg;

      try {
         row.clear();
         // A cashbox id of 0 on the receipt counts as unset, and the configured cashbox id is used
         // instead.
         row.put("Z_KASSE_ID", receipt.cashboxId != 0L ? receipt.cashboxId : //
               SettingKey.CASHBOX_ID.getValue());
         row.put("Z_ERSTELLUNG", Utility.formatDateTimeOrNull(daldaFen.currentDay, timeFormat, false)); // Z_Erstellung
         row.put("Z_NR", Utility.parseIntOrDefault(daldaFen.number, true, 0));
         row.put("BON_ID", Long.toString(receipt.receiptId));
         // An empty payment method is classed as "Bar"; any non-empty name is classed as "Unbar".
         row.put("ZAHLART_TYP", receipt.getPaymentMethod(false).isEmpty() ? "Bar" : "Unbar");
         row.put("ZAHLART_NAME", receipt.getPaymentMethod(false));
         // No foreign currency is recorded: the code column stays empty and the foreign amount is
         // 0.
         row.put("ZAHLWAEH_CODE", "");
         row.put("ZAHLWAEH_BETRAG", 0);
         // The amount kept is amount given minus change, rounded to two decimals; for example,
         // 50.00 given and 12.30 change gives 37.70.
         row.put("BASISWAEH_BETRAG", Utility.formatRounded((receipt.getAmountGiven() - receipt.amountChange), 2, DsfinvkExport.FORMAT_2DEC));

         csvWriter.writeRecord(row, headers);
         msg = Message2.frozenInstance;
      }
      catch (Exception e) {
         msg = OpiChHelpers.failWithException(e, new StringBuilder("DSFinVKExport_File_BonkopfZahlarten_DataPayment.write: failed with "), " ", "Speedy");
         StringUtils.logWithResult(e, new StringBuilder("datapayment.csv write: "), " ", msg);
      }
      return msg;
   }

   @Override
   public File finish() {
      try {
         // csvWriter is null when open failed before creating it; in that case only the file
         // reference is returned.
         if (csvWriter != null) {
            csvWriter.close();
         }
      }
      catch (Exception e) {
         ExceptionLogger.log(e, new StringBuilder("DSFinVKExport_File_BonkopfZahlarten_DataPayment.closeFile: failed with "), " ", "Speedy");
         // A failed close returns null instead of the file.
         return null;
      }
      return file;
   }
}
