/*
 * Runs the background work that finalizes the closing run identified by daldaFenId, and publishes
 * a DaldaFenFinalizationStep before each stage so the activity can show progress. With feature
 * type 1 licensed, the run is only cancelled. Otherwise terminals get an end-of-day, the final
 * payment receipt is paid, open receipts are forwarded into copies, all receipts are closed, and
 * the run is numbered and saved. After saving, it prints, writes accounting, mails, archives a PDF
 * and purges the TSE, each when its settings allow. Failures in those later stages only turn the
 * returned Message2 into a warning with their text appended, while a failed save returns its error
 * at once.
 */
package app.daldafen;

import android.content.Context;

import app.accounting.DaldaFenAccountingUtils;
import app.async.BaseAsyncTask;
import app.async.ItemStatus;
import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.cashbox.data.Document2;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.files2.Message2;
import app.files2.Utility;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.SyncCallback;
import app.receipts.DigitalReceiptDriverManager;
import app.receipts.DigitalReceiptDriverType;
import app.services.account.ActionTask;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import text.StringHelper;
import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.brideto.cashbox.model.devices.tse.TSEDriverRegistry;
import com.brideto.cashbox.model.printforms.PrintForm_Multipurpose;
import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;
import payment.driver.PaymentProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DaldaFenFinalizationTask extends BaseAsyncTask
{
    /**
     * Held weakly so a pending task does not keep the creating activity from being garbage
     * collected; doInBackground gives up with an error when it is gone.
     */
    public final WeakReference activityRef;
    public final long daldaFenId;
    /**
     * Outcome of the terminal end-of-day stage; it starts as an info message and is merged into
     * the returned message at the very end.
     */
    public Message2 result;

    public DaldaFenFinalizationTask(DaldaFenCreateActivity activity, long daldaFenId)
    {
        result = Message2.newInfo();

        activityRef = new WeakReference(activity);
        this.daldaFenId = daldaFenId;
    }

    @Override
    public final Object doInBackground()
    {
        // The activity doubles as the Android Context for strings and terminal work; if it was
        // collected, an error returns before any progress is published.
        Context context = (Context) activityRef.get();
        if (context == null)
         {
            return Message2.newError();
         }

        publishProgress(DaldaFenFinalizationStep.FINALIZE_CLOSING_RUN);
        Message2 message = Message2.newInfo();
        DaldaFen daldaFen = DaldaFen.findById(daldaFenId);

        // Feature type 1 skips the whole finalization: the run is cancelled, caches are flushed,
        // and only DONE is published before the still-informational message is returned.
        if (LicenseManager.hasFeatureType(1))
         {
            daldaFen.cancel();
            DBManager.cleanupCaches();
         }
        else
         {
            // Terminal-Tagesabschluss
            //
            ItemStatus defaultActiveStatus = ItemStatus.ACTIVE;
            // endOfDayLog and resultMessage are handed to every end-of-day runnable, which reports
            // into them; the log is copied into contextData afterwards.
            JSONArray endOfDayLog = new JSONArray();
            Message2 resultMessage = new Message2();
            resultMessage.setInfo();

            // Terminal work happens only for licensed counts 2 and 3; for any other count
            // resultMessage stays info and nothing is written to contextData.
            int licensedCount = LicenseManager.getLicensedCount();
            if (licensedCount == 2 || licensedCount == 3)
             {
                ArrayList<PaymentMethod> paymentMethods = PaymentMethod.getFiltered(false, false, false);
                // A single thread runs the terminal jobs one after another, in the order they are
                // submitted.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                for (PaymentMethod paymentMethod : paymentMethods)
                 {
                    if (paymentMethod.allowsChange && paymentMethod.status == defaultActiveStatus && paymentMethod.getType().electronicPaymentPossible)
                     {
                        try
                         {
                            // await blocks this thread until the latch handed to the runnable is
                            // counted down, so each terminal's end-of-day finishes before the next
                            // payment method is looked at. An exception here, including an
                            // interrupted wait, is logged and the loop moves on to the next
                            // method.
                            final CountDownLatch latch = new CountDownLatch(1);
                            executorService.execute(new TerminalEndOfDayRunnable(paymentMethod, endOfDayLog, resultMessage, context, latch));
                            latch.await();
                         }
                        catch (Exception e)
                         {
                            AppLogger.wtfException("DaldaFenFinalizationTask.performTerminalEndOfDay: caught exception: ", e);
                         }
                     }
                    else
                     {
                        // Reached only when the end-of-day condition failed. Because this
                        // condition requires allowsChange to be false, it covers active electronic
                        // ZVT methods that are neither default-enabled nor allow change. The
                        // ActionTask is queued without waiting on it.
                        if (paymentMethod.getType() == PaymentProvider.ZVT && !paymentMethod.defaultEnabled && !paymentMethod.allowsChange && paymentMethod.status == defaultActiveStatus && paymentMethod.getType().electronicPaymentPossible)
                         {
                            try
                             {
                                executorService.execute(new ActionTask(context, paymentMethod));
                             }
                            catch (Exception e)
                             {
                                AppLogger.wtfException("DaldaFenFinalizationTask.performTerminalLogOff: terminal logoff failed: ", e);
                             }
                         }
                     }
                 }

                 // shutdown does not block: queued tasks, including any log-off ActionTask, still
                 // run while this thread carries on.
                 executorService.shutdown();
                 try
                 {
                    // contextData must parse as a JSON object; if parsing or writing fails, the
                    // error is logged and contextData is left untouched. The change exists only in
                    // memory until a later save().
                    if (endOfDayLog.length() > 0)
                     {
                        JSONObject contextData = new JSONObject(daldaFen.contextData);
                        contextData.put("endOfDay", endOfDayLog);
                        daldaFen.contextData = contextData.toString();
                     }
                 }
                catch (Exception e)
                 {
                    AppLogger.wtfException("DaldaFenFinalizationTask.finalizationExecuteTerminalFinalizationOperation: Writing contextData failed with: ",  e);
                 }
             }

            AppLogger.warn("DaldaFenFinalizationTask.finalizationExecuteTerminalFinalizationOperation: final resultMessage is Success? " + resultMessage.isInfo());
            result = resultMessage;

            // final payment
            //
            Receipt finalPaymentReceipt = Receipt.getById(daldaFen.finalPaymentOutReceiptId);
            // Setting the given amount to the gross sum makes the final payment exactly covered
            // before it is locked as PAYED_READONLY; a failed status change is logged but does not
            // stop finalization.
            finalPaymentReceipt.setAmountGiven(finalPaymentReceipt.getAmountSumGross());
            Message2 receiptStatusMessage = finalPaymentReceipt.setStatus(ReceiptStatus.PAYED_READONLY);
            if (receiptStatusMessage.isWarningOrError())
             {
                AppLogger.wtfTagged("Speedy", "finalizeDaldaFen:finalPaymentReceipt.setStatus " + receiptStatusMessage.text);
             }

            // A user id of -1 skips the created-by line. Otherwise the lbl_createdBy text, with $1
            // replaced by the user's name, is put on its own line in front of the existing memo.
            if (User.currentUser().userId != -1)
             {
                daldaFen.memoText = context.getString(R.string.lbl_createdBy).replace("$1", User.currentUser().getName()) + "\n" + daldaFen.getMemoText();
                daldaFen.save();
             }

            SettingKey settingKey_DALDAFEN_MEMOTEXT_APPENDIX = SettingKey.DALDAFEN_MEMOTEXT_APPENDIX;
            // A non-empty DALDAFEN_MEMOTEXT_APPENDIX is used as a print template, filled with this
            // run as OBJECT_CLOSING_RUN for printer -1, and the rendered text is appended after a
            // newline.
            if (!settingKey_DALDAFEN_MEMOTEXT_APPENDIX.getString().isEmpty())
             {
                Printer2 printer = Printer2.findById(-1L);

                ByteArrayMap printData = new ByteArrayMap();
                printData.put(PrintDataKey.OBJECT_CLOSING_RUN, daldaFen);
                final PrintForm_Multipurpose printForm = new PrintForm_Multipurpose();
                final String txt = printForm.print(printer, printData, settingKey_DALDAFEN_MEMOTEXT_APPENDIX.getString());

                daldaFen.memoText = daldaFen.getMemoText() + "\n" + txt;
                daldaFen.save();
             }

            // DaldaFen wird gespeichert
            Message2 daldaFenSaveMessage;
            // A simulated run, or one without an id, cannot be finalized; both produce an error
            // that makes doInBackground return before printing and without publishing DONE.
            if (daldaFen.simulation)
             {
                AppLogger.wtfTagged("Speedy", "DaldaFen.finalizeDaldaFen: DaldaFen is transient! Cannot save/finalize! This is an internal error, emergency, we cannot proceed!!!");
                daldaFenSaveMessage = Message2.newError();
                daldaFenSaveMessage.setText(DbUtility.requireContext().getString(R.string.txt_internalError) + " DaldaFen is transient!");
             }
            else if (daldaFen.id == -1)
             {
                AppLogger.wtfTagged("Speedy", "DaldaFen.finalizeDaldaFen: daldaFenID is -1. This is an internal error, emergency, we cannot proceed!!! (receiptIDFrom=" + daldaFen.receiptIdFrom + ", receiptIDTo=" + daldaFen.receiptIdTo + ")");
                daldaFenSaveMessage = Message2.newError();
                daldaFenSaveMessage.setText(DbUtility.requireContext().getString(R.string.txt_internalError) + " DaldaFenID missing!");
             }
            else
             {
                AppLogger.warnTagged("Speedy", "DaldaFen.finalize...");
                DBManager.cleanupCaches();

                // Belegnummer automatisch zurücksetzen
                if (LicenseManager.getLicensedCount() == 2)
                 {
                    // With licensed count 2 and RECEIPT_NUMBER_HANDLING 2, numbering restarts: for
                    // example, a next number of 457 becomes 1, and the protocol entry gets 457 for
                    // $1 and 1 for $2.
                    int currentCacheStatus = SettingKey.RECEIPT_NUMBER_HANDLING.getInt();
                    if (currentCacheStatus == 2)
                     {
                        int oldReceiptNumber = SettingKey.RECEIPT_NUMBER_NEXT.getInt();
                        SettingKey.RECEIPT_NUMBER_NEXT.setInt(1);

                        ProtocolEntry.log(0, "", DbUtility.requireContext().getString(R.string.txt_receiptNumberResetSuccess).replace("$1", Integer.toString(oldReceiptNumber)).replace("$2", Integer.toString(1)) + " (" + DbUtility.requireContext().getString(R.string.lbl_automatic) + ")", EntityType.NONE);
                     }
                 }
                // alle noch offenen Tickets mit einem Folge-Ticket forward
                ArrayList openReceiptsWithoutClosingTag = daldaFen.getReceipts();
                // The run's receipts are fetched once, before any copies exist, so the forward
                // copies made below are not in this list and are not closed by the later loop. The
                // headline flag makes the protocol get one start entry, and one finished entry,
                // only when at least one open receipt exists.
                boolean openReceiptFoundHeadlinePrinted = false;
                // Set when cancelling an open receipt fails; it turns the save result into a
                // warning instead of OK.
                boolean errorOccured = false;

                int receiptsModificationOffset = 0;

                // Forwarding runs under the database lock inside one transaction, which is
                // committed after the loop.
                synchronized (CashboxDbHelper.lock)
                 {
                    CashboxDbHelper.openTransaction();

                    for (Object receiptObject : openReceiptsWithoutClosingTag)
                     {
                        Receipt openReceipt = (Receipt) receiptObject;
                        // Only OPEN receipts are forwarded; the others are just closed in the next
                        // loop.
                        if (openReceipt.status == ReceiptStatus.OPEN)
                         {
                            receiptsModificationOffset++;

                            if (!openReceiptFoundHeadlinePrinted)
                             {
                                ProtocolEntry.log(-1, "", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_closing) + ": " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_closingOpenReceiptsForward) + "...", EntityType.NONE);
                                openReceiptFoundHeadlinePrinted = true;
                             }

                            AppLogger.warnTagged("Speedy", "DaldaFen.finalize: copy open receipt id " + openReceipt.receiptId);

                            // The copy gets the original date and, after its save, the original
                            // changed-user id, so it carries over the open receipt's timestamps.
                            Receipt forwardReceipt = openReceipt.createCopy("req_ui", true);
                            forwardReceipt.receiptDateTime = openReceipt.receiptDateTime;
                            forwardReceipt.save();
                            forwardReceipt.setChangedUserId(openReceipt.changedUserId);

                            ArrayList receiptPositions = openReceipt.getPositions();
                            for (Object positionObject : receiptPositions)
                             {
                                ReceiptPosition position = (ReceiptPosition) positionObject;
                                // Every position is cancelled before the receipt itself is set to
                                // CANCELED.
                                position.cancel();
                             }
                            // Date and changed-user id are captured right before setStatus and
                            // restored and saved after it, so cancelling leaves them as they were.
                            // A failed cancel is logged and flagged, but the memo and copy
                            // handling still go on.
                            time.DateTime originalReceiptDateTime = openReceipt.receiptDateTime;
                            long originalChangedUserId = openReceipt.changedUserId;
                            receiptStatusMessage = openReceipt.setStatus(ReceiptStatus.CANCELED);
                            if (receiptStatusMessage.isWarningOrError())
                             {
                                AppLogger.wtfTagged("Speedy", "DaldaFen.finalizeDaldaFen: error when cancelling open receipt (ID " + openReceipt.receiptId + "). " + receiptStatusMessage.text);
                                errorOccured = true;
                             }
                            openReceipt.receiptDateTime = originalReceiptDateTime;
                            openReceipt.save();
                            openReceipt.setChangedUserId(originalChangedUserId);

                            AppLogger.debugSpeedy("DaldaFen.finalizeDaldaFen: open receipt (ID " + openReceipt.receiptId + ") successfully cancelled and copied to new receipt (ID " + forwardReceipt.receiptId + ")");
                            // The memo gets the forward copy's receipt number, on a new line only
                            // when the memo already had text.
                            openReceipt.setMemoText(openReceipt.getMemoText() + ((openReceipt.getMemoText().length() > 0) ? "\n" : "") + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_closingOpenReceiptsForwardMemotext).replace("$1", forwardReceipt.getReceiptNumber()));
                            openReceipt.setChangedUserId(forwardReceipt.changedUserId);

                            forwardReceipt.release();
                         }
                     }

                    CashboxDbHelper.commitTransaction(false);

                    if (openReceiptFoundHeadlinePrinted)
                     {
                        ProtocolEntry.log(-1, "", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_closing) + ": " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_closingOpenReceiptsForward) + ". " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_finished), EntityType.NONE);
                     }
                 }

                AppLogger.warnTagged("Speedy", "DaldaFen.finalize: close all receipts...");
                // Closing happens outside the lock and transaction. Receipts already closed are
                // skipped; for each other receipt a protocol change entry records closed going
                // from its current label to yes, and then the flag is saved.
                Iterator<Receipt> receiptIt = openReceiptsWithoutClosingTag.iterator();
                while (receiptIt.hasNext())
                 {
                    Receipt next = receiptIt.next();
                    if (!next.closingStatus)
                     {
                        StringBuilder receiptLabel = new StringBuilder();
                        StringHelper.appendResourceString(DbUtility.resources, R.string.lbl_receipt, receiptLabel, " ");
                        ProtocolEntry.logChanged(EntityType.RECEIPT, next.receiptId, receiptLabel.append(next.receiptNumber).toString(), DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptStatusClosed), Utility.yesNoLabel(next.closingStatus), Utility.yesNoLabel(true));
                        next.closingStatus = true;
                        next.save();

                        // The event listener is told about each newly closed receipt. Any
                        // Throwable it raises is logged, so one failing callback does not stop the
                        // remaining receipts from closing.
                        if (Receipt.eventListener != null)
                         {
                            try
                             {
                                ((SyncCallback) Receipt.eventListener).onRequest(next);
                             }
                            catch (Throwable t)
                             {
                                AppLogger.errorTagged("Speedy", "Receipt.setClosed: eventListener.onAfterReceiptSetClosed failed with " + t.getClass().toString() + " " + t.getMessage());
                             }
                         }
                     }
                 }

                // Only a non-zero BUSINESS_DAY_SHIFT_HOURS changes how businessDay is derived from
                // currentDay; with zero it comes straight from the current time.
                time.DateTime currentDay = SystemClock2.getCurrentTime();
                daldaFen.currentDay = currentDay;
                if (SettingKey.BUSINESS_DAY_SHIFT_HOURS.getInt() == 0)
                 {
                    daldaFen.businessDay = daldaFen.currentDay.B();
                 }
                else
                 {
                    daldaFen.businessDay = daldaFen.currentDay.r(SettingKey.BUSINESS_DAY_SHIFT_HOURS.getInt()).B();
                 }

                // The run takes its number, becomes read-only and is recorded as the last closing
                // run before the single save that persists all of it, including contextData and
                // memo changes made above.
                daldaFen.number = DaldaFen.nextNumber(true);
                daldaFen.status = ReceiptStatus.PAYED_READONLY;
                SettingKey.LAST_CLOSING_RUN_ID.setLong(daldaFen.id);
                daldaFen.modified = true;
                daldaFen.save();

                ProtocolEntry.log(daldaFen.id, daldaFen.getLabel(), DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_saved), EntityType.DALDAFEN);
                DBManager.cleanupCaches();

                AppLogger.warnTagged("Speedy", "DaldaFen.finalize: done!");

                // A failed receipt cancellation gives a warning with the smart card error text;
                // otherwise the save result is OK.
                if (errorOccured)
                 {
                    daldaFenSaveMessage = Message2.newWarning();
                    daldaFenSaveMessage.setResource(R.string.txt_smartcardError);
                 }
                else
                 {
                    daldaFenSaveMessage = Message2.OK;
                 }
             }

            // Verarbeitung der aufgetretenen Fehler
            if (daldaFenSaveMessage.isError())
             {
                // Errors end the task here; warnings below only mark the message and carry their
                // text.
                return daldaFenSaveMessage;
             }
            if (daldaFenSaveMessage.isWarning())
             {
                message.setWarning();
                message.appendText(daldaFenSaveMessage.text);
             }
            else
             {
                if (!message.text.isEmpty())
                 {
                    message.appendText(message.text);
                 }
             }

            // Abschluss drucken
            //
            publishProgress(DaldaFenFinalizationStep.PRINT_CLOSING_RUN);
            Message2 printingStatus;

            // lastStatus is shared state of PrintManager2, so it is read immediately after the
            // print call it belongs to.
            PrintManager2.printDaldaFen(daldaFen);

            printingStatus = PrintManager2.lastStatus;
            if (printingStatus.isWarningOrError())
             {
                message.setWarning();
                message.appendNewline();
                message.appendText(printingStatus.text);
             }

            // Endsumme drucken
            //
            publishProgress(DaldaFenFinalizationStep.PRINT_FINAL_PAYMENT);

            // The final payment is printed only when its gross sum differs from zero; with zero,
            // the printing status is taken as OK.
            if (Utility.compareDoubles(Receipt.getById(daldaFen.finalPaymentOutReceiptId).getAmountSumGross(), 0.0) != 0)
             {
                PrintManager2.printPayment(Receipt.getById(daldaFen.finalPaymentOutReceiptId));
                printingStatus = PrintManager2.lastStatus;
             }
            else
             {
                printingStatus = Message2.OK;
             }

            if (printingStatus.isWarningOrError())
             {
                message.setWarning();
                message.appendNewline();
                message.appendText(printingStatus.text);
             }

            // ACCOUNTING
            //
            if (!SettingKey.ACCOUNTING_SYSTEM.getString().equals("NONE"))
             {
                // The accounting step, and its progress report, happen only when ACCOUNTING_SYSTEM
                // is not NONE. Entries are created before the service starts, and any exception
                // becomes a warning rather than failing the finalization.
                publishProgress(DaldaFenFinalizationStep.WRITE_CLOSING_RUN_ACCOUNTING);

                Message2 accountingMessage = Message2.OK;
                try
                 {
                    DaldaFenAccountingUtils.createAccountingEntries(daldaFen);
                    DaldaFenAccountingUtils.startDaldaFenService();
                 }
                catch (Exception e)
                 {
                    AppLogger.wtfException("DaldaFenFinalizationTask.finalizationWriteDATEV: failed with ", e);
                    accountingMessage = Message2.newWarning();
                    aavax.xml.stream.a_2.z(e, new StringBuilder(), " ", accountingMessage);
                 }

                if (accountingMessage.isWarningOrError())
                 {
                    message.setWarning();
                    message.appendNewline();
                    message.appendText(accountingMessage.text);
                 }
             }

            // SendMail
            //
            publishProgress(DaldaFenFinalizationStep.SEND_MAIL);
            Message2 sendMailMessage = Message2.OK;
            // The licensed count is read again. Mail goes out only for counts 2 or 3 with
            // auto-send enabled, and an empty address gives a warning instead of a send attempt.
            licensedCount = LicenseManager.getLicensedCount();
            if (licensedCount == 2 || licensedCount == 3)
             {
                if (SettingKey.DALDAFEN_AUTO_SEND.getBoolean())
                 {
                    if (!SettingKey.DALDAFEN_SEND_EMAIL_ADDRESS.getString().isEmpty())
                     {
                        sendMailMessage = daldaFen.sendEmail(context, null);
                     }
                    else
                     {
                        String emailMessageText = context.getString(R.string.lbl_daldaFenAutoSend) + ": " + context.getString(R.string.txt_empty_mail_address);
                        sendMailMessage = Message2.newWarning();
                        sendMailMessage.setText(emailMessageText);
                     }
                 }
             }

            if (sendMailMessage.isWarningOrError())
             {
                message.setWarning();
                message.appendNewline();
                message.appendText(sendMailMessage.text);
             }

            // Send PDF to Server
            //
            publishProgress(DaldaFenFinalizationStep.SEND_PDF_TO_SERVER);
            Message2 pdfMessage = Message2.OK;
            // A PDF is archived only when a digital receipt driver exists and its configured type
            // has the INTERNAL_ARCHIVE key.
            if (DigitalReceiptDriverManager.isDriverAvailable() && DigitalReceiptDriverManager.getConfiguredDriverType().key.equals(DigitalReceiptDriverType.INTERNAL_ARCHIVE.key))
             {
                StringBuilder documentFilenameBuilder = new StringBuilder();

                String companyNamePart = SettingKey.COMPANY_NAME.getString();
                // The loop walks code points, so surrogate pairs are checked as single characters.
                // A name made only of whitespace, such as three spaces, counts as blank and
                // contributes nothing, so the filename then starts with the cashbox name.
                boolean isBlank = true;
                for (int i = 0, l = companyNamePart.length(); i < l; )
                 {
                    int c = companyNamePart.codePointAt(i);

                    if (Character.isWhitespace(c))
                     {
                        i += Character.charCount(c);
                     }
                    else
                     {
                        isBlank = false;
                        break;
                     }
                 }
                if (!isBlank)
                 {
                    companyNamePart = StringHelper.appendSettingValue(SettingKey.COMPANY_NAME, new StringBuilder(), " ");
                 }
                else
                 {
                    companyNamePart = "";
                 }
                documentFilenameBuilder.append(companyNamePart);

                documentFilenameBuilder.append(daldaFen.getCashboxName());
                documentFilenameBuilder.append(" ");

                StringHelper.appendResourceString(DbUtility.resources, R.string.lbl_closing, documentFilenameBuilder, " ");
                documentFilenameBuilder.append(daldaFen.number);
                documentFilenameBuilder.append(" ");

                StringHelper.appendResourceString(DbUtility.resources, R.string.lbl_dated, documentFilenameBuilder, " ");
                documentFilenameBuilder.append(Utility.formatDateTimeOrNull(daldaFen.currentDay, Utility.dotDate, false));

                // The assembled name, made of company, cashbox, closing label and number, dated
                // label and the run's date, is cut to 100 characters. The PDF is printed into the
                // app cache directory and becomes the document's content.
                final String documentFilename = Utility.truncateText(100, documentFilenameBuilder.toString(), null);
                Document2.create(1, daldaFen.id, documentFilename, "pdf", "", EntityType.DALDAFEN)
                        .setContentFromFile(daldaFen.printToFile(DbUtility.appContext.getCacheDir().getAbsolutePath(), null));
             }

            if (pdfMessage.isWarningOrError())
             {
                message.setWarning();
                message.appendNewline();
                message.appendText(pdfMessage.text);
             }

            // purgeTSE
            //
            // nur wenn keine Belege mehr offen sind!
            publishProgress(DaldaFenFinalizationStep.PURGE_TSE);
            Message2 tsePurgeMessage = Message2.OK;

            // The TSE is purged only when countReceiptsFrom(-1) reports none; a failed purge is
            // logged but does not change the returned message.
            long openReceiptsCount = Receipt.countReceiptsFrom(-1);
            if (openReceiptsCount > 0)
             {
                AppLogger.warn("DaldaFenFinalizationTask.finalizationPurgeTSE: skipping purge since there are open receipts.");
             }
            else
             {
                // The driver is looked up from the smart card driver and address settings, and the
                // cashbox id is passed as a decimal string.
                Message2 purgeResult = TSEDriverRegistry.getDriver(SettingKey.SMARTCARD_DRIVER.getString(), SettingKey.SMARTCARD_ADDRESS.getString()).purge(Long.toString(SettingKey.CASHBOX_ID.getLong()));
                if (purgeResult.isWarningOrError())
                 {
                    AppLogger.errorTagged("Speedy", "DaldaFenFinalizationTask.finalizationPurgeTSE: " + purgeResult.text);
                 }
             }
            if (tsePurgeMessage.isWarningOrError())
             {
                message.setWarning();
                message.appendNewline();
                message.appendText(tsePurgeMessage.text);
             }


            // Merken eines Fehlers beim Terminal-Ende
            //
            if (result.isWarningOrError())
             {
                // Terminal end-of-day problems are appended last, after all other stage messages.
                message.setWarning();
                message.appendNewline();
                message.appendText(result.text);
             }
         }

        // Done
        publishProgress(DaldaFenFinalizationStep.DONE);

        // Both branches end here with the accumulated message; the two early returns above never
        // publish DONE.
        return message;
    }
}
