package app.report2;

import app.ProtocolVersion;

/**
 * The message helpers of CashRegisterReportUtils under the names the connection code calls them
 * by: timestamps are formatted by formatDate, protocol codes split by toBytePair.
 */
public final class MessageUtils {

    private MessageUtils() {
    }

    public static String formatTimestamp(long millis) {
        return CashRegisterReportUtils.formatDate(millis);
    }

    public static ProtocolVersion protocolOf(int code) {
        return CashRegisterReportUtils.toBytePair(code);
    }
}
