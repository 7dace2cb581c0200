/*
 * Closes open receipts in the background in up to two passes and returns the number of receipts
 * that failed as the task result. The first pass marks each open receipt that has no positions, or
 * has a receipt type from 10 to 13, as paid and read-only. If the task was not cancelled, the
 * callback's ordinal then picks a second pass over the receipts still open. Ordinal 0 cancels them
 * after putting a reason text on them, ordinal 2 books them as paid in cash, and any other ordinal
 * does nothing more. Each pass reports progress, logs the errors it collected and then clears the
 * database caches.
 */
package app.daldafen;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

import aavax.xml.stream.a_2;
import app.async.BaseAsyncTask;
import app.async.ReceiptStatus;
import app.cashbox.data.ProtocolEntry;
import app.customer.Customer;
import app.database.DBManager;
import app.files2.Message2;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.EntityType;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import logging.ExceptionLogger;

public final class CloseOpenReceiptsTask extends BaseAsyncTask
{

	/**
	 * Only its ordinal is read, to choose the second pass.
	 */
	public final OpenReceiptsAction callback;
	/**
	 * Reason text written onto the receipts and their open positions in the cancel pass; null
	 * falls back to the configured default reason.
	 */
	public final String cancelReason;
	
	public CloseOpenReceiptsTask(OpenReceiptsAction callback, String cancelReason)
	{
		this.callback = callback;
		this.cancelReason = cancelReason;
	}

	@Override
	public final Object doInBackground()
	{
		// close open receipts
		ArrayList<Receipt> openReceiptList = Receipt.getOpenReceipts();
		// i counts processed receipts for progress; numErrors adds up across both passes and
		// becomes the returned result.
		int i = 0;
		int numErrors = 0;
		int numTotal = openReceiptList.size();
		
		StringBuilder errorMessage = new StringBuilder();
		String resultLabel = DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_processingReceipts);
		
		for (Receipt receipt : openReceiptList)
		{
			if (this.task.isCancelled())
			{
				break;
			}
			// Progress is published before i is incremented, so with 4 receipts the updates read
			// 0, 1, 2 and 3 of 4.
			publishProgress(new ProgressUpdate(i, numTotal, resultLabel));
			i++;
			
			// only receipts without positions and order receipts (types 10 to 13) are closed here
			if (receipt.posCount == 0
					|| receipt.receiptType == 10
					|| receipt.receiptType == 11
					|| receipt.receiptType == 12
					|| receipt.receiptType == 13)
			{
				Message2 result = receipt.setStatus(ReceiptStatus.PAYED_READONLY);
				// Warnings and errors both go into the log text, but only errors raise numErrors,
				// so a receipt closed with a warning is not counted as failed.
				if (result.isWarningOrError())
				{
					if(result.isError())
					{
						numErrors++;
					}
					errorMessage.append("\tID " + receipt.receiptId + ": " + result.text + "\n");
				}
			}
		}

		if (errorMessage.length() > 0)
		{
			errorMessage.insert(0, "ReceiptClosingTask.closeIrrelevantReceipts: Following errors occured while handling open receipts:\n");
			AppLogger.wtfTagged("Speedy", errorMessage.toString());
		}
		// Caches are cleared after every pass, here before a second pass loads the open receipts
		// again.
		DBManager.cleanupCaches();
		
		// A cancelled first pass skips the second pass entirely, and the errors counted so far are
		// still returned.
		if(!this.task.isCancelled())
		{
			switch(this.callback.ordinal())
			{
			case 0:
				{
					// mark all open receipts as canceled
					// record in protocol
					StringBuilder logText = new StringBuilder();
					ExceptionLogger.appendResource(DbUtility.appContext, R.string.lbl_closing, logText, ": ");
					// A start entry ending in "..." is written now and a finished entry after the
					// loop, so an interrupted run leaves only the start entry in the protocol.
					ProtocolEntry.log(-1L, "", ExceptionLogger.appendResourceWithSuffixAndGet(DbUtility.appContext, R.string.lbl_closingOpenReceiptsCancel, logText, "..."), EntityType.NONE);
					
					String oldMemoText = this.cancelReason;
					// With no reason passed in, the DALDAFEN_DEFAULT_CANCEL_RECEIPTS_REASON
					// setting supplies it.
					if(oldMemoText == null)
					{
						oldMemoText = SettingKey.DALDAFEN_DEFAULT_CANCEL_RECEIPTS_REASON.getStringValue();
					}
					
					// note on all receipts and positions the custom text, then cancel the receipt
					i = 0;
					// The list is loaded again because the first pass has already closed some of
					// the receipts it held.
					openReceiptList = Receipt.getOpenReceipts();
					numTotal  = openReceiptList.size();
					resultLabel = DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_processingReceipts);
					
					errorMessage = new StringBuilder();
					for (Receipt receipt : openReceiptList)
					{
						if (this.task.isCancelled())
						{
							break;
						}
						publishProgress(new ProgressUpdate(i, numTotal, resultLabel));
						i++;

						// An empty or null reason leaves the memo and position texts unchanged,
						// but the receipt is still cancelled.
						if(oldMemoText != null && oldMemoText.length() > 0)
						{
							receipt.setMemoText(a_2.o(oldMemoText, "\n").append(receipt.getMemoText()).toString());
							for(ReceiptPosition receiptPosition : receipt.getPositions())
							{
								// Only positions still OPEN get the reason in front of their short
								// text; positions in any other status keep their text.
								if(receiptPosition.status == ReceiptStatus.OPEN)
								{
									String posText = receiptPosition.getPosTextShort();
									posText = a_2.o(oldMemoText, "\n").append(posText).toString();
									ReceiptPositionProcedures.setPositionText(receiptPosition, posText, false);
								}
							}
						}

						Message2 result = receipt.setStatus(ReceiptStatus.CANCELED);
						// In this pass only errors are counted and logged; warnings from
						// cancelling are dropped.
						if (result.isError())
						{
							numErrors++;
							errorMessage.append("\tID " + receipt.receiptId + ": " + result.text + "\n");
						}
					}
					
					if (errorMessage.length() > 0)
					{
						errorMessage.insert(0, "ReceiptClosingTask.markAllOpenReceiptsAsCanceled: Following errors occured while handling open receipts:\n");
						AppLogger.wtfTagged("Speedy", errorMessage.toString());
					}
					DBManager.cleanupCaches();

					// record in protocol
					logText = new StringBuilder();
					ExceptionLogger.appendResource(DbUtility.appContext, R.string.lbl_closing, logText, ": ");
					ExceptionLogger.appendResource(DbUtility.appContext, R.string.lbl_closingOpenReceiptsCancel, logText, ". ");
					ProtocolEntry.log(-1L, "", ExceptionLogger.appendResourceAndGet(DbUtility.appContext, R.string.lbl_finished, logText), EntityType.NONE);
	
					break;
				}
			case 2:
				{
					// mark all open receipts as paid in cash
					// record in protocol
					StringBuilder logText = new StringBuilder();
					ExceptionLogger.appendResource(DbUtility.appContext, R.string.lbl_closing, logText, ": ");
					ProtocolEntry.log(-1L, "", ExceptionLogger.appendResourceWithSuffixAndGet(DbUtility.appContext, R.string.lbl_closingOpenReceiptsCash, logText, "..."), EntityType.NONE);
	
					// close all remaining receipts, mark them as cash paying completed
					i = 0;
					openReceiptList = Receipt.getOpenReceipts();
					numTotal  = openReceiptList.size();
					resultLabel = DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_processingReceipts);
					
					errorMessage = new StringBuilder();
					for (Receipt receipt : openReceiptList)
					{
						if (this.task.isCancelled())
						{
							break;
						}
						publishProgress(new ProgressUpdate(i, numTotal, resultLabel));
						i++;

						long customerId = receipt.customerId;
						long receiptId = receipt.receiptId;
						Customer customer = Customer.getById(customerId);
						ArrayList<PaymentMethod> paymentMethodList = customer.getPaymentMethodList();
						boolean cashOk = false;
						// An empty payment method list is treated as allowing cash; otherwise at
						// least one of the customer's methods must be cash.
						if (paymentMethodList.isEmpty())
						{
							cashOk = true;
						}
						else
						{
							for(PaymentMethod paymentMethod : paymentMethodList)
							{
								if (paymentMethod.isCash())
								{
									cashOk = true;
									break;
								}
							}
						}
						
						if (cashOk)
						{
							// The payment is booked as exactly the gross total with no change: a
							// gross sum of 12.50 gives amount given 12.50 and change 0, before the
							// status is set.
							receipt.setPaymentMethod("");
							receipt.setAmountGiven(receipt.getAmountSumGross());
							receipt.setAmountChange(0);
							Message2 result = receipt.setStatus(ReceiptStatus.PAYED_READONLY);
							if (result.isError())
							{
								numErrors++;
								ExceptionLogger.appendIdLine(errorMessage, "\tID ", receiptId, ": ");
								errorMessage.append(result.text);
								errorMessage.append("\n");
							}
						}
						else
						{
							// A receipt whose customer may not pay in cash is counted as an error
							// and stays open.
							numErrors++;
							ExceptionLogger.appendIdLine(errorMessage, "\tID ", receiptId, ": Payment in cash is not allowed for customer associated with this receipt.\n");
						}
					}
	
					if (errorMessage.length() > 0)
					{
						errorMessage.insert(0, "ReceiptClosingTask.markAllOpenReceiptsAsPaid: Following errors occured while handling open receipts:\n");
						AppLogger.wtfTagged("Speedy", errorMessage.toString());
					}
					DBManager.cleanupCaches();
	
					// record in protocol
					logText = new StringBuilder();
					ExceptionLogger.appendResource(DbUtility.appContext, R.string.lbl_closing, logText, ": ");
					ExceptionLogger.appendResource(DbUtility.appContext, R.string.lbl_closingOpenReceiptsCash, logText, ". ");
					ProtocolEntry.log(-1L, "", ExceptionLogger.appendResourceAndGet(DbUtility.appContext, R.string.lbl_finished, logText), EntityType.NONE);
					
					break;
				}
				default:
				{
					break;
				}
			}
		}
		// Autoboxed to an Integer as the task result.
		return numErrors;
	}
}
