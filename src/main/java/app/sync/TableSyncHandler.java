/*
 * Sync adapter that serves one of ten tables, choosing all per-table behaviour through switches on
 * type: names, participation checks, column and key lists, a row filter, row transforms and the
 * refresh after a record syncs. transformIncoming and transformOutgoing return the row, possibly
 * edited, or null for rows that the type filters out. saveSyncedRecord mostly refreshes an
 * in-memory entity cache from the database. It checks the cache under the entity's lock, clears
 * the loaded flag when the entry cannot be used, and reloads the row outside the lock only when
 * checkDate is newer than the cached change time.
 */
package app.sync;

import android.database.Cursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.cashbox.data.Certificate2;
import app.cashbox.data.Document2;
import app.db.CashboxDbHelper;
import app.group.UserGroup;
import app.group.UserPermission;
import app.files2.Utility;
import app.log.AppLogger;
import app.product.Product;
import app.product.ProductGroup;
import app.product.ProductPricingRule;
import app.receipt.ReceiptConfirmation;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import time.DateTime;

/**
 * Sync adapter for one table chosen by type: 0 Certificates, 1 DaldaFenAccounting, 2 Documents,
 * 3 ProductGroups, 4 ProductPricingRules, 5 Products, 6 ReceiptConfirmations, 7 Settings, 8
 * UserGroups, 9 UserPermissions. Most switches send 9 and any unknown type to the UserPermissions
 * branch through default, so a new type needs its own case in every switch.
 */
public final class TableSyncHandler extends GenericDataSyncAdapter {
    /**
     * Fixed at construction; besides naming the table it decides which cache saveSyncedRecord
     * touches.
     */
    public final int type;

    public TableSyncHandler(final int type) {
        this.type = type;
    }

    @Override
    public String getDescription() {
        switch (type) {
            case 0: return "Certificates";
            case 1: return "DaldaFenAccounting";
            case 2: return "Documents";
            case 3: return "ProductGroups";
            case 4: return "ProductPricingRules";
            case 5: return "Products";
            case 6: return "ReceiptConfirmations";
            case 7: return "Settings";
            case 8: return "UserGroups";
            default: return "UserPermissions";
        }
    }

    @Override
    public String getLabel() {
        // Labels are sd_ plus the lower-cased table name, except DaldaFenAccounting, which uses
        // sd_closingrunaccounting.
        switch (type) {
            case 0: return "sd_certificates";
            case 1: return "sd_closingrunaccounting";
            case 2: return "sd_documents";
            case 3: return "sd_productgroups";
            case 4: return "sd_productpricingrules";
            case 5: return "sd_products";
            case 6: return "sd_receiptconfirmations";
            case 7: return "sd_settings";
            case 8: return "sd_usergroups";
            default: return "sd_userpermissions";
        }
    }

    /**
     * Whether the table takes part in sync depends on the tax mode of the matching
     * SERVICE_SYNC_DIR setting. DaldaFenAccounting is never supported and Settings always are.
     */
    @Override
    public boolean isSupported() {
        switch (type) {
            case 1: return false;

            // Product groups, pricing rules and products follow the products direction setting.
            case 3:
            case 4:
            case 5: return AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_PRODUCTS.getIntValue());

            // Receipt confirmations and certificates follow the receipts direction setting.
            case 6:
            case 0: return AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_RECEIPTS.getIntValue());

            // User groups, user permissions and any unknown type follow the users setting; the
            // default label sitting before cases 2 and 7 does not change which case matches.
            case 8:
            default: return AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_USERS.getIntValue());

            // group 2 triggered by at least one of the properties
            case 2:
                // The four settings are checked in order and evaluation stops at the first that
                // passes.
                return AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_PRODUCTS.getIntValue())
                    || AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue())
                    || AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_USERS.getIntValue())
                    || AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_RECEIPTS.getIntValue());
            case 7: return true;
        }
    }

    /**
     * Same grouping as isSupported but with isTaxModeTwo. Unlike isSupported, DaldaFenAccounting
     * here follows the receipts setting.
     */
    @Override
    public boolean isReady() {
        switch (type) {
            case 1: return AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_RECEIPTS.getIntValue());

            case 3:
            case 4:
            // Each group reads the same setting as in isSupported, so a table can be supported but
            // not ready, or the reverse, depending on which tax mode check its setting passes.
            case 5: return AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_PRODUCTS.getIntValue());

            case 6:
            case 0: return AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_RECEIPTS.getIntValue());

            case 8:
            default: return AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_USERS.getIntValue());

            case 2:
                return AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_PRODUCTS.getIntValue())
                    || AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue())
                    || AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_USERS.getIntValue())
                    || AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_RECEIPTS.getIntValue());

            case 7: return true;
        }
    }


    @Override
    public String[] getSyncColumns() {
        switch (type) {
            case 5: return Product.productColumns;
            case 3: {
                // all product group columns except ProductGroupName
                final String[] fields = ProductGroup.columns;
                // The copy is one shorter than ProductGroup.columns, so ProductGroupName must
                // occur there exactly once; e.g. five columns including it yield the other four in
                // their original order.
                final String[] columnNames = new String[fields.length - 1];

                for (int i = 0, j = 0; i < fields.length; i++) {
                    if (!fields[i].equals("ProductGroupName")) {
                        columnNames[j++] = fields[i];
                    }
                }
                return columnNames;
            }
            case 6: return ReceiptConfirmation.COLUMNS;
            case 8: return UserGroup.columnNames;
            default: return UserPermission.COLUMNS;
            case 4: return ProductPricingRule.COLUMNS;
            case 0: return Certificate2.COLUMNS;
            case 2: return Document2.DOCUMENT_COLUMNS;
            // The column list is written out inline and includes both key columns that
            // getKeyColumns returns for this type.
            case 1: return new String[]{
                        "DaldaFenID",
                        "BookingPositionID",
                        "Amount",
                        "AmountType",
                        "BookingAccount",
                        "BookingAccountContra",
                        "BookingText",
                        "ChangedDateTimeUTC",
                        "IsChangedLocally"};
            case 7: return SettingKey.COLUMNS;
        }
    }

    @Override
    public String[] getKeyColumns() {
        switch (type) {
            case 5: return new String[]{"ProductID"};
            case 3: return new String[]{"ProductGroupID"};
            case 6: return new String[]{"ReceiptID"};
            case 8: return new String[]{"UserGroupID"};
            // saveSyncedRecord reads these keys in the same order: keys[0] group, keys[1] user,
            // keys[2] permission name.
            default: return new String[]{
                    "UserGroupID",
                    "UserID",
                    "PermissionName"};
            case 4: return new String[]{"ProductPricingRuleID"};
            case 0: return new String[]{"CertificateID"};
            case 2: return new String[]{"DocumentID"};
            // Composite key, so a record is identified by closing run plus booking position.
            case 1: return new String[]{"DaldaFenID", "BookingPositionID"};
            case 7: return new String[]{"Name"};
        }
    }

    @Override
    public JSONArray getSelectCondition() {
        switch (type) {
            case 2: {
                // Builds a list of conditions, each a [column, operator, value] triple, giving
                // [["OwnerEntityDocType","<>","printout"]] so that printout documents are
                // excluded.
                final JSONArray and = new JSONArray();
                final JSONArray cond = new JSONArray();

                cond.put("OwnerEntityDocType");
                cond.put("<>");
                cond.put("printout");

                and.put(cond);

                return and;
            }
        }
        // Every other type uses the superclass condition unchanged.
        return super.getSelectCondition();
    }

    @Override
    public JSONObject transformIncoming(JSONObject v) throws JSONException {
        switch (type) {
            case 5: {
                // Rating is removed only while PRODUCT_RATING_TYPE is 0, Balances always;
                // transformOutgoing applies the same edits.
                if (SettingKey.PRODUCT_RATING_TYPE.getIntValue() == 0)
                    v.remove("Rating");
                v.remove("Balances");
                return v;
            }
            case 7: {
                // getString throws JSONException when the row has no Name.
                final String name = v.getString("Name");
                final SettingKey key = SettingKey.fromName(name);

                // An unknown name is logged and rejected; a known key passes only with
                // syncDirection 3 or 4, and every other direction also returns null.
                if (key == null) {
                    AppLogger.error("ServiceSyncSettings.onBeforeReceiveRow: unknown settings name '" + name + "'.");
                }
                else if (key.syncDirection == 3 || key.syncDirection == 4) {
                    return v;
                }

                return null;
            }
        }
        return v;
    }

    @Override
    public JSONObject transformOutgoing(JSONObject v) throws JSONException {
        switch (type) {
            case 2: {
                // A missing DocumentID gives -1, which findById is expected to answer with a
                // document whose id is -1.
                long documentId = AppUtils.getLongOrDefault(v, "DocumentID", -1L);
                final Document2 doc = Document2.findById(documentId);

                // An unknown document is still sent, only without FileContentBase64; FilePath is
                // removed in both cases.
                if (doc.documentId == -1L) {
                    AppLogger.wtf("ServiceSyncDocuments.onBeforeSendRow: documentID " + documentId + " not found!");
                }
                else {
                    v.put("FileContentBase64", doc.getContentText());
                }
                v.remove("FilePath");
                return v;
            }
            case 5: {
                if (SettingKey.PRODUCT_RATING_TYPE.getIntValue() == 0)
                    v.remove("Rating");
                v.remove("Balances");
                return v;
            }
            case 7: {
                final SettingKey key = SettingKey.fromName(v.getString("Name"));
                // Outgoing settings pass for syncDirection 2 or 4 while incoming ones pass for 3
                // or 4, so 4 flows both ways; an unknown name returns null here without logging.
                return key != null && (key.syncDirection == 2 || key.syncDirection == 4) ? v : null;
            }
            case 9: {
                // A permission row is sent only if its name holds a non-whitespace code point;
                // e.g. null or "  " yields null, " edit" returns v.
                String permissionName = v.isNull("PermissionName") ? null : v.getString("PermissionName");
                if (permissionName != null) {
                    int length = permissionName.length();
                    int offset;

                    for (offset = 0; offset < length;) {
                        // Steps by code point so a surrogate pair is tested as one character.
                        int codepoint = permissionName.codePointAt(offset);
                        if (!Character.isWhitespace(codepoint)) {
                            return v;
                        }
                        offset += Character.charCount(codepoint);
                    }
                }
            }
            // Reached only from case 9, when the name is null or all whitespace.
            return null;
        }
        // Types with no case here, unknown values included, send the row unchanged rather than
        // taking the UserPermissions path.
        return v;
    }

    @Override
    public void saveSyncedRecord(final String[] keys, final DateTime checkDate, final JSONObject returnValue) {
        // Case 1 does nothing. The default branch covers UserPermissions, type 9 and unknown
        // values, and matching is the same despite its position before the other cases.
        switch (type) {
            case 1:
                break;
            default: {
                // Unparsable ids become -1; the permission name is taken as is.
                long group = Utility.parseLongOrDefault(-1L, keys[0]);
                long user = Utility.parseLongOrDefault(-1L, keys[1]);
                String permission = keys[2];

                UserPermission entry;

                synchronized (UserPermission.LOCK) {
                    if (!UserPermission.loaded) {
                        return;
                    }
                    // The cache maps a group id to a map from permission name to entry; the user
                    // id plays no part in this lookup.
                    final Map<String, UserPermission> permissions = (Map<String, UserPermission>) UserPermission.CACHE.get(group);

                    // A missing group map, or an entry whose groupId is -1, clears loaded so the
                    // cache counts as not loaded and this refresh is skipped.
                    if (permissions == null) {
                        UserPermission.loaded = false;
                        return;
                    }

                    entry = permissions.get(permission);

                    if (entry == null) {
                        entry = UserPermission.EMPTY;
                    }
                    if (entry.groupId == -1L) {
                        UserPermission.loaded = false;
                        return;
                    }
                }

                // The query matches all three key columns with a limit of 1 and passes the cached
                // entry to UserPermission.read for the update.
                if (checkDate.compareTo(entry.getChangedDateTime()) > 0) {
                    final SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                    final Cursor cursor = db.query("UserPermissions", UserPermission.COLUMNS, "UserGroupID=? AND UserID=? AND PermissionName=?",
                            new String[]{Long.toString(group), Long.toString(user), permission}, null, null, null, "1");
                    try {
                        if (cursor.moveToFirst()) {
                            UserPermission.read(cursor, entry);
                        }
                    }
                    catch(Throwable throwable){
                        // Closing on failure adds any close error to the original error as
                        // suppressed before rethrowing it; each branch below uses the same
                        // pattern.
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Throwable suppressed) {
                                throwable.addSuppressed(suppressed);
                            }
                        }
                        throw throwable;
                    }
                    cursor.close();
                }
                return;
            }

            // A product group refresh also refreshes every product that belongs to the group.
            case 3: {
                long groupId = Utility.parseLongOrDefault(-1L, keys[0]);
                ProductGroup productGroup;

                synchronized (ProductGroup.lock) {
                    if (!ProductGroup.loaded) {
                        return;
                    }
                    productGroup = ProductGroup.cache.get(groupId);

                    if (productGroup == null) {
                        productGroup = ProductGroup.defaultGroup;
                    }
                    if (productGroup.id == -1L) {
                        ProductGroup.loaded = false;
                        return;
                    }
                }

                if (checkDate.compareTo(productGroup.getChangedDateTime()) > 0L) {
                    final SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                    final Cursor cursor = db.query("ProductGroups", ProductGroup.columns, "ProductGroupID=?",
                            new String[]{Long.toString(groupId)}, null, null, null, "1");
                    try {
                        if (cursor.moveToFirst()) {
                            // fromCursor fills the cached group from the row, that group's
                            // products are fetched and each is put back through updateCaches, and
                            // markAllDirty runs once after the loop.
                            for(Product product : Product.getAllByGroup(ProductGroup.fromCursor(cursor, productGroup))){
                                Product.updateCaches(product);
                            }
                            Product.markAllDirty();
                        }
                    }
                    catch(Throwable throwable){
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch(Throwable t){
                                throwable.addSuppressed(t);
                            }
                        }
                        throw throwable;
                    }
                    cursor.close();
                }
                return;
            }
            case 5: {
                refreshProduct(keys, checkDate, returnValue);
                break;
            }
            case 6: {
                // Confirmations are refreshed only if already cached, with no lock and no date
                // check; the old instance is removed, passed to load, and the result put back
                // under the same receipt id.
                final long receiptId = Utility.parseLongOrDefault(-1L, keys[0]);
                final ReceiptConfirmation confirmation = (ReceiptConfirmation) ReceiptConfirmation.CACHE.remove(receiptId);

                if (confirmation != null) {
                    final ReceiptConfirmation newConfirmation = ReceiptConfirmation.load(receiptId, confirmation);
                    ReceiptConfirmation.CACHE.put(receiptId, newConfirmation);
                }
                return;
            }
            case 7: {
                // The named setting is reloaded with no date check; an unknown name is ignored.
                final SettingKey key = SettingKey.fromName(keys[0]);

                if (key != null) {
                    key.reload();
                }
                break;
            }
            case 8: {
                refreshUserGroup(keys, checkDate, returnValue);
                return;
            }
            case 4: {
                // The cache is a collection searched linearly by id under LOCK; a miss or an id of
                // -1 clears cacheLoaded and skips the refresh.
                final long entryId = Utility.parseLongOrDefault(-1L, keys[0]);
                final ProductPricingRule rule;

                synchronized (ProductPricingRule.LOCK) {
                    if (!ProductPricingRule.cacheLoaded) {
                        return;
                    }

                    ProductPricingRule found = null;
                    for (final ProductPricingRule r : ProductPricingRule.CACHE) {
                        if (r.id == entryId) {
                            found = r;
                            break;
                        }
                    }
                    rule = found;

                    if (rule == null || rule.id == -1L) {
                        ProductPricingRule.cacheLoaded = false;
                        return;
                    }
                }

                // As in the other branches, the row is re-read only when checkDate is after the
                // rule's change time, and cursorToInstance receives the cached rule.
                if (checkDate.compareTo(rule.getChangedDateTime()) > 0L) {
                    final SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                    final Cursor cursor = db.query("ProductPricingRules", ProductPricingRule.COLUMNS,
                            "ProductPricingRuleID=?", new String[]{Long.toString(entryId)}, null, null, null, "1");
                    try {
                        if (cursor.moveToFirst()) {
                            ProductPricingRule.cursorToInstance(cursor, rule);
                        }
                    }
                    catch(Throwable throwable){
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Throwable suppressed) {
                                throwable.addSuppressed(suppressed);
                            }
                        }
                        throw throwable;
                    }
                    cursor.close();
                }
                break;
            }
            case 0: {
                // Certificates compare checkDate with getStamp rather than a changed date time,
                // and the query has no row limit.
                long id = Utility.parseLongOrDefault(-1L, keys[0]);
                Certificate2 cert;

                synchronized (Certificate2.lock) {
                    if (!Certificate2.loaded) {
                        return;
                    }
                    cert = (Certificate2) Certificate2.cache.get(id);

                    if (cert == null) {
                        cert = Certificate2.EMPTY;
                    }
                    if (cert.certificateId == -1L) {
                        Certificate2.loaded = false;
                        return;
                    }
                }

                if (checkDate.compareTo(cert.getStamp()) > 0L) {
                    final SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
                    final Cursor cursor = db.query("Certificates", Certificate2.COLUMNS, "CertificateID=?",
                    new String[]{Long.toString(id)}, null, null, null);
                    try {
                        if (cursor.moveToFirst()) {
                            Certificate2.fromCursor(cursor, cert);
                        }
                    }
                    catch(Throwable throwable){
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Throwable suppressed) {
                                throwable.addSuppressed(suppressed);
                            }
                        }
                        throw throwable;
                    }
                    cursor.close();
                }
                break;
            }
            case 2: {
                // Documents have no cache-loaded check; an unparsable id returns early, otherwise
                // evictForOwner runs with checkDate before any content is handled.
                long documentId = Utility.parseLongOrDefault(-1L, keys[0]);
                Document2 doc;
                byte[] docData;

                if (documentId == -1L) {
                    return;
                }
                Document2.evictForOwner(documentId, checkDate);

                // Content is replaced only when the response carries FileContentBase64: the text
                // goes through compressString, the relative path is reloaded, content and fileSize
                // take the result and its byte length, then toggleState is called.
                if (returnValue.has("FileContentBase64")) {
                    doc = Document2.findById(documentId);

                    if (doc.documentId == -1L) {
                        AppLogger.wtf("ServiceSyncDocuments.onEntityUpdated: documentID " + documentId + " not found!");
                    }
                    else {
                        docData = Utility.compressString(AppUtils.getStringOrDefault(returnValue, "FileContentBase64", null), false);
                        doc.reloadRelativeFilePath();
                        doc.content = docData;
                        doc.fileSize = docData.length;
                        doc.toggleState();
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean needsAppUuid() {
        // Only the Settings table asks for the app UUID; every other type defers to the
        // superclass.
        return type == 7 ? true : super.needsAppUuid();
    }

    private void onRowInserted(String[] keys, DateTime checkDate, JSONObject returnValue) {
        switch (type) {
            default: {
                break;
            }
        }
    }

    private void refreshProduct(String[] keys, DateTime checkDate, JSONObject returnValue) {
        // Unlike the other branches, Long.parseLong throws NumberFormatException on a non-numeric
        // key instead of giving -1.
        long productId = Long.parseLong(keys[0]);
        Product product;

        synchronized (Product.cacheLock) {
            if (!Product.cacheLoaded) {
                return;
            }
            product = (Product) Product.cacheById.get(productId);

            if (product == null) {
                product = Product.defaultProduct;
            }
            if (product.id == -1L) {
                Product.cacheLoaded = false;
                return;
            }
        }

        // After a newer row is read, the refreshed product is put back into the caches and
        // markAllDirty is called, the same as for a product group refresh.
        if (checkDate.compareTo(product.getChangedDateTime()) > 0L) {
            final SQLiteDatabase database = CashboxDbHelper.getCheckedDatabase(false);
            final Cursor cursor =  database.query("Products", Product.productColumns, "ProductID=?",
                    new String[]{Long.toString(productId)}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    Product.updateCaches(Product.fromCursor(cursor, product));
                    Product.markAllDirty();
                }
            }
            catch(Throwable tw) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable t) {
                        tw.addSuppressed(t);
                    }
                }
                throw tw;
            }
            cursor.close();
        }
    }

    private void refreshUserGroup(final String[] keys, final DateTime checkDate, final JSONObject returnValue) {
        // Follows the permission pattern: look up under LOCK, fall back to EMPTY, clear loaded
        // when the id is -1, and re-read outside the lock only when checkDate is newer.
        long id = Utility.parseLongOrDefault(-1L, keys[0]);
        UserGroup group;

        synchronized (UserGroup.LOCK) {
            if (!UserGroup.loaded) {
                return;
            }
            group = UserGroup.cache.get(id);

            if (group == null) {
                group = UserGroup.EMPTY;
            }
            if (group.id == -1L) {
                UserGroup.loaded = false;
                return;
            }
        }

        if (checkDate.compareTo(group.getChangedDateTime()) > 0L) {
            final SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
            final Cursor cursor = db.query(
                    "UserGroups",
                    UserGroup.columnNames,
                    "UserGroupID=?",
                    new String[]{Long.toString(id)},
                    null, null, null
            );
            try {
                if (cursor.moveToFirst()) {
                    UserGroup.read(cursor, group);
                }
            }
            catch(Throwable tw){
                if (cursor != null) {
                    try {
                        cursor.close();
                    }
                    catch(Throwable t){
                        tw.addSuppressed(t);
                    }
                }
                throw tw;
            }
            cursor.close();
        }
    }
}
