/*
 * Loads a closing run by id and prints it in the background, returning the print manager's status
 * field as the task result.
 */
package app.daldafen;

import app.async.BaseAsyncTask;
import app.receipt.DaldaFen;
import com.brideto.cashbox.model.devices.printer.PrintManager2;

public final class PrintDaldaFenTask extends BaseAsyncTask
{
	public final long daldaFenId;

	public PrintDaldaFenTask(long daldaFenId)
	{
		this.daldaFenId = daldaFenId;
	}

	@Override
	public final Object doInBackground()
	{
		PrintManager2.printDaldaFen(DaldaFen.findById(daldaFenId));
		
		// status left by the print job above
		return PrintManager2.lastStatus;
	}
}
