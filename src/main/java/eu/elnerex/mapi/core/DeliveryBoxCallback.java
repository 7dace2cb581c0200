package eu.elnerex.mapi.core;

/**
 * Answer to the terminal's question whether the goods or services were delivered (e.g. a vending
 * machine's delivery box): proceed(true) when they were.
 */
public interface DeliveryBoxCallback {

    void proceed(boolean success);
}
