/*
 * Maps string input to user login or logoff through a TorratecScanCallback. startListening records
 * the activity and callback and activates the driver, and stopListening deactivates it without
 * clearing them. While active, the exact string "$DALL" means logoff, and any other non-empty
 * input logs in the first active user whose hasCashbox accepts it. Events are logged under the
 * "Speedy" tag.
 */
package com.brideto.cashbox.model.devices.torratec;

import app.group.User;

import android.app.Activity;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.async.ItemStatus;

import app.torratec.TorratecInput;
import app.torratec.TorratecScanCallback;

import app.log.AppLogger;

public class TorratecDriverHPEngage extends DeviceDriver implements TorratecInput {
    /**
     * Compared with equals, so only an exact, case-sensitive match triggers logoff.
     */
    private static final String LOGOFF_INPUTSTRING = "$DALL";
    private boolean isDriverActive = false;
    private TorratecScanCallback listener = null;
    private Activity contextActivity = null;

    public TorratecDriverHPEngage(String id) {
        super(id);
    }


    @Override
    public boolean handleKeyboardInput(String inputString) {
        if (!isDriverActive) {
            return false;
        }
        // Null and empty strings return false before the user list is read.
        if (null == inputString || 0 == inputString.length()) {
            return false;
        }

        if (!inputString.equals(LOGOFF_INPUTSTRING)) {
            // Users are checked in listUsers(false) order; inactive ones are skipped, and the
            // first acceptance ends the loop.
            for (final User userData : (Iterable<User>) User.listUsers(false)) {
                if (userData.status != ItemStatus.ACTIVE) {
                    continue;
                }

                if (userData.hasCashbox(inputString)) {
                    AppLogger.logTagged("Speedy", "TorratecDriverHPEngage.handleKeyboardInput: login detected!");
                    if (null != listener) {
                        listener.onScanned(userData, inputString);
                    }
                    // Handled is returned whether or not a listener is set.
                    return true;
                }
            }
        } else {
            AppLogger.logTagged("Speedy", "TorratecDriverHPEngage.handleKeyboardInput: logoff detected!");
            if (null != listener) {
                listener.onLogoff();
            }
            // Logoff is consumed even if no listener is registered.
            return true;
        }
        return false;
    }

    @Override
    public void startListening(Activity activityContext, TorratecScanCallback callbackListener) {
        contextActivity = activityContext;
        listener = callbackListener;
        isDriverActive = true;
    }


    @Override
    public void stopListening() {
        // Only the active flag is cleared; the stored callback stays until replaced.
        isDriverActive = false;
    }
}
