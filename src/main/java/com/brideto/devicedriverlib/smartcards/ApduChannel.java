package com.brideto.devicedriverlib.smartcards;

/**
 * Channel for exchanging APDUs with a smartcard.
 *
 */
public interface ApduChannel {
    /**
     * Write an APDU and read the response apdu.
     *
     * @param apdu the APDU byte message
     * @return APDU response as byte array
     */
    byte[] writeReadApdu(byte[] apdu);

    /**
     * Disconnect the APDU channel.
     */
    void shutdown();

    /**
     * Get Answer To Reset.
     *
     * @return result of last power on as byte array
     */
    byte[] getATR();

    /**
     *
     * @return true if a card is inserted
     */
    boolean isCardInserted();

    /**
     * Status word of last APDU response
     * @return Status word
     */
    int getLastApduStatusWord();

}
