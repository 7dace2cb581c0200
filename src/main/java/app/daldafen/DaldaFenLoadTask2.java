package app.daldafen;

import app.async.BaseAsyncTask;
import app.receipt.DaldaFen;

/**
 * task, which generates an html info string for a given closing run
 * 
 */
public final class DaldaFenLoadTask2 extends BaseAsyncTask
{

	public final Long receiptId;

	public DaldaFenLoadTask2(long receiptId)
	{
		this.receiptId = receiptId;
	}

	@Override
	public final Object doInBackground()
	{
		// Loads the run by id and returns its HTML rendering as the task result.
		DaldaFen daldaFen = DaldaFen.findById(receiptId);
		return daldaFen.toHtml();
	}
}
