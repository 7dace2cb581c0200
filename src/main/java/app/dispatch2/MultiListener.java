/*
 * Packs many unrelated callback interfaces into one class whose behaviour depends on what each
 * constructor stores in `target` and, for a few constructors, on `kind`. Each callback casts
 * `target` to the type it needs (a MenuSession, SoftwareUpdateButton, StringBuilder, TrieNode,
 * Consumer and so on), so an instance must only be registered for callbacks that match the object
 * it was built with; a mismatch fails with ClassCastException. The `(int kind)` constructor builds
 * one of three state objects: an option type map, a trie root, or a map from entity types to
 * next-id setting keys. The static checkNumberRange and the instance method nextEntityId share the
 * NUMBER_RANGE_MIN_ID and NUMBER_RANGE_MAX_ID settings: the first may replace the range, and the
 * second hands out IDs inside it. Font discovery picks a platform file finder once and then walks
 * its directories recursively.
 */
package app.dispatch2;

import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import androidx.appcompat.widget.Toolbar;

import analytics.Sounds;

import app.barcode.BarcodeEncoder;
import app.cashbox.data.ProtocolEntry;
import inputcontent.InputContentInfoWrapper;
import enums.BarcodeTypes;
import app.compat.ViewHolderCompat;
import app.config.ConfigKeys;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.events.ChangeListener;
import app.files2.Message2;
import app.fonts.DefaultFileFinder;
import app.fonts.FileFinder;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.menu.CloseListener;
import app.menu.MenuCallback;
import androidx.appcompat.view.menu.SubMenuBuilder;
import androidx.appcompat.view.menu.MenuBuilder;
import app.network.ResponseListener;
import app.model.tse.ItemIdListener;
import app.model.tse.UIUtility;
import app.notification.ListCallback;
import app.option.Option;
import app.option.OptionRegistry;
import app.option.TypeKeyPriority;
import app.option.TypeMapBuilder;
import inputcontent.LegacyClipData;
import app.product.PriceLevel;
import app.products.view.RuleEditDialog;
import app.receipt.Receipt;
import app.report2.ActionListener;
import app.report2.CashRegisterReportUtils;
import app.report2.MenuSession;
import app.sequence.EventListener;
import app.services.account.ActionTask;
import app.services.account.ServicesSyncFragment;
import app.settings3.EntityType;
import app.settings3.ReceiptRangeShifter;
import app.settings3.SettingKey;
import app.settings4.BasicSettingsMoneyFragment;
import app.settings4.PriceLevelAdapter;
import app.softwareupdate.SoftwareUpdateListener;
import app.softwareupdate.SoftwareUpdateManager;
import app.sync.ServiceSyncManager;
import app.sync.SyncListener;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.coupons.CouponCreateActivity;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.devicedriverlib.nfcsensor.NfcTagListener;
import com.brideto.devicedriverlib.softwareupdates.SoftwareUpdateButton;
import com.pepperm.cashbox.demo.R;

import garnomex.link.GarnoMexCallback;
import garnomex.link.GarnoMexSession;

import png.TrieNode;

import scanner.ActionDispatcher;
import scanner.CodeListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

public class MultiListener implements NodeVisitor, CloseListener, ActionListener, MenuCallback, ListCallback,
        CodeListener, SoftwareUpdateListener, SyncListener, ResponseListener, EventListener, ChangeListener,
        GarnoMexCallback, NfcTagListener, ItemIdListener {
    /**
     * Only toString and the `(int kind)` constructor branch on this value; the bundle, sequence,
     * view and content constructors fix it at 13, 22, 16 and 20.
     */
    public final int kind;
    /**
     * Shared state that every callback casts to its own expected type; it is public and non-final
     * because findFontFiles fills it lazily when it is null.
     */
    public Object target;

    /**
     * General constructor: the caller must pass a target that fits the callbacks this instance
     * will receive, for example a MenuSession for onPanelChanged and isSelectable.
     */
    public MultiListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Always kind 13, so toString prints the bundle; when bit 0x1 of the mask is set, any given
     * bundle is dropped, e.g. mask 3 discards it and mask 2 keeps it.
     */
    public MultiListener(PersistableBundle bundle, int maxPersistableBundleSize) {
        this.kind = 13;
        // Bit 1 of the mask means the bundle argument was omitted
        if ((maxPersistableBundleSize & 0x1) != 0) {
            bundle = null;
        }
        // A null or dropped bundle becomes a fresh empty PersistableBundle, so toString and
        // putBundleValue always find a bundle.
        this.target = bundle != null ? bundle : new PersistableBundle();
    }

    /**
     * Parses a slash-separated integer sequence for kind 22, the inverse of toString: "1/20/3"
     * becomes {1, 20, 3}, and null or "" becomes an empty array.
     */
    public MultiListener(String seq) {
        this.kind = 22;
        if (seq != null && !seq.isEmpty()) {
            // String.split drops trailing empty tokens, so "1/2/" yields {1, 2}, but an inner
            // empty token as in "1//2" reaches parseInt as "" and throws NumberFormatException.
            String[] tokens = seq.split("/");
            int[] result = new int[tokens.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = Integer.parseInt(tokens[i]);
            }
            this.target = result;
        } else {
            this.target = new int[0];
        }
    }

    /**
     * Kind 16; the holder type depends on the platform level, ViewHolderCompat from API 30 and
     * ActionDispatcher below it, both built with 8 and the view.
     */
    public MultiListener(View view) {
        this.kind = 16;
        if (Build.VERSION.SDK_INT >= 30) {
            final ViewHolderCompat viewHolder = new ViewHolderCompat(8, view);
            // The view is stored on the holder's field again after the constructor has received
            // it.
            viewHolder.view = view;
            this.target = viewHolder;
        } else {
            this.target = new ActionDispatcher(8, view);
        }
    }

    /**
     * Kind 20; from API 25 the content is wrapped in InputContentInfoWrapper, below that in
     * LegacyClipData, which also takes 25 as its first argument.
     */
    public MultiListener(Uri sourceUri, ClipDescription description, Uri targetUri) {
        this.kind = 20;
        if (Build.VERSION.SDK_INT >= 25) {
            this.target = new InputContentInfoWrapper(sourceUri, description, targetUri);
        } else {
            this.target = new LegacyClipData(25, sourceUri, description, targetUri);
        }
    }

    /**
     * Leaves target null, which is the state findFontFiles needs in order to choose and cache a
     * file finder on its first call.
     */
    public MultiListener(int kind, boolean useDirectBuffer) {
        this.kind = kind;
    }

    /**
     * Recursively adds the URI of every font file below dir to out; a dir that is not a directory,
     * or whose listing returns null, adds nothing.
     */
    public static void collectFontFiles(File dir, ArrayList out) {
        if (dir.isDirectory()) {
            final File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        // Subdirectories whose names start with a dot are not entered, e.g.
                        // ".cache" is skipped with everything under it.
                        if (!child.getName().startsWith(".")) {
                            collectFontFiles(child, out);
                        }
                    } else {
                        // Locale.US keeps lowercasing independent of the device locale, so
                        // "Arial.TTF" matches ".ttf" under any locale.
                        String fileName = child.getName().toLowerCase(Locale.US);
                        if (!fileName.endsWith(".ttf") && !fileName.endsWith(".otf") && !fileName.endsWith(".pfb") && !fileName.endsWith(".ttc")) {
                            continue;
                        }
                        // Files named "fonts." plus anything are excluded even with a font
                        // extension, e.g. "fonts.ttf"; "myfonts.ttf" is still added.
                        if (!fileName.startsWith("fonts.")) {
                            out.add(child.toURI());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an info message without changes when skipConfirmation is false and both bounds
     * exceed 10,000,000,000; otherwise it may check for open receipts and then installs a fresh
     * random range.
     */
    public static Message2 checkNumberRange(boolean skipConfirmation, boolean noCache) {
        // A range counts as outdated when either bound is at most 10,000,000,000, e.g. the range 1
        // to 999,999,999.
        if (!skipConfirmation && (SettingKey.NUMBER_RANGE_MIN_ID.getLong() <= 10000000000L || SettingKey.NUMBER_RANGE_MAX_ID.getLong() <= 10000000000L)) {
            AppLogger.error("NumberRangeManager.checkAndUpdateNumberRange: number range " + SettingKey.NUMBER_RANGE_MIN_ID.getLong() + " - " + SettingKey.NUMBER_RANGE_MAX_ID.getLong() + " should be replaced by new number range!");
        } else if (skipConfirmation) {
            AppLogger.debug("NumberRangeManager.checkAndUpdateNumberRange called with forceNewNumberRange = true!");
        } else {
            AppLogger.debug("NumberRangeManager.checkAndUpdateNumberRange: number range " + SettingKey.NUMBER_RANGE_MIN_ID.getLong() + " - " + SettingKey.NUMBER_RANGE_MAX_ID.getLong() + " is OK. Do nothing.");
            return Message2.newInfo();
        }
        // With noCache false the range is only replaced when Receipt.countUnclosed is zero; any
        // open receipt returns an error message carrying txt_numberRangeError, and the settings
        // stay unchanged.
        if (!noCache) {
            AppLogger.debug("NumberRangeManager.checkAndUpdateNumberRange: Check preconditions...");
            final long unclosedReceipts = Receipt.countUnclosed();
            if (unclosedReceipts > 0) {
                AppLogger.error("NumberRangeManager.checkAndUpdateNumberRange: cannot change number range. There are non-closed receipts existing!");
                final Message2 errorResult = Message2.newError();
                errorResult.setResource(R.string.txt_numberRangeError);
                return errorResult;
            }
        }
        final Random rng = new Random();
        long minIdBefore;
        long maxIdBefore;
        long newMinId;
        long newMaxId;
        // Retry until the random range overlaps no existing receipt or closing run
        while (true) {
            // The bounds are read again on each pass so the log line below reports the range that
            // was in force just before the new one is written.
            minIdBefore = SettingKey.NUMBER_RANGE_MIN_ID.getLong();
            maxIdBefore = SettingKey.NUMBER_RANGE_MAX_ID.getLong();
            // nextInt(900000) + 100000 lies in 100000..999999, so newMinId is a multiple of 10^10
            // between 10^15 and 9,999,990,000,000,000; a draw of 0 gives 1,000,000,000,000,000 to
            // 1,000,009,999,999,999, and any two distinct draws give ranges that do not overlap.
            newMinId = 10000000000L * (rng.nextInt(900000) + 100000L);
            newMaxId = newMinId + 9999999999L;
            DBManager.cleanupCaches();
            // Any receipt whose ReceiptID lies inside the candidate range sends the loop back for
            // a new draw; there is no retry limit.
            if (DbUtility.queryCount(CashboxDbHelper.getDatabase(false), "Receipts", "ReceiptID>=" + newMinId + " AND ReceiptID<=" + newMaxId) > 0L) {
                AppLogger.error("NumberRangeManager.generateNewRandomNumberRange: bad luck, new randomly generated number range (" + newMinId + " - " + newMaxId + ") is not unique. Receipts exists. Stop generation!");
                continue;
            }
            DBManager.cleanupCaches();
            // The loop ends only once the ClosingRuns table also has no DaldaFenID in the
            // candidate range, so both tables have been checked against the same range.
            if (DbUtility.queryCount(CashboxDbHelper.getDatabase(false), "ClosingRuns", "DaldaFenID>=" + newMinId + " AND DaldaFenID<=" + newMaxId) <= 0L) {
                break;
            }
            AppLogger.error("NumberRangeManager.generateNewRandomNumberRange: bad luck, new randomly generated number range (" + newMinId + " - " + newMaxId + ") is not unique. Closing run exists. Stop generation!");
        }
        // The three settings writes happen while protocol logging is off; the single
        // ProtocolEntry.log call after re-enabling records the old and new range in one entry.
        ProtocolEntry.disableLogging();
        SettingKey.NUMBER_RANGE_MIN_ID.setLong(newMinId);
        SettingKey.NUMBER_RANGE_MAX_ID.setLong(newMaxId);
        SettingKey.persist();
        ProtocolEntry.enableLogging();
        final String newRangeInfo = "New number range generated! Old: " + minIdBefore + "-" + maxIdBefore + ". New: " + newMinId + "-" + newMaxId;
        AppLogger.debug("NumberRangeManager.generateNewRandomNumberRange: " + newRangeInfo);
        ProtocolEntry.log(-1L, "", newRangeInfo, EntityType.NONE);

        // Existing rows are moved only when the old range was exactly 1 to 999,999,999; any other
        // old range is replaced without touching stored data.
        if (minIdBefore == 1 && maxIdBefore == 999999999) {
            DBManager.cleanupCaches();
            DBManager.resetState(false);
            // The shifter is given the old bounds and a target range that starts at newMinId + 1,
            // and it runs inside one database transaction.
            ReceiptRangeShifter shifter = new ReceiptRangeShifter(minIdBefore, maxIdBefore, newMinId + 1, newMaxId);
            CashboxDbHelper.runInTransaction(shifter);
        }
        return Message2.newInfo();
    }

    /**
     * Requires the EnumMap target built by the default branch of the `(int kind)` constructor;
     * returns the counter of the entity type, offset by the range minimum, and stores counter + 1.
     */
    public long nextEntityId(final EntityType entityType) {
        final String entityName = entityType.typeName;
        final SettingKey nextIdKey = (SettingKey) ((EnumMap) target).get(entityType);
        // Entity types without a mapped key throw Error rather than an Exception, so ordinary
        // catch (Exception) blocks do not stop it.
        if (nextIdKey == null) {
            String error = "NumberRangeManager.getNextEntityID: unsupported entity type " + entityName + "!!";
            AppLogger.wtf(error);
            throw new Error("NumberRangeManager: unsupported entity type. Cannot proceed, kill app!");
        }
        long nextId = nextIdKey.getLong();
        // The in-memory counter has already advanced when a range check below throws; persist is
        // reached only after both checks pass.
        nextIdKey.setLong(nextId + 1);
        long finalId;
        // The offset applies only when the minimum is above 1: with minimum 1,000,000,000,000,000
        // and counter 42 the ID is 1,000,000,000,000,042, while with minimum 1 the counter 42 is
        // returned as is.
        if (SettingKey.NUMBER_RANGE_MIN_ID.getLong() > 1) {
            finalId = SettingKey.NUMBER_RANGE_MIN_ID.getLong() + nextId;
        } else {
            finalId = nextId;
        }

        // Both range checks throw Error, so an ID outside [min, max] is never returned.
        if (finalId < SettingKey.NUMBER_RANGE_MIN_ID.getLong()) {
            String error = "NumberRangeManager.getNextEntityID: nextID " + finalId + " < minID " + SettingKey.NUMBER_RANGE_MIN_ID.getLong() + "!!";
            AppLogger.wtf(error);
            throw new Error("NumberRangeManager: nextID < minID. Cannot proceed, kill app!");
        }

        if (finalId > SettingKey.NUMBER_RANGE_MAX_ID.getLong()) {
            String error = "NumberRangeManager.getNextEntityID: number range exhausted!!! nextID " + finalId + " > maxID " + SettingKey.NUMBER_RANGE_MAX_ID.getLong() + " for " + entityName + "!!";
            AppLogger.wtf(error);
            throw new Error("NumberRangeManager: nextID > maxID. Cannot proceed, kill app!");
        }

        SettingKey.persist();
        AppLogger.warn("NumberRangeManager.getNextEntityID: generated new ID " + finalId + " for entity " + entityName);
        return finalId;
    }

    /**
     * Requires a MenuSession target; for a submenu the whole root menu is closed first, then the
     * event is passed on to the session's callback if one is set.
     */
    @Override
    public void onPanelChanged(MenuBuilder menu, boolean currentProgress) {
        if (menu instanceof SubMenuBuilder) {
            ((SubMenuBuilder) menu).getRootMenu().close(false);
        }
        MenuSession session = (MenuSession) this.target;
        CloseListener callback = session.callback;
        if (callback != null) {
            callback.onPanelChanged(menu, currentProgress);
        }
    }

    @Override
    public void onUpdateDeclined() {
    }

    /**
     * Accepting an update makes the button run its update check again.
     */
    @Override
    public void onUpdateAccepted() {
        SoftwareUpdateButton softwareUpdateButton = (SoftwareUpdateButton) this.target;
        softwareUpdateButton.checkForUpdates();
    }

    /**
     * Toggles the selected price level: clicking the selected level clears the selection, clicking
     * any other selects it; id must be a valid index into PriceLevel.levels, and an adapter of
     * another type is left alone.
     */
    @Override
    public void onItemId(int id, long logMessageId) {
        ListAdapter adapter = ((BasicSettingsMoneyFragment) this.target).priceLevelListView.getAdapter();
        if (adapter instanceof PriceLevelAdapter) {
            PriceLevelAdapter priceLevelAdapter = (PriceLevelAdapter) adapter;
            PriceLevel clickedLevel = PriceLevel.levels[id];
            if (priceLevelAdapter.selectedPriceLevel == clickedLevel) {
                priceLevelAdapter.selectedPriceLevel = null;
                priceLevelAdapter.notifyDataSetChanged();
            } else {
                priceLevelAdapter.selectedPriceLevel = clickedLevel;
                priceLevelAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onIndexChanged(int position) {
    }

    @Override
    public void onError(Exception error) {
        error.getMessage();
    }

    /**
     * The scanned code is put into the product search field with the cursor at its end, and
     * IME_ACTION_DONE is fired, so the field's editor-action handling runs as if the user had
     * pressed Done.
     */
    @Override
    public void onCodeScanned(String barcode) {
        Sounds.soundPlayer.play();
        ProductsActivity activity = (ProductsActivity) this.target;
        activity.searchEditText.setText(barcode);
        activity.searchEditText.setSelection(barcode.length(), barcode.length());
        activity.searchEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Requires a MenuSession target; the session's own menu is never selectable, any other menu is
     * decided by the callback, and without a callback the answer is false.
     */
    @Override
    public boolean isSelectable(MenuBuilder menu) {
        MenuSession menuSession = (MenuSession) this.target;
        if (menu == menuSession.menu) {
            return false;
        } else {
            CloseListener callback = menuSession.callback;
            if (callback != null) {
                return callback.isSelectable(menu);
            } else {
                return false;
            }
        }
    }

    /**
     * Builds plain text into the StringBuilder target while jsoup walks the nodes:
     * "<p>a</p><p>b</p>" becomes "a b", because the second block element adds one space before its
     * text.
     */
    @Override
    public void head(Node node, int depth) {
        StringBuilder stringBuilder = (StringBuilder) this.target;
        if (node instanceof TextNode) {
            TextNode textNode = (TextNode) node;
            String text = textNode.getWholeText();
            if (preservesWhitespace(textNode.parentNode())) {
                stringBuilder.append(text);
            } else {
                // Outside whitespace-preserving elements, runs of whitespace collapse to one
                // space, and leading whitespace is stripped when the builder already ends in a
                // space, so separators never double.
                StringUtil.appendNormalisedWhitespace(stringBuilder, text, lastCharIsWhitespace(stringBuilder));
            }
        } else if (node instanceof Element) {
            Element element = (Element) node;
            // A block or br element adds a single space only when text has been written and the
            // last character is not already a space; nothing is added at the very start.
            if (stringBuilder.length() > 0 && (element.isBlock() || element.tag().getName().equals("br")) && !lastCharIsWhitespace(stringBuilder)) {
                stringBuilder.append(" ");
            }
        }
    }

    /** True when node is an element, or lies within one up to five levels up, that keeps its whitespace (pre). */
    private static boolean preservesWhitespace(Node node) {
        if (node instanceof Element) {
            Element element = (Element) node;
            int depth = 0;
            do {
                if (element.tag().preserveWhitespace()) {
                    return true;
                }
                element = element.parent();
                depth++;
            } while (depth < 6 && element != null);
        }
        return false;
    }

    /**
     * Only a plain space counts; a trailing tab or newline from preserved text returns false. An
     * empty builder returns false.
     */
    private static boolean lastCharIsWhitespace(StringBuilder builder) {
        return builder.length() != 0 && builder.charAt(builder.length() - 1) == ' ';
    }

    /**
     * Requires a SoftwareUpdateButton target and does nothing once the button is detached;
     * otherwise it re-enables the button and sets labels and colours from the update checker's
     * state.
     */
    @Override
    public void onUpdateFinished() {
        SoftwareUpdateButton softwareUpdateButton = (SoftwareUpdateButton) this.target;
        SoftwareUpdateManager updateChecker = softwareUpdateButton.updateChecker;

        if (softwareUpdateButton.isAttachedToWindow()) {
            Context context = softwareUpdateButton.getContext();
            String string = softwareUpdateButton.versionCode;
            // The value is read from the installed-version lookup for the button's versionCode; a
            // negative value selects the install state below.
            long updateState = SoftwareUpdateManager.getInstalledVersion(context, string).value;
            softwareUpdateButton.setEnabled(true);

            // With hasDeadline set, three states follow: a negative value gives the install label
            // and positive tint, an important update gives a warning text with appName and
            // negative tint, and otherwise an update text with positive tint.
            if (updateChecker.hasDeadline) {
                if (updateState < 0L) {
                    Context context2 = softwareUpdateButton.getContext();
                    softwareUpdateButton.setBackgroundTintList(UIUtility.getThemeColorStateList(context2, R.attr.simpleButtonBackgroundColorPositive));
                    softwareUpdateButton.setLabel(softwareUpdateButton.getContext().getString(R.string.lbl_install));
                    softwareUpdateButton.setLabel2("");
                } else if (updateChecker.important) {
                    softwareUpdateButton.setLabel(softwareUpdateButton.getContext().getString(R.string.lbl_update));
                    String updateMessage = softwareUpdateButton.getContext().getString(R.string.txt_updateAvailableImportant) + " (" + softwareUpdateButton.getContext().getString(R.string.lbl_version) + " " + updateChecker.appName + ")";
                    softwareUpdateButton.setLabel2(updateMessage);
                    Context context3 = softwareUpdateButton.getContext();
                    softwareUpdateButton.setBackgroundTintList(UIUtility.getThemeColorStateList(context3, R.attr.simpleButtonBackgroundColorNegative));
                } else {
                    softwareUpdateButton.setLabel(softwareUpdateButton.getContext().getString(R.string.lbl_update));
                    String updateMessage2 = softwareUpdateButton.getContext().getString(R.string.txt_updateAvailable) + " (" + softwareUpdateButton.getContext().getString(R.string.lbl_version) + " " + updateChecker.appName + ")";
                    softwareUpdateButton.setLabel2(updateMessage2);
                    Context context4 = softwareUpdateButton.getContext();
                    softwareUpdateButton.setBackgroundTintList(UIUtility.getThemeColorStateList(context4, R.attr.simpleButtonBackgroundColorPositive));
                }
            } else {
                // Without a deadline only the second label and the background change; the first
                // label keeps whatever it last held.
                softwareUpdateButton.setLabel2(softwareUpdateButton.getContext().getString(R.string.txt_updateOK));
                Context context5 = softwareUpdateButton.getContext();
                softwareUpdateButton.setBackground(UIUtility.getDrawableSafe(context5, R.drawable.background_button));
            }
        }
    }

    /**
     * Delegates to the target, which must be an Iterable.
     */
    @Override
    public Iterator iterator() {
        return ((Iterable) this.target).iterator();
    }

    @Override
    public void onMenuClosed(MenuBuilder menu) {
        Toolbar toolbar = (Toolbar) this.target;
        // Nothing is done while the overflow menu is still showing. The Toolbar of this appcompat
        // version keeps no menu providers to tell of the close.
        if (toolbar.isOverflowMenuShowing()) {
            return;
        }
    }

    /**
     * Requires a RuleEditDialog target; the form is saved first and then filled again.
     */
    @Override
    public void onItemsChanged(List dialog) {
        RuleEditDialog ruleEditDialog = (RuleEditDialog) this.target;
        RuleEditDialog.saveForm(ruleEditDialog);
        ruleEditDialog.fillForm();
    }

    /**
     * Requires a Consumer target, which may be null; status 200 parses headerValue as JSON, any
     * other status reports headerName as the error text.
     */
    @Override
    public void onResponse(int statusCode, String headerName, String headerValue) {
        Consumer callback = (Consumer) this.target;

        if (statusCode == 200) {
            try {
                JSONObject responseObject = new JSONObject(headerValue);
                // A body without a deviceList array throws JSONException and ends in the error
                // branch, with nothing written to the setting.
                JSONArray deviceList = responseObject.getJSONArray("deviceList");
                StringBuilder deviceNames = new StringBuilder();

                for (int i = 0; i < deviceList.length(); i++) {
                    // A newline is added only after non-empty output, so descriptions ["A", "",
                    // "B"] give "A\n\nB", while ["", "B"] gives just "B"; an empty array stores
                    // "".
                    if (deviceNames.length() > 0) {
                        deviceNames.append("\n");
                    }
                    JSONObject deviceObject = deviceList.getJSONObject(i);
                    String deviceDescription = AppUtils.getStringOrDefault(deviceObject, "Description", "");
                    deviceNames.append(deviceDescription);
                }

                // The joined names are stored before the callback runs, so the callback already
                // sees the new list.
                SettingKey.CASHBOX_NAME_LIST.setString(deviceNames.toString(), true);
                if (callback != null) {
                    callback.accept(Message2.newInfo());
                }
            } catch (JSONException error) {
                AppLogger.errorException("Cashbox.refreshCashboxListFromNetwork_step2: failed parsing JSON.", error);
                if (callback != null) {
                    Message2 errorMessage = Message2.newError();
                    errorMessage.setText(error.getClass() + " " + error.getMessage());
                    callback.accept(errorMessage);
                }
            }
        } else if (callback != null) {
            // The error message carries headerName, the second callback argument, as its text.
            Message2 errorMessage = Message2.newError();
            errorMessage.setText(headerName);
            callback.accept(errorMessage);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuBuilder menu, MenuItem item) {
        return false;
    }

    @Override
    public void onCountChanged(int activityResult) {
    }

    /**
     * Requires a GarnoMexSession target; each connection triggers one call to sendNextMessage.
     */
    @Override
    public void onConnected() {
        GarnoMexSession garnoMexSession = (GarnoMexSession) this.target;
        garnoMexSession.sendNextMessage();
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessage(Message message) {
        final int what = message.what;

        switch (what) {
            case 2:
                boolean isActivated = message.getData().getBoolean("client_exists", true);
                message.getData().getString("additional_message", "").isEmpty();
                break;
            case 3:
                int errorMessage = message.getData().getInt("terminal_status_error_message", -1);
                boolean updateReminder = message.getData().getBoolean("update_reminder", false);
                break;
            case 6:
                String clientError = message.getData().getString("additional_message", null);
                break;
            case 10:
                String sdkInformation = message.getData().getString("sdk_info");
                break;
            case 11:
                boolean isPortrait = message.getData().getBoolean("screen_orientation", false);
                break;
            case 12:
                boolean currentTheme = message.getData().getBoolean("theme", false);
                break;
            case 20:
                boolean updateInProgress = message.getData().getBoolean("options_update_status", false);
                String options = message.getData().getString("options");
                break;
            case 21:
                int historyType = message.getData().getInt("transaction_history_request_type", -1);
                String historyErrorCode = message.getData().getString("transaction_history_error_code");
                String historyPayload = message.getData().getString("transaction_history_payload");
                break;
            case 22:
                message.getData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(int progress, float progressValue) {
    }

    /**
     * Requires a BaseBundle target such as the kind-13 PersistableBundle; note that the helper
     * takes the key first and the value second, the reverse of this method's order.
     */
    public void putBundleValue(Object value, String string) {
        CashRegisterReportUtils.putObjectInBundle(string, value, (BaseBundle) this.target);
    }

    /**
     * Requires a ServicesSyncFragment target and acts only while it is RESUMED; the event is
     * mapped through BarcodeTypes.toIndex, and indexes 0 and 3 change nothing.
     */
    @Override
    public void onSyncEvent(int eventType) {
        ServicesSyncFragment servicesSynchronizeFragment = (ServicesSyncFragment) this.target;

        if (servicesSynchronizeFragment.getLifecycle().getCurrentState() == androidx.lifecycle.Lifecycle.State.RESUMED) {
            switch (BarcodeTypes.toIndex(eventType)) {
                case 0:
                case 3:
                    break;
                case 1:
                    servicesSynchronizeFragment.statusImage.setImageDrawable(UIUtility.getDrawableSafe(servicesSynchronizeFragment.H(), R.drawable.networktraffic_prepare));
                    break;
                case 2:
                    servicesSynchronizeFragment.statusImage.setImageDrawable(UIUtility.getDrawableSafe(servicesSynchronizeFragment.H(), R.drawable.networktraffic_up));
                    break;
                case 4:
                    servicesSynchronizeFragment.statusImage.setImageDrawable(UIUtility.getDrawableSafe(servicesSynchronizeFragment.H(), R.drawable.networktraffic_down));
                    break;
                case 5:
                    servicesSynchronizeFragment.updateStatus();
                    // On index 5 an idle tracker shows the inactive icon; otherwise an ActionTask
                    // built with 1 and this listener is posted on the status image after 300 ms.
                    if (ServiceSyncManager.getTracker().isIdle()) {
                        servicesSynchronizeFragment.statusImage.setImageDrawable(UIUtility.getDrawableSafe(servicesSynchronizeFragment.H(), R.drawable.networktraffic_inactive));
                    } else {
                        servicesSynchronizeFragment.statusImage.postDelayed(new ActionTask(1, this), 300L);
                    }
                    break;
                default:
                    // Any index other than 0 to 5 refreshes the status and shows the error icon.
                    servicesSynchronizeFragment.updateStatus();
                    servicesSynchronizeFragment.statusImage.setImageDrawable(UIUtility.getDrawableSafe(servicesSynchronizeFragment.H(), R.drawable.networktraffic_error));
                    break;
            }
        }
    }

    /**
     * Separators come only from head, so text after a closing block joins the next text directly:
     * "<p>a</p>b" becomes "ab".
     */
    @Override
    public void tail(Node node, int depth) {
    }

    /**
     * Adds a code of prefixLength bits to the trie rooted at the target, most significant bit
     * first, with 1 going right and 0 going left; for example, length 3 and code 5 (binary 101)
     * goes right, left, right.
     */
    public void insertPrefix(int prefixLength, int prefixCode, int payloadLength) throws IOException {
        TrieNode trieNode = (TrieNode) this.target;

        for (int bitPosition = 0; bitPosition < prefixLength; bitPosition++) {
            boolean bit = true;
            // Shifting by prefixLength - 1 - bitPosition reads bits from the top of the code down,
            // so codes are compared as bit strings of their given length.
            if ((prefixCode >> (prefixLength - 1 - bitPosition) & 0x1) == 0) {
                bit = false;
            }

            TrieNode childNode = bit ? trieNode.right : trieNode.left;

            if (childNode == null) {
                childNode = new TrieNode();
                // Only a newly created last node is marked as a leaf and gets payloadLength as its
                // code; when the last node already exists, it is reused unchanged.
                if (bitPosition == prefixLength - 1) {
                    childNode.code = payloadLength;
                    childNode.leaf = true;
                }
                // With prefixCode 0 every node created on the path, all of them left children,
                // gets the zeroPrefix flag.
                if (prefixCode == 0) {
                    childNode.zeroPrefix = true;
                }
                if (!bit) {
                    trieNode.left = childNode;
                } else {
                    trieNode.right = childNode;
                }
            } else if (childNode.leaf) {
                // Passing through an existing leaf means one code would extend another, which is
                // refused; inserting the same code twice also ends here, at the last step.
                throw new IOException("node is leaf, no other following");
            }

            trieNode = childNode;
        }
    }

    /**
     * Like insertPrefix but always 12 bits of leafLength, most significant first; bits above bit
     * 11 are ignored, so 4096 follows the same path as 0 but does not get the zeroPrefix flag.
     */
    public void insertLeaf(int leafLength, TrieNode payloadNode) throws IOException {
        TrieNode trieNode = (TrieNode) this.target;

        for (int bitPosition = 0; bitPosition < 12; bitPosition++) {
            boolean bit = true;
            if ((leafLength >> (11 - bitPosition) & 0x1) == 0) {
                bit = false;
            }

            TrieNode childNode = bit ? trieNode.right : trieNode.left;

            if (childNode == null) {
                // At the twelfth bit the caller's payloadNode itself is linked in as the child,
                // not a copy; if that slot is already taken by a non-leaf node, payloadNode is not
                // attached.
                if (bitPosition == 11) {
                    childNode = payloadNode;
                } else {
                    childNode = new TrieNode();
                }
                // For leafLength 0 the flag is also set on payloadNode when it is linked in.
                if (leafLength == 0) {
                    childNode.zeroPrefix = true;
                }
                if (!bit) {
                    trieNode.left = childNode;
                } else {
                    trieNode.right = childNode;
                }
            } else if (childNode.leaf) {
                throw new IOException("node is leaf, no other following");
            }

            trieNode = childNode;
        }
    }

    /**
     * On first use with a null target, picks a FileFinder from the java.vendor and os.name system
     * properties and caches it in target; every later call reuses it and returns the URIs of font
     * files found under its directories.
     */
    public ArrayList findFontFiles() {
        if (this.target == null) {
            String javaVendor = System.getProperty("java.vendor");
            Object fileFinder;
            // The Android vendor string takes priority over os.name; only other runtimes fall
            // through to the operating-system checks.
            if (javaVendor.equals("The Android Project")) {
                fileFinder = new DefaultFileFinder(0);
            } else {
                String osName = System.getProperty("os.name");
                // Checks run in order Windows, Mac, OS/400, and anything else gets
                // DefaultFileFinder(3); the Windows case must implement FileFinder for the cast
                // below to succeed.
                fileFinder = osName.startsWith("Windows") ? new BarcodeEncoder(4) : osName.startsWith("Mac") ? new DefaultFileFinder(1) : osName.startsWith("OS/400") ? new DefaultFileFinder(2) : new DefaultFileFinder(3);
            }
            this.target = fileFinder;
        }
        ArrayList searchDirectories = ((FileFinder) this.target).getDirectories();
        ArrayList fontFilesList = new ArrayList();
        for (File directory : (ArrayList<File>) searchDirectories) {
            collectFontFiles(directory, fontFilesList);
        }
        return fontFilesList;
    }

    @Override
    public void onCardPresenceChanged(boolean state) {
    }

    /**
     * Requires a CouponCreateActivity target; a warning or error is shown as a toast, and
     * otherwise the tag value fills the number field unless that field is read-only.
     */
    @Override
    public void onTagResult(Message2 message, String value) {
        CouponCreateActivity couponCreateActivity = (CouponCreateActivity) this.target;

        if (message.isWarningOrError()) {
            AppUtils.showMessageToast(couponCreateActivity, message, 0);
        } else if (!couponCreateActivity.numberEditText.readonly) {
            couponCreateActivity.numberEditText.setText(value);
        }
    }

    /**
     * Kind 13 prints the bundle and kind 22 joins the integers with slashes, e.g. {1, 20, 3} gives
     * "1/20/3" and an empty array gives ""; every other kind uses Object.toString.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 13:
                return ((BaseBundle) this.target).toString();
            case 22: {
                StringBuilder stringBuilder = new StringBuilder();

                // The slash is written after every element except the last, so the output has no
                // trailing separator and parses back to the same array.
                for (int bruteForce = 0; bruteForce < ((int[]) this.target).length; bruteForce++) {
                    if (bruteForce == ((int[]) this.target).length - 1) {
                        stringBuilder.append(((int[]) this.target)[bruteForce]);
                    } else {
                        stringBuilder.append(((int[]) this.target)[bruteForce]);
                        stringBuilder.append("/");
                    }
                }

                return stringBuilder.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Kind 11 sets up an option type map, kind 18 an empty trie root for insertPrefix and
     * insertLeaf, and every other kind the entity-to-counter map that nextEntityId reads.
     */
    public MultiListener(int kind) {
        this.kind = kind;
        switch (this.kind) {
            case 11: {
                // Each option maps to an inner map keyed by TypeKeyPriority, and the entry with
                // the smallest key (Collections.min) is the one that takes effect; an inner map
                // that exists but is empty would make Collections.min throw
                // NoSuchElementException.
                TreeMap map = new TreeMap<>(OptionRegistry.comparator);
                TypeMapBuilder builder = new TypeMapBuilder(map);
                this.target = builder;

                // Only this class may be configured as target class
                Option targetClassKey = ConfigKeys.TARGET_CLASS;
                Map targetClassEntries = (Map) map.get(targetClassKey);
                Class configuredClass = (Class) (targetClassEntries == null ? null : targetClassEntries.get((TypeKeyPriority) Collections.min(targetClassEntries.keySet())));
                // An effective target class other than AppUtils throws IllegalArgumentException;
                // the message uses Object.toString of this instance, since kind 11 has no case in
                // toString.
                if (configuredClass != null && !configuredClass.equals(AppUtils.class)) {
                    throw new IllegalArgumentException("Invalid target class configuration for " + this + ": " + configuredClass);
                }
                builder.put(targetClassKey, AppUtils.class);

                Option instanceIdKey = ConfigKeys.INSTANCE_ID;
                Map instanceIdEntries = (Map) map.get(instanceIdKey);
                // An instance ID is added only when none is in effect; its form is the AppUtils
                // canonical name, a dash and a random UUID, so each instance built this way gets a
                // different one.
                if ((instanceIdEntries != null ? instanceIdEntries.get((TypeKeyPriority) Collections.min(instanceIdEntries.keySet())) : null) == null) {
                    builder.put(instanceIdKey, AppUtils.class.getCanonicalName() + "-" + UUID.randomUUID());
                }
                break;
            }
            case 18: {
                this.target = new TrieNode();
                break;
            }
            default: {
                // Exactly six entity types get counters; any other EntityType passed to
                // nextEntityId hits its unsupported-type Error.
                EnumMap<EntityType, SettingKey> entityNextIdMap = new EnumMap<EntityType, SettingKey>(EntityType.class);
                entityNextIdMap.put(EntityType.RECEIPT, SettingKey.RECEIPT_ID_NEXT);
                entityNextIdMap.put(EntityType.DALDAFEN, SettingKey.DALDAFEN_ID_NEXT);
                entityNextIdMap.put(EntityType.CERTIFICATE, SettingKey.CERTIFICATE_ID_NEXT);
                entityNextIdMap.put(EntityType.TIMERECORD, SettingKey.TIMERECORD_ID_NEXT);
                entityNextIdMap.put(EntityType.TIMERECORDTASK, SettingKey.TIMERECORDTASK_ID_NEXT);
                entityNextIdMap.put(EntityType.DOCUMENT, SettingKey.DOCUMENT_ID_NEXT);
                this.target = entityNextIdMap;
                break;
            }
        }
    }
}
