/*
 * Prints through the Android print framework. writeData hands the text and paper width to
 * HelperActivity through an Intent. The activity rewrites unsupported size tags, lays the text out
 * in columns and submits it as a PDF print job. Status checks and the cash drawer do nothing, and
 * the drawer always reads as closed.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Intent;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import androidx.fragment.app.FragmentActivity;
import app.cashbox.data.Printer2;
import app.files2.Message2;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.SettingKey;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import format.ColumnFormatter;

/**
 * Uses the Android printing framework (PrintManager).
 */
public class PrinterDriverAndroidAPI extends DeviceDriver implements PrinterDevice {

    public PrinterDriverAndroidAPI(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    public void checkDeviceStatus(PrinterConnection printer) {
        // do nothing
    }

    @Override
    public void writeData(PrinterConnection printer, ByteArrayMap dataMap, String data, boolean enableAsyncPrinting) {
        // The status is set before the activity starts. The printer must be a Printer2, or the
        // cast below throws. The third parameter, not dataMap, carries the text to print.
        deviceStatus = Message2.frozenInstance;
        Intent helperActivity = new Intent(DbUtility.requireContext(), HelperActivity.class);
        helperActivity.putExtra("data", data);
        helperActivity.putExtra("paperWidth", ((Printer2) printer).paperWidth);
        DbUtility.requireContext().startActivity(helperActivity);
    }

    @Override
    public boolean isDrawerOpen(PrinterConnection printer) {
        return false;
    }

    @Override
    public void kickoutDrawer(PrinterConnection printer) {
        // do nothing...
    }

    public static class HelperActivity extends FragmentActivity {

        /**
         * Maps each mixed size tag to a uniform size plus bold, e.g. "<size21>Total</size21>"
         * becomes "<size11><bold>Total</bold></size11>". No replacement's output is itself a
         * search target, so the order of the chain does not matter.
         */
        public static String adjustSizeTags(String originalData) {
            return originalData.replace("<size21>", "<size11><bold>").replace("</size21>", "</bold></size11>")
                    .replace("<size31>", "<size11><bold>").replace("</size31>", "</bold></size11>")
                    .replace("<size32>", "<size22><bold>").replace("</size32>", "</bold></size22>")
                    .replace("<size23>", "<size33><bold>").replace("</size23>", "</bold></size33>")
                    .replace("<size13>", "<size33><bold>").replace("</size13>", "</bold></size33>")
                    .replace("<size12>", "<size22><bold>").replace("</size12>", "</bold></size22>");


        }


        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (PrinterDriverType.ANDROID_API.isUsable()) {

                // Falls back to 40 columns when the extra is missing. Null or empty text ends
                // onCreate without starting a job.
                final int paperWidth = getIntent().getIntExtra("paperWidth", 40);
                final String originalData = getIntent().getStringExtra("data");
                final String printJobName = SettingKey.CASHBOX_NAME.getValue();
                if (originalData == null || originalData.isEmpty()) {
                    return;
                }


                try {
                    String data = ColumnFormatter.format(paperWidth, adjustSizeTags(originalData));

                    PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
                    PrintDocumentAdapter printDocumentAdapter = new PdfPrintDocumentAdapter(data, paperWidth, this);
                    // Null attributes leave the job's print attributes to the framework's
                    // defaults.
                    printManager.print(printJobName, printDocumentAdapter, null);

                } catch (Exception e) {
                    // On failure the activity finishes itself; on success it is not finished here.
                    AppLogger.wtfException("PrinterDriverAndroidAPI.HelperActivity.onCreate: starting print job failed.", e);
                    finish();
                }
            }
        }

    }
}
