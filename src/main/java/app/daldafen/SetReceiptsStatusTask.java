/*
 * Applies one action to each receipt of a closing run in the background, chosen by the paid flag,
 * and publishes progress as a percentage.
 */
package app.daldafen;

import app.async.BaseAsyncTask;
import app.receipt.DaldaFen;
import app.receipt.Receipt;

import java.util.ArrayList;

/**
 * updates all receipts of a closing run, depending on the paid flag.
 * 
 */
public final class SetReceiptsStatusTask extends BaseAsyncTask
{

	public final long daldaFenId;
	public final boolean paid;

	public SetReceiptsStatusTask(long daldaFenId, boolean paid)
	{
		this.paid = paid;
		this.daldaFenId = daldaFenId;
	}

	@Override
	public final Object doInBackground()
	{
		DaldaFen daldaFen = DaldaFen.findById(daldaFenId);
		ArrayList<Receipt> receiptList = daldaFen.getReceipts();
		int r = 0;
		// period is the receipt count per percent, so r / period equals r * 100 / size: with 50
		// receipts, period is 0.5 and the tenth receipt reports 20.
		float period = (float)receiptList.size() / 100;
		for(Receipt receipt : receiptList)
		{
			if(paid)
			{
				receipt.requestUiUpdate(true);
			}
			else
			{
				receipt.markUnpaid();
			}
			r++;
			publishProgress( (int)(r / period));
		}
		return null;
	}
}
