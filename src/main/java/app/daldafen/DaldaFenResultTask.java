package app.daldafen;

import app.async.BaseAsyncTask;
import app.receipt.DaldaFen;

/**
 * task, which generates an html info string for a given closing run
 * 
 */
public final class DaldaFenResultTask extends BaseAsyncTask
{

	public final DaldaFen daldaFen;

	public DaldaFenResultTask(DaldaFen daldaFen)
	{
		this.daldaFen = daldaFen;
	}

	@Override
	public final Object doInBackground()
	{
		// Renders the given closing run to HTML on the background thread.
		return daldaFen.toHtml();
	}
}
