/*
 * Produces a notification's text in the background and delivers it according to a form config:
 * written to a file, shared through a send intent, or mailed through the service server.
 * Independently, when a printer object is given, it prints the same text with that printer's
 * driver. The Message2 it returns goes to the result callback set by the caller. When both a
 * config and a printer are set, both actions run and the printer's device status becomes the
 * returned message.
 */
package app.notification;

import android.content.Intent;

import app.async.BaseAsyncTask;
import app.cashbox.data.Printer2;
import app.files2.Message2;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.log.Notification2;
import app.network.CommonUtils;
import app.settings3.SettingKey;

import com.brideto.cashbox.model.devices.printer.PdfPrinterConfig;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class NotificationSendTask extends BaseAsyncTask {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }

    public final Notification2 notification;
    public final ByteArrayMap printer;
    public final PdfPrinterConfig printerConfig;
    public final Printer2 printJob;

    public NotificationSendTask(Notification2 notification, ByteArrayMap printer, PdfPrinterConfig printerConfig, Printer2 printJob) {
        this.notification = notification;
        this.printer = printer;
        this.printerConfig = printerConfig;
        this.printJob = printJob;
    }

    @Override
    public final Object doInBackground() {
        // Stays this shared instance on file and share success and when neither config nor printer
        // is set.
        Message2 payload = Message2.frozenInstance;

        if (this.printerConfig != null) {
            if (this.printerConfig.type.equals("file")) {
                // The path is the configured directory, a separator and the config's filename;
                // FileWriter replaces an existing file, and try-with-resources closes it even when
                // the write fails.
                File f = new File(this.printerConfig.directory + File.separatorChar
                      + this.printerConfig.getFilename());
                try (FileWriter fw = new FileWriter(f)) {
                    fw.write(this.notification.buildText(DbUtility.appContext));
                } catch (IOException var5) {
                    AppLogger.wtfTagged("Speedy", "NotificationCenterDialog.NotificationSendTask.doInBackground: Error saving notification to file. " + var5.getClass() + " " + var5.getMessage());
                    // A write failure is logged and turned into an error message with the generic
                    // error text.
                    payload = Message2.newError();
                    payload.setResource(R.string.lbl_error);
                }
            } else if (this.printerConfig.type.equals("share")) {
                // A plain-text send intent carries the built notification text and is started from
                // the application context; any exception it throws becomes an error message.
                Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", this.notification.buildText(DbUtility.appContext));
                try {
                    DbUtility.appContext.startActivity(sharingIntent);
                } catch (Exception e) {
                    AppLogger.wtfTagged("Speedy", "NotificationCenterDialog.NotificationSendTask.doInBackground: Error sharing notification. " + e.getClass() + " " + e.getMessage());
                    payload = Message2.newError();
                    payload.setResource(R.string.lbl_error);
                }
            } else {
                // Any other type mails the config's recipient, subject and text through the
                // server, using account and certificate settings; the server's reply message
                // becomes the result.
                payload = CommonUtils.sendMailViaServer(DbUtility.appContext, SettingKey.SERVICE_SERVER_BASEURL.stringValue(),
                        SettingKey.TRUSTED_SERVER_CERTIFICATES.stringValue(), SettingKey.SERVICE_ACCOUNT_NAME.stringValue(),
                        SettingKey.SERVICE_ACCOUNT_PASSWD.stringValue(), SettingKey.APP_UUID.stringValue(), SettingKey.EMAIL_SENDER_ADDRESS.stringValue(),
                        this.printerConfig.recipient, null,
                        this.printerConfig.subject, this.printerConfig.getText(), "", null);
            }
        }
        // Printing runs after the config branch and does not depend on it, so its status replaces
        // any earlier result.
        if (this.printJob != null) {
            PrinterDevice driver = this.printJob.getPrinterDriver();
            String text = this.notification.buildText(DbUtility.appContext);
            // The ByteArrayMap held in printer is passed to the driver together with the print job
            // and the text.
            driver.writeData(printJob, printer, text, false);
            payload = printJob.getPrinterDriver().getDeviceStatus();
        }
        return payload;
    }
}
