/*
 * Runs the automatic database backup for a closing run on a background thread, announcing each
 * DaldaFenStep through publishProgress before the work it names. It first updates the number range
 * and clears database caches. Only when the license version is at least 3.6 and a positive maximum
 * backup count is set does it write a backup into the configured directory and prune older
 * matching backup files beyond that count. A warning or error result gets a backup-error label
 * prepended, while any other outcome publishes DONE and returns Message2.frozenInstance.
 */
package app.daldafen;

import android.content.Context;
import android.os.Environment;

import app.async.BaseAsyncTask;
import app.dispatch2.MultiListener;
import app.database.DBManager;
import app.exchange.DatabaseBackup;
import app.files2.Message2;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class AutomaticBackupTask extends BaseAsyncTask {
    @Override
    public final Object doInBackground() {
        // Each step is announced before its work starts, so a listener sees UPDATE_NUMBER_RANGE,
        // SAVE_DB and EXPORT_BACKUP in that order, and DONE only at the end on success.
        publishProgress(DaldaFenStep.UPDATE_NUMBER_RANGE);
        MultiListener.checkNumberRange(false, false);
        publishProgress(DaldaFenStep.SAVE_DB);
        DBManager.cleanupCaches();
        publishProgress(DaldaFenStep.EXPORT_BACKUP);
        Context requireContext = DbUtility.requireContext();
        Message2 state;
        // Licenses below version 3.6 skip the backup entirely; the plain info message then counts
        // as success below.
        if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)) {
            // A count of zero or less switches automatic backups off; the info message still
            // reaches the success branch, so the run reports DONE without writing any file.
            if (SettingKey.BACKUP_MAX_COUNT.getInt() <= 0) {
                AppLogger.debug("DatabaseExImport_AutomaticExportHelper.performAutomaticDatabaseExport: max number of backups is zero. Automatic backups are switched off. Do nothing");
                state = Message2.newInfo();
            } else {
                // A missing path, or one shorter than five characters such as "/sd", is replaced
                // by the public Downloads directory and saved before it is used.
                if (SettingKey.BACKUP_DIRECTORY.getString() == null || SettingKey.BACKUP_DIRECTORY.getString().length() < 5) {
                    SettingKey.BACKUP_DIRECTORY.setString(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), true);
                    AppLogger.debug("DatabaseExImport_AutomaticExportHelper.performAutomaticDatabaseExport: no directory path defined. Set default to " + SettingKey.BACKUP_DIRECTORY.getString());
                }
                File file = new File(SettingKey.BACKUP_DIRECTORY.getString());
                // The backup only runs when the directory already exists and is both readable and
                // writable; otherwise an error naming the directory is built.
                if (file.exists() && file.isDirectory() && file.canRead() && file.canWrite()) {
                    AppLogger.warn("DatabaseExImport_AutomaticExportHelper.performAutomaticDatabaseExport: start with backup...");
                    DatabaseBackup databaseBackup = new DatabaseBackup(requireContext);
                    databaseBackup.active = true;
                    databaseBackup.apply(SettingKey.BACKUP_DIRECTORY.getString(), 1, null, false);
                    AppLogger.warn("DatabaseExImport_AutomaticExportHelper.performAutomaticDatabaseExport: backup finished with message " + eu.elnerex.mapi.opi.ch.a_2.q(databaseBackup.getState().type) + " " + databaseBackup.getState().text);
                    // On a backup error no pruning happens, so existing backup files are left
                    // untouched.
                    if (databaseBackup.getState().isError()) {
                        state = databaseBackup.getState();
                    } else {
                        File[] listFiles2 = new File(SettingKey.BACKUP_DIRECTORY.getString()).listFiles();
                        // listFiles returns null when the directory cannot be listed; the empty
                        // list then means nothing is pruned.
                        List arrayList = listFiles2 != null ? new ArrayList(Arrays.asList(listFiles2)) : new ArrayList();
                        // Sorting by path and reversing gives descending order, so the first
                        // BACKUP_MAX_COUNT matching files are kept and every later match is queued
                        // for deletion. With a limit of 3 and five matches, the fourth and fifth
                        // are deleted.
                        Collections.sort(arrayList);
                        Collections.reverse(arrayList);
                        int i = 0;
                        List arrayList2 = new ArrayList();
                        for (File file2 : (List<File>) arrayList) {
                            // Only plain files whose name starts with the backup's file name
                            // prefix and ends with the cashbox name plus ".bkp" are counted; other
                            // files in the directory are neither counted nor removed.
                            if (!file2.isDirectory() && file2.getName().startsWith(databaseBackup.backupFileName) && file2.getName().endsWith(SettingKey.CASHBOX_NAME.getString() + ".bkp")) {
                                i++;
                                if (i > SettingKey.BACKUP_MAX_COUNT.getInt()) {
                                    arrayList2.add(file2);
                                }
                            }
                        }
                        if (arrayList2.size() == 0) {
                            AppLogger.debug("DatabaseExImport_AutomaticExportHelper.performAutomaticDatabaseExport: no old backup files to be deleted");
                        }
                        Iterator it = arrayList2.iterator();
                        while (it.hasNext()) {
                            File file3 = (File) it.next();
                            // A failure on one file is logged and the loop goes on with the
                            // remaining files.
                            try {
                                file3.delete();
                                AppLogger.debug("DatabaseExImport_AutomaticExportHelper.performAutomaticDatabaseExport: successfully deleted old backup file " + file3.getAbsolutePath());
                            } catch (Exception e) {
                                AppLogger.errorException("DatabaseExImport_AutomaticExportHelper.performAutomaticDatabaseExport: deletion of file " + file3.getAbsolutePath() + " failed.", e);
                            }
                        }
                        // After pruning, the result is the backup's own state.
                        state = databaseBackup.getState();
                    }
                } else {
                    AppLogger.error("DatabaseExImport_AutomaticExportHelper.performAutomaticDatabaseExport: dir " + SettingKey.BACKUP_DIRECTORY.getString() + " not existing or not readable/writable!");
                    state = Message2.newError();
                    // The message text fills $1 with the directory path and $2 with the app's
                    // package name.
                    state.setText(requireContext.getString(R.string.txt_directoryNotReadable).replace("$1", SettingKey.BACKUP_DIRECTORY.getString()).replace("$2", "com.pepperm.cashbox.demo"));
                }
            }
        } else {
            state = Message2.newInfo();
        }
        // Errors and warnings are logged and prefixed with the backup-export error label, and the
        // caller receives this message instead of the shared frozenInstance.
        if (state.isWarningOrError()) {
            AppLogger.errorTagged("Speedy", "DaldaFenCreateActivity: automatic backup creation failed! " + state.text);
            state.prependText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_backupExportError));
        } else {
            publishProgress(DaldaFenStep.DONE);
            state = Message2.frozenInstance;
        }
        return state;
    }
}
