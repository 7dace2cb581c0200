/*
 * Turns string input into login or logoff events for a registered TorratecScanCallback.
 * startListening stores the callback and enables handling, and stopListening only clears the
 * active flag. While active, handleKeyboardInput treats the exact string "Out" as logoff and
 * signals it to the callback. Any other input goes to the first active user whose hasCashbox
 * accepts it.
 */
package com.brideto.cashbox.model.devices.torratec;

import app.group.User;

import android.app.Activity;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.async.ItemStatus;

import app.torratec.TorratecInput;
import app.torratec.TorratecScanCallback;

import app.log.AppLogger;

public class TorratecDriverAddimat extends DeviceDriver implements TorratecInput {
    /**
     * The comparison uses equals, so it is exact and case-sensitive; "out" would go down the login
     * path instead.
     */
    private static final String LOGOFF_INPUTSTRING = "Out";
    private boolean isDriverActive = false;
    private TorratecScanCallback listener = null;

    /**
     * @param driverId The id of the {@link DeviceDriver}
     */
    public TorratecDriverAddimat(String driverId) {
        super(driverId);
    }

    /**
     * Log in/off a {@link User}
     *
     * @param securityKey The raw input string.
     * @return Whether the input was handled.
     */
    @Override
    public boolean handleKeyboardInput(String securityKey) {
        // While inactive, every input is reported as unhandled and no user lookup happens.
        if (!isDriverActive) {
            return false;
        }
        if (securityKey == null || securityKey.isEmpty()) {
            return false;
        }

        if (!securityKey.equals(LOGOFF_INPUTSTRING)) {
            // Users are scanned in listUsers(false) order and the first active match wins;
            // inactive users are skipped even when the key matches.
            for (final User userData : (Iterable<User>) User.listUsers(false)) {
                if (userData.status != ItemStatus.ACTIVE) continue;

                if (userData.hasCashbox(securityKey)) {
                    AppLogger.logInfo("TorratecDriverAddimat.handleKeyboardInput: login detected!");
                    if (listener != null) {
                        listener.onScanned(userData, securityKey);
                    }
                    // Returns true even when no listener is set, so the input still counts as
                    // handled.
                    return true;
                }
            }
        } else {
            AppLogger.logInfo("TorratecDriverAddimat.handleKeyboardInput: logoff detected!");
            if (listener != null) {
                listener.onLogoff();
            }
            return true;
        }
        // Reached only when no active user accepted the key.
        return false;
    }

    /**
     * @see TorratecInput
     */
    @Override
    public void startListening(Activity activityContext, TorratecScanCallback callbackListener) {
        listener = callbackListener;
        isDriverActive = true;
    }


    /**
     * @see TorratecInput
     */
    @Override
    public void stopListening() {
        // The listener is kept; the next startListening overwrites it.
        isDriverActive = false;
    }
}
