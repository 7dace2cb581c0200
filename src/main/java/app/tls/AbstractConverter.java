/*
 * Collects static helpers around an abstract converter base whose only instance state is an
 * integer kind that picks the toString format. Values are read from a PersistableBundle either
 * leniently (a missing key or wrong type gives null) or strictly (either case throws
 * InvalidMessageException), under a HashedKey's name or a string's hash code. Other helpers format
 * debug descriptions of objects, pad strings, check ranges, and upgrade the Protocol SQLite table
 * step by step between two version numbers. The key-dispatch helpers rebuild the platform's key
 * chain below API 28 with reflection, and cache the looked-up method and field in static fields so
 * each lookup runs once per process.
 */
package app.tls;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EdgeEffect;

import com.pepperm.cashbox.demo.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.sqlite.database.sqlite.SQLiteDatabase;

import app.report2.CashRegisterReportUtils;

import app.database.DBManager;

import app.data.Expirable;
import app.data.Named;

import text.Regions;

import app.keys.HashedKey;

import view.EditorDialog;
import view.Engine;
import view.KeyHandler;

import app.InvalidMessageException;
import app.VersionNumber;

import time.Timestamps;

import ui.CommandDialog;

import convert.Converter2;

import text.TextUtils2;

import support.types.ObjectUtils;

import widget.EdgeEffectApi31;
import widget.EdgeEffectCompat;

import ranges.IntRange;

import platform.SdkInfo;

import app.util2.ThrowableSupport;

public abstract class AbstractConverter implements Converter2 {
    /**
     * Set once the reflective onMenuKeyEvent lookup has been tried, whether or not it found the
     * method, so a failed lookup is not repeated on every menu key.
     */
    public static boolean menuKeyResolved;
    /**
     * Null if the lookup failed; callers must check for null before invoking it.
     */
    public static Method onMenuKeyEventMethod;
    public static boolean keyListenerResolved;
    /**
     * Dialog's private key listener field, made accessible once; stays null if the field does not
     * exist on this platform.
     */
    public static Field onKeyListenerField;
    /**
     * Only kind 16 changes behaviour here, in toString; the value is fixed at construction.
     */
    public final int kind;

    public AbstractConverter(int kind) {
        this.kind = kind;
    }

    public abstract List convert(String str, List list);

    public abstract Class getValueType();

    /** The width of a column: the length of its longest line. */
    public static int lineWidth(List lines) {
        int width = 0;
        for (Object line : lines) {
            // Each element is cast to String, so a non-String element throws ClassCastException;
            // an empty list gives 0.
            width = Math.max(width, ((String) line).length());
        }
        return width;
    }

    /**
     * The result comes only from CommandDialog.getDbManager(); the argument is not consulted.
     */
    public DBManager getContext(Object obj) {
        AtomicReference atomicReference = Timestamps.current;
        return CommandDialog.getDbManager();
    }

    /**
     * Returns the wall clock; neither argument affects the result.
     */
    public long currentTimeMillisFor(Object obj, DBManager DBManager) {
        AtomicReference atomicReference = Timestamps.current;
        return System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Kind 16 yields text built from "Converter[", the value type's class name (or "null" when
        // getValueType returns null) and "]"; every other kind falls back to Object.toString.
        switch (this.kind) {
            case 16:
                return eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder("Converter["), getValueType() == null ? "null" : getValueType().getName(), "]");
            default:
                return super.toString();
        }
    }

    /**
     * This method and the four after it forward their arguments unchanged to the implementations
     * further down.
     */
    public static boolean isWhitespace(char c) {
        return isSpace(c);
    }

    public static final boolean charEquals(char c, char c2, boolean ignoreCase) {
        return equalsIgnoreCaseChar(c, c2, ignoreCase);
    }

    public static final Object getValueFor(PersistableBundle persistableBundle, HashedKey key) {
        return getValue(persistableBundle, key);
    }

    public static final Object getTypedValue(PersistableBundle persistableBundle, String str, Class<?> cls) {
        return getValueByHashedKey(persistableBundle, str, cls);
    }

    public static final PersistableBundle getIndexedValue(PersistableBundle persistableBundle, int i) {
        return getNestedBundle(persistableBundle, i);
    }

    public static final String describe(Object obj, Object[] objArr, boolean z) {
        return describeWithArgs(obj, objArr, z);
    }

    public static boolean isSpace(char c) {
        // The union of the two tests also counts non-breaking spaces such as U+00A0, which
        // Character.isWhitespace alone rejects.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public static float getPullDistance(EdgeEffect edgeEffect) {
        // Only API 31 and later report a stretch distance; older platforms have no equivalent, so
        // 0 is reported.
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.getDistance(edgeEffect);
        }
        return 0.0f;
    }

    public static float onPullDistance(EdgeEffect edgeEffect, float f, float f2) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.onPullDistance(edgeEffect, f, f2);
        }
        // Below API 31 the pull goes to the compat helper and the full requested delta f is
        // reported as consumed.
        EdgeEffectCompat.onPullDistance(edgeEffect, f, f2);
        return f;
    }

    /**
     * i is the installed schema version and i2 the target; each block runs only when the upgrade
     * crosses its threshold, so the blocks run in ascending order. For example, i=300 and
     * i2=307001 run the 341, 304005, 304047 and 307001 blocks but not the first or any later one.
     * Later blocks depend on earlier ones: the 403011 copy reads VersionCode and CashboxID added
     * at 307001.
     */
    public static void upgradeProtocolTable(SQLiteDatabase database, int i, int i2) {
        if (i < 5 && i2 >= 5) {
            database.execSQL("CREATE TABLE Protocol (TimeStamp TEXT, UserID INTEGER DEFAULT -1, EntityID INTEGER DEFAULT -1, EntityRecordID INTEGER DEFAULT -1, EntityText TEXT DEFAULT '', ProtocolText TEXT);");
        }

        if (i < 341 && i2 >= 341) {
            database.execSQL("ALTER TABLE Protocol ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }

        if (i < 304005 && i2 >= 304005) {
            // Every row present at this point gets IsChangedLocally=-1, replacing the default 0
            // added at 341.
            database.execSQL("UPDATE Protocol SET IsChangedLocally=-1 ;");
        }

        if (i < 304047 && i2 >= 304047) {
            // Carriage returns inside ProtocolText become spaces; the WHERE clause limits the
            // update to rows that contain one.
            database.execSQL("UPDATE Protocol SET ProtocolText = replace(ProtocolText, '\r', ' ') WHERE ProtocolText LIKE '%\r%';");
        }

        if (i < 307001 && i2 >= 307001) {
            database.execSQL("ALTER TABLE Protocol ADD COLUMN CashboxID TEXT DEFAULT '';");
            database.execSQL("ALTER TABLE Protocol ADD COLUMN VersionCode INTEGER DEFAULT 0;");
        }

        if (i < 403011 && i2 >= 403011) {
            // Renumbers EntityID 17 rows to 1, copies CashboxID into EntityRecordID for those
            // rows, and then deletes rows with a TimeStamp that also appears on a lower ROWID. The
            // deletion must come first, because TimeStamp becomes the primary key below and
            // duplicate values would make the INSERT fail.
            app.db.CommonUtils.executeAll(
                database,
                "UPDATE Protocol SET EntityText='Standard-Preisebene' WHERE EntityID=17 AND EntityRecordID=-1;",
                "UPDATE Protocol SET EntityID=1 WHERE EntityID=17;",
                "UPDATE Protocol SET EntityRecordID=CashboxID WHERE EntityID=1;",
                "DELETE FROM Protocol WHERE ROWID IN (SELECT p1.ROWID FROM Protocol AS p1 INNER JOIN Protocol AS p2 ON p1.TimeStamp=p2.TimeStamp AND p1.ROWID>p2.ROWID);"
            );

            // The table is rebuilt rather than altered: the old columns move to new names
            // (TimeStamp to ChangedDateTimeUTC, EntityID to EntityTypeID, EntityRecordID to
            // EntityID), and IFNULL replaces nulls with defaults. IsChangedLocally is not copied,
            // so every migrated row takes the new default -1. CashboxID is dropped by the rebuild.
            app.db.CommonUtils.executeAll(
                database,
                "CREATE TABLE new_Protocol (ChangedDateTimeUTC TEXT PRIMARY KEY,IsChangedLocally INTEGER DEFAULT -1,UserID INTEGER DEFAULT -1,EntityTypeID INTEGER DEFAULT -1,EntityID INTEGER DEFAULT -1,EntityText TEXT DEFAULT '',ProtocolText TEXT DEFAULT '',VersionCode INTEGER DEFAULT 0);",
                "INSERT INTO new_Protocol (ChangedDateTimeUTC,UserID,EntityTypeID,EntityID,EntityText,ProtocolText,VersionCode) SELECT TimeStamp,IFNULL(UserID,-1),IFNULL(EntityID,0),IFNULL(EntityRecordID,''),IFNULL(EntityText,''),IFNULL(ProtocolText,''),IFNULL(VersionCode,0) FROM Protocol;",
                "DROP TABLE Protocol;",
                "ALTER TABLE new_Protocol RENAME TO Protocol;"
            );
        }

        if (i < 404008 && i2 >= 404008) {
            // Right-pads short timestamps with '0' to exactly 26 characters; a 20-character value
            // gets six zeros appended. The next statement relies on this because it only touches
            // 26-character values.
            database.execSQL("UPDATE Protocol SET ChangedDateTimeUTC = substr(ChangedDateTimeUTC || '00000000000000000000000000', 1, 26) WHERE length(ChangedDateTimeUTC)<26;");
            // For rows written with VersionCode below 40400000, the first 24 characters go through
            // SQLite's datetime with 'utc' and 'subsec' (local time to UTC, keeping fractional
            // seconds), and the last three characters are appended unchanged. If datetime cannot
            // parse the value, coalesce keeps the original 24 characters.
            database.execSQL("UPDATE Protocol SET ChangedDateTimeUTC = concat(coalesce(datetime(substr(ChangedDateTimeUTC, 1, 24), 'utc', 'subsec'), substr(ChangedDateTimeUTC, 1, 24)), substr(ChangedDateTimeUTC, length(ChangedDateTimeUTC) - 2)) WHERE length(ChangedDateTimeUTC)=26 AND VersionCode<40400000;");
        }

        if (i < 404010 && i2 >= 404010) {
            // Indexes IsChangedLocally, the column the earlier steps set in bulk.
            database.execSQL("CREATE INDEX Protocol_idx1 ON Protocol(IsChangedLocally);");
        }
    }

    public static final PersistableBundle getNestedBundle(PersistableBundle persistableBundle, int i) {
        // Nested bundles are stored under the index followed by "-", so index 3 reads key "3-"; a
        // missing entry or one of another type gives null.
        Object obj = persistableBundle.get(i + "-");
        if (obj instanceof PersistableBundle) {
            return (PersistableBundle) obj;
        } else {
            return null;
        }
    }

    public static final Object getValue(PersistableBundle persistableBundle, HashedKey aVar) {
        // Lenient read: with no version number, a stored value of the wrong type gives null
        // instead of an exception.
        return readValue(persistableBundle, aVar.name, aVar.type, null);
    }

    public static final Object getValueByHashedKey(PersistableBundle persistableBundle, String str, Class<?> cls) {
        // The bundle key is the decimal form of the string's hashCode; "a" is stored under "97".
        return readValue(persistableBundle, String.valueOf(str.hashCode()), cls, null);
    }

    /**
     * A null versionNumber selects lenient mode, and a non-null one selects strict mode, where a
     * stored value of the wrong type throws. A missing key returns null in both modes;
     * requireValue turns that into an exception.
     */
    public static final Object readValue(PersistableBundle persistableBundle, String str, Class<?> cls, VersionNumber versionNumber) {
        Object obj = persistableBundle.get(str);
        if (obj != null) {
            // Only in lenient mode; in strict mode a CharSequence request falls through to the
            // plain type check below.
            if (versionNumber == null && CharSequence.class.isAssignableFrom(cls)) {
                // text values keep only the part before the first '|'
                return TextUtils2.split(obj.toString(), new String[]{"|"}, 2).get(0);
            }
            // Arrays stored as int[] are narrowed element by element with a plain cast, which
            // keeps only the low bits: the int 300 becomes the byte 44.
            if (ObjectUtils.areEqual(cls, byte[].class) && obj instanceof int[]) {
                int[] ints = (int[]) obj;
                byte[] bytes = new byte[ints.length];
                for (int i = 0; i < ints.length; i++) {
                    bytes[i] = (byte) ints[i];
                }
                return bytes;
            }
            if (ObjectUtils.areEqual(cls, char[].class) && obj instanceof int[]) {
                int[] ints = (int[]) obj;
                char[] chars = new char[ints.length];
                for (int i = 0; i < ints.length; i++) {
                    chars[i] = (char) ints[i];
                }
                return chars;
            }
            if (ObjectUtils.areEqual(cls, short[].class) && obj instanceof int[]) {
                int[] ints = (int[]) obj;
                short[] shorts = new short[ints.length];
                for (int i = 0; i < ints.length; i++) {
                    shorts[i] = (short) ints[i];
                }
                return shorts;
            }
            // Bundles hold boxed values, and Class.isInstance is false for every primitive class,
            // so a primitive request is mapped to its wrapper before the check.
            if (cls.isPrimitive()) {
                if (cls.equals(int.class)) {
                    cls = Integer.class;
                } else if (cls.equals(long.class)) {
                    cls = Long.class;
                } else if (cls.equals(boolean.class)) {
                    cls = Boolean.class;
                } else if (cls.equals(short.class)) {
                    cls = Short.class;
                } else if (cls.equals(byte.class)) {
                    cls = Byte.class;
                } else if (cls.equals(char.class)) {
                    cls = Character.class;
                } else if (cls.equals(float.class)) {
                    cls = Float.class;
                } else if (cls.equals(double.class)) {
                    cls = Double.class;
                }
            }
            if (cls.isInstance(obj)) {
                return obj;
            }
            if (versionNumber != null) {
                throw new InvalidMessageException(versionNumber, persistableBundle, str, null);
            }
        }
        return null;
    }

    public static final void putValue(PersistableBundle persistableBundle, HashedKey aVar, Object obj) {
        // A null value is skipped rather than stored, so a later read of that key returns null.
        if (obj != null) {
            CashRegisterReportUtils.putObjectInBundle(aVar.name, obj, persistableBundle);
        }
    }

    public static final Object requireValue(PersistableBundle persistableBundle, HashedKey aVar, VersionNumber versionNumber) {
        // Strict read that also rejects a missing key, so a non-null result is guaranteed to the
        // caller.
        Object value = readValue(persistableBundle, aVar.name, aVar.type, versionNumber);
        if (value == null) {
            throw new InvalidMessageException(versionNumber, persistableBundle, aVar.name, null);
        }
        return value;
    }

    /**
     * Appends characters from str cyclically until the length reaches i; padEnd(5, "ab", "xy")
     * gives "abxyx". Input already at least i long is returned unchanged. An empty str throws
     * ArithmeticException from the modulo once padding is needed.
     */
    public static final String padEnd(int i, CharSequence charSequence, String str) {
        StringBuilder sb = new StringBuilder(charSequence);
        int length = str.length();
        int i3 = 0;
        while (sb.length() < i) {
            sb.append(str.charAt(i3 % length));
            i3++;
        }
        return sb.toString();
    }

    public static final String padStart(int i, CharSequence charSequence, String str) {
        StringBuilder sb = new StringBuilder();
        int length = str.length();
        int i2 = 0;
        // The pad count is i minus the input length, so padStart(5, "ab", "xy") gives "xyx"
        // followed by "ab"; a zero or negative count adds nothing.
        for (int i3 = i - charSequence.length(); sb.length() < i3; i2++) {
            sb.append(str.charAt(i2 % length));
        }
        sb.append(charSequence);
        return sb.toString();
    }

    /**
     * Produces Name[id; label; args], with the identity hash as id. Angle brackets wrap the square
     * ones when z is set, when obj is expired or when obj is an Error, and expiry also puts "!"
     * before the id. For a class Foo with label "x" and args {"a", null}, the result is
     * "Foo[<hash>; x; a]". objArr must be non-null even when obj is null, because the copy is made
     * before the null check.
     */
    public static final String describeObject(Object obj, String str, Object[] objArr, boolean z) {
        Expirable expirable;
        String simpleClassName = getSimpleClassName(obj);
        Object[] copyOf = Arrays.copyOf(objArr, objArr.length);
        if (obj == null) {
            return "<null>";
        }
        boolean isExpired = false;
        if (obj instanceof Expirable) {
            expirable = (Expirable) obj;
        } else {
            expirable = null;
        }
        if (expirable != null && expirable.isExpired()) {
            isExpired = true;
        }
        boolean z2 = isExpired;
        boolean bracketed = z || z2 || (obj instanceof Error);
        StringBuilder sb = new StringBuilder(simpleClassName);
        sb.append(bracketed ? "<[" : "[");
        if (z2) {
            sb.append("!");
        }
        sb.append(System.identityHashCode(obj));
        // The label is dropped when null, blank or equal to the class name, so describeWithArgs
        // callers without a Named object never see a repeated name.
        if (str != null && !TextUtils2.isBlank(str) && !str.equals(simpleClassName)) {
            sb.append("; ");
            sb.append(str);
        }
        for (Object obj2 : copyOf) {
            CharSequence err;
            if (obj2 == null) {
                err = null;
            } else if (obj2 instanceof CharSequence) {
                err = (CharSequence) obj2;
                if (TextUtils2.isBlank(err)) {
                    err = null;
                }
            } else if (obj2 instanceof Collection) {
                try {
                    err = ((Collection) obj2).toString();
                } catch (Throwable th) {
                    err = null;
                }
            } else if (obj2 instanceof Map) {
                try {
                    err = ((Map) obj2).toString();
                } catch (Throwable th2) {
                    err = null;
                }
            } else {
                String s = obj2.toString();
                // Arguments whose text contains this marker are left out, like blank text and
                // nulls.
                if (TextUtils2.contains(s, "Lazy value not", false)) {
                    err = null;
                } else {
                    err = s;
                }
            }
            if (err != null) {
                sb.append("; ");
                sb.append(err);
            }
        }
        return sb.append(bracketed ? "]>" : "]").toString();
    }

    public static final String describeWithArgs(Object obj, Object[] objArr, boolean z) {
        String str;
        // A Named object supplies its own label; for anything else the label equals the class name
        // and describeObject suppresses it.
        if (obj instanceof Named) {
            str = ((Named) obj).getName();
        } else {
            str = getSimpleClassName(obj);
        }
        Object[] copyOf = Arrays.copyOf(objArr, objArr.length);
        return describeObject(obj, str, copyOf, z);
    }

    /**
     * Null gives "". A Class argument is described by its own simple name, and a trailing "Impl"
     * is removed, so "FooImpl" becomes "Foo".
     */
    public static final String getSimpleClassName(Object obj) {
        String simpleName;
        String str = "";
        if (obj == null) {
            return str;
        }
        if (obj instanceof Class) {
            simpleName = ((Class) obj).getSimpleName();
        } else {
            simpleName = obj.getClass().getSimpleName();
        }
        String str2 = simpleName;
        if (str2.length() >= 3 && Regions.endsWith(str2, "Impl")) {
            return TextUtils2.dropLast(4, str2);
        }
        // Anonymous classes have an empty simple name, so the superclass name is used instead.
        if (str2.length() == 0) {
            Class superclass = obj.getClass().getSuperclass();
            if (superclass != null) {
                return getSimpleClassName(superclass);
            }
        }
        return str2;
    }

    public static void addSuppressedException(Throwable th, Throwable th2) {
        try {
            // Throwable.addSuppressed rejects a throwable suppressing itself, so that case is
            // skipped.
            if (th != th2) {
                Integer sdkVersion = SdkInfo.sdkVersion;
                // Only a known SDK version below 19 takes the reflective path, and there nothing
                // happens if the method was not found; an unknown (null) version is treated as a
                // modern platform.
                if (sdkVersion != null && sdkVersion.intValue() < 19) {
                    Method method = ThrowableSupport.addSuppressedMethod;
                    if (method != null) {
                        method.invoke(th, th2);
                        return;
                    }
                } else {
                    th.addSuppressed(th2);
                }
            }
        } catch (Throwable thrown) {
            // Anything thrown here, including InvocationTargetException from the reflective call,
            // is rethrown as-is without being declared.
            throw sneakyThrow(thrown);
        }
    }

    public static void logHexBytes(int i, byte[] bArr) {
        if (bArr != null) {
            if (!(bArr.length == 0)) {
                if (i > bArr.length) {
                    i = bArr.length;
                }
                for (int i2 = 0; i2 < i; i2++) {
                    String hexString = Integer.toHexString(bArr[i2] & 255);
                    hexString.length();
                    hexString.concat(" ");
                }
                return;
            }
        }
    }

    /**
     * Compares i3 bytes of bArr from offset i with bArr2 from offset i2. There is no bounds check,
     * so offset plus count must fit both arrays; a count of 0 returns true.
     */
    public static final boolean regionMatches(byte[] bArr, int i, int i2, byte[] bArr2, int i3) {
        for (int i4 = 0; i4 < i3; i4++) {
            if (bArr[i4 + i] != bArr2[i4 + i2]) {
                return false;
            }
        }
        return true;
    }

    public static final int maxLength(LinkedList<String> changeSet) {
        Iterator<String> it = changeSet.iterator();
        // An empty list gives 0; otherwise the result is the longest element's length.
        if (!it.hasNext()) {
            return 0;
        }
        int length = it.next().length();
        while (it.hasNext()) {
            int length2 = it.next().length();
            if (length < length2) {
                length = length2;
            }
        }
        return length;
    }

    public static void checkRadix(int i) {
        boolean z;
        // Valid radixes are 2 to 36 inclusive, the range Character.digit accepts.
        if (2 > i || i >= 37) {
            z = false;
        } else {
            z = true;
        }
        if (!z) {
            throw new IllegalArgumentException(aavax.xml.stream.a_2.l(i, "radix ", " was not in valid range ")
                    .append(new IntRange(2, 36, 1)).toString());
        }
    }

    public static final void checkOffsetAndCount(long j, long j2, long j3) {
        // j is the size, j2 the offset and j3 the count. ORing offset and count is negative when
        // either is negative, and comparing j - j2 with j3 avoids overflowing j2 + j3. For
        // example, size 10, offset 8 and count 3 throws because 2 < 3.
        if ((j2 | j3) < 0 || j2 > j || j - j2 < j3) {
            throw new ArrayIndexOutOfBoundsException(aavax.xml.stream.a_2.m(j, "size=", " offset=").append(j2)
                    .append(" byteCount=").append(j3).toString());
        }
    }

    public static final boolean equalsIgnoreCaseChar(char c, char c2, boolean z) {
        if (c == c2) {
            return true;
        }
        if (!z) {
            return false;
        }
        char upperCase = Character.toUpperCase(c);
        char upperCase2 = Character.toUpperCase(c2);
        if (upperCase == upperCase2) {
            return true;
        }
        // The second comparison covers characters whose uppercase forms differ but whose lowercase
        // forms match, the same two-step test String.equalsIgnoreCase uses.
        if (Character.toLowerCase(upperCase) == Character.toLowerCase(upperCase2)) {
            return true;
        }
        return false;
    }

    public static void logDebug(String str, String str2) {
        String str3;
        // On API 25 and below, tags longer than 23 characters are truncated, because those
        // platforms enforce a 23-character tag limit.
        if (Build.VERSION.SDK_INT > 25 || 23 >= str.length()) {
            str3 = str;
        } else {
            str3 = str.substring(0, 23);
        }
        Log.d(str3, str2);
    }

    /**
     * From API 28 the platform handles unhandled key events, so only keyHandler runs. Below that,
     * this rebuilds Activity's and Dialog's dispatch chains and inserts Engine.dispatchUnhandled
     * just before the final KeyEvent.dispatch. For any other callback, the view gets the unhandled
     * pass first and keyHandler gets the key only if that pass declines.
     */
    public static boolean dispatchKeyEventCompat(KeyHandler keyHandler, View view, Window.Callback callback, KeyEvent keyEvent) {
        if (keyHandler == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return keyHandler.handleKey(keyEvent);
        }
        KeyEvent.DispatcherState dispatcherState = null;
        if (callback instanceof Activity) {
            Activity activity = (Activity) callback;
            activity.onUserInteraction();
            Window window = activity.getWindow();
            // Feature 8 is Window.FEATURE_ACTION_BAR and key code 82 is KEYCODE_MENU: only a menu
            // key in a window with an action bar is offered to the action bar first.
            if (window.hasFeature(8)) {
                ActionBar actionBar = activity.getActionBar();
                if (keyEvent.getKeyCode() == 82 && actionBar != null) {
                    if (!menuKeyResolved) {
                        try {
                            // Resolved on the first ActionBar seen and reused for every later
                            // call.
                            onMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                        } catch (NoSuchMethodException unused) {
                        }
                        menuKeyResolved = true;
                    }
                    Boolean bool = false;
                    Method method = onMenuKeyEventMethod;
                    if (method != null) {
                        try {
                            Object invoke = method.invoke(actionBar, keyEvent);
                            if (invoke != null) {
                                // A null result from the reflective call, or any failure to invoke
                                // it, counts as not handled.
                                bool = (Boolean) invoke;
                            }
                        } catch (IllegalAccessException | InvocationTargetException unused2) {
                        }
                    }
                    if (bool.booleanValue()) {
                        return true;
                    }
                }
            }
            if (window.superDispatchKeyEvent(keyEvent)) {
                return true;
            }
            View decorView = window.getDecorView();
            if (Engine.dispatchUnhandled(decorView, keyEvent)) {
                return true;
            }
            if (decorView != null) {
                dispatcherState = decorView.getKeyDispatcherState();
            }
            return keyEvent.dispatch(activity, dispatcherState, activity);
        } else if (callback instanceof Dialog) {
            Dialog dialog = (Dialog) callback;
            if (!keyListenerResolved) {
                try {
                    // The field is private on Dialog, so it is looked up once, made accessible,
                    // and cached.
                    onKeyListenerField = Dialog.class.getDeclaredField("mOnKeyListener");
                    onKeyListenerField.setAccessible(true);
                } catch (NoSuchFieldException unused3) {
                }
                keyListenerResolved = true;
            }
            DialogInterface.OnKeyListener onKeyListener = null;
            Field field2 = onKeyListenerField;
            if (field2 != null) {
                try {
                    onKeyListener = (DialogInterface.OnKeyListener) field2.get(dialog);
                } catch (IllegalAccessException unused4) {
                }
            }
            // The dialog's own key listener gets the event first, as in Dialog's own dispatch
            // order.
            if (onKeyListener != null && onKeyListener.onKey(dialog, keyEvent.getKeyCode(), keyEvent)) {
                return true;
            }
            Window window2 = dialog.getWindow();
            if (window2.superDispatchKeyEvent(keyEvent)) {
                return true;
            }
            View decorView2 = window2.getDecorView();
            if (Engine.dispatchUnhandled(decorView2, keyEvent)) {
                return true;
            }
            if (decorView2 != null) {
                dispatcherState = decorView2.getKeyDispatcherState();
            }
            return keyEvent.dispatch(dialog, dispatcherState, dialog);
        } else if ((view == null || !Engine.dispatchUnhandled(view, keyEvent)) && !keyHandler.handleKey(keyEvent)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Does nothing from API 28 on. Each view keeps a manager in its tag, created on first use. The
     * manager keeps a weak reference to the last event it saw, so an event arriving twice along
     * the dispatch path is processed only once and the event is not kept alive.
     */
    public static boolean handleUnhandledKeyEvent(View view, KeyEvent keyEvent) {
        EditorDialog manager;
        WeakHashMap weakTags = Engine.weakTags;
        if (Build.VERSION.SDK_INT >= 28) {
            return false;
        }
        ArrayList pendingListeners = EditorDialog.pendingListeners;
        manager = (EditorDialog) view.getTag(R.id.tag_unhandled_key_event_manager);
        if (manager == null) {
            manager = new EditorDialog();
            manager.firstListener = null;
            manager.keyReferences = null;
            manager.lastEvent = null;
            view.setTag(R.id.tag_unhandled_key_event_manager, manager);
        }
        Reference lastEvent = manager.lastEvent;
        if (lastEvent != null && lastEvent.get() == keyEvent) {
            return false;
        }
        manager.lastEvent = new WeakReference<>(keyEvent);
        if (manager.keyReferences == null) {
            manager.keyReferences = new SparseArray<>();
        }
        SparseArray sparseArray = manager.keyReferences;
        Reference weakReference = null;
        // Action 1 is ACTION_UP: a key release takes its tracked entry out of the map, so that key
        // code stops being tracked after this event.
        if (keyEvent.getAction() == 1) {
            int indexOfKey = sparseArray.indexOfKey(keyEvent.getKeyCode());
            if (indexOfKey >= 0) {
                weakReference = (WeakReference) sparseArray.valueAt(indexOfKey);
                sparseArray.removeAt(indexOfKey);
            }
        }
        if (weakReference == null) {
            weakReference = (WeakReference) sparseArray.get(keyEvent.getKeyCode());
        }
        // No tracked view for this key code means the event is left unhandled.
        if (weakReference == null) {
            return false;
        }
        View view2 = (View) weakReference.get();
        if (view2 != null && view2.isAttachedToWindow()) {
            ArrayList arrayList2 = (ArrayList) view2.getTag(R.id.tag_unhandled_key_listeners);
            if (arrayList2 != null) {
                int size = arrayList2.size() - 1;
                if (size >= 0) {
                    // stored listeners cannot be cast to the expected listener type
                    arrayList2.get(size).getClass();
                    throw new ClassCastException();
                }
            }
        }
        return true;
    }

    /**
     * The unchecked cast to T is erased at runtime, so checked throwables pass through without a
     * throws clause. The RuntimeException return type lets callers write "throw sneakyThrow(x)" so
     * the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
