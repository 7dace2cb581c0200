/*
 * Drives a TSE signing device through the WORM SDK on Android. It finds the device's storage among
 * many candidate mount paths and opens a WormStore there. It sets up an uninitialized TSE, keeps
 * the self test and the TSE clock current, and starts and finishes signed transactions. startup
 * buffers the client ID, PIN and PUK and starts a watchdog service. connect will not open a store
 * until a PIN and PUK of the right lengths are buffered, so startup must run first. The open
 * store, its directory and deviceStatus are shared state, and SDK calls run under one static lock.
 */
package com.brideto.devicedriverlib.tse;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import appcontext.AppContext;

import com.brideto.commonslib.model.FilePermissionHelper;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;
import com.dravozo.wormapi.WormError;
import com.dravozo.wormapi.WormException;
import com.dravozo.wormapi.WormInformation;
import com.dravozo.wormapi.WormInitializationState;
import com.dravozo.wormapi.WormStore;
import com.dravozo.wormapi.WormStoreAndroidCompat;
import com.dravozo.wormapi.WormTransactionResponse;
import com.dravozo.wormapi.WormUserId;

import app.files2.FileHelper;
import app.files2.Message2;
import app.files2.Utility;

import printer.aidl.ServiceConnectionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

import app.log.AppContextHolder;
import app.log.AppLogger;

import time.Clock;
import time.DateTime;

import time.DateTimeValue;

import app.model.tse2.SwissbitExportTarCallback;
import app.model.tse2.TseDriverApi;
import app.model.tse2.TseInfo;
import app.model.tse2.TseTransaction;
import app.model.tse2.WatchdogServiceBinder;

/**
 * TSE driver for Swissbit flash TSE devices, based on the Swissbit WORM SDK.
 */
public class TSEDriver_Swissbit extends DeviceDriver implements TseDriverApi {

    /**
     * Exact lengths required of the PIN and PUK digit strings. Every length check in this class
     * compares with !=, so a value that is too short and one that is too long are both rejected.
     */
    private static final int LENGTH_OF_PIN = 5;
    private static final int LENGTH_OF_PUK = 6;
    private static final long FIRMWARE_FILE_VERSION = 70;

    private static final String TSE_INFO_DAT_FILENAME = "TSE_INFO.DAT";

    /**
     * Used only to name the file in the "file not found" message that updateFirmware returns when
     * it gets no firmware bytes.
     */
    private static final String FIRMWARE_ASSET_FILE_PATH = "/locallegal/germany/tse-v103-fwUpdate-v0.7.0-customer.bin";
    /**
     * Turned into bytes with the platform default charset and passed as the first argument of
     * tse_setup when an uninitialized TSE is set up in checkTseState.
     */
    private static final String CREDENTIAL_SEED = "SwissbitSwissbit";

    /**
     * Set by connect to the candidate path that opened the store and reset by disconnect. getInfo
     * reports it as an empty string while it is null.
     */
    private java.io.File tseDirectory = null;  // path the TSE was mounted from, null if mounted without path
    /**
     * The open SDK store, or null when not connected. connect opens a new one only while this is
     * null or a reconnect is forced, and many methods treat null after connect as a connection
     * error.
     */
    private com.dravozo.wormapi.WormStore wormStore = null;

    /**
     * Static, so one lock is shared by every driver instance. Java monitors are reentrant, so a
     * method holding it may call connect, checkTseState, runSelftest or updateTseTime, which lock
     * it again, without deadlocking.
     */
    private static final Object wormStoreLockObject = new Object(); // guards all access to wormStore

    /**
     * Read and written from outside through the static accessors below. startup starts and binds
     * the service only while this is null, and shutdown unbinds only while it is set.
     */
    private WatchdogServiceBinder watchdogService = null;
    /**
     * Filled by startup and cleared by shutdown. checkTseState uses the client ID for setup, the
     * self test and client registration, and nothing in checkTseState runs while it is null or
     * empty.
     */
    private String clientIDBuffered = null;
    /**
     * Buffered PUK. userLoginInternal needs it with the right length, because the legacy byte
     * correction may have to change the PUK as well. checkTseState clears it after an
     * authentication-type login failure.
     */
    private String pukBuffered = null;
    /**
     * Buffered PIN, used for every ADMIN login. changePIN overwrites it with the new PIN before
     * the login with that PIN has been tried. checkTseState clears it together with the PUK after
     * a failed login.
     */
    private String pinBuffered = null;
    /**
     * Set to true at the very start of startup, even when startup then rejects its arguments; only
     * isAutomaticallyShutdownIfNoTSE reads it.
     */
    private boolean automaticallyShutdownIfNoTSE = false;

    /**
     * The same instance is passed to bindService in startup and to unbindService in shutdown.
     * unbindService must receive the connection object that was bound.
     */
    private final ServiceConnection serviceConnection = new ServiceConnectionHandler(1, this);


    public TSEDriver_Swissbit(String manufacturer) {
        super("");
    }


    /**
     * Static accessors that give code outside the class access to the private watchdog binder
     * field of a given driver.
     */
    public static WatchdogServiceBinder getWatchdogService(TSEDriver_Swissbit driver) {
        return driver.watchdogService;
    }


    public static void setWatchdogService(TSEDriver_Swissbit driver, WatchdogServiceBinder watchdogService) {
        driver.watchdogService = watchdogService;
    }


    /**
     * Changes the PIN of one user and returns Message2.frozenInstance on success. Both PINs are
     * first converted to ASCII bytes. With bSuppressBlockedError the PIN is set through
     * user_unblock with the PUK; otherwise the code logs in with the old PIN and then calls
     * user_change_pin. The caller must hold the store lock. wormStore is not tested for null here;
     * a null store ends in one of the generic catch blocks and yields an internal-error message.
     */
    private Message2 changePINInternal(WormUserId userId, String oldPIN, String newPIN,
                                       String pukForRecovery,
                                       boolean bIgnoreAnyErrorIfRecoveryDone,
                                       boolean bSuppressBlockedError) {

        AppContext appContext = AppContext.instance;

        byte[] bytesOld;
        byte[] bytesNew;

        try {
            bytesOld = convertNumberStringToByteArray(oldPIN);
            bytesNew = convertNumberStringToByteArray(newPIN);
            convertNumberStringToByteArray(pukForRecovery);

        } catch (Exception e) {
            // The message returned by this call gets its text replaced on the next line. The new
            // text is the localized internal error followed by the exception class and its
            // message.
            Message2 msg = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("TSEDriver_Swissbit.changePIN: convertNumberStringToByteArray failed with "), " ", "Speedy");
            msg.setText(appContext.getContext().getString(R.string.txt_internalError) + " " + e.getClass().toString() + " " + e.getMessage());
            return msg;
        }

        // In this mode the old PIN is never checked. The new PIN is written directly with
        // user_unblock and the PUK, which is how changePIN handles TIME_ADMIN.
        if (bSuppressBlockedError) {
            return unblockPIN(userId, newPIN, pukForRecovery);
        }

        try {

            AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.changePIN: call SDK wormStore.user_login(" + userId.name() + ")");
            // The login with the old PIN bytes has to succeed before user_change_pin, which is
            // then given the same old bytes along with the new ones.
            wormStore.user_login(userId, bytesOld);

        } catch (WormException e) {
            // Only WormException is sorted by error code. A wrong PIN and a blocked PIN get
            // user-facing texts; any other code gets the internal-error text followed by the error
            // name.
            switch (e.error()) {
                case WORM_ERROR_AUTHENTICATION_FAILED: {
                    AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.changePIN: WORM_ERROR_AUTHENTICATION_FAILED. PIN is wrong!");
                    Message2 msg = Message2.newError();
                    msg.setText(appContext.getContext().getString(R.string.txt_tsePINWrong));
                    return msg;
                }
                case WORM_ERROR_AUTHENTICATION_PIN_BLOCKED: {
                    // Without the recovery flag a blocked PIN is only reported as wrong and
                    // blocked. Only with the flag set does the code fall through to unblockPIN,
                    // which then needs a PUK of the right length.
                    if (!bIgnoreAnyErrorIfRecoveryDone) {
                        AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.changePIN: WORM_ERROR_AUTHENTICATION_FAILED. PIN is wrong and blocked!!! Don't try to unblock.");
                        Message2 msg = Message2.newError();
                        msg.setText(appContext.getContext().getString(R.string.txt_tsePINWrong) + " " + appContext.getContext().getString(R.string.txt_tsePINBlocked));
                        return msg;
                    }
                    AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.changePIN: WORM_ERROR_AUTHENTICATION_PIN_BLOCKED. Try to unblock with PUK...");
                    return unblockPIN(userId, newPIN, pukForRecovery);
                }
                default: {
                    AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.changePIN: error " + e.error().name());
                    Message2 msg = Message2.newError();
                    msg.setText(appContext.getContext().getString(R.string.txt_internalError) + " " + e.error().name());
                    return msg;
                }
            }
        } catch (Exception e) {
            Message2 msg = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("TSEDriver_Swissbit.changePIN: the last SDK call failed with "), " ", "Speedy");
            msg.setText(appContext.getContext().getString(R.string.txt_internalError) + " " + e.getClass().toString() + " " + e.getMessage());
            return msg;
        }

        // Reached only after a successful login. A failure of the change itself is reported with
        // the generic text, whatever its error code.
        try {
            AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.changePIN: call SDK wormStore.user_change_pin(" + userId.name() + ")");
            wormStore.user_change_pin(userId, bytesOld, bytesNew);
        } catch (Exception e) {
            Message2 msg = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("TSEDriver_Swissbit.changePIN: the last SDK call failed with "), " ", "Speedy");
            msg.setText(appContext.getContext().getString(R.string.txt_internalError) + " " + e.getClass().toString() + " " + e.getMessage());
            return msg;
        }

        // frozenInstance is the shared message this class returns for success. Callers test it
        // with isError and never change it.
        return Message2.frozenInstance;
    }


    /**
     * Checks only the lengths, not that the characters are digits. The PUK is checked first, so
     * when both are wrong only the PUK error comes back. Example: PIN "1234" and PUK "123456"
     * return the PIN error; PIN "12345" and PUK "123456" return frozenInstance. connect and
     * startup both rely on this check.
     */
    @NonNull
    private Message2 checkPinAndPukLength(@Nullable String pin, @Nullable String puk) {

        AppContext appContext = AppContext.instance;

        // A null value fails the same way as a wrong length, so an unset buffer is reported as a
        // PUK or PIN length error.
        if (puk == null || puk.length() != LENGTH_OF_PUK) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.startup: PUK has wrong length!");
            Message2 msg = Message2.newError();
            aavax.xml.stream.a_2.q(LENGTH_OF_PUK, appContext.getContext().getString(R.string.txt_tsePUKWrongLength), "$1", msg);
            return msg;
        }
        if (pin == null || pin.length() != LENGTH_OF_PIN) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.startup: PIN has wrong length!");
            Message2 msg = Message2.newError();
            aavax.xml.stream.a_2.q(LENGTH_OF_PIN, appContext.getContext().getString(R.string.txt_tsePINWrongLength), "$1", msg);
            return msg;
        }
        return Message2.frozenInstance;
    }


    /**
     * Encodes the digits as US-ASCII, so "12345" becomes the bytes 49, 50, 51, 52, 53. This is the
     * PIN and PUK encoding passed to the SDK everywhere except in the legacy correction. A null
     * string throws NullPointerException; callers either catch it as a generic Exception or check
     * the length first.
     */
    private byte[] convertNumberStringToByteArray(String numberString) {
        byte[] bytes = null;
        try {
            bytes = numberString.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.convertNumberStringToByteArray: " + e.getClass() + " " + e.getMessage());
        }
        return bytes;
    }


    // encodes each digit as its numeric value instead of its ASCII code
    private byte[] convertNumberStringToByteArray_oldAndWrong(String numberString) {

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // A null input yields an empty array rather than an exception.
        if (numberString != null) {
            for (int i = 0; i < numberString.length(); i++) {
                Character c = numberString.charAt(i);
                // Each character is parsed on its own: "12345" gives the bytes 1, 2, 3, 4, 5. A
                // non-digit throws NumberFormatException, which this method does not catch.
                int ci = Integer.parseInt(c.toString());
                output.write(ci);
            }
        }
        return output.toByteArray();
    }


    /**
     * Changes the ADMIN and TIME_ADMIN PIN and the PUK from the old byte encoding
     * (digit values) to the current byte encoding (ASCII codes).
     *
     * @param pin PIN as digit string
     * @param puk PUK as digit string
     * @return true if all steps succeeded
     */
    private boolean correctWrongBytesOfPINandPUK(String pin, String puk) {

        byte[] pinBytesNew;
        byte[] pinBytesOld;
        byte[] pukBytesNew;
        byte[] pukBytesOld;


        // Called from userLoginInternal while the caller is already inside the store lock; the
        // synchronized block below re-enters that lock.
        if (wormStore == null) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: wormStore is null! Stop here for safety!");
            return false;
        }

        // The lengths are checked again here because the method changes credentials on the device
        // and must not run with partial values.
        if (pin == null || pin.length() != LENGTH_OF_PIN) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: PIN has wrong length! Stop here for safety!");
            return false;
        }
        if (puk == null || puk.length() != LENGTH_OF_PUK) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: PUK has wrong length! Stop here for safety!");
            return false;
        }

        // Example for PIN "12345": pinBytesOld is 1,2,3,4,5 and pinBytesNew is 49,50,51,52,53. The
        // PUK is converted the same way, so both encodings of each value are at hand before any
        // change.
        pinBytesNew = convertNumberStringToByteArray(pin);
        pinBytesOld = convertNumberStringToByteArray_oldAndWrong(pin);
        pukBytesNew = convertNumberStringToByteArray(puk);
        pukBytesOld = convertNumberStringToByteArray_oldAndWrong(puk);


        // Order of the six calls: ADMIN login with the old bytes, ADMIN PIN change, TIME_ADMIN
        // login with the old bytes, TIME_ADMIN PIN change, ADMIN login with the new bytes, PUK
        // change. A WormException at any step returns false and leaves the earlier changes in
        // place. For example, if the TIME_ADMIN login fails, the ADMIN PIN is already stored in
        // ASCII form. Exceptions other than WormException are not caught and reach the caller.
        synchronized (wormStoreLockObject) {

            // login admin user with the old PIN bytes
            try {
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: call SDK wormStore.user_login(ADMIN) with (old byte sequence of) PIN ...");
                // If the device rejects the old encoding, no credential has been changed yet, so
                // returning false here leaves the device as it was.
                wormStore.user_login(WormUserId.WORM_USER_ADMIN, pinBytesOld);
            } catch (WormException e) {
                AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: could not login ADMIN (with old byte sequence). " + e.error().name() + ". Stop here for safety!");
                return false;
            }

            try {
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: call SDK wormStore.user_change_pin(ADMIN) with old and new byte sequence of PIN ...");
                wormStore.user_change_pin(WormUserId.WORM_USER_ADMIN, pinBytesOld, pinBytesNew);
            } catch (WormException e) {
                AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: could not change ADMIN pin. " + e.error().name() + ". Stop here for safety!");
                return false;
            }

            // login time admin with the old PIN bytes
            try {
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: call SDK wormStore.user_login(TIME_ADMIN) with (old byte sequence of) PIN ...");
                wormStore.user_login(WormUserId.WORM_USER_TIME_ADMIN, pinBytesOld);
            } catch (WormException e) {
                AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: could not login TIME_ADMIN (with old byte sequence). " + e.error().name() + ". Stop here for safety!");
                return false;
            }

            try {
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: call SDK wormStore.user_change_pin(TIME_ADMIN) with old and new byte sequence of PIN ...");
                wormStore.user_change_pin(WormUserId.WORM_USER_TIME_ADMIN, pinBytesOld, pinBytesNew);
            } catch (WormException e) {
                AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: could not change TIME_ADMIN pin! " + e.error().name() + ". Stop here for safety!");
                return false;
            }

            // the admin login with the new PIN bytes is needed to change the PUK
            try {
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: call SDK wormStore.user_login(ADMIN) with (new byte sequence of) PIN ...");
                wormStore.user_login(WormUserId.WORM_USER_ADMIN, pinBytesNew);
            } catch (WormException e) {
                AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: could not login ADMIN (with new byte sequence). " + e.error().name() + ". Stop here for safety!");
                return false;
            }


            try {
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: call SDK wormStore.user_change_puk() with old and new byte sequence of PUK ...");
                // A failure here leaves both PINs converted to ASCII while the PUK stays in the
                // old digit-value encoding.
                wormStore.user_change_puk(pukBytesOld, pukBytesNew);
            } catch (WormException e) {
                AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: could not change puk! " + e.error().name() + ". Stop here for safety!");
                return false;
            }

        } // end synchronized (wormStoreLockObject)

        // Reached only after all six SDK calls have succeeded.
        return true;
    }


    /**
     * Builds the ordered list of directories that connect tries. connect keeps the first path that
     * opens a store, so earlier entries take priority. Only the first two sources check for
     * duplicates; later sources can repeat a path already listed, which just means that path is
     * tried again.
     */
    private static List<File> getCandidatePathList() {
        // paths of possible partitions of the TSE, tried one after another with WormStoreAndroidCompat.createWormStore(context, path)
        List<File> paths = new ArrayList<File>();

        AppContext appContext = AppContext.instance;

        // app specific directories on non-emulated storage
        for (File dir : appContext.getContext().getApplicationContext().getExternalFilesDirs(null)) {
            if (dir != null && !dir.getAbsolutePath().contains("/emulated/") && !paths.contains(dir)) {
                paths.add(dir);
            }
        }

        // The primary external storage root is taken only when it is not emulated and not already
        // in the list.
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (externalStorageDirectory != null && !externalStorageDirectory.getAbsolutePath().contains("/emulated/") && !paths.contains(externalStorageDirectory)) {
            paths.add(externalStorageDirectory);
        }

        // From API 29 on, each external volume name except the primary one adds four paths. The
        // name is upper-cased with Locale.ROOT so the case mapping does not depend on the device
        // language. Example: a volume named "1234-abcd" adds "/mnt/media_rw/1234-ABCD" and
        // "/storage/1234-ABCD", and one child of each built from the package name.
        if (Build.VERSION.SDK_INT >= 29) {
            final Set<String> externalNames = MediaStore.getExternalVolumeNames(appContext.getContext());
            String packageName = appContext.getContext().getPackageName();

            for (final String externalName : externalNames) {
                if ("external_primary".equals(externalName)) {
                    continue;
                }
                String volumeName = externalName.toUpperCase(Locale.ROOT);
                paths.add(new File("/mnt/media_rw/" + volumeName));
                paths.add(new File("/storage/" + volumeName));
                paths.add(new File("/mnt/media_rw/" + volumeName, aavax.xml.stream.a_2.h(packageName, "/files")));
                paths.add(new File("/storage/" + volumeName, aavax.xml.stream.a_2.h(packageName, "/files")));
            }
        }

        // From API 30 on, the directory of each volume whose state is exactly MEDIA_MOUNTED is
        // added. Volumes that are read-only or not mounted are left out.
        if (Build.VERSION.SDK_INT >= 30) {
            StorageManager sm = (StorageManager) AppContextHolder.INSTANCE.getContext().getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume volume : sm.getStorageVolumes()) {
                if (volume.getState().equals(Environment.MEDIA_MOUNTED)) {
                    paths.add(volume.getDirectory());
                }
            }
        }

        // well-known mount points
        paths.add(new File("/storage/sdcard0"));
        // The fixed mount points below are added unconditionally, whether or not they exist. A
        // path that does not exist simply fails in createWormStore and the search moves on.
        paths.add(new File("/storage/sdcard1"));
        paths.add(new File("/storage/extsd"));
        paths.add(new File("/storage/extSdCard"));
        paths.add(new File("/storage/usbdisk"));
        paths.add(new File("/storage/udisk"));

        paths.add(new File("/mnt/external_sd"));
        paths.add(new File("/mnt/extSdCard"));
        paths.add(new File("/mnt/ext_sdcard"));
        paths.add(new File("/mnt/external1"));
        paths.add(new File("/mnt/extsd"));
        paths.add(new File("/mnt/sd-ext"));

        paths.add(new File("/mnt/usb_storage"));
        paths.add(new File("/mnt/usb_storage1"));
        paths.add(new File("/mnt/usb_storage2"));
        paths.add(new File("/mnt/usb_storage3"));

        paths.add(new File("/mnt/usbdrive1"));
        paths.add(new File("/mnt/usbdrive2"));
        paths.add(new File("/mnt/usbdrive3"));

        paths.add(new File("/mnt/uhost"));
        paths.add(new File("/mnt/udisk"));

        paths.add(new File("/mnt/sdcard"));
        paths.add(new File("/mnt/sdcard1"));
        paths.add(new File("/mnt/sdcard2"));

        paths.add(new File("/mnt/UsbDriveA"));

        {
            // app specific directories below the well-known mount points

            String packageName = AppContext.instance.getContext().getPackageName();

            // The same fixed mount points again, each with the app's
            // "Android/data/<package>/files" directory below it.
            paths.add(new File("/storage/sdcard0/Android/data/" + packageName + "/files"));
            paths.add(new File("/storage/sdcard1/Android/data/" + packageName + "/files"));
            paths.add(new File("/storage/extsd/Android/data/" + packageName + "/files"));
            paths.add(new File("/storage/extSdCard/Android/data/" + packageName + "/files"));
            paths.add(new File("/storage/usbdisk/Android/data/" + packageName + "/files"));
            paths.add(new File("/storage/udisk/Android/data/" + packageName + "/files"));

            paths.add(new File("/mnt/external_sd/Android/data/" + packageName + "/files"));
            paths.add(new File("/mnt/extSdCard/Android/data/" + packageName + "/files"));
            paths.add(new File("/mnt/ext_sdcard/Android/data/" + packageName + "/files"));
            paths.add(new File("/mnt/external1/Android/data/" + packageName + "/files"));
            paths.add(new File("/mnt/extsd/Android/data/" + packageName + "/files"));
            paths.add(new File("/mnt/sd-ext/Android/data/" + packageName + "/files"));

            paths.add(new File("/mnt/usb_storage/Android/data/" + packageName + "/files"));
            paths.add(new File("/mnt/usb_storage1/Android/data/" + packageName + "/files"));
            paths.add(new File("/mnt/usb_storage2/Android/data/" + packageName + "/files"));
            paths.add(new File("/mnt/usb_storage3/Android/data/" + packageName + "/files"));

            paths.add(new File("/mnt/usbdrive1/Android/data/" + packageName + "/files"));
            paths.add(new File("/mnt/usbdrive2/Android/data/" + packageName + "/files"));
            paths.add(new File("/mnt/usbdrive3/Android/data/" + packageName + "/files"));

            paths.add(new File("/mnt/uhost/Android/data/" + packageName + "/files"));
            paths.add(new File("/mnt/sdcard/Android/data/" + packageName + "/files"));
            paths.add(new File("/mnt/sdcard1/Android/data/" + packageName + "/files"));
            paths.add(new File("/mnt/sdcard2/Android/data/" + packageName + "/files"));

            paths.add(new File("/mnt/UsbDriveA/Android/data/" + packageName + "/files"));
        }
        // The caller receives a new list each time, and connect adds it after any device-specific
        // paths.
        return paths;
    }


    /**
     * Static bridge to the private export. It runs on the calling thread, unlike exportTarFile,
     * which starts a background thread.
     */
    public static void runExportTarFile(TSEDriver_Swissbit driver, Path outputFile, CancellationSignal cancel, Runnable onFinished) {
        driver.runExportTarFile(outputFile, cancel, onFinished);
    }

    private void runExportTarFile(@NonNull final Path aOutputFile,
                                  @Nullable CancellationSignal cancel,
                                  @NonNull Runnable onFinished) {

        // Holds the store lock for the whole export, so no transaction or other SDK call can run
        // on the device meanwhile. connect(false) opens the store first if needed.
        synchronized (wormStoreLockObject) {

            connect(false);
            if (wormStore != null) {
                // try-with-resources closes the callback before the catch and finally blocks run.
                // onFinished therefore runs after the callback is closed, whether the export
                // succeeded or threw.
                try (SwissbitExportTarCallback callback = new SwissbitExportTarCallback(aOutputFile, cancel, 0)) {
                    wormStore.export_tar(callback);
                } catch (Exception e) {
                    AppLogger.wtfException("TSEDriver_Swissbit.exportTarFile: export failed.", e);
                } finally {
                    onFinished.run();
                }
            } else {
                // When no store could be opened, only a log entry is written and onFinished is not
                // called.
                AppLogger.wtf("TSEDriver_Swissbit.exportTarFile: wormStore not available (" + this.getDeviceStatus() + ").");
            }
        }
    }


    /**
     * Cleans up one client. It lists the client's started transactions, finishes each with empty
     * process data and an empty process type, then deregisters the client. A failure at one step
     * does not stop the others: if listing fails, deregistration is still tried. purge calls this
     * after logging in as ADMIN and holds the lock throughout.
     */
    private Message2 purgeInternal(String clientID) {
        Message2 msg = Message2.newInfo();

        long[] activeTransactionNrList = null;
        try {
            activeTransactionNrList = wormStore.transaction_listStartedTransactions(clientID);
        } catch (Exception e) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.purge: transaction_listStartedTransactions failed with " + e.getClass().toString() + " " + e.getMessage());
            // A listing failure only adds text; the message stays at info level unless a later
            // step sets the error.
            msg.appendText("Failed to get open transactions for client " + clientID + ".");
        }

        if (activeTransactionNrList != null) {
            if (activeTransactionNrList.length > 0) {
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.purge: purge " + activeTransactionNrList.length + " open transactions for clientID " + clientID + " ...");
                int cntSuccess = 0;
                int cntFailure = 0;
                for (long l : activeTransactionNrList) {
                    try {
                        wormStore.transaction_finish(clientID, l, (new byte[]{}), "");
                        ++cntSuccess;
                    } catch (Exception e) {
                        AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.purge: transaction_finish failed with " + e.getClass().toString() + " " + e.getMessage());
                        ++cntFailure;
                    }
                }
                // Example: 3 open transactions where one finish throws gives "2 transactions
                // closed…" followed by "Failed to close 1…", and the message becomes an error.
                if (cntSuccess > 0) {
                    msg.appendText(cntSuccess + " transactions closed for client " + clientID + ".");
                }
                if (cntFailure > 0) {
                    msg.setError();
                    msg.appendText("Failed to close " + cntFailure + " transactions for client " + clientID + ".");
                }
            }
        }

        try {
            wormStore.tse_deregisterClient(clientID);
            msg.appendText("Client " + clientID + " deregistered.");
        } catch (Exception e) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.purge: tse_deregisterClient failed for clientID " + clientID + " with " + e.getClass().toString() + " " + e.getMessage());
            msg.setError();
            msg.appendText("Could not deregister client " + clientID + ".");
        }

        return msg;
    }


    /**
     * Runs the TSE self test for the buffered client and returns true only if it succeeds. It
     * returns false when no store could be opened. For WORM_ERROR_CLIENT_NOT_REGISTERED it returns
     * false but leaves deviceStatus unchanged; checkTseState then registers the client and tries
     * again.
     */
    private boolean runSelftest() {

        synchronized (wormStoreLockObject) {

            try {
                this.connect(false);

                if (wormStore != null) {
                    AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_runSelfTest() with clientID " + clientIDBuffered + " ... ---------------------------------------------");
                    wormStore.tse_runSelfTest(clientIDBuffered);
                    AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_runSelfTest() successfully done! ----------------------------------------");
                    return true;
                }

            } catch (WormException e) {
                // Any other SDK error code replaces deviceStatus with an internal-error message
                // naming the code.
                switch (e.error()) {
                    case WORM_ERROR_CLIENT_NOT_REGISTERED:
                        AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_runSelfTest() failed with WORM_ERROR_CLIENT_NOT_REGISTERED. This is not at real error.");
                        break;

                    default:
                        AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_runSelfTest() failed with " + e.error().name());
                        Message2 msg3 = Message2.newError();
                        msg3.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + "Selftest failed with " + e.error().name());
                        deviceStatus = msg3;
                        break;
                }
                return false;

            } catch (Exception e) {
                AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_runSelfTest() failed with " + e.getClass().toString() + " " + e.getMessage());
                Message2 msg2 = Message2.newError();
                msg2.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + "Selftest  " + e.getClass().toString() + " " + e.getMessage());
                deviceStatus = msg2;
                return false;
            }
        } // end synchronized ...

        return false; // wormStore is null
    }


    /**
     * Sets a new PIN for the user through user_unblock with the PUK. Both lengths are checked
     * before the SDK is called, the PUK first. The caller must hold the lock and have a connected
     * store. Success returns a fresh info message rather than frozenInstance; callers test only
     * isError, so both count as success.
     */
    private Message2 unblockPIN(WormUserId userId, String newPIN, String pukForRecovery) {

        AppContext appContext = AppContext.instance;

        if (pukForRecovery == null || pukForRecovery.length() != LENGTH_OF_PUK) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: cannot proceed, PUK has wrong length!");
            Message2 msg = Message2.newError();
            aavax.xml.stream.a_2.q(LENGTH_OF_PUK,
                    appContext.getContext().getString(R.string.txt_tsePUKWrongLength), "$1", msg);
            return msg;
        }

        if (newPIN == null || newPIN.length() != LENGTH_OF_PIN) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: cannot proceed, new PIN has wrong length!");
            Message2 msg = Message2.newError();
            aavax.xml.stream.a_2.q(LENGTH_OF_PIN,
                    appContext.getContext().getString(R.string.txt_tsePINWrongLength), "$1", msg);
            return msg;
        }

        try {
            AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: call SDK wormStore.user_unblock(" + userId.name() + ")");
            // The PUK and the new PIN are sent in the ASCII encoding, the same one
            // userLoginInternal uses afterwards.
            wormStore.user_unblock(userId, convertNumberStringToByteArray(pukForRecovery), convertNumberStringToByteArray(newPIN));

        } catch (WormException e) {
            switch (e.error()) {

                // For this call the blocked code is reported to the user as a blocked PUK, after
                // the texts for a blocked PIN and a failed unblock.
                case WORM_ERROR_AUTHENTICATION_PIN_BLOCKED: {
                    AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: call SDK wormStore.user_unblock(" + userId.name() + ") failed with " + e.error().name() + ". The PUK is blocked !!!!!!!!!!!!!!!!");
                    Message2 msg = Message2.newError();
                    msg.setText(appContext.getContext().getString(R.string.txt_tsePINBlocked) + " " + appContext.getContext().getString(R.string.txt_tsePINUnblockFailed) + " " + appContext.getContext().getString(R.string.txt_tsePUKBlocked));
                    return msg;
                }
                default: {
                    AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: call SDK wormStore.user_unblock(" + userId.name() + ") failed with " + e.error().name());
                    Message2 msg = Message2.newError();
                    msg.setText(appContext.getContext().getString(R.string.txt_tsePINBlocked) + " " + appContext.getContext().getString(R.string.txt_tsePINUnblockFailed) + " " + e.error().name());
                    return msg;
                }
            }
        } catch (Exception e) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: call SDK wormStore.user_unblock(" + userId.name() + ") failed with " + e.getClass().toString() + " " + e.getMessage());
            Message2 msg = Message2.newError();
            msg.setText(appContext.getContext().getString(R.string.txt_tsePINBlocked) + " " + appContext.getContext().getString(R.string.txt_tsePINUnblockFailed) + " " + e.getClass().toString() + " " + e.getMessage());
            return msg;
        }

        return Message2.newInfo();
    }


    /**
     * Logs in as ADMIN or throws. Missing or wrong-length values throw
     * WORM_ERROR_AUTHENTICATION_FAILED without contacting the device, so callers treat them like a
     * wrong PIN. The method does not lock; every caller already holds the store lock.
     */
    private void userLoginInternal(String PIN, String PUK) {
        if (PIN == null || PIN.length() != LENGTH_OF_PIN || PUK == null || PUK.length() != LENGTH_OF_PUK) {
            AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.userLoginInternal: aborted, puk/pin missing or wrong length!! Do nothing.");
            throw new WormException(WormError.WORM_ERROR_AUTHENTICATION_FAILED.swigValue());
        }

        byte[] pinBytes = convertNumberStringToByteArray(PIN);
        try {
            AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.userLoginInternal: call SDK wormStore.user_login(ADMIN) ...");
            wormStore.user_login(WormUserId.WORM_USER_ADMIN, pinBytes);
        } catch (WormException e) {
            switch (e.error()) {
                // On an authentication failure the code tries to convert the stored PIN and PUK
                // from digit-value bytes to ASCII bytes. If that works, it logs in again with the
                // same ASCII bytes. A failed conversion throws the same authentication error, and
                // a failed second login rethrows its exception.
                case WORM_ERROR_AUTHENTICATION_FAILED: {
                    AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.userLoginInternal: call SDK wormStore.user_login(ADMIN) failed with WORM_ERROR_AUTHENTICATION_FAILED. Try to correct (wrong bytes of) PIN...");
                    boolean bSuccess = correctWrongBytesOfPINandPUK(PIN, PUK);
                    if (!bSuccess) {
                        throw new WormException(WormError.WORM_ERROR_AUTHENTICATION_FAILED.swigValue());
                    }
                    try {
                        AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.userLoginInternal: call SDK wormStore.user_login(ADMIN) again ...");
                        wormStore.user_login(WormUserId.WORM_USER_ADMIN, pinBytes);
                    } catch (Exception e2) {
                        AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.userLoginInternal: call SDK user_login(ADMIN) failed again with " + e2.getClass().toString() + " " + e2.getMessage());
                        throw e2;
                    }
                    break;
                }

                // Other SDK error codes, such as a blocked PIN, are passed to the caller
                // unchanged.
                default:
                    throw e;
            }
        }
    }


    /**
     * Changes the PIN of the ADMIN and the TIME_ADMIN user.
     */
    @Nullable
    @Override
    public Message2 changePIN(@NonNull String oldPIN,
                              @NonNull String newPIN,
                              @NonNull String pukForRecovery) {

        // The @NonNull annotations are not enforced at runtime, so null is still checked. Only the
        // new PIN and the PUK are validated here; a wrong old PIN shows up later as a failed
        // login.
        if (newPIN == null || newPIN.length() != LENGTH_OF_PIN) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.changePIN: new PIN has wrong length!");
            Message2 msg = Message2.newError();
            AppContext appContext = AppContext.instance;
            aavax.xml.stream.a_2.q(LENGTH_OF_PIN, appContext.getContext().getString(R.string.txt_tsePINWrongLength), "$1", msg);
            return msg;
        }

        if (pukForRecovery == null || pukForRecovery.length() != LENGTH_OF_PUK) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.changePIN: PUK has wrong length!");
            Message2 msg = Message2.newError();
            AppContext appContext = AppContext.instance;
            aavax.xml.stream.a_2.q(LENGTH_OF_PUK, appContext.getContext().getString(R.string.txt_tsePUKWrongLength), "$1", msg);
            return msg;
        }

        // Everything from connecting to the final login runs under the store lock, so no
        // transaction can interleave with a half-changed PIN.
        synchronized (wormStoreLockObject) {

            // With this flag, a blocked ADMIN PIN is unblocked with the PUK and set to the new PIN
            // instead of being reported as blocked.
            boolean ignoreAnyError = true;

            this.connect(false);
            if (wormStore == null) {
                Message2 msg = Message2.newError();
                msg.setResource(R.string.lbl_connection_error);
                msg.appendMessage(deviceStatus);
                return msg;
            }
            // The return value of checkTseState is not used; the result of changePINInternal
            // decides the outcome. checkTseState still logs in and registers the client as a side
            // effect.
            checkTseState();

            // change ADMIN PIN
            Message2 resultCodeAdmin = changePINInternal(WormUserId.WORM_USER_ADMIN, oldPIN, newPIN, pukForRecovery, ignoreAnyError, false);
            // An ADMIN failure stops here, before TIME_ADMIN is touched, so the two users cannot
            // end up with different new PINs from this path.
            if (resultCodeAdmin.isError()) {
                AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.changePIN: failed to set PIN of Admin. " + resultCodeAdmin.text);
                return resultCodeAdmin;
            }

            // change TIME_ADMIN PIN
            Message2 resultCodeTimeAdmin = changePINInternal(WormUserId.WORM_USER_TIME_ADMIN, oldPIN, newPIN, pukForRecovery,
                    ignoreAnyError,
                    true // unblock with the PUK instead of logging in
            );

            // A TIME_ADMIN failure is only logged. Whether the change worked is decided by the
            // ADMIN login below.
            if (resultCodeTimeAdmin.isError()) {
                AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.changePIN: failed to set PIN of TimeAdmin. Silently failed. " + resultCodeTimeAdmin.text);
            }
            // anyhow, try user login - if this fails, then something went wrong
            this.pinBuffered = newPIN;
            // pinBuffered was set to the new PIN just above, before this login. Later calls use
            // the new PIN even when this login fails.
            try {
                userLoginInternal(newPIN, pukForRecovery);
            } catch (Exception e) {
                AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.changePIN: user login failed with " + e.getClass().toString() + " " + e.getMessage());
                Message2 msg = Message2.newError();
                msg.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + e.getClass().toString() + " " + e.getMessage());
                return msg;
            }

        } //END SYNCHRONIZED

        AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.changePIN: successfully changed " + "TSE PIN");

        return Message2.frozenInstance;
    }


    /**
     * Changes the PUK. Only the new PUK's length is checked; a wrong old PUK comes back from the
     * SDK as an authentication failure. checkTseState runs first and logs in as ADMIN, and its
     * result is not used.
     */
    @Nullable
    @Override
    public Message2 changePUK(@NonNull String oldPUK, @NonNull String newPUK) {

        if (newPUK == null || newPUK.length() != LENGTH_OF_PUK) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.changePUK: new PUK has wrong length!");
            Message2 msg = Message2.newError();
            AppContext appContext = AppContext.instance;
            aavax.xml.stream.a_2.q(LENGTH_OF_PUK,
                    appContext.getContext().getString(R.string.txt_tsePUKWrongLength), "$1", msg);
            return msg;
        }

        synchronized (wormStoreLockObject) {

            this.connect(false);
            if (wormStore == null) {
                Message2 msg = Message2.newError();
                msg.setResource(R.string.lbl_connection_error);
                msg.appendMessage(deviceStatus);
                return msg;
            }
            this.checkTseState();
            try {
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.changePUK: call SDK wormStore.user_change_puk()");
                wormStore.user_change_puk(convertNumberStringToByteArray(oldPUK), convertNumberStringToByteArray(newPUK));
            } catch (WormException e) {
                // For this call, an authentication failure means the old PUK was wrong and the
                // blocked code means the PUK is blocked; both get dedicated texts.
                switch (e.error()) {
                    case WORM_ERROR_AUTHENTICATION_FAILED: {
                        AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.changePUK: call SDK wormStore.user_change_puk() failed with WORM_ERROR_AUTHENTICATION_FAILED, old PUK is wrong!");
                        Message2 msg = Message2.newError();
                        msg.setText(AppContext.instance.getContext().getString(R.string.txt_tsePUKWrong));
                        return msg;
                    }
                    case WORM_ERROR_AUTHENTICATION_PIN_BLOCKED: {
                        AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: call SDK wormStore.user_change_puk failed with " + e.error().name() + ". The PUK is blocked !!!!!!!!!!!!!!!!");
                        Message2 msg = Message2.newError();
                        msg.setText(AppContext.instance.getContext().getString(R.string.txt_tsePUKBlocked));
                        return msg;
                    }
                    default: {
                        AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.changePUK: call SDK wormStore.user_change_puk() failed with " + e.error().name());
                        Message2 msg = Message2.newError();
                        msg.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + e.error().name());
                        return msg;
                    }
                }
            } catch (Exception e) {
                AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.changePUK: call SDK wormStore.user_change_puk() failed with " + e.getClass().toString() + " " + e.getMessage());
                Message2 msg = Message2.newError();
                msg.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + e.getClass().toString() + " " + e.getMessage());
                return msg;
            }

        } //END SYNCHRONIZED

        // The buffered PUK is replaced only after the device accepted the change, and only after
        // the lock has been released.
        this.pukBuffered = newPUK;
        AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.changePUK: successfully changed " + "TSE PUK");

        return Message2.frozenInstance;
    }


    /**
     * Connects to the TSE, sets it up if uninitialized, runs the self test if due,
     * logs in as admin, registers the buffered client and updates the TSE time.
     *
     * @return true if the TSE is ready for use
     */
    public boolean checkTseState() {
        // All three buffered values must be present, and the PIN and PUK must have their exact
        // lengths. Otherwise the method returns false at once and leaves deviceStatus unchanged.
        if (this.clientIDBuffered == null || this.clientIDBuffered.length() == 0 || this.pukBuffered == null || this.pukBuffered.length() == 0 || this.pinBuffered == null || this.pinBuffered.length() == 0 || this.pukBuffered.length() != LENGTH_OF_PUK || this.pinBuffered.length() != LENGTH_OF_PIN) {
            AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.checkTseState: aborted, clientID/puk/pin missing!! Do nothing.");
            return false;
        }
        // The whole check holds the lock, and the decisions below depend on what info() reports.
        synchronized (wormStoreLockObject) {

            this.connect(false);

            if (wormStore != null) {

                // Get Wormstore Information
                WormInformation wormInfo;
                try {
                    wormInfo = wormStore.info();
                } catch (WormException e) {
                    AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.info() failed with " + e.error().name());
                    Message2 msg = Message2.newError();
                    msg.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + "WormStore.info() failed with " + e.error().name());
                    deviceStatus = msg;
                    return false;
                } catch (Exception e) {
                    AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.info() failed with " + e.getClass().toString() + " " + e.getMessage());
                    Message2 msg2 = Message2.newError();
                    msg2.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + "WormStore.info() failed with " + e.getClass().toString() + " " + e.getMessage());
                    deviceStatus = msg2;
                    return false;
                }

                // Stays true unless setup succeeded or the scheduled self test succeeds; a true
                // value makes the self test run again after client registration.
                boolean runSelftestRequired = true;
                // If info() returns null, the code logs it and goes on with the self test, login
                // and registration.
                if (wormInfo == null) {
                    AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.checkTseState: wormStore.info() returned NULL !?!?! What to do? Try to run selftest....");

                } else if (wormInfo.initializationState() == WormInitializationState.WORM_INIT_UNINITIALIZED) {
                    // Uninitialized TSE: a self test is tried first and any SDK error from it is
                    // ignored. Then tse_setup gets the seed bytes, the PUK, the same PIN bytes
                    // twice and the client ID. A successful setup clears the self-test flag, so no
                    // self test runs later in this call.
                    try {
                        try {
                            AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: wormInfo.initializationState()==WORM_INIT_UNINITIALIZED, call SDK wormStore.tse_runSelfTest() with clientID " + clientIDBuffered + " ...");
                            wormStore.tse_runSelfTest(clientIDBuffered);
                            AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_runSelfTest() successfully done!");
                        } catch (WormException ee) {
                            AppLogger.info("TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_runSelfTest() failed with " + ee.error().name() + ". This is expected and will be ignored.");
                        }

                        AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: wormInfo.initializationState()==WORM_INIT_UNINITIALIZED, call SDK wormStore.tse_setup() with clientID " + this.clientIDBuffered + " ...");
                        byte[] pinBytes = convertNumberStringToByteArray(pinBuffered);
                        byte[] pukBytes = convertNumberStringToByteArray(this.pukBuffered);
                        wormStore.tse_setup(CREDENTIAL_SEED.getBytes(), pukBytes, pinBytes, pinBytes, this.clientIDBuffered);
                        AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_setup() successfully done!");
                        runSelftestRequired = false;
                    } catch (WormException ee) {
                        AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_setup() failed with " + ee.error().name());
                        Message2 msg4 = Message2.newError();
                        msg4.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + "Setup failed with " + ee.error().name());
                        deviceStatus = msg4;
                        return false;
                    } catch (Exception e) {
                        AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_setup() failed with " + e.getClass().toString() + " " + e.getMessage());
                        Message2 msg3 = Message2.newError();
                        msg3.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + "Setup failed with " + e.getClass().toString() + " " + e.getMessage());
                        deviceStatus = msg3;
                        return false;
                    }

                } else if (wormInfo.hasPassedSelfTest()) {
                    // The threshold is 23 × 3600 = 82800 seconds. Example: 90000 seconds left
                    // returns true at once. That early return skips login, client registration and
                    // the time update.
                    final long oneHourInSeconds = 60 * 60;
                    final long twentyThreeHoursInSeconds = 23 * oneHourInSeconds;
                    long timeUntilNextSelfTest = wormInfo.timeUntilNextSelfTest();

                    // next self test is at least 23 hours away: nothing more to do
                    if (timeUntilNextSelfTest >= twentyThreeHoursInSeconds) {
                        return true;
                    }

                    // self test is due within the next 23 hours: run it only between 4 and 5 o'clock
                    final DateTimeValue now = new DateTime();
                    // With less than 82800 seconds left, the self test runs only when DateTime's
                    // chronology gives hour 4. Example: 3600 seconds left at 10:15 returns true;
                    // at 4:30 the code goes on to the self test, login and registration.
                    if (now.chronology.hourOfDay().get(now.millis) != 4) {
                        return true;
                    }
                    AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: next selftest required in " + timeUntilNextSelfTest + " secs (" + timeUntilNextSelfTest / 60 + " min). But it's between 4 and 5 o'clock, lets run selftest now");
                } else {
                    // A TSE that has not passed its self test always goes on to run it, then logs
                    // in and registers the client.
                    AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: wormInfo.hasPassedSelfTest()==false --> run selftest");
                }

                if (runSelftestRequired) {
                    // The flag stays true when the self test failed, for example because the
                    // client was not yet registered.
                    runSelftestRequired = !runSelftest();
                }

                try {
                    // Logging in is needed before client registration. userLoginInternal may first
                    // convert legacy PIN and PUK bytes.
                    userLoginInternal(this.pinBuffered, this.pukBuffered);
                } catch (WormException e) {
                    switch (e.error()) {
                        // For authentication-type errors the buffered PIN and PUK are cleared.
                        // After that, connect and this method refuse to work until startup
                        // supplies new values, so a wrong PIN is not retried over and over.
                        case WORM_ERROR_AUTHENTICATION_FAILED:
                        case WORM_ERROR_INVALID_PARAMETER:
                        case WORM_ERROR_AUTHENTICATION_PIN_BLOCKED:
                            AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.checkTseState: user login failed with " + e.error().name() + ". Clear buffered pin/puk.");
                            this.pukBuffered = null;
                            this.pinBuffered = null;
                            Message2 msg = Message2.newError();
                            msg.setText(AppContext.instance.getContext().getString(R.string.txt_tsePINWrong));
                            deviceStatus = msg;
                            return false;
                        default:
                            AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK user_login(ADMIN) failed with " + e.error().name());
                            Message2 msg2 = Message2.newError();
                            msg2.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + "Login failed with " + e.error().name());
                            deviceStatus = msg2;
                            return false;
                    }
                } catch (Exception e) {
                    AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK user_login(ADMIN) failed with " + e.getClass().toString() + " " + e.getMessage());
                    Message2 msg7 = Message2.newError();
                    msg7.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + "Login failed with " + e.getClass().toString() + " " + e.getMessage());
                    deviceStatus = msg7;
                    return false;
                }


                // Register Client
                try {
                    AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_registerClient() with clientID " + this.clientIDBuffered + " ...");
                    // Any registration failure ends the check with false and an internal-error
                    // status naming the cause.
                    wormStore.tse_registerClient(this.clientIDBuffered);
                } catch (WormException e) {
                    AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_registerClient() failed with " + e.error().name());
                    Message2 msg9 = Message2.newError();
                    msg9.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + "Register client failed with " + e.error().name());
                    deviceStatus = msg9;
                    return false;
                } catch (Exception e) {
                    AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_registerClient() failed with " + e.getClass().toString() + " " + e.getMessage());
                    Message2 msg10 = Message2.newError();
                    msg10.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + "Register client failed with " + e.getClass().toString() + " " + e.getMessage());
                    deviceStatus = msg10;
                    return false;
                }

                // retry the self test now that the client is registered
                if (runSelftestRequired) {
                    // The result of this retry is not checked. The method can still return true
                    // when this self test failed, though deviceStatus may then already hold the
                    // self-test error.
                    runSelftest();
                }

                // The overall result is the result of the time update; when it fails,
                // updateTseTime has already set deviceStatus.
                boolean updtime_success = this.updateTseTime();
                if (updtime_success) {
                    return true;
                }
            } else {
                // A null store after connect replaces deviceStatus, including the more specific
                // status connect may have set, with this internal error.
                Message2 msg5 = Message2.newError();
                msg5.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + "wormStore=null!");
                deviceStatus = msg5;
            }
            return false;

        } // end synchronized (wormStoreLockObject)
    }


    /**
     * Opens the store unless it is already open and no reconnect is forced. It first checks the
     * buffered PIN and PUK and stores the result in deviceStatus. A successful check therefore
     * resets deviceStatus to success even when a store is already open and nothing else happens.
     */
    public void connect(boolean forceReconnect) {
        Message2 msg0 = checkPinAndPukLength(this.pinBuffered, this.pukBuffered);
        deviceStatus = msg0;
        if (msg0.isError()) {
            return;
        }

        synchronized (wormStoreLockObject) {

            // disconnect closes any existing store first, so a forced reconnect starts from
            // scratch and resets tseDirectory.
            if (forceReconnect || wormStore == null) {
                disconnect();
            } else {
                // already connected
                return;
            }

            AppContext appContext = AppContext.instance;
            // Without a context neither the storage permission nor any path can be checked, so the
            // status becomes an internal error and the store stays null.
            if (appContext.getContext() == null) {
                AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.connect: no context set! Cannot connect!");
                Message2 msg = Message2.newError();
                msg.setResource(R.string.txt_internalError);
                msg.appendText("No context set!");
                deviceStatus = msg;
                return;
            }

            // check permission
            if (FilePermissionHelper.hasStoragePermission(appContext.getContext()) == false) {
                AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.connect: no file permission! Cannot connect!");
                Message2 msg = Message2.newError();
                msg.setResource(R.string.txt_permissionAccessStorage);
                deviceStatus = msg;

                return;
            }

            // -------------------------------
            // get list of possible paths for TSE device

            List<File> pathCandidates = new ArrayList<File>();

            // For the two listed manufacturer strings no candidate paths are collected at all, so
            // only the SDK's own search further down runs. For every other device, optional
            // model-specific paths come first, followed by the generic list.
            if ("neostra".equalsIgnoreCase(Build.MANUFACTURER) || "iMin Technology".equalsIgnoreCase(Build.MANUFACTURER)) {
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.connect: well-known device neostra (iMin) detected");

            } else {
                if (Build.MODEL.startsWith("XORO MegaPAD")) {
                    AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.connect: well-known device XORO MegaPAD detected");
                    String packageName = appContext.getContext().getPackageName();

                    // Three variants of the same USB mount are tried in order: "udisk0",
                    // "udisk0(1)" and "udisk0(2)", each with the app's files directory below it.
                    pathCandidates.add(new File("/mnt/usb_storage/USB_DISK2/" + "udisk0" + "/Android/data/" + packageName + "/files"));
                    pathCandidates.add(new File("/mnt/usb_storage/USB_DISK2/" + "udisk0" + "(1)" + "/Android/data/" + packageName + "/files"));
                    pathCandidates.add(new File("/mnt/usb_storage/USB_DISK2/" + "udisk0" + "(2)" + "/Android/data/" + packageName + "/files"));

                } else if (Build.MODEL.startsWith("SM-T510")) {
                    AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.connect: well-known device samsung SM-T510 detected");
                    String packageName = appContext.getContext().getPackageName();
                    pathCandidates.add(new File("/storage/5AFD-8706/Android/data/" + packageName + "/files"));
                }

                // continue with generic path search
                pathCandidates.addAll(getCandidatePathList());
            }


            // ------------------------------
            // try to mount with each candidate path, one after another

            for (File path : pathCandidates) {

                // Throwable is caught, not just Exception, so an Error raised for one path does
                // not stop the search through the remaining paths.
                try {
                    wormStore = WormStoreAndroidCompat.createWormStore(AppContext.instance.getContext().getApplicationContext(), path);
                } catch (Throwable e) {
                    AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.connect: SDK WormStoreAndroidCompat.createWormStore(context, path) with path '" + path.getAbsolutePath() + "' failed with " + e.getClass().toString() + " " + e.getMessage());
                }

                // The first path that yields a store wins. It is recorded as tseDirectory and the
                // status becomes success, which ends connect.
                if (wormStore != null) {
                    AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.connect: call SDK WormStoreAndroidCompat.createWormStore(context, path) with path '" + path.getAbsolutePath() + "' succeeded!");
                    tseDirectory = path;
                    deviceStatus = Message2.frozenInstance;
                    return;
                }

            }

            // The failure summary is logged only when at least one path was tried.
            if (wormStore == null && pathCandidates.size() > 0) {
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.connect: SDK WormStoreAndroidCompat.createWormStore(context, path) failed for all " + pathCandidates.size() + " paths.");
            }


            // ---------------------------------------------------------------------------------
            // last try: let the SDK find the TSE by itself
            if (wormStore == null) {
                try {
                    // Last attempt without a path: the SDK searches by itself, and tseDirectory
                    // stays null to show that no candidate path was used.
                    wormStore = WormStoreAndroidCompat.createWormStore(AppContext.instance.getContext().getApplicationContext());
                    if (wormStore != null) {
                        AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.connect: call SDK WormStoreAndroidCompat.createWormStore(context) succeeded!");
                        tseDirectory = null;
                        deviceStatus = Message2.frozenInstance;
                        return;
                    }
                } catch (Throwable e) {
                    AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.connect: SDK WormStoreAndroidCompat.createWormStore(context) failed with " + e.getClass().toString() + " " + e.getMessage());
                }
            }


            // totally failed to mount
            AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.connect: SDK WormStoreAndroidCompat.createWormStore failed entirely! Give up :-(");
            // After all attempts have failed, the status becomes the remount error. The rest only
            // logs the subdirectories of /mnt and /storage, the device model and the SDK level to
            // help find a working path.
            Message2 msg = Message2.newError();
            msg.setResource(R.string.txt_tseSdcardRemountError);
            deviceStatus = msg;


            // log the existing directories to help finding the right path
            String candidateStr = "";
            ArrayList mntlist = FileHelper.getDirectoryList("/mnt", false);
            for (Object mount : mntlist) {
                // The separator is added only after the first entry, giving for example "'/mnt/a',
                // '/mnt/b', '/storage/c'".
                candidateStr += (candidateStr.length() > 0 ? ", " : "") + "'" + ((File) mount).getAbsolutePath() + "'";
            }
            ArrayList storagelis = FileHelper.getDirectoryList("/storage", false);
            for (Object storage : storagelis) {
                candidateStr += (candidateStr.length() > 0 ? ", " : "") + "'" + ((File) storage).getAbsolutePath() + "'";
            }
            AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.connect: model = '" + Build.MODEL + "', android version = " + Build.VERSION.SDK_INT);
            AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.connect: possible paths: " + candidateStr);

        }
    }


    /**
     * Disconnect the driver from the device.
     */
    @Override
    public void disconnect() {
        synchronized (wormStoreLockObject) {

            // An error while closing is only logged. The fields below are reset regardless, so the
            // next connect always opens a new store.
            if (wormStore != null) {
                try {
                    AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.disconnect: call SDK wormStore.close() ...");
                    wormStore.close();
                } catch (Exception e) {
                    AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.disconnect: call SDK wormStore.close() failed with " + e.getClass().toString() + " " + e.getMessage());
                }
            }
            wormStore = null;
            tseDirectory = null;
            // After a disconnect the status is success again, so a connection error recorded
            // earlier disappears.
            deviceStatus = Message2.frozenInstance;

        }
    }


    /**
     * Export TAR file async
     * <p>
     * CancellationSignal IS OPTIONAL, use 'null' if you don't need it
     */
    @Override
    public void exportTarFile(final @NonNull Path outputFile, final @Nullable CancellationSignal cancellationSignal, final @NonNull Runnable onFinished) {

        // A new single-thread executor is created for each call, so this method returns
        // immediately. The export then waits for the store lock on that thread, and onFinished
        // also runs there.
        Executors.newSingleThreadExecutor().execute(() -> runExportTarFile(outputFile, cancellationSignal, onFinished));
    }


    /**
     * Calls tse_factoryReset right after connecting, with no login or checkTseState first. Any
     * exception becomes an internal-error message. The open store and the buffered credentials are
     * kept afterwards.
     */
    public Message2 factoryReset() {
        synchronized (wormStoreLockObject) {

            this.connect(false);
            if (wormStore == null) {
                Message2 msg = Message2.newError();
                msg.setResource(R.string.lbl_connection_error);
                msg.appendMessage(deviceStatus);
                return msg;
            }

            try {
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.factoryReset: call SDK wormStore.tse_factoryReset() ...");
                wormStore.tse_factoryReset();
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.factoryReset: call SDK wormStore.tse_factoryReset() successfully done!");
            } catch (Exception e) {
                AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.tse_factoryReset: call SDK wormStore.tse_factoryReset() failed with " + e.getClass().toString() + " " + e.getMessage());
                Message2 msg = Message2.newError();
                msg.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + e.getClass().toString() + " " + e.getMessage());
                return msg;
            }

        } //END SYNCHRONIZED

        return Message2.frozenInstance;
    }


    @Nullable
    @Override
    public TseInfo getInfo() {

        synchronized (wormStoreLockObject) {

            // A full checkTseState runs first, including a possible self test, login, registration
            // and time update. If it fails, only a copy of the status it left is returned.
            boolean success = this.checkTseState();

            if (success && wormStore != null) {

                try {
                    WormInformation wormInfo = wormStore.info();
                    // Both info() and the certificate are read inside the try block, so any SDK
                    // failure becomes a TseInfo holding just an error message.
                    byte[] byteCertificate = wormStore.getLogMessageCertificate();

                    java.io.File dirname = this.getTseDirectory();
                    String path = (dirname != null ? dirname.getAbsolutePath() : "");

                    // The byte fields are turned into strings with Utility.decompressString(…,
                    // false). transactionFinish uses the same conversion to compare serial
                    // numbers.
                    String serialNumberBase64 = Utility.decompressString(wormInfo.tseSerialNumber(), false);
                    String verificationCertBase64 = Utility.decompressString(byteCertificate, false);
                    String tsePublicKeyBase64 = Utility.decompressString(wormInfo.tsePublicKey(), false);

                    // The certificate expiry from the SDK is in seconds and is multiplied by 1000
                    // for DateTime. For example, 1,800,000,000 seconds become 1,800,000,000,000
                    // milliseconds.
                    TseInfo result = new TseInfo(this.getDeviceStatus().copy(),
                            "Swissbit",
                            wormInfo.tseDescription(),
                            serialNumberBase64,
                            verificationCertBase64,
                            path,
                            wormInfo.size(),
                            wormInfo.capacity(),
                            wormInfo.formFactor(),
                            wormInfo.hardwareVersion(),
                            wormInfo.softwareVersion(),
                            wormInfo.isDevelopmentFirmware(),
                            new DateTime(wormInfo.certificateExpirationDate() * 1000L, Clock.DEFAULT_ZONE, 0),
                            null,
                            tsePublicKeyBase64,
                            wormInfo.createdSignatures(),
                            wormInfo.hasValidTime(),
                            wormInfo.customizationIdentifier(),
                            wormInfo.hasChangedAdminPin(),
                            wormInfo.hasChangedPuk(),
                            wormInfo.hasChangedTimeAdminPin(),
                            wormInfo.hasPassedSelfTest(),
                            wormInfo.registeredClients(),
                            wormInfo.maxRegisteredClients(),
                            wormInfo.startedTransactions(),
                            wormInfo.maxStartedTransactions(),
                            wormInfo.timeUntilNextSelfTest(),
                            wormInfo.maxTimeSynchronizationDelay()
                    );
                    return result;
                } catch (WormException e) {
                    AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.getInfo: call SDK wormStore.info() failed with " + e.error().name());
                    Message2 msgHelp = Message2.newError();
                    msgHelp.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + e.error().name());
                    return new TseInfo(msgHelp);
                } catch (Exception e) {
                    AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.getInfo: call SDK wormStore.info() failed with " + e.getClass().toString() + " " + e.getMessage());
                    Message2 msgHelp2 = Message2.newError();
                    msgHelp2.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + e.getClass().toString() + " " + e.getMessage());
                    return new TseInfo(msgHelp2);
                }
            } else {
                Message2 msgHelp3 = this.getDeviceStatus().copy();
                return new TseInfo(msgHelp3);
            }

        }

    }


    /**
     * Null while no store is open and also after the SDK opened the store without a candidate
     * path.
     */
    @Nullable
    public File getTseDirectory() {
        return tseDirectory;
    }


    public boolean isAutomaticallyShutdownIfNoTSE() {
        return this.automaticallyShutdownIfNoTSE;
    }


    /**
     * Reads the field without taking the store lock, so the answer reflects only the moment of the
     * read.
     */
    public boolean isWormStoreExisting() {
        return wormStore != null;
    }


    /**
     * Closes the open transactions of a client and deregisters it.
     *
     * @param clientId client to purge, all registered clients if null or empty
     */
    @Override
    public Message2 purge(@Nullable String clientId) {
        Message2 msg = Message2.newInfo();

        synchronized (wormStoreLockObject) {

            // Unlike transactionStart, this does not run checkTseState; it only connects and logs
            // in as ADMIN before deregistering.
            this.connect(false);
            if (wormStore == null) {
                msg.setError();
                msg.setResource(R.string.lbl_connection_error);
                msg.appendMessage(deviceStatus);
                return msg;
            }

            // Login as Admin
            try {
                // Only the PIN is checked here. A PUK of the wrong length makes userLoginInternal
                // throw an authentication failure, which the catch below reports as an internal
                // error.
                if (pinBuffered == null || pinBuffered.length() != LENGTH_OF_PIN) {
                    AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.purge: user_login failed. No PIN set.");
                    msg.setError();
                    msg.setText(AppContext.instance.getContext().getString(R.string.txt_tsePINWrong));
                    return msg;
                }
                userLoginInternal(this.pinBuffered, this.pukBuffered);


            } catch (Exception e) {
                AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.purge: user_login failed with " + e.getClass().toString() + " " + e.getMessage());
                msg.setError();
                msg.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + e.getClass().toString() + " " + e.getMessage());
                return msg;
            }

            // With a client ID the result is exactly purgeInternal's message, replacing the info
            // message created above.
            if (clientId != null && clientId.length() != 0) {
                // purge for clientID
                msg = purgeInternal(clientId);

            } else {
                // purge for ALL clients
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.purge: purge for ALL clients ...");
                String[] allClientIDList = null;
                try {
                    // With a null or empty client ID, every client the TSE reports as registered
                    // is purged in turn. A listing failure stops before any client is touched.
                    allClientIDList = wormStore.tse_listRegisteredClients();
                } catch (Exception e) {
                    AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.purge: tse_listRegisteredClients failed with " + e.getClass().toString() + " " + e.getMessage());
                    msg.setError();
                    msg.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + e.getClass().toString() + " " + e.getMessage());
                    return msg;
                }

                if (allClientIDList != null) {
                    for (String id : allClientIDList) {
                        Message2 msg2 = purgeInternal(id);
                        // Only messages with a warning or error are appended. A fully successful
                        // purge of all clients therefore returns the plain info message, without
                        // per-client details.
                        if (msg2.isWarningOrError()) {
                            msg.appendMessage(msg2);
                        }
                    }
                }
            }
            AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.purge: successfully done!");
        } //END SYNCHRONIZED

        return msg;
    }


    @Override
    public void shutdown() {
        AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.shutdown");

        // Unbinding happens only when a binder is known, but stopping the service is always tried.
        // Any exception from either step is only logged.
        try {
            WatchdogServiceBinder wsb = this.watchdogService;
            AppContext ctx = AppContext.instance;

            if (wsb != null) {
                // unbind the service from application context
                ctx.getContext().getApplicationContext().unbindService(this.serviceConnection);
                this.watchdogService = null;
            }

            // stop the service
            Intent serviceIntent = new Intent(ctx.getContext(), TSEDriver_Swissbit_WatchdogService.class);
            ctx.getContext().stopService(serviceIntent);
        } catch (Exception e) {
            AppLogger.errorTagged("Speedy", "TSEDriver_Swissbit.shutdown: error during stopping watchdog service " + e.getClass().getName() + " " + e.getMessage());
        }

        // The credentials are cleared even if stopping the service failed. connect and
        // checkTseState then refuse to work until the next startup. The open store is not closed
        // here.
        this.clientIDBuffered = null;
        this.pukBuffered = null;
        this.pinBuffered = null;
    }


    @Nullable
    @Override
    public Message2 startup(@Nullable String clientId, @Nullable String PUK, @Nullable String PIN) {
        // Set before any argument check, so even a rejected startup marks the driver for automatic
        // shutdown.
        this.automaticallyShutdownIfNoTSE = true;

        AppContext appContext = AppContext.instance;

        if (clientId == null || clientId.length() == 0) {
            AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.startup: no clientID given!");
            Message2 msg3 = Message2.newError();
            msg3.setText(appContext.getContext().getString(R.string.txt_internalError) + " " + "No clientID!");
            return msg3;
        }

        // The length check becomes the device status, so a rejected PIN or PUK is visible in
        // getDeviceStatus as well as in the return value. Example: PUK "12345" has five characters
        // and is rejected; nothing is buffered.
        deviceStatus = checkPinAndPukLength(PIN, PUK);
        if (deviceStatus.isError()) {
            return deviceStatus;
        }

        // buffer pin and puk to use them later in other functions
        this.pukBuffered = PUK;
        this.pinBuffered = PIN;
        this.clientIDBuffered = clientId;
        AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit: buffered clientID " + this.clientIDBuffered);

        // If a watchdog binder is already known, only the credentials are buffered again and no
        // second service start or bind happens.
        if (this.watchdogService == null) {
            // start and bind service
            final Intent serviceIntent = new Intent(appContext.getContext(), TSEDriver_Swissbit_WatchdogService.class);
            ComponentName service;
            // From Android 8 (API 26) on, the service is started as a foreground service; before
            // that, with startService.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                service = appContext.getContext().startForegroundService(serviceIntent);
            } else {
                service = appContext.getContext().startService(serviceIntent);
            }

            // Flags 0 means bindService does not create the service. The bind relies on the start
            // just above having created it.
            boolean bindRes = appContext.getContext().getApplicationContext().bindService(serviceIntent, this.serviceConnection, 0);
            AppLogger.debugSpeedy("TSEDriver_Swissbit.startup: startService returned '" + (service == null ? "null" : service.toString()) + "', bindService returned '" + bindRes + "'.");
        }

        return Message2.frozenInstance;
    }


    /**
     * Finish a started transaction
     *
     * @param clientID          client of the transaction
     * @param tseSerialNrBase64 serial number of the TSE the transaction was started on
     * @param transactionNumber transaction number from start
     * @param processType       process type to sign
     * @param processDatas      process data to sign
     */
    @Override
    public @Nullable TseTransaction transactionFinish(@NonNull String clientID,
                                                      @NonNull String tseSerialNrBase64,
                                                      long transactionNumber,
                                                      @NonNull String processType,
                                                      @NonNull String processDatas) {
        // Order of checks: connect, argument validation, checkTseState, the serial-number
        // comparison, login, client registration, then the finish. The numbers in the error texts
        // mark the stage: 310–313 for arguments, 320–321 for TSE info, 330–331 for SDK failures
        // and 340–341 for the response.
        synchronized (wormStoreLockObject) {

            String logstart = "TSEDriver_Swissbit.transactionFinish";
            AppLogger.warnTagged("Speedy", logstart + "...");

            this.connect(false);
            if (wormStore == null) {
                AppLogger.wtfTagged("Speedy", logstart + ": wormStore is NULL !! Must stop here!!");
                return new TseTransaction(deviceStatus.copy());
            }

            if (tseSerialNrBase64 == null || tseSerialNrBase64.length() == 0) {
                AppLogger.wtfTagged("Speedy", logstart + ": tseSerialNrBase64 missing!");
                Message2 msg5 = Message2.newError();
                msg5.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 310 " + "tseSerialNrBase64 missing!");
                deviceStatus = msg5;
                return new TseTransaction(msg5.copy());
            }

            // Only negative numbers are rejected; 0 is accepted as a transaction number.
            if (transactionNumber < 0) {
                AppLogger.wtfTagged("Speedy", logstart + ": transaction number missing!");
                Message2 msgTransNumbrErr = Message2.newError();
                msgTransNumbrErr.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 311 " + "Transaction number missing!");
                deviceStatus = msgTransNumbrErr;
                return new TseTransaction(msgTransNumbrErr.copy());
            }

            if (processType == null || processType.length() == 0) {
                AppLogger.wtfTagged("Speedy", logstart + ": processType missing!");
                Message2 msg6 = Message2.newError();
                msg6.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 312 " + "ProcessType missing!");
                deviceStatus = msg6;
                return new TseTransaction(msg6);
            }

            if (processDatas == null || processDatas.length() == 0) {
                AppLogger.wtfTagged("Speedy", logstart + ": processData missing!");
                Message2 msg7 = Message2.newError();
                msg7.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 313 " + "ProcessData missing!");
                deviceStatus = msg7;
                return new TseTransaction(msg7.copy());
            }

            // checkTseState may set up the TSE, run a self test and update the time before the
            // serial number is read; its failure status is returned as it stands.
            if (!checkTseState()) {
                return new TseTransaction(deviceStatus.copy());
            }
            // check that the TSE is the same as the one the transaction was started on
            AppLogger.warnTagged("Speedy", logstart + ": call SDK wormStore.info() to read current TSE serial number (check if TSE has changed since transactionStart) ...");
            WormInformation currWormInfo = wormStore.info();
            if (currWormInfo == null) {
                AppLogger.wtfTagged("Speedy", logstart + ": wormStore.info() returned NULL !?!?! What to do? Must stop here with error!");
                Message2 msg8 = Message2.newError();
                msg8.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 320 " + "TSE info empty!");
                deviceStatus = msg8;
                return new TseTransaction(msg8.copy());
            }

            byte[] currentSerialNumberBytes = currWormInfo.tseSerialNumber();
            if (currentSerialNumberBytes == null || currentSerialNumberBytes.length == 0) {
                AppLogger.wtfTagged("Speedy", logstart + ": wormStore.info() returned empty serial number !?!?! What to do? Must stop here with error!");
                Message2 msgEmptySerialNo = Message2.newError();
                msgEmptySerialNo.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 321 " + "TSE serialNo empty!");
                deviceStatus = msgEmptySerialNo;
                return new TseTransaction(msgEmptySerialNo.copy());
            }

            String actualTsePublicSerialNrBase64 = Utility.decompressString(currentSerialNumberBytes, false);

            // The serial number recorded at transaction start must match the current one. If the
            // device was swapped since the start, the transaction is refused instead of being
            // finished on a different TSE.
            if (!actualTsePublicSerialNrBase64.equals(tseSerialNrBase64)) {
                AppLogger.wtfTagged("Speedy", logstart + ": tseSerialNrBase64 differs! Given serial: " + tseSerialNrBase64 + ", actual serial: " + actualTsePublicSerialNrBase64);
                Message2 msgDiffersSerialNo = Message2.newError();
                msgDiffersSerialNo.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 321 " + "TSE has changed, cannot finish transaction!");
                deviceStatus = msgDiffersSerialNo;
                return new TseTransaction(msgDiffersSerialNo.copy());
            }

            WormTransactionResponse response = null;
            try {
                // Login and client registration run again right before the finish. The process
                // data is sent as UTF-8 bytes with the process type.
                userLoginInternal(this.pinBuffered, this.pukBuffered);

                AppLogger.warnTagged("Speedy", logstart + ": call SDK wormStore.tse_registerClient() with clientID " + clientID + " ...");
                wormStore.tse_registerClient(clientID);

                AppLogger.warnTagged("Speedy", logstart + ": call SDK wormStore.transaction_finish with clientID " + clientID + ", transactionNr " + transactionNumber + ", processType '" + processType + "', processData '" + processDatas + "'");
                final byte[] dataBytes = processDatas.getBytes("UTF-8");
                response = wormStore.transaction_finish(clientID, transactionNumber, dataBytes, processType);

            } catch (WormException e) {
                // Authentication errors are reported without a retry. Any other SDK error triggers
                // checkTseState, a time update and a single second finish attempt. Login and
                // registration are not repeated for that attempt; checkTseState has just done
                // them.
                switch (e.error()) {
                    case WORM_ERROR_AUTHENTICATION_FAILED: {
                        AppLogger.wtfTagged("Speedy", logstart + ": WORM_ERROR_AUTHENTICATION_FAILED. PIN is wrong!");
                        Message2 msg11 = Message2.newError();
                        msg11.setText(AppContext.instance.getContext().getString(R.string.txt_tsePINWrong));
                        deviceStatus = msg11;
                        return new TseTransaction(msg11.copy());
                    }

                    case WORM_ERROR_AUTHENTICATION_PIN_BLOCKED: {
                        AppLogger.wtfTagged("Speedy", logstart + ": WORM_ERROR_AUTHENTICATION_PIN_BLOCKED. PIN is wrong and blocked!");
                        Message2 msg12 = Message2.newError();
                        msg12.setText(AppContext.instance.getContext().getString(R.string.txt_tsePINWrong) + " " + AppContext.instance.getContext().getString(R.string.txt_tsePINBlocked));
                        deviceStatus = msg12;
                        return new TseTransaction(msg12.copy());
                    }

                    default: {
                        AppLogger.errorTagged("Speedy", logstart + ": failed first time with " + e.getClass().toString() + " " + e.getMessage() + " Check TSE state ...");
                        boolean tseChecked = checkTseState();

                        if (!tseChecked) {
                            AppLogger.wtfTagged("Speedy", logstart + ": checkTseState() failed! Give up!");
                            return new TseTransaction(deviceStatus.copy());

                        } else {
                            // try again after tse status check passed
                            try {
                                updateTseTime();
                                AppLogger.warnTagged("Speedy", logstart + ": call SDK wormStore.transaction_finish (2nd try) with clientID " + clientID + ", transactionNr " + transactionNumber + ", processType '" + processType + "', processData '" + processDatas + "'");
                                final byte[] dataBytes = processDatas.getBytes("UTF-8");
                                response = wormStore.transaction_finish(clientID, transactionNumber, dataBytes, processType);

                            } catch (Exception e2) {
                                AppLogger.wtfTagged("Speedy", logstart + ": failed (2) with " + e2.getClass().toString() + " " + e2.getMessage());
                                Message2 msg13 = Message2.newError();
                                msg13.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 330 " + e2.getClass().toString() + " " + e2.getMessage());
                                deviceStatus = msg13;
                                return new TseTransaction(msg13.copy());
                            }
                        }
                    }
                }

            } catch (Exception e) {
                AppLogger.wtfTagged("Speedy", logstart + ": failed (3) with " + e.getClass().toString() + " " + e.getMessage());
                Message2 msg14 = Message2.newError();
                msg14.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 331 " + e.getClass().toString() + " " + e.getMessage());
                deviceStatus = msg14;
                return new TseTransaction(msg14.copy());
            }
            // A null response or a negative transaction number counts as a signature error even
            // though the SDK call itself did not throw.
            if (response == null) {
                AppLogger.wtfTagged("Speedy", logstart + ": wormStore.transaction_finish returned empty response !?!? Must stop with error!");
                Message2 msg15 = Message2.newError();
                msg15.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 340 " + "Empty response!");
                deviceStatus = msg15;
                return new TseTransaction(msg15.copy());
            }

            if (response.transactionNumber() < 0) {
                AppLogger.wtfTagged("Speedy", logstart + ": wormStore.transaction_finish returned a strange negative transaction number " + response.transactionNumber() + " ! Must stop with error!");
                Message2 msgnegTransactionNr = Message2.newError();
                msgnegTransactionNr.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 341 " + "Invalid transaction number!");
                deviceStatus = msgnegTransactionNr;
                return new TseTransaction(msgnegTransactionNr.copy());
            }

            // logTime is in seconds and is converted to milliseconds for DateTime. Unlike
            // transactionStart, this DateTime is built with two arguments.
            DateTime resp_date = new DateTime(response.logTime() * 1000L, Clock.DEFAULT_ZONE);
            long resp_sigCounter = response.signatureCounter();
            String resp_serialNumber = Utility.decompressString(response.serialNumber(), false);
            long resp_transactionNumber = response.transactionNumber();
            String resp_signature = Utility.decompressString(response.signature(), false);
            String resp_signatureAlgorithm = WormStore.signatureAlgorithm();

            AppLogger.warnTagged("Speedy", logstart + ": succeeded for transactionNr " + resp_transactionNumber + ". ProcessData: " + resp_signature);
            // Success sets deviceStatus to a new OK message; transactionStart uses frozenInstance
            // instead.
            deviceStatus = Message2.newOk();
            return new TseTransaction(
                    deviceStatus.copy(),
                    resp_serialNumber,
                    resp_date,
                    resp_sigCounter,
                    resp_transactionNumber,
                    resp_signature,
                    resp_signatureAlgorithm
            );

        }
    }


    /**
     * Start a transaction
     *
     * @param clientID client of the transaction
     */
    @Override
    public @Nullable TseTransaction transactionStart(@NonNull String clientID) {

        // Same sequence as transactionFinish but without argument checks or a serial-number
        // comparison. The transaction starts with empty process data and an empty process type,
        // and the error-text numbers are 210, 220 and 230.
        synchronized (wormStoreLockObject) {

            String logstart = "TSEDriver_Swissbit.transactionStart";
            AppLogger.warnTagged("Speedy", logstart + "...");

            this.connect(false);
            if (wormStore == null) {
                AppLogger.warnTagged("Speedy", logstart + ": wormStore is NULL !! Must stop here!!");
                return new TseTransaction(deviceStatus.copy());
            }

            if (!checkTseState()) {
                return new TseTransaction(deviceStatus.copy());
            }

            WormTransactionResponse response;
            try {
                userLoginInternal(pinBuffered, pukBuffered);

                AppLogger.warnTagged("Speedy", logstart + ": call SDK wormStore.tse_registerClient() with clientID " + clientID + " ...");
                wormStore.tse_registerClient(clientID);

                AppLogger.warnTagged("Speedy", logstart + ": call SDK wormStore.transaction_start() with clientID " + clientID + " ...");
                response = wormStore.transaction_start(clientID, new byte[]{}, "");

            } catch (WormException e) {
                switch (e.error()) {
                    case WORM_ERROR_AUTHENTICATION_FAILED: {
                        AppLogger.wtfTagged("Speedy", logstart + ": WORM_ERROR_AUTHENTICATION_FAILED. PIN is wrong!");
                        Message2 msg = Message2.newError();
                        msg.setText(AppContext.instance.getContext().getString(R.string.txt_tsePINWrong));
                        deviceStatus = msg;
                        return new TseTransaction(msg.copy());
                    }

                    case WORM_ERROR_AUTHENTICATION_PIN_BLOCKED: {
                        AppLogger.wtfTagged("Speedy", logstart + ": WORM_ERROR_AUTHENTICATION_PIN_BLOCKED. PIN is wrong and blocked!");
                        Message2 msg = Message2.newError();
                        msg.setText(AppContext.instance.getContext().getString(R.string.txt_tsePINWrong) + " " + AppContext.instance.getContext().getString(R.string.txt_tsePINBlocked));
                        deviceStatus = msg;
                        return new TseTransaction(msg.copy());
                    }
                    // An expired certificate gets its own localized text with the SDK error name
                    // appended and is not retried.
                    case WORM_ERROR_CERTIFICATE_EXPIRED: {
                        AppLogger.wtfTagged("Speedy", logstart + ": WORM_ERROR_CERTIFICATE_EXPIRED!");
                        Message2 msg = Message2.newError();
                        msg.setText(AppContext.instance.getContext().getString(R.string.txt_tseCertificateExpired));
                        msg.appendText("WORM_ERROR_CERTIFICATE_EXPIRED");
                        deviceStatus = msg;
                        return new TseTransaction(msg.copy());
                    }

                    // Any other SDK error re-runs checkTseState and the time update, then tries
                    // transaction_start once more.
                    default: {
                        AppLogger.errorTagged("Speedy", logstart + ": failed first time with " + e.getClass().toString() + " " + e.getMessage());
                        boolean tseChecked = checkTseState();
                        if (!tseChecked) {
                            AppLogger.wtfTagged("Speedy", logstart + ": checkTseState() failed! Give up!");
                            return new TseTransaction(deviceStatus.copy());

                        } else {
                            // try again after tse status check passed
                            try {
                                updateTseTime();
                                AppLogger.warnTagged("Speedy", logstart + ": call SDK wormStore.transaction_start (2nd try) with clientID " + clientID + " ...");
                                response = wormStore.transaction_start(clientID, new byte[]{}, "");

                            } catch (Exception e2) {
                                AppLogger.wtfTagged("Speedy", logstart + ": failed (2) with " + e2.getClass().toString() + " " + e2.getMessage());
                                Message2 msg2 = Message2.newError();
                                msg2.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 210 " + e2.getClass().toString() + " " + e2.getMessage());
                                deviceStatus = msg2;
                                return new TseTransaction(msg2.copy());
                            }
                        }
                    }
                }

            } catch (Exception e) {
                AppLogger.wtfTagged("Speedy", logstart + ": failed (3) with " + e.getClass().toString() + " " + e.getMessage());
                Message2 msg3 = Message2.newError();
                msg3.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 220 " + e.getClass().toString() + " " + e.getMessage());
                deviceStatus = msg3;
                return new TseTransaction(msg3.copy());
            }
            if (response == null) {
                AppLogger.wtfTagged("Speedy", logstart + ": SDK wormStore.transaction_start() returned NULL response !!!!!");
                Message2 msg4 = Message2.newError();
                msg4.setText(AppContext.instance.getContext().getString(R.string.txt_tseSignatureError) + " 230 " + "NULL response!");
                deviceStatus = msg4;
                return new TseTransaction(msg4.copy());
            }

            String resp_serialNumber = Utility.decompressString(response.serialNumber(), false);
            // logTime seconds are multiplied by 1000 into milliseconds for DateTime, as in
            // transactionFinish.
            DateTime resp_dateTime = new DateTime(response.logTime() * 1000L, Clock.DEFAULT_ZONE, 0);
            long resp_redundant_sigCounter = response.signatureCounter();
            long resp_transactionNumber = response.transactionNumber();
            String resp_signature = Utility.decompressString(response.signature(), false);
            String resp_signatureAlgorithm = WormStore.signatureAlgorithm();

            AppLogger.warnTagged("Speedy", logstart + ": succeeded with transactionNumber " + resp_transactionNumber);
            deviceStatus = Message2.frozenInstance;
            return new TseTransaction(
                    deviceStatus.copy(),
                    resp_serialNumber,
                    resp_dateTime,
                    resp_redundant_sigCounter,
                    resp_transactionNumber,
                    resp_signature,
                    resp_signatureAlgorithm
            );

        }
    }


    @Override
    public Message2 updateFirmware(byte[] firmwareData) {
        // The store is opened before the data is checked, so a null or empty array still triggers
        // a connect. No login or checkTseState runs before the update.
        synchronized (wormStoreLockObject) {

            this.connect(false);
            if (wormStore == null) {
                Message2 msgcon = Message2.newError();
                msgcon.setResource(R.string.lbl_connection_error);
                msgcon.appendMessage(deviceStatus);
                return msgcon;
            }

            try {
                // Empty data is reported as a missing firmware file, with FIRMWARE_ASSET_FILE_PATH
                // put in place of "$1".
                if (firmwareData == null || firmwareData.length == 0) {
                    AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.updateFirmware: no data bytes given!!");
                    Message2 msg2 = Message2.newError();
                    msg2.setText(AppContext.instance.getContext().getString(R.string.lbl_fileNotFound).replace("$1", FIRMWARE_ASSET_FILE_PATH));
                    return msg2;
                }

                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.updateFirmware: call SDK wormStore.tse_firmwareUpdate() with " + firmwareData.length + " bytes ...");
                wormStore.tse_firmwareUpdate(firmwareData);
                AppLogger.warnTagged("Speedy", "TSEDriver_Swissbit.updateFirmware: call SDK wormStore.tse_firmwareUpdate() successfully done!");

            } catch (Exception e) {
                AppLogger.wtfTagged("Speedy", "TSEDriver_Swissbit.updateFirmware call SDK wormStore.tse_firmwareUpdate() failed with " + e.getClass().toString() + " " + e.getMessage());
                Message2 msg3 = Message2.newError();
                msg3.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + e.getClass().toString() + " " + e.getMessage());
                return msg3;
            }

        } //END SYNCHRONIZED

        return Message2.frozenInstance;
    }


    /**
     * Sets the TSE clock to the current time and returns true only when tse_updateTime succeeds.
     * Any failure replaces deviceStatus with an internal-error message. A store that stays null
     * returns false without changing deviceStatus beyond what connect set.
     */
    public boolean updateTseTime() {

        synchronized (wormStoreLockObject) {

            try {
                this.connect(false);

                if (wormStore != null) {
                    // Milliseconds are divided by 1000 with integer division, which truncates. For
                    // example, 1,000,999 ms become 1000 seconds.
                    long unixTime = new DateTime().millis / 1000L;

                    AppLogger.debugSpeedy("TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_updateTime(" + unixTime + " unix seconds) ...");
                    wormStore.tse_updateTime(unixTime);
                    return true;
                }
            } catch (WormException e) {
                AppLogger.errorException("TSEDriver_Swissbit.checkTseState: call SDK tse_updateTime() failed.", e);
                Message2 msg9 = Message2.newError();
                msg9.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + "Register client failed with " + e.error().name());
                deviceStatus = msg9;
                return false;
            } catch (Exception e) {
                AppLogger.errorException("TSEDriver_Swissbit.checkTseState: call SDK tse_updateTime() failed.", e);
                Message2 msg10 = Message2.newError();
                msg10.setText(AppContext.instance.getContext().getString(R.string.txt_internalError) + " " + "Register client failed with " + e.getClass() + " " + e.getMessage());
                deviceStatus = msg10;
                return false;
            }

        } // end synchronized ...

        return false; // wormStore is null
    }


    /**
     * This driver always reports local access; the TSE is reached through storage mounted on the
     * device itself.
     */
    @Override
    public boolean isLocalAccess() {
        return true;
    }

}
