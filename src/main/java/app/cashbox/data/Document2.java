/*
 * Represents a stored document attachment: a row in the Documents table, plus an optional file
 * under the app's documents directory, plus content bytes held in memory until they are written.
 * Lookups (findById, findByUuid, listForOwner) first check two weak-reference caches, keyed by id
 * and by uuid and guarded by LOCK. On a miss they query the database, build objects with
 * fromCursor and cache them. create assigns a new id and uuid, caches the object, calls
 * toggleState and inserts a row; later edits go through save or setContent, which also call
 * toggleState. execute, the PendingTask override, writes the row back and writes or deletes the
 * file; static helpers find orphan files, prune empty folders and sweep cleared cache entries.
 */
package app.cashbox.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import org.sqlite.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pepperm.cashbox.demo.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import app.async.ItemStatus;
import app.db.CashboxDbHelper;
import app.db.CommonUtils;
import app.files2.ImageHelper;
import app.files2.Utility;
import app.group.SortComparator;
import app.group.User;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.EntityType;
import app.settings3.ConstantsHolder;
import app.settings3.PendingTask;
import app.settings3.Snapshot;

import time.DateTime;

public final class Document2 extends PendingTask {

    public static final SortComparator CODEC = new SortComparator(26);
    /**
     * Column order is fixed: fromCursor reads column i with c.getX(i), and execute writes
     * DOCUMENT_COLUMNS[i] by index, so reordering this array silently shifts every field in both.
     */
    public static final String[] DOCUMENT_COLUMNS = {
            "DocumentID",           //[0]
            "DocumentUUID",         //[1]
            "Description",          //[2]
            "FileExtension",        //[3]
            "FileSize",             //[4]
            "FileMimeType",         //[5]
            "FilePath",             //[6]
            "Status",               //[7]
            "IsPublic",             //[8]
            "OwnerEntityType",      //[9]
            "OwnerEntityDocType",   //[10]
            "OwnerEntityID",        //[11]
            "IsChangedLocally",     //[12]
            "ChangedDateTimeUTC",   //[13]
            "ChangedUserID"         //[14]
    };
    /**
     * Sentinel with id -1 that findById and findByUuid return instead of null when nothing
     * matches; openContentStream and getContentText return null for it.
     */
    public static final Document2 EMPTY = new Document2(-1);
    /**
     * Guards both caches and cleanupCounter; every read or write of them in this class happens
     * inside synchronized (LOCK).
     */
    public static final Object LOCK = new Object();

    /**
     * Weak references let a document be garbage collected once no caller holds it; the map entry
     * stays, with a cleared reference, until evictStaleEntries sweeps it.
     */
    public static final HashMap<Long, WeakReference<Document2>> byIdCache = new HashMap<>();
    public static final HashMap<String, WeakReference<Document2>> byUuidCache = new HashMap<>();

    /**
     * docType 0 means any type and a null ownerId means any owner. The result merges database rows
     * with cached unsaved objects, deduplicated by documentId, in HashMap order with no sorting.
     */
    public static ArrayList<Document2> listForOwner(final EntityType ownerType,
                                                    final int docType,
                                                    final @Nullable Long ownerId) {
        // No owner type means no documents, so the query is skipped.
        if (ownerType == EntityType.NONE)
            return new ArrayList<>();

        final HashMap<Long, Document2> resultMap = new HashMap<>();

        final String[] projection = DOCUMENT_COLUMNS;

        // Built by string concatenation. Example: an ownerType with code 3, docType 0 and ownerId
        // 42 gives "OwnerEntityType=3 AND OwnerEntityID=42" plus the clause excluding deleted
        // rows; the docType name, when used, is wrapped in single quotes.
        final String selection = "OwnerEntityType=" + ownerType.code +
                (docType == 0 ? "" : " AND OwnerEntityDocType='" + CommonUtils.attachmentTypeName(docType) + "'") +
                (ownerId == null ? "" : " AND OwnerEntityID=" + ownerId) +
                " AND Status<>" + ItemStatus.DELETED;

        final Cursor c = CashboxDbHelper.getCheckedDatabase(false).query(
                "Documents",
                projection,
                selection,
                null,// The values for the WHERE clause
                null,  // don't group the rows
                null,   // don't filter by row groups
                null
        );
        try {
            while (c.moveToNext()) {
                // When a live instance already exists for the row's id, it is returned instead of
                // a fresh copy. This keeps one object per id, and its in-memory edits take
                // precedence over the stored row.
                synchronized (LOCK) {
                    Document2 doc;
                    // A NULL DocumentID maps to -1, the same id fromCursor would give the new
                    // object.
                    final WeakReference<Document2> docRef = byIdCache.get(c.isNull(0) ? -1 : c.getLong(0));
                    if (docRef != null && (doc = docRef.get()) != null) {
                        resultMap.put(doc.documentId, doc);
                    } else {
                        doc = fromCursor(c);
                        byIdCache.put(doc.documentId, new WeakReference<>(doc));
                        byUuidCache.put(doc.uuid, new WeakReference<>(doc));
                        resultMap.put(doc.documentId, doc);
                    }
                }
            }
        } finally {
            c.close();
        }

        //add recently generated objects which could not be found by above query since not yet saved!
        synchronized (LOCK) {
            // Second pass over live cached objects, which adds documents created or changed in
            // memory that the query did not return. This pass applies the owner, type and id
            // filters but does not look at status.
            for (WeakReference<Document2> item : byIdCache.values()) {
                Document2 doc = item.get();
                if (doc == null)
                    continue;
                // putIfAbsent keeps the instance already taken from the first pass, so a document
                // found both ways appears once.
                if (doc.ownerType == ownerType && (docType == 0 || doc.docType == docType) && (ownerId == null || doc.ownerId == ownerId))
                    resultMap.putIfAbsent(doc.documentId, doc);
            }
        }

        return new ArrayList<>(resultMap.values());
    }

    @Nullable
    public static Document2 findByUuid(final @Nullable String uuid) {
        if (uuid == null || uuid.isEmpty())
            return EMPTY;

        // The lock is released before the query, so two threads missing the cache at once can each
        // build an object; the later cache put replaces the earlier one.
        synchronized (LOCK) {
            final WeakReference<Document2> ref = byUuidCache.getOrDefault(uuid, null);
            Document2 doc;
            if (ref != null && (doc = ref.get()) != null)
                return doc;
        }


        final String[] projection = DOCUMENT_COLUMNS;

        final String selection = "DocumentUUID=?";

        final String[] selectionArgs = {uuid};
        // The value for the WHERE clause

        final Cursor c = CashboxDbHelper.getCheckedDatabase(false).query(
                "Documents",
                projection,
                selection,
                selectionArgs,// The values for the WHERE clause
                null,  // don't group the rows
                null,   // don't filter by row groups
                null
        );
        try {
            // Only the first matching row is used.
            if (c.moveToNext()) {
                final Document2 doc = Document2.fromCursor(c);

                synchronized (LOCK) {
                    byIdCache.put(doc.documentId, new WeakReference<>(doc));
                    byUuidCache.put(doc.uuid, new WeakReference<>(doc));
                }

                return doc;
            }
        } finally {
            //at the end or immediately after last use of the item
            c.close();
        }
        return EMPTY;
    }

    /**
     * Only builds the path; the directory is not created here, and execute creates parent folders
     * when it writes a file.
     */
    public static String getDocumentsDirectory() {
        return DbUtility.requireContext().getFilesDir() +
                File.separator +
                "documents";
    }

    /**
     * Looks up byIdCache with the given id and drops the cached object from both maps only when
     * its stamp is strictly before changedUtc, so the next lookup rereads the row. An equal or
     * later stamp, or no live entry, leaves the cache unchanged.
     */
    public static void evictForOwner(final long ownerEntityId, final @NonNull DateTime changedUtc) {
        synchronized (LOCK) {
            final WeakReference<Document2> ref = byIdCache.getOrDefault(ownerEntityId, null);
            Document2 doc;
            boolean cacheBehindData;
            if (ref != null && (doc = ref.get()) != null) {
                cacheBehindData = doc.getStamp().isBefore(changedUtc);
            } else {
                return;
            }
            if (cacheBehindData) {
                byIdCache.remove(doc.documentId);
                byUuidCache.remove(doc.uuid);
            }
        }
    }

    /**
     * Removes every row, clears both caches, tries to delete a directory and logs a protocol
     * entry. The caches are cleared after the DELETE so no lookup keeps serving removed rows.
     */
    public static void deleteAll() {
        final SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        db.execSQL("DELETE FROM Documents");

        synchronized (LOCK) {
            byIdCache.clear();
            byUuidCache.clear();
        }

        final File rootDir = new File(DbUtility.requireContext().getFilesDir() + File.separator + "file:///documents/");

        if (rootDir.exists()) {
            // File.delete removes only an empty directory and reports failure with false instead
            // of throwing, so failure is just logged.
            if (!rootDir.delete())
                AppLogger.error("Document.wipeAll: failed to wipe documents root directory " + rootDir.getAbsolutePath());
        }

        final EntityType entityType = EntityType.USER;
        // Logged with id -1, an empty string and the USER entity type.
        ProtocolEntry.log(-1, "", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted), entityType);
    }

    /**
     * Final, so a document never changes identity; -1 marks EMPTY.
     */
    public final long documentId;
    public String uuid;
    public String description;
    public int docType;
    /**
     * Stored without the dot; reloadRelativeFilePath inserts the "." between uuid and extension.
     */
    public String fileExtension = "";//saved to DB
    /**
     * Set by setContent from the byte array length; create inserts 0, and the real value reaches
     * the row through execute.
     */
    public int fileSize = 0;//saved to DB
    public String mimeType = "";//e.g. "application/pdf" / "image/jpeg"
    /**
     * file path individually generated without base directory
     **/
    public String relativePath = "";
    /**
     * DELETED makes openContentStream and getContentText return null, makes setContent refuse, and
     * makes execute delete the file instead of writing it.
     */
    public ItemStatus status = ItemStatus.ACTIVE;
    public boolean isPublic = false;
    public EntityType ownerType = EntityType.NONE;
    /**
     * -1 when no owner is set.
     */
    public long ownerId = -1;
    public long changedUserId = -1;

    /**
     * Pending bytes. When non-null, openContentStream serves them instead of the file, and execute
     * writes them to disk; execute does not reset this field afterwards.
     */
    public byte[] content = null;

    /**
     * Walks dir recursively and adds to output every file whose name, minus its last extension, is
     * not in uuidSet. Example: "ab.c.pdf" is checked as "ab.c". A name with no dot, or whose only
     * dot is at index 0, is checked whole. An unlistable dir (listFiles returns null) adds
     * nothing.
     */
    public static void collectOrphanFiles(final @NonNull File dir, final @NonNull HashSet<String> uuidSet, final @NonNull ArrayList<File> output) {
        final File[] children = dir.listFiles();
        if (children == null)
            return;
        for (final File child : children) {
            if (child.isDirectory()) {
                collectOrphanFiles(child, uuidSet, output);
            } else {
                final String name = child.getName();
                final int dotIndex = name.lastIndexOf('.');
                final String uuid = dotIndex > 0 ? name.substring(0, dotIndex) : name;
                if (!uuidSet.contains(uuid)) output.add(child);
            }
        }
    }

    /**
     * Post-order: children are processed before the emptiness check, so a chain of nested empty
     * folders is removed bottom-up. The dir passed in is itself never deleted.
     */
    public static void deleteEmptySubdirectories(final File dir) {
        final File[] children = dir.listFiles();
        if (children == null)
            return;

        for (File child : children) {
            if (child.isDirectory()) {
                // Recursively process subdirectories
                deleteEmptySubdirectories(child);

                // Check if the subdirectory is now empty
                final File[] grandChildren = child.listFiles();
                // A null listing (unreadable folder) is treated as not empty and kept.
                if (grandChildren != null && grandChildren.length == 0) {
                    if (!child.delete())
                        AppLogger.error("Document.deleteEmptySubDirectories: deletion of empty directory '" + child.getAbsolutePath() + "' failed!");
                }
            }
        }
    }

    /**
     * The sweep runs only on every 100th call: the counter starts at 0, the 100th call brings it
     * back to 0 and triggers removal of cleared references from both maps.
     */
    public static void evictStaleEntries() {
        synchronized (LOCK) {
            cleanupCounter = (cleanupCounter + 1) % 100;
            if (cleanupCounter == 0) {
                byIdCache.entrySet().removeIf(p -> p.getValue().get() == null);
                byUuidCache.entrySet().removeIf(p -> p.getValue().get() == null);
            }
        }
    }

    /**
     * Sets defaults only; uuid and description stay null until create or fromCursor fill them, and
     * EMPTY is built through this constructor.
     */
    public Document2(long documentId) {
        super();
        this.documentId = documentId;
        ownerType = EntityType.NONE;
        ownerId = -1;
        docType = 0;
        fileExtension = "";
        fileSize = 0;
        mimeType = "";
        relativePath = "";
        status = ItemStatus.ACTIVE;
        isPublic = false;
        changedUserId = -1;

        content = null;
    }



    /**
     * Shared by all callers of evictStaleEntries and changed only under LOCK.
     */
    public static int cleanupCounter = 0;

    static {
        //register document URI scheme
        final DocumentUriHandler handler = new DocumentUriHandler();
        // Registers the handler once, at class initialization, under the same prefix that getUri
        // produces; it is therefore only in place after Document2 has been loaded.
        final HashMap handlers = ImageHelper.uriHandlers;
        if (!handlers.containsKey("file:///documents/"))
            handlers.put("file:///documents/", handler);
    }

    /**
     * Order matters: the id and uuid come first, because reloadRelativeFilePath builds the path
     * from the uuid. The object is cached before the insert so listForOwner can see it. The row is
     * written with FileSize 0 and IsChangedLocally 0.
     */
    public static Document2 create(final int documentType,
                                   final long ownerId,
                                   final @NonNull String description,
                                   final @NonNull String fileExtension,
                                   final @NonNull String fileMimeType,
                                   final @NonNull EntityType ownerEntityType) {

        final Document2 d = new Document2(ConstantsHolder.SHARED.nextEntityId(EntityType.DOCUMENT));
        d.uuid = UUID.randomUUID().toString();
        d.description = description;
        d.ownerType = ownerEntityType;
        d.docType = documentType;
        d.ownerId = ownerId;
        d.fileExtension = fileExtension;
        d.changedUserId = User.currentUser().id;

        // An empty mime type is derived from the extension. The match is case-sensitive, so "JPG"
        // hits the default branch, is logged and leaves mimeType empty.
        if (fileMimeType.isEmpty()) {
            switch (d.fileExtension) {
                case "jpg":
                case "jpeg":
                    d.mimeType = "image/jpeg";
                    break;
                case "png":
                    d.mimeType = "image/png";
                    break;
                case "bmp":
                    d.mimeType = "image/bmp";
                    break;
                case "pdf":
                    d.mimeType = "application/pdf";
                    break;
                case "txt":
                    d.mimeType = "text/plain";
                    break;
                case "":
                    d.mimeType = "application/octet-stream";
                    break;
                default:
                    AppLogger.error("Document.setFileMimeTypeFromFileExtension: file extension '" + d.fileExtension + "' not yet supported! Please extend this method implementation!");
                    d.mimeType = "";
            }
        } else {
            d.mimeType = fileMimeType;
        }

        // Must follow the uuid assignment, since the path is built from its first 5 characters.
        d.reloadRelativeFilePath();
        d.status = ItemStatus.ACTIVE;

        synchronized (LOCK) {
            byIdCache.put(d.documentId, new WeakReference<>(d));
            byUuidCache.put(d.uuid, new WeakReference<>(d));
        }

        // The row's ChangedDateTimeUTC is read from state after this call, so the inserted stamp
        // reflects this toggle.
        d.toggleState();

        //Create data record
        final ContentValues cv = new ContentValues();

        cv.put("DocumentID", d.documentId);//locally generated ID
        cv.put("DocumentUUID", d.uuid);
        cv.put("Description", d.description);
        cv.put("FileExtension", d.fileExtension);
        cv.put("FileSize", 0);
        cv.put("FileMimeType", d.mimeType);
        cv.put("FilePath", d.relativePath);
        cv.put("Status", d.status.code);
        cv.put("IsPublic", 0);
        cv.put("OwnerEntityType", d.ownerType.code);
        cv.put("OwnerEntityDocType", CommonUtils.attachmentTypeName(d.docType));
        cv.put("OwnerEntityID", d.ownerId);
        cv.put("IsChangedLocally", 0);
        cv.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(d.state.get().stamp));
        cv.put("ChangedUserID", d.changedUserId);

        //insert the record
        CashboxDbHelper.getCheckedDatabase(false).insert("Documents", null, cv);

        return d;
    }

    /**
     * Expects the DOCUMENT_COLUMNS projection in that order. Each NULL column gets a default (-1
     * for ids, "" for strings, 0 for numbers), and content stays null so bytes are read lazily
     * from the file.
     */
    public static Document2 fromCursor(final @NonNull Cursor c) {

        final Document2 d = new Document2(c.isNull(0) ? -1 : c.getLong(0));

        d.uuid = c.isNull(1) ? "" : c.getString(1);
        d.description = c.isNull(2) ? "" : c.getString(2);
        d.fileExtension = c.isNull(3) ? "" : c.getString(3);
        d.fileSize = c.isNull(4) ? 0 : c.getInt(4);
        d.mimeType = c.isNull(5) ? "" : c.getString(5);
        d.relativePath = c.isNull(6) ? "" : c.getString(6);
        d.status = ItemStatus.fromCode(c.isNull(7) ? 0 : c.getInt(7));
        d.isPublic = (c.isNull(8) ? 0 : c.getInt(8)) != 0;
        d.ownerType = EntityType.fromCode(c.isNull(9) ? 0 : c.getInt(9));
        // The doc type is stored as a name and converted back here; execute and create write it
        // with attachmentTypeName.
        d.docType = CommonUtils.typeFromName(c.isNull(10) ? "" : c.getString(10));
        d.ownerId = c.isNull(11) ? -1 : c.getLong(11);
        // IsChangedLocally is read as the Snapshot revision, and execute writes st.revision back
        // into the same column.
        d.state.set(new Snapshot(c.isNull(12) ? 0 : c.getInt(12), Utility.parseDateTimeDbUtc(c.isNull(13) ? null : c.getString(13), false)));
        d.changedUserId = c.isNull(14) ? -1 : c.getLong(14);

        d.content = null;

        return d;
    }

    @Override
    public @NonNull String getLabel() {
        return description;
    }

    @Override
    public EntityType getKind() {
        return EntityType.DOCUMENT;
    }

    @Override
    public long getId() {
        return documentId;
    }

    /**
     * Updates every column except DocumentID, using the id as the key, and then handles the file
     * only when content is pending. If no row has this id, the update changes nothing.
     */
    @Override
    public void execute() {
        final Snapshot st = this.state.get();
        final ContentValues cv = new ContentValues();
        cv.put(DOCUMENT_COLUMNS[1], uuid);
        cv.put(DOCUMENT_COLUMNS[2], description);
        cv.put(DOCUMENT_COLUMNS[3], fileExtension);
        cv.put(DOCUMENT_COLUMNS[4], fileSize);
        cv.put(DOCUMENT_COLUMNS[5], mimeType);
        // Stores the relative path, without the base directory, so rows stay valid if the files
        // directory moves.
        cv.put(DOCUMENT_COLUMNS[6], getFilePath(false));
        cv.put(DOCUMENT_COLUMNS[7], status.code);
        cv.put(DOCUMENT_COLUMNS[8], isPublic ? 1 : 0);
        cv.put(DOCUMENT_COLUMNS[9], ownerType.code);
        cv.put(DOCUMENT_COLUMNS[10], CommonUtils.attachmentTypeName(docType));
        cv.put(DOCUMENT_COLUMNS[11], ownerId);
        cv.put(DOCUMENT_COLUMNS[12], st.revision);
        cv.put(DOCUMENT_COLUMNS[13], Utility.formatDateTimeMillisUtc(st.stamp));
        cv.put(DOCUMENT_COLUMNS[14], changedUserId);

        final SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        db.update("Documents", cv, "DocumentID=" + documentId, null);

        if (content != null) {
            //save content as file
            final File file = new File(getFilePath(true));
            // A live document gets its parent folder and file created when missing, then the bytes
            // written; a deleted one has its file removed.
            if (status != ItemStatus.DELETED) {
                if (!file.exists()) {
                    //make dirs and create file
                    try {
                        final File parent = file.getParentFile();
                        // If the parent folder cannot be made, the method logs and returns; the
                        // row update above has already been applied.
                        if(parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
                            AppLogger.wtf("Document.saveToDB: mkdirs failed with FALSE for file path '" + file.getAbsolutePath() + "'");
                            return;
                        }
                        if(!file.createNewFile()) {
                            AppLogger.wtf("Document.saveToDB: createNewFile failed with FALSE for file path '" + file.getAbsolutePath() + "'");
                            return;
                        }
                    } catch (Exception ex) {
                        AppLogger.wtfException("Document.saveToDB: createNewFile failed with Exception ", ex);
                        return;
                    }
                }
                //write file
                try {
                    // FileOutputStream truncates any existing file, so the written file holds
                    // exactly the current content.
                    final FileOutputStream fos = new FileOutputStream(file);
                    fos.write(content);
                    fos.close();
                } catch (Exception ex) {
                    AppLogger.wtfException("Document.saveToDB: writing to FileOutputStream failed with Exception ", ex);
                }
            } else {//d.status == ItemStatus.DELETED
                if (file.exists()) { //d.relativePath is not null
                    if (!file.delete()) {
                        AppLogger.error("Document.saveToDB: set document status to DELETED. Deletion of physical file failed!");
                        return;
                    }
                }
            }
        }
    }


    @Nullable
    public static Document2 findById(final long documentId) {
        if (documentId == -1)
            return EMPTY;
        synchronized (LOCK) {
            final WeakReference<Document2> ref = byIdCache.getOrDefault(documentId, null);
            Document2 doc;
            if (ref != null && (doc = ref.get()) != null)
                return doc;
        }

        final String[] projection = DOCUMENT_COLUMNS;

        final String selection = "DocumentID=" + documentId;

        final Cursor c = CashboxDbHelper.getCheckedDatabase(false).query(
                "Documents",
                projection,
                selection,
                null,// The values for the WHERE clause
                null,  // don't group the rows
                null,   // don't filter by row groups
                null
        );
        try {
            if (c.moveToNext()) {
                final Document2 doc = Document2.fromCursor(c);

                synchronized (LOCK) {
                    byIdCache.put(doc.documentId, new WeakReference<>(doc));
                    byUuidCache.put(doc.uuid, new WeakReference<>(doc));
                }
                return doc;
            }
        } finally {
            //at the end or immediately after last use of the item
            c.close();
        }
        return EMPTY;
    }

    /*=========================Binary Content================================*/

    @Nullable
    public final String getContentText() {
        // Reads the whole content stream into memory and decompresses it with
        // Utility.decompressString. A read failure is logged, and an empty array is decompressed
        // instead.
        if (documentId == -1 || status == ItemStatus.DELETED) return null;

        byte[] content = null;

        if (documentId != -1 && status != ItemStatus.DELETED) {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                try (InputStream is = openContentStream()) {
                    is.transferTo(bos);
                    content = bos.toByteArray();
                }
            } catch (IOException | NullPointerException ex) {
                AppLogger.wtfException("Document.getFileContentByteArray: failed with ", ex);
                content = new byte[0];
            }
        }
        return Utility.decompressString(content, false);
    }

    @Nullable
    public final Bitmap[] getContentAsBitmaps(final @NonNull Context activity) {
        switch (fileExtension) {
            case "png":
            case "jpeg":
            case "jpg":
            case "bmp":
                return new Bitmap[]{BitmapFactory.decodeStream(openContentStream(), null, null)};


            case "txt":
                AppLogger.error("Document.getFileContentAsBitmaps: file extension 'txt' not yet supported!");
                return null;
            case "pdf": {
                // The temporary copy is named after the uuid in the cache dir, because the
                // renderer takes a File rather than a stream.
                final Path path = Paths.get(activity.getCacheDir().getAbsolutePath(), uuid + ".pdf");
                try {
                    try (OutputStream os = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                        openContentStream().transferTo(os);
                    }
                    return CashboxUtils.renderPdfPages(path.toFile());
                } catch (Exception ex) {
                    AppLogger.wtfException("Document.getFileContentAsBitmaps: opening temp file failed.", ex);
                    return new Bitmap[0];
                } finally {
                    try {
                        // Runs in finally, so the temporary pdf is removed whether rendering
                        // succeeded or threw.
                        Files.deleteIfExists(path); // No need to check exists() first
                    } catch (IOException ex) {
                        AppLogger.errorException("Document.getFileContentAsBitmaps: deleting temp file failed.", ex);
                    }
                }
            }

            default:
                AppLogger.error("Document.getFileContentAsBitmaps: file extension '" + fileExtension + "' not yet supported! Please extend this method implementation!");
                return null;
        }
    }

    /**
     * Order of precedence: null for EMPTY or deleted documents, then pending in-memory bytes, then
     * the file. A missing path, a missing or unreadable file, or a failed open all log and return
     * an empty stream rather than null. A returned FileInputStream is owned and closed by the
     * caller.
     */
    public final InputStream openContentStream() {
        if (this.documentId == -1 || this.status == ItemStatus.DELETED) return null;

        if (content != null) {
            return new ByteArrayInputStream(content);
        }

        final File file;
        if (getFilePath(false).isEmpty()) {
            return new ByteArrayInputStream(new byte[0]);
        } else { //read from file in storage
            file = new File(getFilePath(true));
            if (!file.exists() || !file.isFile()) {
                AppLogger.error("Document: file does not exist with path " + file.getAbsolutePath());
                return new ByteArrayInputStream(new byte[0]);
            }

            if (!file.canRead()) {
                AppLogger.error("Document: file is not readable with path " + file.getAbsolutePath());
                return new ByteArrayInputStream(new byte[0]);
            }

            try {
                return new FileInputStream(file);
            } catch (Exception ex) {
                AppLogger.error("Document: opening FileInputStream failed for path " + file.getAbsolutePath() + " with " + ex.getClass() + " " + ex.getMessage());
                return new ByteArrayInputStream(new byte[0]);
            }
        }
    }

    /*=============================Utilities========================================*/

    public final String getFilePath(boolean withBasePath) {
        // Normalizes null to "", so callers can rely on a non-null result. Example:
        // "1b4e2/1b4e28ba.png" with base gives the files dir + "/documents/1b4e2/1b4e28ba.png".
        if (relativePath == null)
            relativePath = "";

        if (relativePath.isEmpty())
            return "";
        else {
            if (withBasePath)
                //prepend documents root directory
                return getDocumentsDirectory() + File.separator + relativePath;
            else
                return relativePath;
        }
    }

    /** Marks the document changed and queues it to be written. */
    public final void save() {
        toggleState();
    }

    public final String getUri() {
        return "file:///documents/" + this.ownerType.name + "/" + CommonUtils.attachmentTypeName(this.docType) + "/" + this.uuid;
    }

    public final void reloadRelativeFilePath() {
        // Example: uuid "1b4e28ba-2d11" with extension "png" gives "1b4e2/1b4e28ba-2d11.png",
        // spreading files over subfolders by uuid prefix. A null uuid or one shorter than 5
        // characters throws inside the try; the exception is logged and relativePath keeps its
        // previous value.
        try {
            final String fileName = uuid + "." + fileExtension;
            //subdirectory named by the first 5 characters of the uuid
            relativePath = uuid.substring(0, 5) + File.separator + fileName;
        } catch (Exception ex) {
            AppLogger.wtfException("Document.reloadRelativeFilePath: Failed with: ", ex);
        }
    }

    /**
     * Reads the whole file in 1 KB chunks and hands the bytes to setContent. A missing or
     * unreadable source, or a read error, is logged and leaves content unchanged.
     */
    public final void setContentFromFile(final File sourceFile) {

        if (!sourceFile.exists()) {
            AppLogger.error("Document.setFileContent(file): source file " + sourceFile.getAbsolutePath() + " does not exist on disk!");
            return;
        }

        if (!sourceFile.canRead()) {
            AppLogger.error("Document.setFileContent(file): source file " + sourceFile.getAbsolutePath() + " is not readable!");
            return;
        }


        try (FileInputStream fis = new FileInputStream(sourceFile)) {
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                int nRead;
                byte[] data = new byte[1024];
                while ((nRead = fis.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
                setContent(buffer.toByteArray());
            }
        } catch (Exception ex) {
            AppLogger.wtfSpeedy("Document.setFileContent(file): failed with exception ", ex);
        }
    }

    /**
     * Refuses on deleted documents. Otherwise it recomputes the path so a changed extension takes
     * effect, stores the given array itself as content, sets fileSize to its length, records the
     * current user and calls toggleState; the file is written later by execute.
     */
    public final void setContent(byte[] fileContent) {
        if (status == ItemStatus.DELETED) {
            AppLogger.error("Document.setFileContent(bytes): document status is 'deleted'. Refuse setting content.");
            return;
        }

        reloadRelativeFilePath();
        content = fileContent;
        fileSize = fileContent.length;

        changedUserId = User.currentUser().id;
        toggleState();
    }

}
