/*
 * Opens a closing run in the background: id -1 creates a new one, any other id loads the stored
 * one, and both are prepared from the previous run.
 */
package app.daldafen;

import app.async.BaseAsyncTask;
import app.receipt.DaldaFen;

public final class DaldaFenOpenTask extends BaseAsyncTask
{
	public final long daldaFenId;

	public DaldaFenOpenTask(long daldaFenId)
	{
		this.daldaFenId = daldaFenId;
	}

	@Override
	public final Object doInBackground()
	{
		DaldaFen daldaFen;
		// -1 marks a missing closing run id
		if(daldaFenId == -1L)
		{
			daldaFen = DaldaFen.create(-1L, false);
		}
		else
		{
			daldaFen = DaldaFen.findById(daldaFenId);
		}
		daldaFen.prepareFromPrevious();
		return daldaFen.id;
	}
}
