/*
 * Backs up and restores the app's SQLite database and its stored image documents as one .bkp ZIP
 * archive. apply() exports: it clears a backupTemp directory, copies the closed database file into
 * the archive as backup.db, nests the listed document files in documents.zip, and writes meta.inf
 * holding buildMetaData's app, device and database info plus a name/size/CRC list of entries and a
 * keyed hash. update() imports: it picks a matching .bkp, unzips it, checks the hash and every
 * CRC, and restores through restoreDatabase or importLegacyCsv, then restoreDocuments. Both report
 * through the inherited state message and do nothing once active is false or the context is gone.
 */
package app.exchange;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.pepperm.cashbox.demo.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.DatabaseUtils;
import org.sqlite.database.sqlite.SQLiteDatabase;

import app.async.DateIntervalEnum;
import app.async.SystemClock2;
import app.cashbox.data.Document2;
import app.cashbox.data.ProtocolEntry;
import app.helper.DbUtility;
import app.db.CashboxDbHelper;
import app.database.DBManager;
import app.files.ZipEntryInfo;
import app.files.ZipFileVisitor;
import app.files.ZipHelper;
import app.files2.FileHelper;
import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;
import app.receipt.DaldaFen;
import app.settings3.BrandConfig;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.dispatch2.MultiListener;
import app.ui.helpers.AppUtils;
import time.DateTime;
import io.csv.CsvReader;
import csvformat.CsvFormat;

public final class DatabaseBackup extends AbstractHolder {
    /**
     * Held weakly so this object does not keep the Context alive; apply and update return without
     * work once it has been cleared.
     */
    public final WeakReference contextRef;

    /**
     * Set at the start of each export; format() builds the archive timestamp from it and
     * buildMetaData the meta timestamps, and while it is still null the name gets "xxx" instead.
     */
    public DateTime appState = null;

    /**
     * The label strings are resolved once in the constructor, so the getters below still work
     * after the weak context reference is cleared; getKey returns backupTitle, getDetail
     * backupWarning.
     */
    public final String backupTitle;
    /**
     * Prefix of every archive name; update() only treats files starting with it and ending in
     * ".bkp" as import candidates.
     */
    public final String backupFileName;
    public final String backupWarning;

    /**
     * Returned by getLabel().
     */
    public final String exportHelp;

    /**
     * Returned by getDescription().
     */
    public final String importHelp;

    public DatabaseBackup(Context context) {
        contextRef = new java.lang.ref.WeakReference<>(context);

        backupTitle = context.getString(R.string.lbl_backupTitle);
        backupFileName = context.getString(R.string.lbl_backupFileName);
        backupWarning = context.getString(R.string.txt_backupWarning);

        exportHelp = context.getString(R.string.helpTxt_exImportDatabaseExport);
        importHelp = context.getString(R.string.helpTxt_exImportDatabaseImport);
    }

    /**
     * Returns the files behind Documents rows of doc type 'image' with a nonempty FilePath, each
     * resolved against the documents directory; rows whose file no longer exists are dropped, so
     * the set never holds missing files. apply() collects this before closing the database and
     * passes it to writeDocumentsZip to limit what is zipped.
     */
    public static HashSet listDocumentFiles(SQLiteDatabase db) {
        HashSet files = new HashSet<>();
        try (Cursor c = db.query(
                "Documents", new String[]{"FilePath"},
                "FilePath IS NOT NULL AND length(FilePath)>0 AND OwnerEntityDocType=?", new String[]{"image"}, null, null, null)) {
            while(c.moveToNext()) {
                String path = c.isNull(0) ? null : c.getString(0);
                if (path != null) {
                    // FilePath is stored relative, so it is joined to the documents directory with
                    // the platform separator.
                    File file = new File(Document2.getDocumentsDirectory() + File.separator + path);
                    if (file.exists()) {
                        files.add(file);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Needs an open database, since version, maximum size and page size are read from it; apply()
     * therefore calls it before CashboxDbHelper.closeDB(). The "files" list is not set here but
     * added by apply() once all archive entries exist.
     */
    public static JSONObject buildMetaData(DateTime appState, SQLiteDatabase db) throws JSONException {
        int dbMaxVersion = db.getVersion();
        long dbMaxSize = db.getMaximumSize();
        long dbPageSize = db.getPageSize();

        JSONObject meta = new JSONObject();

        // formatDateTimeOrNull lets a null appState through without throwing.
        meta.put("backupTimestampLocal", Utility.formatDateTimeOrNull(appState, Utility.isoDateTimeMillis, false));
        meta.put("backupTimestampUTC", Utility.formatDateTimeOrNull(appState, Utility.isoDateTimeMillisUtc, false));
        // importLegacyCsv reads this key back to decode CSV files, falling back to the same
        // charset when it is absent.
        meta.put("backupCodepage", "ISO-8859-1");

        meta.put("appUUID", SettingKey.APP_UUID.getString());
        meta.put("appVersion", "4.4.20");
        // update() rejects backups whose appVersionCode is greater than this value, and codes of
        // 306000 or more select the full database restore.
        meta.put("appVersionCode", 40402000);
        meta.put("appPackageName", "org.example.till");
        meta.put("appEditionDesc", LicenseManager.getEditionName());
        // update() compares this value with the importing device's ID after a restore.
        meta.put("deviceID", LicenseManager.getDeviceId());
        meta.put("licenseKey", LicenseManager.getLicenseKey());
        meta.put("cashboxName", SettingKey.CASHBOX_NAME.getString());
        // Overwritten on import with the importing device's own ID number, so the restored value
        // does not survive.
        meta.put("cashboxID", SettingKey.CASHBOX_ID.getLong());

        meta.put("dbVersion", dbMaxVersion);
        meta.put("dbMaxSize", dbMaxSize);
        meta.put("dbPageSize", dbPageSize);

        meta.put("androidBoard", Build.BOARD);
        meta.put("androidBootloaderVersion", Build.BOOTLOADER);
        meta.put("androidBrand", Build.BRAND);
        meta.put("androidDevice", Build.DEVICE);
        meta.put("androidBuildID", Build.DISPLAY);
        meta.put("androidHardware", Build.HARDWARE);
        meta.put("androidID", Build.ID);
        meta.put("androidManufacturer", Build.MANUFACTURER);
        meta.put("androidModel", Build.MODEL);
        meta.put("androidProduct", Build.PRODUCT);
        meta.put("androidSerial", LicenseManager.getDeviceSerial());
        // Arrays.toString gives a bracketed, comma-separated list, for example "[arm64-v8a,
        // armeabi-v7a]".
        meta.put("androidSupportedABIs", Arrays.toString(Build.SUPPORTED_ABIS));
        meta.put("androidTags", Build.TAGS);
        meta.put("androidType", Build.TYPE);
        meta.put("androidVersion", android.os.Build.VERSION.RELEASE);
        meta.put("androidVersionCode", android.os.Build.VERSION.SDK_INT);

        return meta;
    }

    /**
     * Runs after a database restore: empties the documents directory, then extracts documents.zip
     * from the temp directory into it. A missing documents.zip is not an error and leaves the
     * directory empty. A failure in either step returns a new error message naming the exception
     * class and text; success returns the shared Message2.frozenInstance.
     */
    public static Message2 restoreDocuments(Context context, File tempDirectory) {
        String rootDir = eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder().append(DbUtility.requireContext().getFilesDir().getAbsolutePath()),
                File.separator, "documents");
        File documentDir = new File(rootDir);

        try {
            // clean out old document files first
            if (documentDir.exists()) {
                // listFiles() returns null when the path is not a readable directory;
                // requireNonNull turns that into an exception caught below. Only direct children
                // are deleted, so a nonempty subdirectory fails to delete and is only logged.
                for (File file : Objects.requireNonNull(documentDir.listFiles())) {
                    if (!file.delete()) {
                        AppLogger.errorTagged("Speedy",
                                "readDocumentDirFromZIPFile: could not delete document file " + file.getAbsolutePath());
                    } else {
                        AppLogger.warnTagged("Speedy",
                                "readDocumentDirFromZIPFile: deleted document file " + file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            // A failed cleanup aborts before unzipping so old and restored files are never mixed.
            AppLogger.wtfSpeedy("readDocumentDirFromZIPFile: deletion of old document files failed", e);

            Message2 message = Message2.newError();
            message.setText(context.getString(R.string.txt_internalError) + ". Cleanup of documents folder failed with " +
                    e.getClass() + " " + e.getMessage());
            return message;
        }

        try {
            ZipHelper zipHelper = new ZipHelper(tempDirectory + File.separator + "documents.zip");
            // Exports with no document files carry no documents.zip, so nothing is extracted.
            if (zipHelper.exists()) {
                zipHelper.unzip(rootDir);
                zipHelper.closeZip();
            }
        } catch (Exception e) {
            AppLogger.wtfSpeedy("readDocumentDirFromZIPFile: unzipping of backup documents zip file failed", e);

            Message2 message = Message2.newError();
            message.setText(context.getString(R.string.txt_internalError) + ". Unzip of documents failed with " +
                    e.getClass() + " " + e.getMessage());
            return message;
        }

        // Callers test the result with isError(); this instance marks success.
        return Message2.frozenInstance;
    }

    /**
     * Replaces the live database file with backup.db from the temp directory. The existence check
     * comes first so a missing file returns an error before the live database is closed or
     * deleted. A failed delete, or a file that survives it, is only logged; the copy still runs
     * over the old path. A copy error is returned as the copyFile message; on success the database
     * is reopened through getCheckedDatabase.
     */
    public static Message2 restoreDatabase(Context context, File tempDirectory) {
        File tempDatabaseFile = new File(eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder().append(tempDirectory), File.separator, "backup.db"));
        if (!tempDatabaseFile.exists()) {
            Message2 message = Message2.newError();
            message.setText(context.getString(R.string.lbl_fileNotFound).replace("$1", "backup.db"));
            return message;
        }

        // close DB file
        String rootDB = CashboxDbHelper.getCheckedDatabase(false).getPath();
        // The connection is closed before deleting so the file is not in use while it is removed
        // and overwritten.
        CashboxDbHelper.closeDB();
        // delete root DB
        if (!context.deleteDatabase(rootDB)) {
            AppLogger.error("DatabaseExImport.readImportDataFromZIPFile_New: could not delete DB!");
        }

        // replace root DB with backup DB
        File rootDatabaseFile = new File(rootDB);
        if (rootDatabaseFile.exists()) {
            AppLogger.error("DatabaseExImport.readImportDataFromZIPFile_New: old DB file still exists?!");
        }
        Message2 message = FileHelper.copyFile(tempDatabaseFile, rootDatabaseFile);
        if (message.isError()) {
            AppLogger.wtf("DatabaseExImport.readImportDataFromZIPFile_New: copy DB file failed: " + message.text);
            return message;
        }

        // open new root DB
        CashboxDbHelper.getCheckedDatabase(false);

        return Message2.frozenInstance;
    }

    /**
     * Restores backups written as one CSV file per table. It rebuilds a temporary database at the
     * backup's schema version, fills each table from its CSV, upgrades that database to schema
     * 404010, and copies it over the live database file. Needs meta "files" and a positive
     * "dbVersion"; missing CSV files, unreadable files and missing dbVersion return errors before
     * the live database is touched. On success the info message carries importedRowCount, the
     * number of INSERTs run across all tables.
     */
    public static Message2 importLegacyCsv(Context context, File tempDirectory, JSONObject meta) throws IOException, JSONException {
        JSONArray files = meta.getJSONArray("files");
        // CSV bytes are decoded with the charset recorded by the export.
        String codepage = AppUtils.getStringOrDefault(meta, "backupCodepage", "ISO-8859-1");
        int backupDBVersion = meta.optInt("dbVersion", -1);
        // A missing key gives -1 and zero is also refused, since the temporary schema cannot be
        // built without a real version.
        if (backupDBVersion <= 0) {
            Message2 message = Message2.newError();
            message.setText(context.getString(R.string.txt_backupCorrupt) + " dbVersion missing!");
            return message;
        }

        AppLogger.warnTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: import old, legacy DB file with DB version " + backupDBVersion + "...");
        // delete old temp DB and create new one with correct version
        context.deleteDatabase("backup.db");
        SQLiteDatabase backupDb = CashboxDbHelper.getBackupDatabase(backupDBVersion);
        AppLogger.warnTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: created temporary DB with version " + backupDb.getVersion() +
                ", size: " + backupDb.getPageSize());

        int importedRowCount = 0;

        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.getJSONObject(i);
            // Entries not ending in ".csv" are ignored here; the file name without its suffix is
            // the target table.
            if(item.getString("name").endsWith(".csv")) {
                // import all csv files individually into the database
                File file = new File(tempDirectory.getAbsolutePath() + File.separator + item.getString("name"));
                if(!file.exists()) {
                    Message2 message = Message2.newError();
                    message.setText(context.getString(R.string.txt_backupCorrupt) + " " + context.getString(R.string.lbl_fileNotFound).replace("$1", item.getString("name")));
                    return message;
                }

                FileInputStream is = new FileInputStream(file);
                InputStreamReader rd = new InputStreamReader(is, codepage);

                // ready() is false when the stream has no bytes available, so an empty CSV file is
                // reported as a read error.
                if(!rd.ready()) {
                    rd.close();

                    Message2 message = Message2.newError();
                    message.setText(context.getString(R.string.txt_importFileReadError).replace("$1",item.getString("name")));
                    return message;
                }

                CsvReader reader = new CsvReader(rd, CsvFormat.DEFAULT);
                // The first CSV row names the columns; mapColumns below keys each row by these
                // names.
                String[] header = reader.readHeader();

                // Strips the ".csv" suffix, so "Articles.csv" gives table Articles.
                String table = item.getString("name").substring(0, item.getString("name").length() - ".csv".length());
                AppLogger.warnTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: import DB table " + table + "...");
                // the table name comes from the backup file, so it is quoted as an identifier
                String quotedTable = "\"" + table.replace("\"", "\"\"") + "\"";

                // tables that do not exist in the temporary database are skipped
                Cursor dbInfoCursor = backupDb.rawQuery("pragma table_info (" + quotedTable + ")", null);
                if(dbInfoCursor.getCount() == 0) {
                    dbInfoCursor.close();
                } else {
                    // first delete all old data, so the table is entirely overwritten
                    backupDb.execSQL("DELETE FROM " + quotedTable);

                    // get all field names of the corresponding table
                    ArrayList<String> fields = new ArrayList<>();
                    dbInfoCursor.moveToFirst();
                    while(!dbInfoCursor.isAfterLast()) {
                        // Column 1 of a table_info row is the column name.
                        fields.add(dbInfoCursor.getString(1));
                        dbInfoCursor.moveToNext();
                    }
                    dbInfoCursor.close();

                    // build field names string from the CSV columns that exist in the table
                    String keys = "";
                    // CSV columns missing from the table are left out, and the column list keeps
                    // header order so it lines up with the values built below.
                    for(int j=0; j < header.length; j++) {
                        if(fields.contains(header[j])) {
                            keys = aavax.xml.stream.a_2.n(keys).append(keys.length()==0 ? "" : ",").append(header[j]).toString();
                        }
                    }

                    String baseSqlStr;
                    // Each table's inserts run while holding CashboxDbHelper.lock, between
                    // openTransaction and commitTransaction(false).
                    synchronized (CashboxDbHelper.lock) {
                        CashboxDbHelper.openTransaction();
                        baseSqlStr = "INSERT INTO " + quotedTable + " (" + keys + ") VALUES ";
                        HashMap<String, String> values;
                        // read data from the current CSV file and write it into the temporary database
                        while((values = reader.mapColumns(header)) != null) {
                            String valueStr = "";
                            for(int j=0; j < header.length; j++) {
                                if(fields.contains(header[j])) {
                                    valueStr = valueStr + (valueStr.length() == 0 ? "" : ",");
                                    String s = values.get(header[j]);

                                    // A column missing from the row is written as an empty string,
                                    // while the literal text NULL becomes SQL null. For example,
                                    // values Id "5" and Name "O'Neil" give VALUES ('5','O''Neil'),
                                    // since sqlEscapeString quotes the text and doubles inner
                                    // single quotes.
                                    if(s == null) {
                                        valueStr = valueStr + "''";
                                    } else if (s.equals("NULL")) {
                                        valueStr = valueStr + "null";
                                    } else {
                                        // escape the value for the insert statement
                                        s = DatabaseUtils.sqlEscapeString(s);

                                        valueStr = valueStr + s;
                                    }
                                }
                            }

                            backupDb.execSQL(baseSqlStr + "(" + valueStr + ")");
                            importedRowCount++;
                        }
                        CashboxDbHelper.commitTransaction(false);
                    }

                    reader.close();
                    rd.close();
                }
            }
        }

        // upgrade the temporary database to the current software database version
        backupDb = CashboxDbHelper.getBackupDatabase(404010);
        AppLogger.warnTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: DB upgraded to version " + backupDb.getVersion() +
                ", size: " + backupDb.getPageSize());

        // get DB path of the root database, then delete it with all its auxiliary files
        String rootDB = CashboxDbHelper.getCheckedDatabase(false).getPath();
        // Both connections are closed before deleting and copying so neither file is open during
        // the swap.
        CashboxDbHelper.closeDB();
        backupDb.close();
        if (!context.deleteDatabase(rootDB)) {
            AppLogger.errorTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: could not delete DB!");
        }

        // replace the obsolete root DB with the temporary database file
        File rootDatabase = new File(backupDb.getPath());
        File tempRootDatabase = new File(rootDB);
        if (tempRootDatabase.exists()) {
            AppLogger.errorTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: old DB file still exists?!");
        }

        // The temporary database is deleted only after a good copy, so on failure it is left in
        // place.
        Message2 message = FileHelper.copyFile(rootDatabase, tempRootDatabase);
        if (message.isError()) {
            AppLogger.wtfTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: copy DB file failed: " + message.text);
            return message;
        } else {
            // restore was successful, delete temp DB
            if (!context.deleteDatabase("backup.db")) {
                AppLogger.errorTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: could not delete temporary DB file!");
            }
        }

        // open new root DB
        CashboxDbHelper.getCheckedDatabase(false);

        // build the final success message
        message = Message2.newInfo();
        // The row count and the success text are combined into the returned info message, which
        // update() keeps instead of its default success text.
        aavax.xml.stream.a_2.q(importedRowCount, context.getString(R.string.txt_importSuccess), "$1", message);

        return message;
    }

    /**
     * Builds documents.zip in the temp directory and adds it as one entry to the outer archive. It
     * returns without adding anything when the documents directory is missing or unreadable or
     * documentFiles is empty; import then finds no documents.zip. ZipFileVisitor walks the whole
     * directory tree, given documentFiles and the root so it can filter files and place entries
     * relative to that root.
     */
    public static void writeDocumentsZip(File tempDirectory, ZipHelper zipHelper, HashSet documentFiles) {
        File documentDir = new File(Document2.getDocumentsDirectory());
        // is there any dir to zip?
        if(!documentDir.exists()) {
            AppLogger.debug("DatabaseExImport.writeDocumentDirToZIPFile: document directory '" +
                    documentDir.getAbsolutePath() + "' does not exist. Probably no documents are stored yet. This " +
                    "is no error. So no document zip file will be created in this export!");
            return;
        }
        if (!documentDir.canRead()) {
            AppLogger.wtf("DatabaseExImport.writeDocumentDirToZIPFile: document directory '" +
                    documentDir.getAbsolutePath() + "' is not readable. Why?!? So no document zip file will be created in this export!");
            return;
        }
        if(documentFiles.isEmpty()) {
            return;
        }

        ZipHelper documentsZipHelper = new ZipHelper(eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder().append(tempDirectory), File.separator,
                "documents.zip"));
        String dirStr = documentDir.getAbsolutePath();
        try {
            Path dir2zip = Paths.get(dirStr);
            ZipFileVisitor visitor = new ZipFileVisitor(documentsZipHelper, documentFiles, dir2zip);
            // Errors during the walk are only logged; the partial zip is still closed and added to
            // the archive.
            Files.walkFileTree(dir2zip, visitor);
            documentsZipHelper.zipOutput.close();
        } catch(Exception e) {
            AppLogger.errorException("FileZipHelper.addFilesOfAllSubDirectories: failed to add files of dir " + dirStr, e);
        }
        documentsZipHelper.closeZip();

        // The nested zip becomes an outer entry, so it gets its own name, size and CRC in meta.inf
        // and is checked on import like backup.db.
        zipHelper.addFile(documentsZipHelper, null);
    }

    /**
     * Exports a backup into targetParent, or with update true only sets an info text describing
     * the export. Steps run in order: temp directory, archive, database file, documents, meta.inf,
     * close. The database must be read for metadata and document paths before it is closed for
     * copying. Between steps a cleared active flag stops the export. Any exception becomes an
     * error state.
     */
    @Override
    public void apply(String targetParent, int appVersionCode, DateIntervalEnum intervalEnum, boolean update) {
        Context context = (Context) contextRef.get();

        // State is reset first so a stale message from an earlier run is never shown when the
        // method returns early.
        state.setInfo();
        state.setText("");

        if(!active || context == null) {
            return;
        }

        if(update) {
            state.setText(context.getString(R.string.txt_backupExportInfo));
        } else {
            long startTime = System.currentTimeMillis();
            AppLogger.debug("DatabaseExImport.exportData: ========== BACKUP EXPORT STARTED ==========");

            try {
                // The time is taken once so the archive name, meta timestamps and final success
                // text all use the same value.
                appState = SystemClock2.getCurrentTime();

                // step 1: create a temporary directory for all the backup files
                long stepStart = System.currentTimeMillis();
                File tempDirectory = new File(targetParent + File.separator + "backupTemp");
                if(!tempDirectory.isDirectory()) {
                    tempDirectory.mkdirs();
                }
                // Leftover files from an earlier run are removed so they cannot end up in the
                // archive.
                for(File file: tempDirectory.listFiles()) {
                    file.delete();
                }
                long step1Duration = System.currentTimeMillis() - stepStart;
                AppLogger.debug("DatabaseExImport.exportData: Step 1 - Temp directory prepared in " + step1Duration + "ms");

                // step 2: create the backup ZIP file in the target directory
                stepStart = System.currentTimeMillis();
                // format() reads appState, which was just set, so the name carries this export's
                // timestamp.
                ZipHelper zipHelper = new ZipHelper(targetParent + File.separator + format(appVersionCode, null));
                long step2Duration = System.currentTimeMillis() - stepStart;
                AppLogger.debug("DatabaseExImport.exportData: Step 2 - ZIP file created in " + step2Duration + "ms");

                ProtocolEntry.log(-1, "", context.getString(R.string.txt_backupExportSuccess).replace("$1", zipHelper.getName()), EntityType.NONE);
                DBManager.cleanupCaches();

                // the database file is added to the backup file directly
                SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                // Both reads need the open database and must come before closeDB below.
                JSONObject meta = buildMetaData(appState, db);
                HashSet documentFiles = listDocumentFiles(db);

                // step 3: add database to backup file
                stepStart = System.currentTimeMillis();
                String rootDB = db.getPath();
                // Closing before copying leaves the database file complete on disk for the
                // archive.
                CashboxDbHelper.closeDB();
                zipHelper.addFile(new File(rootDB), "backup.db");
                long step3Duration = System.currentTimeMillis() - stepStart;
                AppLogger.debug("DatabaseExImport.exportData: Step 3 - Database exported in " + step3Duration + "ms");

                // A cleared active flag closes the archive and stops before documents are added.
                if(!active) {
                    zipHelper.closeZip();
                    return;
                }

                // step 4: add all document files to backup file
                stepStart = System.currentTimeMillis();
                writeDocumentsZip(tempDirectory, zipHelper, documentFiles);
                long step4Duration = System.currentTimeMillis() - stepStart;
                AppLogger.debug("DatabaseExImport.exportData: Step 4 - Documents exported in " + step4Duration + "ms (" + (step4Duration/1000) + "s)");

                if(!active) {
                    zipHelper.closeZip();
                    return;
                }

                // step 5: prepare meta JSON file
                stepStart = System.currentTimeMillis();
                JSONObject backup = new JSONObject();

                JSONArray fileInfos = new JSONArray();
                // Lists every entry added so far, which is backup.db and, when created,
                // documents.zip; meta.inf is added afterwards and so is never in this list.
                for (ZipEntryInfo zipEntry: (java.util.List<ZipEntryInfo>) zipHelper.entries) {
                    JSONObject entry = new JSONObject();
                    entry.put("name", zipEntry.name);
                    entry.put("size", zipEntry.size);
                    entry.put("checksum", zipEntry.crc);
                    fileInfos.put(entry);
                }
                meta.put("files", fileInfos);

                backup.put("meta", meta);
                // The hash covers the whole meta object including the files list, so update()
                // detects any change to either by recomputing it from the parsed meta.
                backup.put("checksum", AppUtils.computeJsonHash(meta, "<BACKUP_CHECKSUM_KEY>"));

                // write to meta.inf file
                File metaFile = new File(tempDirectory.getAbsolutePath() + File.separator + "meta.inf");
                metaFile.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(metaFile);
                // getBytes() uses the platform default charset, which the reader in update() also
                // uses.
                outputStream.write(backup.toString().getBytes());
                outputStream.close();

                // first add this file to the ZIP archive
                zipHelper.addFile(metaFile, null);
                // then delete the temporary meta file
                metaFile.delete();
                long step5Duration = System.currentTimeMillis() - stepStart;
                AppLogger.debug("DatabaseExImport.exportData: Step 5 - Meta data created in " + step5Duration + "ms");

                if(!active) {
                    return;
                }

                // step 6: close the ZIP file and finish
                stepStart = System.currentTimeMillis();
                zipHelper.closeZip();
                long step6Duration = System.currentTimeMillis() - stepStart;
                AppLogger.debug("DatabaseExImport.exportData: Step 6 - ZIP file closed in " + step6Duration + "ms");

                // clear and remove the temporary directory
                for(File f: tempDirectory.listFiles()) {
                    f.delete();
                }
                tempDirectory.delete();
                FileHelper.updateFileInMediaStore(context, zipHelper);

                // log timing summary
                long totalDuration = System.currentTimeMillis() - startTime;
                // Integer division rounds down, so an archive of 5,500,000 bytes logs as 5 MB.
                long backupSizeMB = zipHelper.length() / 1024 / 1024;
                AppLogger.debug("DatabaseExImport.exportData: ========== BACKUP EXPORT FINISHED ==========");
                AppLogger.debug("DatabaseExImport.exportData: TOTAL DURATION: " + totalDuration + "ms (" + (totalDuration/1000) + "s)");
                AppLogger.debug("DatabaseExImport.exportData: BACKUP SIZE: " + backupSizeMB + " MB");
                AppLogger.debug("DatabaseExImport.exportData: ================================================");

                state.setInfo();
                // format() gives the same name as step 2 because appState is unchanged.
                state.setText(context.getString(R.string.txt_backupExportSuccess).replace("$1", format(appVersionCode, null)));
            } catch (Exception e) {
                long totalDuration = System.currentTimeMillis() - startTime;
                AppLogger.wtfException("DatabaseExImport.exportData: ========== BACKUP EXPORT FAILED after " +
                        totalDuration + "ms ==========", e);

                state.setError();
                // Falls back to other text when the exception has no message, so the error state
                // is never left empty.
                if(e.getMessage() != null) {
                    state.setText(e.getMessage());
                } else {
                    aavax.xml.stream.a_2.s(e, state);
                }
            }
        }
    }

    @Override
    public String format(int appVersionCode, DateIntervalEnum intervalEnum) {
        String timestamp = appState != null ? appState.format(Utility.fileDateTime) : "xxx";

        StringBuilder sb = new StringBuilder();
        eu.elnerex.mapi.opi.ch.a_2.m(sb, backupFileName, " ", timestamp, " ");
        sb.append(SettingKey.CASHBOX_NAME.getString()).append(".bkp");

        return FileHelper.sanitizeFileName(sb.toString());
    }

    @Override
    public final String getDescription() {
        return importHelp;
    }

    @Override
    public final String getDetail() {
        return backupWarning;
    }

    @Override
    public final String getKey() {
        return backupTitle;
    }

    @Override
    public String getLabel() {
        return exportHelp;
    }

    /**
     * Imports the backup found in sourceParent, or with update true only reports which file would
     * be used. It checks services, picks a candidate archive, verifies meta.inf's hash and every
     * entry's CRC, refuses backups from newer app versions, restores the database and documents,
     * and then writes back license and identity settings saved beforehand. The outcome always ends
     * up in state.
     */
    @Override
    public void update(String sourceParent, int appVersionCode, boolean update) {
        Message2 message;
        Context context = (Context) contextRef.get();

        state.setInfo();
        state.setText("");

        if(!active || context == null) {
            return;
        }

        // A warning or error from the service check replaces state and stops the import before any
        // file is read.
        message = DaldaFen.checkServices(false);
        if(message.isWarningOrError()) {
            state = message;
            return;
        }

        try {
            int candidateCount = 0;
            File importSource = null;

            File rootDirectory = new File(sourceParent);
            // listFiles() returns null for a missing or unreadable directory; an empty list then
            // leads to the not-found error.
            File[] files = rootDirectory.listFiles();

            ArrayList<File> fileList;
            if (files != null) {
                fileList = new ArrayList<>(Arrays.asList(files));
            } else {
                fileList = new ArrayList<>();
            }
            // Files sort by path, so the chosen source is the last matching name in lexicographic
            // order, while candidateCount counts every match.
            Collections.sort(fileList);
            for (File file : fileList) {
                if (file.getName().startsWith(backupFileName) && file.getName().endsWith(".bkp")) {
                    importSource = file;
                    candidateCount++;
                }
            }

            if(importSource == null) {
                state.setError();
                state.setText(context.getString(R.string.txt_importFileNotFoundError).replace("$1",
                        backupFileName + " xxx .bkp"));

            } else if(!update) {
                AppLogger.warnTagged("Speedy", "DatabaseExImport: starting DB import of " + importSource.getAbsolutePath() + "...");

                File tempDirectory = new File(sourceParent + File.separator + "backupTemp");
                if (!tempDirectory.isDirectory()) {
                    tempDirectory.mkdirs();
                }
                // Old temp files are removed so a stale meta.inf or backup.db cannot be mixed with
                // this archive's contents.
                files = tempDirectory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }

                ZipHelper zipHelper = new ZipHelper(importSource.getAbsolutePath());
                // The whole archive is extracted, and zipHelper.entries then holds the CRCs the
                // checks below compare with meta.inf.
                zipHelper.unzip(tempDirectory.getAbsolutePath());

                File metaFile = new File(eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder().append(tempDirectory.getAbsolutePath()),
                        File.separator, "meta.inf"));
                if (!metaFile.exists()) {
                    state.setError();
                    state.setText(context.getString(R.string.txt_backupCorrupt) + " " +
                            context.getString(R.string.lbl_fileNotFound).replace("$1", "meta.inf"));
                } else {
                    // read meta.inf and verify it
                    JSONObject backup = null;
                    JSONObject meta = null;

                    try {
                        FileInputStream inputStream = new FileInputStream(metaFile);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder rawJSON = new StringBuilder();

                        String line;
                        // Lines are joined without separators, which keeps JSON valid because line
                        // breaks only occur between tokens.
                        while ((line = reader.readLine()) != null) {
                            rawJSON.append(line);
                        }
                        reader.close();
                        inputStream.close();

                        backup = new JSONObject(rawJSON.toString());
                        meta = backup.getJSONObject("meta");

                        String referenceChecksum = AppUtils.getStringOrDefault(backup, "checksum", "");
                        String calculatedChecksum = AppUtils.computeJsonHash(meta, "<BACKUP_CHECKSUM_KEY>");
                        // A missing checksum reads as an empty string, which cannot match the
                        // computed hash, so such a file counts as damaged.
                        if (!referenceChecksum.equals(calculatedChecksum)) {
                            state.setError();
                            state.setText(context.getString(R.string.txt_backupCorrupt) + " " +
                                    context.getString(R.string.lbl_fileDamaged).replace("$1", "meta.inf"));
                        } else {
                            StringBuilder damagedFiles = new StringBuilder();
                            JSONArray filesArray = meta.getJSONArray("files");
                            // Each listed file must exist as an archive entry with an equal CRC;
                            // every miss or mismatch is collected so one message names all of
                            // them.
                            for (int i = 0; i < filesArray.length(); i++) {
                                JSONObject fileinfo = filesArray.getJSONObject(i);
                                boolean fileFound = false;
                                boolean correctChecksum = false;

                                for (ZipEntryInfo zipEntry: (java.util.List<ZipEntryInfo>) zipHelper.entries) {
                                    if (zipEntry.name.equals(fileinfo.getString("name"))) {
                                        fileFound = true;

                                        if (zipEntry.crc.equals(fileinfo.getString("checksum"))) {
                                            correctChecksum = true;
                                        }
                                        break;
                                    }
                                }

                                if (!fileFound) {
                                    damagedFiles.append(" ").append(context.getString(R.string.lbl_fileNotFound).
                                            replace("$1", fileinfo.getString("name"))).append(".");
                                } else if (!correctChecksum) {
                                    damagedFiles.append(" ").append(context.getString(R.string.lbl_fileDamaged).
                                            replace("$1", fileinfo.getString("name"))).append(".");
                                }
                            }

                            if (damagedFiles.length() > 0) {
                                Message2 errorMsg = state;
                                errorMsg.setError();
                                errorMsg.setText(context.getString(R.string.txt_backupCorrupt) + " " + damagedFiles);
                            } else {
                                // verify that the backup was made by this app package
                                if(!BrandConfig.ENABLE_BACKUP && !AppUtils.getStringOrDefault(meta, "appPackageName", "")
                                        .equals("org.example.till")) {
                                    Message2 errorMsg = state;
                                    errorMsg.setError();
                                    errorMsg.setText(context.getString(R.string.txt_importNotSupported));
                                    errorMsg.appendText(context.getString(R.string.txt_importNotCompatible));
                                    return;
                                }

                                // verify that the version of the backup file is not newer than the current app version
                                int backupAppVersion = meta.optInt("appVersionCode", -1);
                                String backupAppVersionString = AppUtils.getStringOrDefault(meta, "appVersion", "");
                                // A missing appVersionCode gives -1, which passes this check and
                                // then takes the CSV path below. For example 40402000 restores the
                                // database file, while 305000 imports CSV.
                                if (backupAppVersion > 40402000) {
                                    state.setError();
                                    state.setText(context.getString(R.string.txt_backupVersionWrong).replace("$1", backupAppVersionString));
                                } else {
                                    String backupDeviceID = AppUtils.getStringOrDefault(meta, "deviceID", "");

                                    // remember some current settings (that could change during the import process)
                                    String licenseData = SettingKey.LICENSE_DATA.getString();
                                    String licenseCHK = SettingKey.LICENSE_DATA_CHK.getString();
                                    long initValue = SettingKey.INIT_VALUE.getLong();
                                    String appUUID = SettingKey.APP_UUID.getString();

                                    try {
                                        // newer exports contain the full DB file
                                        if (backupAppVersion >= 306000) {
                                            // restore database backup file
                                            state = restoreDatabase(context, tempDirectory);
                                        } else {
                                            // older exports contain CSV files, import them
                                            state = importLegacyCsv(context, tempDirectory, meta);
                                        }

                                        // Documents are restored only after the database
                                        // succeeded, so a failed database restore leaves the
                                        // documents folder untouched.
                                        if(!state.isError()) {
                                            // restore document zip file
                                            state = restoreDocuments(context, tempDirectory);
                                        }

                                        // The temp files are removed whether or not the restore
                                        // succeeded, before the error check returns.
                                        for (File f : tempDirectory.listFiles()) {
                                            if (!f.delete()) {
                                                AppLogger.errorTagged("Speedy", "importCSVData: could not delete temp file " + f.getName());
                                            }
                                        }
                                        tempDirectory.delete();

                                        if (state.isError()) {
                                            return;
                                        }

                                        // Settings are reloaded from the restored database first,
                                        // then the saved license, UUID and init values are written
                                        // back and CASHBOX_ID is set to this device's number.
                                        SettingKey.reloadAll();
                                        SettingKey.APP_UUID.setString(appUUID, true);
                                        SettingKey.CASHBOX_ID.setLong(LicenseManager.getDeviceIdNumber());
                                        LicenseManager.reloadLicense();
                                        SettingKey.LICENSE_DATA.setString(licenseData, true);
                                        SettingKey.LICENSE_DATA_CHK.setString(licenseCHK, true);
                                        SettingKey.INIT_VALUE.setLong(initValue);

                                        // Both outcomes of the device comparison run
                                        // checkNumberRange(true, true) and set RESET_AFTER_IMPORT
                                        // to -1.
                                        if (!backupDeviceID.equals(LicenseManager.getDeviceId())) {
                                            MultiListener.checkNumberRange(true, true);
                                            SettingKey.RESET_AFTER_IMPORT.setLong(-1l);
                                        } else {
                                            MultiListener.checkNumberRange(true, true);
                                            SettingKey.RESET_AFTER_IMPORT.setLong(-1l);
                                        }

                                        AppLogger.debugSpeedy("DatabaseExImport: import finished!");
                                        ProtocolEntry.log(-1, "", context.getString(R.string.txt_backupImportSuccess).replace("$1", importSource.getName()), EntityType.NONE);

                                        // An info message that already has text, such as
                                        // importLegacyCsv's row count, is kept rather than
                                        // replaced.
                                        if (state.isInfo() && state.text.length() == 0) {
                                            state.setText(context.getString(R.string.txt_backupImportSuccess).replace("$1", importSource.getName()));
                                        }
                                    } catch (FileNotFoundException e) {
                                        // The message shows the name format() gives for the
                                        // current state, not the file that was imported.
                                        AppLogger.wtfException("DatabaseExImport.importFileData: failed.", e);
                                        state.setError();
                                        state.setText(context.getString(R.string.txt_importFileNotFoundError).replace("$1",
                                                format(appVersionCode, null)));
                                    } catch (Exception e) {
                                        AppLogger.wtfException("DatabaseExImport.importFileData: failed.", e);

                                        if (e.getMessage() != null) {
                                            state.setError();
                                            state.setText(e.getMessage());
                                        } else {
                                            state.setError();
                                            state.setText(e.getClass().getName());
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Errors in reading or parsing meta.inf, or in the checks before the
                        // restore, are reported as a corrupt backup naming the exception class and
                        // text.
                        state.setError();
                        state.setText(context.getString(R.string.txt_backupCorrupt) + " Error: " + e.getClass().toString() + " " + e.getMessage());
                    }
                }
            } else if(candidateCount > 1) {
                // When several archives match, the message gives their count and the one that
                // would be imported.
                state.setInfo();
                state.setText(context.getString(R.string.txt_backupImportInfoMultiple).
                        replace("$1", Integer.toString(candidateCount)).
                        replace("$2", importSource.getName()));
            } else {
                state.setInfo();
                state.setText(context.getString(R.string.txt_backupImportInfo).replace("$1",importSource.getName()));
            }
        } catch (Exception e) {
            AppLogger.wtfException("DatabaseExImport.importFileData: failed.", e);

            if (e.getMessage() != null) {
                state.setError();
                state.setText(e.getMessage());
            } else {
                state.setError();
                state.setText(e.getClass().getName());
            }
        }
    }
}
