/*
 * Collects diagnostics for a support request on a background task and mails them through a server.
 * The constructor stores values gathered on the UI side: memory info, log folder, text templates,
 * sender, subject and message. doInBackground then captures a logcat dump and each readable file
 * in the log folder that does not end in .lck as named attachments. It measures memory and storage
 * in MB and fills numbered placeholders in both templates. Finally it passes the text and
 * attachments to CommonUtils.sendMailViaServer, whose return value becomes the task result.
 * Failures while reading logcat, log files or system stats are logged, leaving an attachment out
 * or -1 in place of an unread figure.
 */
package app.settings4;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.brideto.cashbox.view.basicsettings.SupportRequestActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONObject;

import app.async.BaseAsyncTask;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.network.CommonUtils;
import app.network.StringPair;
import app.settings3.BrandConfig;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import aavax.xml.stream.a_2;

/**
 * The unchecked warning comes from the raw new ArrayList() assigned to the typed attachment list.
 */
@SuppressWarnings("unchecked")
public final class SupportRequestSendTask extends BaseAsyncTask {

    /**
     * Create a support request task with logs and message data.
     */
    public SupportRequestSendTask(ActivityManager.MemoryInfo memoryInfo, File logDirectory, String bodyTemplate, String deviceInfoTemplate, String senderEmail, String subject, String message) {
        this.memoryInfo = memoryInfo;
        this.logDirectory = logDirectory;
        this.bodyTemplate = bodyTemplate;
        this.deviceInfoTemplate = deviceInfoTemplate;
        this.senderEmail = senderEmail;
        this.subject = subject;
        this.message = message;
    }

    /**
     * System memory information collected to add to the support request.
     */
    public final ActivityManager.MemoryInfo memoryInfo;
    /**
     * Directory containing log files to attach to the support request.
     */
    public final File logDirectory;
    /**
     * Template used for the support email body before substitutions.
     */
    public final String bodyTemplate;
    /**
     * Template used for the device information section of the email.
     */
    public final String deviceInfoTemplate;
    /**
     * Email address of the user sending the support request.
     */
    public final String senderEmail;
    /**
     * Subject line for the support request email.
     */
    public final String subject;
    /**
     * User-entered message text for the support request email.
     */
    public final String message;

    /**
     * Build and send the support request email with collected diagnostics.
     */
    @Override 
    public final Object doInBackground() {
        // Stays empty if logcat cannot be run or read, which drops the logcat attachment below.
        // The variable is later reused to hold the device-info section.
        String systemLog = "";

        Runtime runtime = Runtime.getRuntime();

        try {
            // "-d" makes logcat dump the current buffer and exit, so the read loop ends at end of
            // stream instead of blocking.
            Process pid = runtime.exec("logcat -d -v time");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(pid.getInputStream()));
            StringBuilder logBuilder = new StringBuilder();
            String currentLine;
            
            while((currentLine = bufferedReader.readLine()) != null) {
                logBuilder.append(currentLine);
                logBuilder.append("\n");
            }
            
            systemLog = logBuilder.toString();
            
        } catch (Exception ex) { 
            AppLogger.wtfException("SupportRequestActivity.SupportRequestSendTask: Exception reading LogCat.", ex);
        }

        // Each entry pairs a file name (first) with the content produced by
        // Utility.decompressString (second).
        ArrayList<StringPair> attachmentDataList = new ArrayList();
        StringPair systemLogData;
        
        // An empty dump is only logged; sending continues without that attachment.
        if (systemLog.length() <= 0) { 
            AppLogger.error("SupportRequestActivity.SupportRequestSendTask: Logcat attachment empty.");
        } else {
            systemLogData = new StringPair();
            systemLogData.first = "logcat.txt";
            systemLogData.second = Utility.decompressString(systemLog.getBytes(), false);
            
            attachmentDataList.add(systemLogData);

            AppLogger.debug("SupportRequestActivity.SupportRequestSendTask: Logcat attachment added (size " + systemLogData.second.length() + " bytes).");
        }

        File logDirectory = this.logDirectory;
        
        // A missing log folder, a plain file in its place, or listFiles() returning null all yield
        // no file attachments.
        if (logDirectory.exists()) {
            if (logDirectory.isDirectory()) {
                
                File[] logFileArray = logDirectory.listFiles();
                
                if (logFileArray != null) { 
                    for (File logFile : logFileArray) { 
                        // Files whose names end in ".lck" are not attached.
                        if (!logFile.getName().endsWith(".lck")) {
                            
                            try {
                                
                                Reader reader = new FileReader(logFile);
                                
                                try {
                                    
                                    StringWriter writer = new StringWriter();
                                    
                                    try {
                                        
                                        char[] buffer = new char[4096];
                                        
                                        int log;
                                        
                                        // Reads in 4096-char chunks until read returns -1. For
                                        // example, a 10,000-char file takes reads of 4096, 4096
                                        // and 1808.
                                        while ((log = reader.read(buffer, 0, 4096)) >= 0) {
                                            writer.write(buffer, 0, log);
                                        }
                                        
                                        String fileContent = writer.getBuffer().toString();
                                        
                                        StringPair logFileData = new StringPair();
                                        logFileData.first = logFile.getName();
                                        logFileData.second = Utility.decompressString(fileContent.getBytes(), false);
                                        
                                        attachmentDataList.add(logFileData);

                                        AppLogger.debug("SupportRequestActivity.SupportRequestSendTask: attachment " + logFileData.first + " added (size " + logFileData.second.length() + " bytes).");
                                        
                                    } catch (Throwable copyError) {
                                        
                                        // On failure the writer is closed and any close error is
                                        // attached as suppressed before rethrowing. The block
                                        // around it does the same for the reader. An IOException
                                        // therefore reaches the catch below and skips only that
                                        // file, while other throwables leave doInBackground.
                                        try {
                                            writer.close();
                                        } catch (Throwable writerCloseError) {
                                            copyError.addSuppressed(writerCloseError);
                                        }
                                        
                                        throw copyError;
                                    }
                                    
                                    writer.close();
                                    
                                } catch (Throwable readError) {
                                    try {
                                        reader.close();
                                    } catch (Throwable readerCloseError) {
                                        readError.addSuppressed(readerCloseError);
                                    }
                                    
                                    throw readError;
                                }
                                
                                reader.close();
                                
                            } catch (IOException ex) { 
                                // The loop continues with the next file after logging.
                                AppLogger.errorException("SupportRequestActivity.SupportRequestSendTask: Could not add logfile " + logFile.getName() + " to support request.", ex);
                            }
                        }
                    }
                }
            }
        }
        
        // -1 marks a figure that was not reached. For example, if StatFs throws, the memory
        // figures are set but storage shows "-1 / -1 MB".
        long availableMemoryMb = -1L;
        long totalMemoryMb = -1L;
        long freeMemoryMb = -1L;
        long maxMemoryMb = -1L;
        long availableStorageMb = -1L;
        long totalStorageMb = -1L;
        
        try { 
            ActivityManager.MemoryInfo memoryInfo = this.memoryInfo;
            
            if (memoryInfo != null) {
                // 1048576 is 1024 × 1024, and integer division truncates. For example, availMem of
                // 3,221,225,472 bytes gives 3072.
                availableMemoryMb = memoryInfo.availMem / 1048576L;
                totalMemoryMb = memoryInfo.totalMem / 1048576L;
            }
            
            // These figures describe this process's Java heap, not the device. "Free" means max
            // heap minus used heap. For example, total 64 MB minus free 16 MB gives 48 MB used;
            // with max 256 MB, free is reported as 208.
            long usedMemoryMb = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
            maxMemoryMb = runtime.maxMemory() / 1048576L;
            freeMemoryMb = maxMemoryMb - usedMemoryMb;
            
            StatFs statsFs = new StatFs(Environment.getDataDirectory().getPath());
            
            long blockSize = statsFs.getBlockSizeLong();
            long availableBlocks = statsFs.getAvailableBlocksLong();
            long blockCount = statsFs.getBlockCountLong();
            
            // Multiplying before dividing avoids losing the sub-MB part of each block. For
            // example, 1,000,000 available blocks × 4096 bytes = 4,096,000,000 bytes → 3906 MB.
            availableStorageMb = availableBlocks * blockSize / 1048576L;
            totalStorageMb = blockCount * blockSize / 1048576L;
        } catch (Exception ex) { 
            AppLogger.wtfException("SupportRequestActivity.SupportRequestSendTask: Error while getting system stats.", ex);
        }
        
        // The user message, sender address and customer address are joined with blank lines to
        // fill placeholder $0.
        String messageBodyToTheSupportRequest = this.message + "\n\n" + this.senderEmail + "\n\n" + LicenseManager.getCustomerAddress();
        // String.replace swaps every literal occurrence. Because $0 is filled first with user
        // text, any "$1" to "$7" the user typed are also replaced by the later steps.
        String emailBody = this.bodyTemplate.replace("$0", messageBodyToTheSupportRequest);
        
        // $1 to $7 receive the edition with fixed package and version strings, database version,
        // app UUID, device id with cashbox name, license key with status code and text, service
        // account name, and customer address.
        emailBody = emailBody.replace("$1", LicenseManager.getEditionName() + " (" + "com.example.cashbox.demo" + ", " + "4.4.20" + ")");
        emailBody = emailBody.replace("$2", Integer.toString(CashboxDbHelper.getCheckedDatabase(false).getVersion()));
        emailBody = emailBody.replace("$3", SettingKey.APP_UUID.getString());
        emailBody = emailBody.replace("$4", LicenseManager.getDeviceId() + " ('" + SettingKey.CASHBOX_NAME.getString() + "')");
        emailBody = emailBody.replace("$5", LicenseManager.getLicenseKey() + " (" + LicenseManager.licenseStatus.code + ", " + LicenseManager.licenseStatus.text + ")");
        emailBody = emailBody.replace("$6", SettingKey.SERVICE_ACCOUNT_NAME.getString());
        emailBody = emailBody.replace("$7", LicenseManager.getCustomerAddress());
        // The filled body goes through a_2.n, and the device section is appended to the builder it
        // returns.
        StringBuilder emailBuilder = a_2.n(emailBody);
        // systemLog now holds the OS release and SDK level, for example "13 (33)", for placeholder
        // $0 of the device template.
        systemLog = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
        systemLog = this.deviceInfoTemplate.replace("$0", systemLog);
        String deviceInfo = Build.BRAND + ", " + Build.DEVICE + ", " + Build.HARDWARE + ", " + Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.PRODUCT + ", S/N " + LicenseManager.getDeviceSerial();
        systemLog = systemLog.replace("$1", deviceInfo);
        systemLog = systemLog.replace("$2", availableMemoryMb + " / " + totalMemoryMb + " MB");
        systemLog = systemLog.replace("$3", freeMemoryMb + " / " + maxMemoryMb + " MB");
        systemLog = systemLog.replace("$4", availableStorageMb + " / " + totalStorageMb + " MB");
        // $5 receives the database size in whole MB. The finished device section is then appended
        // and the whole text taken as a String.
        String emailText = emailBuilder.append(systemLog.replace("$5", CashboxDbHelper.getDatabaseSize(CashboxDbHelper.getCheckedDatabase(false)) / 1048576L + " MB")).toString();
        // Applies only when neither logcat nor any log file was added; the text and a
        // no-attachments note are passed to a_2.h.
        if (attachmentDataList.isEmpty()) {
            emailText = a_2.h(emailText, "\n\nGot no log attachments.");
        }
        int resultCodeId = SupportRequestActivity.defaultCode;
        
        int appIcon = BrandConfig.APP_ICON_LARGE;
        JSONObject licenseData = LicenseManager.licenseData;

        // Uses "vendorEmail" from the license JSON. Absent license data, a missing key, or a null
        // or empty value falls back to the built-in support address.
        String supportRequestReceipientEmailAddress = licenseData == null ? "" : AppUtils.getStringOrDefault(licenseData, "vendorEmail", "");
        if (supportRequestReceipientEmailAddress == null || supportRequestReceipientEmailAddress.length() <= 0) {
            supportRequestReceipientEmailAddress = "support@cashbox-vendor.example";
        }
        
        // Stays null when the recipient lies in the built-in support domain; otherwise a fixed
        // technical address is passed as the copy recipient.
        String emailCopyRecipient = null;
        if (!supportRequestReceipientEmailAddress.contains("@cashbox-vendor.example")) {
            emailCopyRecipient = "technik@cashbox-vendor.example";
        }
        
        // The server URL, trusted certificates, service account credentials and app UUID come from
        // settings. null is passed between the text and the attachment list.
        return CommonUtils.sendMailViaServer(
            DbUtility.requireContext(), SettingKey.SUPPORTEMAIL_SERVER_BASEURL.getString(),
            SettingKey.TRUSTED_SERVER_CERTIFICATES.getString(), SettingKey.SERVICE_ACCOUNT_NAME.getString(),
            SettingKey.SERVICE_ACCOUNT_PASSWD.getString(), SettingKey.APP_UUID.getString(), this.senderEmail, supportRequestReceipientEmailAddress,
            emailCopyRecipient, this.subject, emailText, null, attachmentDataList
        );
    }
}
