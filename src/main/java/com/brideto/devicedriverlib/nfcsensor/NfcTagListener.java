package com.brideto.devicedriverlib.nfcsensor;

import app.files2.Message2;

/**
 * The status passed to onTagResult may be an error while a tag ID is still supplied.
 */
public interface NfcTagListener {
    /**
     * callback to indicate card presence
     */
    void onCardPresenceChanged(boolean isPresent);

    /**
     * callback for all platforms when tag reading is done or fails
     */
    void onTagResult(Message2 status, String tagIdHexNormalized);

}
