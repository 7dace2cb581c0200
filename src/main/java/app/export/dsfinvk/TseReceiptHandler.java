/*
 * Supplies receipt-lifecycle rules for a signing device (TSE). `onReset` registers this instance
 * as Receipt's static event listener. `resolve` refuses to reopen paid or cancelled receipts, and
 * it signs the finishing of open, in-range receipts through ReceiptSignatureGermany. `onRequest`
 * signs receipts already in a final state. `onCancel` calls signReceiptCreated and shows a
 * notification on a warning or error. `formatRange` turns stored signature JSON into either a
 * readable text line or a semicolon-delimited "V0" record, depending on the barcode category.
 * `getCurrentState` blocks edits while unclosed receipts exist.
 */
package app.export.dsfinvk;

import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.pepperm.cashbox.demo.R;

import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import app.async.ReceiptStatus;
import app.cashbox.data.Certificate2;
import app.db.CommonUtils;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.log.NotificationCenter;
import app.receipt.Receipt;
import app.receipt.SyncCallback;
import text.util.StringUtils;
import time.Clock;
import enums.BarcodeTypes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class TseReceiptHandler extends DbUtility implements SyncCallback {
   /**
    * Milliseconds are always written as ".000" and the zone as a literal "Z".
    */
   public static final DateFormatter timestampFormat = DateFormatFactory.create("yyyy-MM-dd'T'HH:mm:ss'.000Z'");

   @Override
   public void onReset() {
      // Receipt.eventListener is static, so the handler reset most recently receives all receipt
      // events.
      Receipt.eventListener = this;
   }

   @Override
   public List listImports(ExImportActivity ctx) {
      List<Object> writers = new ArrayList<Object>();
      writers.add(new DsfinvkExport(ctx));
      return writers;
   }

   @Override
   public Message2 getCurrentState() {
      // Any unclosed receipt, even a single one, makes the state an error, which prevents data
      // edits.
      long unclosed = Receipt.countUnclosed();
      if (unclosed > 0L) {
         Message2 msg = Message2.newError();
         msg.setResource(R.string.txt_dataNotEditableNonClosedReceiptsExisting);
         return msg;
      }
      return Message2.frozenInstance;
   }

   @Override
   public String formatRange(long tseRegistered, long tseCertificate, int type, String tseRange) {
      // Category 4 yields a readable line and category 0 a V0 record, while categories 1 to 3
      // yield an empty string; any other category skips every case and reaches the log below.
      switch (BarcodeTypes.category(type)) {
         case 4:
            // Missing signature JSON or a certificate id of -1 means there is nothing to print.
            if (tseRange == null || tseRange.length() == 0 || tseCertificate == -1L) {
               return "";
            }
            try {
               JSONObject sig = new JSONObject(tseRange);
               Certificate2 tseInfo = Certificate2.findById(tseCertificate);
               // Timestamps are parsed as ISO UTC and shown in the system clock's zone with
               // seconds. For S/N, an empty certificateSerialNumber leads to the hex of the
               // compressed cardSerialNumber; otherwise cardSerialNumber is used as it stands.
               return "TSE TANr:" + sig.getString("transactionNumber") + //
                     ", SigZ:" + sig.getString("signatureCounter") + //
                     ", Start:" + //
                     Utility.parseDateTime(sig.getString("startTimestamp"), Utility.isoDateTimeUtc, false).withClock(Clock.systemClock()).format(Utility.dotDateTimeSeconds) + //
                     ", Ende:" + //
                     Utility.parseDateTime(sig.getString("finishTimestamp"), Utility.isoDateTimeUtc, false).withClock(Clock.systemClock()).format(Utility.dotDateTimeSeconds) + //
                     ", S/N:" + (tseInfo.certificateSerialNumber.isEmpty() ? Utility.bytesToHex(Utility.compressString(tseInfo.cardSerialNumber, false)) : tseInfo.cardSerialNumber) + //
                     ", Sig:" + sig.getString("signature");
            }
            catch (Exception e) {
               // Any missing JSON key, failed parse or failed certificate lookup yields an empty
               // string rather than an exception.
               StringUtils.logException(e, new StringBuilder("prepareSignatureForOutput: "), " ", "Speedy");
               return "";
            }

         case 1:
         case 2:
         case 3:
            return "";
         case 0:
            if (tseRange == null || tseRange.length() == 0 || tseCertificate == -1L) {
               return "";
            }

            try {
               JSONObject sig = new JSONObject(tseRange);
               Certificate2 tseInfo = Certificate2.findById(tseCertificate);
               JSONObject certDataJson = new JSONObject(tseInfo.certificate);

               // Twelve fields in fixed order: "V0", the registration number, seven values from
               // the signature JSON with the two timestamps reformatted, the literal time format
               // "unixTime", the signature, and the public key taken from the certificate's own
               // stored JSON.
               return "V0;" +
                     tseRegistered + ";" + // Nummer
                     sig.getString("processType") + ";" + // Bonsektion
                     sig.getString("processData") + ";" + // Bondaten
                     sig.getString("transactionNumber") + ";" + // Transaktionsnummer
                     sig.getString("signatureCounter") + ";" + // Signatur-Zähler
                     Utility.formatDateTimeOrNull(Utility.parseDateTime(sig.getString("startTimestamp"), Utility.isoDateTimeUtc, false), timestampFormat, false) + ";" + // Transaktion-Start
                     Utility.formatDateTimeOrNull(Utility.parseDateTime(sig.getString("finishTimestamp"), Utility.isoDateTimeUtc, false), timestampFormat, false) + ";" + // Transaktion-Ende
                     sig.getString("signatureAlgorithm") + ";" + // Signatur-Algorithmus
                     "unixTime;" + // Signatur-Zeitformat
                     sig.getString("signature") + ";" + // Signatur
                     certDataJson.getString("publicKeyBase64"); // signaturZertifikat
            }
            catch (Exception e) {
               StringUtils.logException(e, new StringBuilder("prepareSignatureForOutput: "), " ", "Speedy");
               return "";
            }
      }
      // Reached only for categories outside 0 to 4, because every listed case returns.
      AppLogger.error("Speedy", "prepareSignatureForOutput: unsupported output type ".concat(CommonUtils.typeNameFromCode(type)));
      return "";
   }

   @Override
   public Message2 resolve(Receipt receipt, ReceiptStatus status) {
      Message2 msg = null;
      // a paid or cancelled receipt must not be reopened
      if (receipt.status == ReceiptStatus.PAYED_READONLY || receipt.status == ReceiptStatus.CANCELED) {
         // Other target statuses for a paid or cancelled receipt fall through to the signing
         // check.
         if (status == ReceiptStatus.OPEN) {
            msg = Message2.newError();
            msg.setResource(R.string.txt_receiptReopenNotAllowed);
            return msg;
         }
      }

      // A signature is made only when an open receipt with an in-range number moves to paid,
      // cancelled or deleted; otherwise null is returned.
      if (receipt.isNumberInRange() && receipt.status == ReceiptStatus.OPEN && (status == ReceiptStatus.PAYED_READONLY || status == ReceiptStatus.CANCELED || status == ReceiptStatus.DELETED)) {
         msg = ReceiptSignatureGermany.signReceiptFinished(receipt, status);
      }

      return msg;
   }

   @Override
   public void onRequest(Receipt receipt) {
      // Only paid or cancelled receipts are signed, using their current status, and the resulting
      // message is discarded.
      if (receipt.status == ReceiptStatus.PAYED_READONLY || receipt.status == ReceiptStatus.CANCELED) {
         ReceiptSignatureGermany.signReceiptFinished(receipt, receipt.status);
      }
   }

   @Override
   public void onCancel(Receipt receipt) {
      Message2 msg = ReceiptSignatureGermany.signReceiptCreated(receipt);
      // In the text, $1 is replaced by the receipt number and $2 by the message text; the severity
      // passed is 30 for an error and 20 for a warning.
      if (msg.isWarningOrError()) {
         final String content = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_tseSignatureStartError).replace("$1", receipt.getReceiptNumber()).replace("$2", msg.text);
         NotificationCenter.instance.show(msg.isError() ? 30 : 20, R.drawable.qrcode_error, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_tseSignatureError), content);
      }
   }

   @Override
   public Message2 getDefaultState() {
      return ReceiptSignatureGermany.checkTseSetup(true);
   }

   public TseReceiptHandler() {
      super(0);
   }
}
