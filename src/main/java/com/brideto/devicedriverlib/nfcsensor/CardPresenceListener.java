package com.brideto.devicedriverlib.nfcsensor;

/**
 * Told when a card is laid on or taken from the NFC reader.
 */
public interface CardPresenceListener {
    void onCardPresenceChanged(boolean cardPresent);
}
