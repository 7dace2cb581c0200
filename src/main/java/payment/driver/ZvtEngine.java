package payment.driver;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Stand-in for the ZVT terminal engine: it opens the TCP connection, sends the few ZVT commands
 * the drivers use (registration, log-off, abort, raw APDUs) and reads the terminal's replies into
 * {@link #state} and {@link #transactionData}. It does not implement the full ZVT protocol.
 * States: 1 busy, 3 aborted by the terminal, 4 completed, 5 error, 6 aborted by the cashier.
 */
public class ZvtEngine {
    public int state;
    public Object transactionData;
    public String message;
    public Object socket;
    public DataInputStream input;
    public DataOutputStream output;

    /** Opens host:port; sets state 1 on success, state 5 and a message on failure. */
    public boolean connectSocket(String address) {
        try {
            address = address.trim();
            URI uri = new URI(address.startsWith("//") ? address : "//" + address);
            Socket s = new Socket();
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 3000);
            s.setSoTimeout(800);
            socket = s;
            input = new DataInputStream(s.getInputStream());
            output = new DataOutputStream(s.getOutputStream());
        } catch (Exception e) {
            state = 5;
            message = e.getMessage();
            return false;
        }
        state = 1;
        return true;
    }

    /** Connects and logs in: the terminal expects the registration first. */
    public void connect(String address) {
        login(address);
    }

    /** Connects and sends a ZVT registration (06 00). */
    public void login(String address) {
        if (connectSocket(address)) {
            send(new byte[]{0x06, 0x00, 0x04, 0x00, 0x00, 0x00, 0x08});
        }
    }

    /** Sends a ZVT log-off (06 02). */
    public void logOff() {
        send(new byte[]{0x06, 0x02, 0x00});
    }

    /** Sends a ZVT abort (06 B0). */
    public void abort() {
        send(new byte[]{0x06, (byte) 0xB0, 0x00});
    }

    public void send(byte[] apdu) {
        try {
            if (output == null) {
                throw new IOException("not connected");
            }
            output.write(apdu);
            output.flush();
        } catch (IOException e) {
            state = 5;
            message = e.getMessage();
        }
    }

    /**
     * Reads one APDU if one is waiting and acts on it. Returns true when a reply was read.
     */
    public boolean poll() {
        if (input == null) {
            return false;
        }
        try {
            if (input.available() < 3) {
                return false;
            }
            int cls = input.readUnsignedByte();
            int ins = input.readUnsignedByte();
            int len = input.readUnsignedByte();
            if (len == 0xFF) {
                len = Integer.reverseBytes(input.readUnsignedShort()) >>> 16;
            }
            byte[] data = new byte[len];
            input.readFully(data);
            if (cls == 0x80 || cls == 0x84) {
                if (cls == 0x84 && ins != 0x00) {
                    state = 5;
                    message = "Terminal error " + Integer.toHexString(ins);
                }
                return true;
            }
            if (cls == 0x04 && ins == 0x0F) {
                transactionData = toHex(data);
            } else if (cls == 0x06 && ins == 0x0F) {
                state = 4;
            } else if (cls == 0x06 && ins == 0x1E) {
                state = 3;
                message = "Aborted by terminal";
            }
            send(new byte[]{(byte) 0x80, 0x00, 0x00});
            return true;
        } catch (IOException e) {
            state = 5;
            message = e.getMessage();
            return false;
        }
    }

    /** Logs off first when asked, then closes the connection. */
    public void close(boolean logOffFirst) {
        if (logOffFirst) {
            logOff();
        }
        try {
            if (socket instanceof Socket) {
                ((Socket) socket).close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
        input = null;
        output = null;
    }

    public void logoff(boolean logOffFirst) {
        close(logOffFirst);
    }

    public String getStatusText() {
        return message;
    }

    public String getStatusMessage() {
        return getStatusText();
    }

    public JSONObject getResultJson(String operation, boolean success) {
        JSONObject result = new JSONObject();
        try {
            result.put("operation", operation);
            result.put("provider", "zvt");
            result.put("isError", !success);
            result.put("transactionDataRaw", transactionData);
            if (!success) {
                result.put("errorMessage", message);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
