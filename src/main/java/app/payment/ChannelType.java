/*
 * Channels a payment can use; toString gives lower-case names, as pos_link.
 */
package app.payment;

import java.util.Locale;

public enum ChannelType {
    POS,
    POS_LINK,
    CLOUD,
    APP;

    public String toString() {
        String lowerCase = name().toLowerCase(Locale.US);
        return lowerCase;
    }
}
