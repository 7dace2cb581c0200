package atr;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.smartcards.SmartCardAccess;

import java.io.ByteArrayOutputStream;

import app.files2.Message2;

/**
 * Access to an A-Trust online signature account, found by the ATR of the online reader.
 *
 * Stand-in: the A-Trust online signing service is not reached from here. No certificate or card
 * id is read and no signature is made; every such request ends with an error in status.
 */
public final class AtrCheckResult implements SmartCardAccess {
    public boolean finished;
    public Throwable error;
    public String message;
    public Message2 status;
    public DeviceDriver driver;

    @Override
    public String getLabel() {
        return "A-Trust online";
    }

    @Override
    public String getProviderName() {
        return "A-Trust";
    }

    @Override
    public Message2 getDeviceStatus() {
        return status;
    }

    @Override
    public ByteArrayOutputStream readFile() {
        fail("reading the certificate");
        return null;
    }

    @Override
    public void shutdown() {
        finished = true;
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
        message = "A-Trust online: " + what + " is not available.";
        status = Message2.newError();
        status.setText(message);
    }
}
