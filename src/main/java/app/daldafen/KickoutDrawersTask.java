package app.daldafen;

import app.async.BaseAsyncTask;
import app.cashbox.data.Printer2;

import java.util.List;

public final class KickoutDrawersTask extends BaseAsyncTask
{

	@Override
	public final Object doInBackground()
	{
		// kick out the cash drawer of every active printer
		List<Printer2> printerList = Printer2.listActivePrinters();
		for (Printer2 printer : printerList)
		{
			// Each listed printer's drawer flag is checked again before its drawer is opened; the
			// task result is always null.
			if (printer.drawerEnabled)
			{
				printer.getPrinterDriver().kickoutDrawer(printer);
			}
		}
		return null;
	}
}
