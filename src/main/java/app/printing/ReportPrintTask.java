/*
 * Prints a report on every active printer in the background while a wait dialog shows an
 * indeterminate progress indicator. printReport builds the dialog, registers an
 * ActivityResultHandler holding the dialog and activity as the task's callback, shows the dialog
 * and then starts the task. doInBackground returns the status that PrintManager2 keeps after
 * printing.
 */
package app.printing;

import app.handlers.ActivityResultHandler;

import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.pepperm.cashbox.demo.R;

import app.async.BaseAsyncTask;

import app.notification.ThemedActivity;

import app.files2.Message2;

import app.model.tse.SimpleAlertDialog;

import java.util.List;

import app.report.timerecords.ReportDefinition;

import app.cashbox.data.Printer2;

public final class ReportPrintTask extends BaseAsyncTask {
    public final ReportDefinition report;
    public final ByteArrayMap printParams;

    public ReportPrintTask(ReportDefinition reportDefinition, ByteArrayMap map) {
        this.report = reportDefinition;
        this.printParams = map;
    }

    public static void printReport(ThemedActivity themedActivity, ReportDefinition reportDefinition, ByteArrayMap parameters) {
        SimpleAlertDialog simpleAlertDialog = new SimpleAlertDialog(themedActivity);
        simpleAlertDialog.setProgressVisible(false);
        simpleAlertDialog.setIndeterminateVisible(true);
        simpleAlertDialog.setTitle(R.string.lbl_wait);
        simpleAlertDialog.setMessageResource(R.string.lbl_print);
        ReportPrintTask reportPrintTask = new ReportPrintTask(reportDefinition, parameters);
        reportPrintTask.addCallback(new ActivityResultHandler(simpleAlertDialog, themedActivity));
        // The dialog is shown before execute so that it is visible before the background work
        // begins.
        simpleAlertDialog.show2();
        reportPrintTask.execute();
    }

    @Override
    public final Object doInBackground() {
        Message2 lastStatus = PrintManager2.lastStatus;
        List list = Printer2.listActivePrinters();
        // The printer list is fetched on the background thread at run time, so it reflects the
        // printers active when printing starts.
        PrintManager2.printReport(this.report, this.printParams, list);
        // The result is read from the static PrintManager2.lastStatus that printReport leaves
        // behind, not from a return value.
        return PrintManager2.lastStatus;
    }
}
