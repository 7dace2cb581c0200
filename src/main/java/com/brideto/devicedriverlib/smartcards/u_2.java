package com.brideto.devicedriverlib.smartcards;

import app.files2.Message2;

import java.io.ByteArrayOutputStream;

/**
 * Access to a signature account on the Speedy server, found by the ATR of the server reader. i is
 * the status, s the last message, t the card id and r the reader driver.
 *
 * Stand-in: the signing service of the server is not reached from here. No certificate or card id
 * is read and no signature is made; every such request ends with an error in the status.
 */
public final class u_2 implements SmartCardAccess {
    public Message2 i;
    public String s;
    public String t;
    public Object r;

    /** Starts with an info status, empty message and card id, and no driver. */
    public u_2(int defaults, boolean marker) {
        this.i = Message2.newInfo();
        this.s = "";
        this.t = "";
        this.r = null;
    }

    @Override
    public String getLabel() {
        return "Speedy server";
    }

    @Override
    public String getProviderName() {
        return "Speedy";
    }

    @Override
    public Message2 getDeviceStatus() {
        return i;
    }

    @Override
    public ByteArrayOutputStream readFile() {
        fail("reading the certificate");
        return null;
    }

    @Override
    public void shutdown() {
        if (r instanceof SmartcardReaderDriver_SpeedyServer) {
            ((SmartcardReaderDriver_SpeedyServer) r).shutdown();
        }
    }

    @Override
    public String readCardId() {
        fail("reading the card id");
        return null;
    }

    @Override
    public ByteArrayOutputStream createSignature(String input, String pin) {
        fail("creating a signature");
        return null;
    }

    private void fail(String what) {
        s = "Speedy server: " + what + " is not available.";
        i = Message2.newError();
        i.setText(s);
    }
}
