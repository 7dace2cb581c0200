package eu.elnerex.mapi.opi.core.terminal;

/**
 * The device an OPI device request addresses (OutDeviceTarget / InDeviceTarget). toString gives the
 * value used in the protocol's XML.
 */
public enum DeviceTarget {
    CASHIER_DISPLAY("CashierDisplay"),
    CUSTOMER_DISPLAY("CustomerDisplay"),
    PRINTER("Printer"),
    PRINTER_RECEIPT("PrinterReceipt"),
    CASHIER_KEYBOARD("CashierKeyboard"),
    E_RECEIPT_SERVER("EReceiptServer");

    private final String value;

    DeviceTarget(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
