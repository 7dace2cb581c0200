/*
 * Drives the DSFinVK export: it loads the closings for a date interval, streams every non-deleted
 * receipt through the writers held by the ConfirmCallback constants, then packs the files they
 * finish into one zip under the target path. Each writer is opened in a scratch folder inside the
 * app cache, gets write calls in ConfirmCallback order for each receipt, and is finished once at
 * the end, after which the scratch folder is removed. The inherited active flag is checked between
 * closings, between receipts and between finished files, so a cancel stops the run and deletes the
 * scratch folder. Demo mode only reports how many closings would be exported and the zip name.
 */
package app.export.dsfinvk;

import android.content.Context;

import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import app.exchange.AbstractHolder;
import app.files2.FileHelper;
import app.files2.Message2;
import app.database.DBManager;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.settings3.Country;
import app.settings3.SettingKey;
import text.util.StringUtils;
import app.async.DateIntervalEnum;
import app.async.ReceiptStatus;
import app.files.ZipHelper;

public final class DsfinvkExport extends AbstractHolder {
    /**
     * German symbols give a decimal comma, so 12.5 formats as 12,50. DecimalFormat is not
     * thread-safe, so these shared instances must not be used by two threads at once.
     */
    public static final DecimalFormat FORMAT_2DEC = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.GERMANY));
    public static final DecimalFormat FORMAT_3DEC = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.GERMANY));
    public static final DecimalFormat FORMAT_5DEC = new DecimalFormat("0.00000", DecimalFormatSymbols.getInstance(Locale.GERMANY));

    /**
     * Weak, so this holder does not keep the activity alive; once the activity is collected, apply
     * only resets the status.
     */
    public final WeakReference<Context> activityRef;
    /**
     * Read once from the activity, so getKey, getLabel, update and format work without it.
     */
    public final String fileName;
    public final String notSupportedText;
    public final String helpText;

    public DsfinvkExport(ExImportActivity activity) {
        activityRef = new WeakReference(activity);
        fileName = activity.getString(R.string.lbl_fileNameDSFinVK);
        notSupportedText = activity.getString(R.string.txt_importNotSupported);
        helpText = activity.getString(R.string.helpTxt_exImportDSFinVKExport);
    }

    @Override
    public final void apply(String targetPath, int index, DateIntervalEnum dateInterval, boolean isDemoMode) {
        Context activity = (Context) activityRef.get();
        // The status is reset before any check, so even an inactive or orphaned run leaves an
        // empty info message.
        state.setInfo();
        state.setText("");
        if (active && activity != null) {
            if (dateInterval == null) {
                dateInterval = DateIntervalEnum.ALL;
            }

            DBManager.cleanupCaches();
            ArrayList<DaldaFen> closingRuns = DaldaFen.loadForPeriod(dateInterval);
            if (isDemoMode) {
                state.setInfo();
                // $1 becomes the number of closings and $2 the zip name a real export would use.
                state.setText(activity.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(closingRuns.size())).replace("$2", format(index, dateInterval)));
            } else {
                try {
                    // Scratch folder under the cache directory; files left by an aborted run are
                    // deleted before the writers open.
                    File tempPath = new File(activity.getCacheDir() + File.separator + "DSFinVKTemp");
                    if (!tempPath.isDirectory()) {
                        tempPath.mkdirs();
                    }

                    // listFiles returns only direct entries, and File.delete fails on a subfolder
                    // that still has entries, so only plain files are reliably cleared.
                    for (File f : tempPath.listFiles()) {
                        f.delete();
                    }

                    // The writers live on the ConfirmCallback constants, which are single
                    // instances, so each run relies on open to rebuild their buffers and files.
                    for (ConfirmCallback c : ConfirmCallback.values()) {
                        c.writer.open(tempPath);
                    }

                    for (DaldaFen daldaFen : closingRuns) {
                        // Cancel check per closing: the scratch folder is removed and no zip is
                        // created.
                        if (!active) {
                            deleteFolder(tempPath);
                            return;
                        }

                        String contextDataString = daldaFen.contextData;

                        // Stays null if the stored JSON fails to parse, and writers then get a
                        // null context for this closing.
                        JSONObject contextData = null;
                        try {
                            if (contextDataString != null && contextDataString.length() > 0) {
                                contextData = new JSONObject(contextDataString);
                            } else {
                                // Missing context data is rebuilt from the current settings, so it
                                // shows the company and location as configured now, not as they
                                // were when the closing was made.
                                AppLogger.error("DSFinVKExport.exportData: no context data for daldaFen " + daldaFen.id + "! Creating fallback context data.");
                                contextData = new JSONObject();
                                contextData.put("companyName", SettingKey.COMPANY_NAME.getString());
                                contextData.put("companyStreet", SettingKey.COMPANY_STREET.getString());
                                contextData.put("companyPostalCode", SettingKey.COMPANY_POSTALCODE.getString());
                                contextData.put("companyCity", SettingKey.COMPANY_CITY.getString());
                                contextData.put("companyCountryCode", Country.getCurrent().isoAlpha2);
                                contextData.put("companyCountryText", Country.getCurrent().getDisplayName(DbUtility.requireContext()));
                                contextData.put("companyFiscalTaxID", SettingKey.COMPANY_FISCALTAXID.getString());
                                contextData.put("companyVATNumber", SettingKey.COMPANY_VATNUMBER.getString());
                                contextData.put("cashboxLocationName", SettingKey.CASHBOX_LOCATION_NAME.getString());
                                contextData.put("cashboxLocationStreet", SettingKey.CASHBOX_LOCATION_STREET.getString());
                                contextData.put("cashboxLocationPostalCode", SettingKey.CASHBOX_LOCATION_POSTALCODE.getString());
                                contextData.put("cashboxLocationCity", SettingKey.CASHBOX_LOCATION_CITY.getString());
                                contextData.put("cashboxLocationCountryCode", Country.getCurrent().isoAlpha2);
                            }
                        } catch (Exception e) {
                            AppLogger.errorException("DSFinVKExport.exportData: parsing contextData of daldaFen " + daldaFen.id + " failed. ContextData: " + contextDataString, e);
                        }

                        for (Receipt receipt : (java.util.List<Receipt>) daldaFen.getReceipts()) {
                            if (!active) {
                                deleteFolder(tempPath);
                                return;
                            }

                            // Deleted receipts never reach a writer; canceled ones do, and each
                            // writer filters them itself.
                            if (receipt.status != ReceiptStatus.DELETED) {
                                String signatureDataString = receipt.getSignature();
                                JSONObject signatureData;
                                try {
                                    // Signature text is parsed only when it is non-empty and
                                    // starts with a brace. A null string throws inside this try
                                    // and also ends as null, so writers must accept a null
                                    // signature.
                                    if (signatureDataString.length() <= 0 || !signatureDataString.startsWith("{")) {
                                        AppLogger.error("DSFinVKExport.exportData: no (valid) signature for receiptID " + receipt.receiptId + "!");
                                        signatureData = null;
                                    } else {
                                        signatureData = new JSONObject(signatureDataString);
                                    }
                                } catch (Exception e) {
                                    AppLogger.errorException("DSFinVKExport.exportData: parse signature of receiptID " + receipt.receiptId + " failed. Signature: " + signatureDataString, e);
                                    signatureData = null;
                                }

                                for (ConfirmCallback confirmCallback : ConfirmCallback.values()) {
                                    ExportWriter writer = confirmCallback.writer;
                                    // The first writer error ends the whole export: its message
                                    // becomes the state, and the remaining writers, receipts and
                                    // the zip step are skipped.
                                    Message2 msg = writer.write(daldaFen, receipt, contextData, signatureData);
                                    if (msg.isError()) {
                                        AppLogger.debug("DSFinVKExport.exportData: failed with error in " + writer.getClass() + ", message: " + msg.text);
                                        state = msg;
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    // The zip goes into targetPath under the name format builds from the same
                    // index and interval.
                    ZipHelper zipHelper = new ZipHelper(targetPath + File.separator + format(index, dateInterval));
                    for (ConfirmCallback confirmCallback : ConfirmCallback.values()) {
                        if (!active) {
                            zipHelper.closeZip();
                            deleteFolder(tempPath);
                            return;
                        }

                        // finish writes each writer's buffered rows and closes its file; null
                        // means the writer failed, and its file is left out of the zip.
                        File file = confirmCallback.writer.finish();
                        if (file != null) {
                            zipHelper.addFile(file, null);
                        }
                    }

                    zipHelper.closeZip();
                    deleteFolder(tempPath);
                    // $1 is the number of closings exported.
                    state.setText(activity.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(closingRuns.size())));
                } catch (Exception e) {
                    // An error is shown by its message when it has one, otherwise through
                    // StringUtils.showException.
                    if (e.getMessage() != null) {
                        state.setText(e.getMessage());
                    } else {
                        StringUtils.showException(e, state);
                    }
                }
            }
        }
    }

    @Override
    public final void update(String targetPath, int index, boolean isDemoMode) {
        // Import is not supported for this format, so only the notice text is set.
        state.setText(notSupportedText);
    }

    @Override
    public final String getKey() {
        return fileName;
    }

    @Override
    public final String getLabel() {
        // The label shown for this export is the help text resource.
        return helpText;
    }

    @Override
    public final String format(int index, DateIntervalEnum dateInterval) {
        String dateIntervalLabel;
        if (dateInterval == null) {
            dateInterval = DateIntervalEnum.ALL;
        }

        dateIntervalLabel = dateInterval.getLongLabel();
        // Joins the name, the long interval label and the cashbox name with single spaces, adds
        // .zip, and passes the result through FileHelper.sanitizeFileName.
        return FileHelper.sanitizeFileName(fileName + " " + dateIntervalLabel + " " + SettingKey.CASHBOX_NAME.getString() + ".zip");
    }

    /**
     * Removes the direct children and then the folder itself. If folder is not a directory,
     * listFiles returns null and the loop throws a NullPointerException. A child folder that still
     * has entries is not deleted, and then the parent stays too.
     */
    public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();

        for (File file : files) {
            file.delete();
        }

        folder.delete();
    }
}
