package com.brideto.devicedriverlib.smartcards;

/**
 * A smartcard reader driver: card presence and the card's ATR, besides the APDU exchange.
 */
public interface ExchangeFinder extends ApduChannel {

    boolean isCardInserted();

    byte[] getATR();

    int getLastApduStatusWord();
}
