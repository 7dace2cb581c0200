package com.brideto.cashbox.model.devices.customerdisplay;

import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

/**
 * Device Driver Class CustomerDisplayDriverDummy.
 *
 */
public class CustomerDisplayDriverDummy extends DeviceDriver implements CustomerDisplay {

    /**
     * Constructor of CustomerDisplayDriverDummy.
     * @param deviceAddress the address of the device
     */
    public CustomerDisplayDriverDummy(String deviceAddress) {
        // Every CustomerDisplay method in this class has an empty body, so no call ever reaches a
        // device or fails here. disconnect, shutdown and isLocalAccess are not overridden, so they
        // keep the DeviceDriver behavior for this address.
        super(deviceAddress);
    }

    /**
     * Clear the display content.
     */
    @Override
    public void clearDisplay() {
    }

    /**
     * Enable or disable the display to show the scale weight.
     * @param enabled true to enable and false to disable the display of the scale weight.
     */
    @Override
    public void setScaleDisplayEnabled(boolean enabled, float grossWeightKg, float netWeightKg, int grossWeightStateFlags){
        // do nothing
    }

    /**
     * Shows the exit screen text (e.g. "Thanks").
     */
    @Override
    public void showExitScreen() {
    }
    /**
     * Show the total of the given receipt on the display.
     *
     * @param receipt the receipt to show the total of
     */
    @Override
    public void showReceiptTotal(Receipt receipt) {
        // do nothing
    }

    /**
     * Shows the welcome screen text (e.g. "Welcome").
     */
    @Override
    public void showWelcomeScreen() {
    }

    /**
     * Write a text to the display.
     *
     * @param text the text to write
     */
    public void write(String text) {
    }

    /**
     * Write the given receipt position to the display.
     *
     * @param receiptPosition the receipt position to show
     */
    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
    }

    /**
     * Write a test message to the display.
     */
    @Override
    public void writeTestMessage() {
    }
}
