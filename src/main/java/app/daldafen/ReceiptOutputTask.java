/*
 * Outputs a finished DaldaFen on a background thread through an optional export config and an
 * optional printer, returning a Message2 that sums up the outcome. The context is held weakly, so
 * a collected context ends the task with a bare error. Export runs first and is picked by config
 * type: fixEmail sends an email, file writes export files to the configured directory, and share
 * writes them to the cache directory and passes their share URIs to the sharing helper. Printing
 * then appends the printer's status to that message.
 */
package app.daldafen;

import android.content.Context;

import app.async.BaseAsyncTask;
import app.cashbox.data.Printer2;
import app.files2.Message2;
import app.helper.CashboxUtils;
import app.network.CommonUtils;
import app.receipt.DaldaFen;
import com.brideto.cashbox.model.devices.printer.PdfPrinterConfig;
import com.brideto.cashbox.model.externalstorage.ShareFileProvider;
import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class ReceiptOutputTask extends BaseAsyncTask {
    public static final int KIND = 0;
    public final DaldaFen daldaFen;
    public final WeakReference contextRef;
    public final Printer2 printerDevice;
    public final PdfPrinterConfig printerConfig;

    /**
     * The fourth argument is the printer device, stored in printerDevice, and the third is the
     * export config.
     */
    public ReceiptOutputTask(Context context, DaldaFen daldaFen, PdfPrinterConfig printerConfig, Printer2 printerConfig2) {
        this.contextRef = new WeakReference(context);
        this.daldaFen = daldaFen;
        this.printerConfig = printerConfig;
        this.printerDevice = printerConfig2;
    }

    @Override
    public final Object doInBackground() {
        Context context = (Context) this.contextRef.get();
        if (context == null) {
            return Message2.newError();
        }
        Message2 newInfo = Message2.newInfo();
        DaldaFen daldaFen = this.daldaFen;
        // A DaldaFen with id -1 is rejected with a not-allowed warning before any export or
        // printing.
        if (daldaFen.id == -1) {
            newInfo = Message2.newWarning();
            newInfo.setResource(R.string.lbl_notAllowed);
            return newInfo;
        }
        // A null config skips export, and an unmatched type leaves the initial info message in
        // place.
        if (this.printerConfig != null) {
            switch (this.printerConfig.type) {
                case "fixEmail":
                    newInfo = daldaFen.sendEmail(context, this.printerConfig);
                    break;
                case "file":
                    try {
                        ArrayList buildClosingExportFiles = CashboxUtils.buildClosingExportFiles(context, daldaFen, this.printerConfig);
                        // An empty result or any null entry counts as failure and is reported as
                        // an internal error; otherwise the success text names the target
                        // directory.
                        if (buildClosingExportFiles.isEmpty() || buildClosingExportFiles.contains(null)) {
                            newInfo = Message2.newError();
                            newInfo.setResource(R.string.txt_internalError);
                        } else {
                            newInfo = Message2.newInfo();
                            newInfo.setText(context.getString(R.string.txt_fileSavedSuccess).replace("$1", this.printerConfig.directory));
                        }
                        break;
                    } catch (Exception e) {
                        newInfo = Message2.newError();
                        aavax.xml.stream.a_2.z(e, new StringBuilder(), " ", newInfo);
                        break;
                    }
                case "share":
                    // The config's directory is overwritten with the cache directory, so the
                    // config object keeps this path after the task.
                    this.printerConfig.directory = context.getCacheDir().getAbsolutePath();
                    ArrayList buildClosingExportFiles2 = CashboxUtils.buildClosingExportFiles(context, daldaFen, this.printerConfig);
                    ArrayList arrayList = new ArrayList();
                    Iterator it = buildClosingExportFiles2.iterator();
                    while (it.hasNext()) {
                        File file = (File) it.next();
                        // Null entries are skipped, so only files that were produced get a share
                        // URI.
                        if (file != null) {
                            arrayList.add(ShareFileProvider.buildShareUri(context, file.getName()));
                        }
                    }
                    newInfo = CommonUtils.shareContent(context, this.printerConfig.recipient, null, this.printerConfig.getSubject(), this.printerConfig.getText(), arrayList);
                    break;
                default:
                    break;
            }
        }
        // Printing happens whatever the export result was; the printer name and device status are
        // appended after two line breaks to the message export produced.
        if (this.printerDevice != null) {
            Printer2 printer2 = this.printerDevice;
            PrintForm printForm = daldaFen.getPrintForm();
            ByteArrayMap byteArrayMap = new ByteArrayMap();
            byteArrayMap.put(PrintDataKey.OBJECT_CLOSING_RUN, daldaFen);
            printer2.getPrinterDriver().writeData(printer2, byteArrayMap, printForm.print(printer2, byteArrayMap, ""), true);
            newInfo.appendNewline();
            newInfo.appendNewline();
            newInfo.appendIf(eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder(), printer2.name, "\n"), printer2.getPrinterDriver().getDeviceStatus(), false, false);
        }
        return newInfo;
    }
}
