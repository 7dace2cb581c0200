/*
 * Produces a report either as a PDF through a temporary PDF printer, or on a given printer through
 * PrintManager2, or both, and returns a status message. showPreview is the entry point for the
 * preview dialog. It copies the print parameters, adds the report, and hands both to a
 * ReportSendDialog whose dismissal is handled by a DismissListener. doInBackground runs the PDF
 * branch when a PdfPrinterConfig is set and the printing branch when a job is set.
 */
package app.printing;

import android.content.Context;

import com.brideto.cashbox.model.devices.printer.PdfPrinterConfig;
import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.brideto.cashbox.model.devices.printer.PrinterDriverType;
import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import app.async.BaseAsyncTask;

import app.notification.DismissListener;
import app.notification.ReportSendDialog;

import app.files2.Message2;

import java.util.ArrayList;

import app.helper.DbUtility;

import app.report.timerecords.ReportDefinition;

import app.cashbox.data.ProtocolEntry;
import app.cashbox.data.Printer2;

public final class ReportPreviewTask extends BaseAsyncTask {
    public final ReportDefinition report;
    public final ByteArrayMap printParams;
    public final PdfPrinterConfig printer;
    public final Printer2 job;

    public ReportPreviewTask(ReportDefinition report, ByteArrayMap printParams, PdfPrinterConfig printer, Printer2 job) {
        this.report = report;
        this.printParams = printParams;
        this.printer = printer;
        this.job = job;
    }

    /**
     * A null parameter map becomes an empty one, and a given map is cloned, so putting the report
     * does not change the caller's map.
     */
    public static void showPreview(Context context, ReportDefinition report, ByteArrayMap printParams) {
        ByteArrayMap map;
        if (printParams == null) {
            map = new ByteArrayMap();
        } else {
            map = (ByteArrayMap) printParams.clone();
        }
        map.put(PrintDataKey.OBJECT_REPORT, report);
        ReportSendDialog reportSendDialog = new ReportSendDialog(context, map);
        // The dismiss handler gets the same dialog, report and map, so it works on exactly what
        // the dialog showed.
        reportSendDialog.setOnDismissListener(new DismissListener(7, context, reportSendDialog, report, map));
        reportSendDialog.show();
    }

    @Override
    public final Object doInBackground() {
        // Returned unchanged when neither a PDF config nor a job is set.
        Message2 newInstance = Message2.DEFAULT;
        if (this.printer != null) {
            ReportDefinition reportDefinition = this.report;
            try {
                ByteArrayMap byteArrayMap = new ByteArrayMap();
                byteArrayMap.put(PrintDataKey.OBJECT_REPORT, reportDefinition);
                ByteArrayMap byteArrayMap2 = this.printParams;
                if (byteArrayMap2 != null) {
                    // The caller's parameters are added after the report entry, so an
                    // OBJECT_REPORT key in printParams replaces the report put just above.
                    byteArrayMap.putAll(byteArrayMap2);
                }
                // Logging is off only while the temporary printer is being configured, and is
                // turned back on before the report is rendered.
                ProtocolEntry.disableLogging();
                Printer2 printer2 = new Printer2(9999999L);
                printer2.setPaperWidth(60);
                printer2.setHeaderTextPrintEnabled(true);
                printer2.setFooterTextPrintEnabled(true);
                PrinterDriverType printerDriverType = PrinterDriverType.NONE;
                PdfPrinterConfig pdfPrinterConfig = this.printer;
                printer2.setPrinterDriver("PrinterPDF");
                // The PDF driver's address is the PdfPrinterConfig serialized as JSON, so the
                // driver receives its whole configuration through that field.
                printer2.setPrinterAddress(pdfPrinterConfig.toJson());
                ProtocolEntry.enableLogging();
                PrintForm createPrintForm = reportDefinition.createPrintForm();
                // The print form renders the report into printer output for this printer and map,
                // the driver writes it, and the driver's device status becomes the result.
                printer2.getPrinterDriver().writeData(printer2, byteArrayMap, createPrintForm.print(printer2, byteArrayMap, ""), false);
                newInstance = printer2.getPrinterDriver().getDeviceStatus();
            } catch (Exception e) {
                // On any failure the send-error text has $1 replaced by the config's recipient,
                // and the result becomes a new error message.
                String replace = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_emailSendError).replace("$1", this.printer.recipient);
                newInstance = Message2.newError();
                aavax.xml.stream.a_2.z(e, aavax.xml.stream.a_2.o(replace, " "), " ", newInstance);
            }
        }
        // When a job is set this branch runs even after the PDF branch, and its status replaces
        // the PDF result.
        if (this.job != null) {
            ArrayList arrayList = new ArrayList();
            arrayList.add(this.job);
            PrintManager2.printReport(this.report, this.printParams, arrayList);
            return PrintManager2.lastStatus;
        }
        return newInstance;
    }
}
