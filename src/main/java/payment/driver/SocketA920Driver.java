/*
 * Opens the ZvtEngine socket and its data streams for a host:port address, and records the outcome
 * in the inherited state and message fields. Success sets state 1 and returns true. Any failure
 * sets state 5 with a user-facing message and returns false. If a connect attempt fails on one of
 * the known local addresses, the method calls itself with the next port in a fixed chain.
 */
package payment.driver;

import app.helper.DbUtility;
import app.log.AppLogger;
import app.network.NetworkManager;
import com.pepperm.cashbox.demo.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Connects to the A920 payment app via a local socket connection.
 */
public final class SocketA920Driver extends ZvtEngine {
    @Override
    public final boolean connectSocket(String address) {
        // The network check comes first, so with no network the address is not even parsed.
        if (!NetworkManager.getInstance().isConnected()) {
            AppLogger.wtf("PaymentDriverNativeA920.connectSocket: error when connecting. No network");
            state = 5;
            message = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_services_http_444);
            return false;
        }
        URI uri;
        address = address.trim();
        // The "//" prefix makes URI read the text as an authority: "localhost:40007" becomes
        // "//localhost:40007", giving host "localhost" and port 40007. Without it, "localhost"
        // would be read as a URI scheme.
        if (!address.startsWith("//")) {
            address = "//" + address;
        }
        try {
            uri = new URI(address);
        } catch (Exception e) {
            AppLogger.wtf("PaymentDriverNativeA920.connectSocket: invalid address '" + address + "'. " + e.getClass() + ". " + e.getMessage());
            state = 5;
            message = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_deviceAddressMissing);
            return false;
        }
        try {
            socket = new Socket();
            // An address without a port gives getPort() -1, and InetSocketAddress rejects that.
            // The catch below turns this into a connection error.
            InetSocketAddress isa = new InetSocketAddress(uri.getHost(), uri.getPort());
            ((Socket)socket).connect(isa, 500);
            ((Socket)socket).setSoTimeout(800);
            input = new DataInputStream(((Socket)socket).getInputStream());
            output = new DataOutputStream(((Socket)socket).getOutputStream());
        } catch (Exception e) {
            // fall back to the alternative local ports: 40007 -> 20011 -> 20007
            if (address.equals("//localhost:40007")) {
                AppLogger.warn("PaymentDriverNativeA920.connectSocket: error when connecting to '" + uri + "'. "  + e.getClass() + ". " + e.getMessage());
                AppLogger.warn("PaymentDriverNativeA920.connectSocket: A920 case > try port 20011 instead.");
                // The match is on the normalized string, so only the exact "//localhost:40007"
                // steps down to 20011.
                return connectSocket("localhost:20011");
            } else if (address.equals("//localhost:20011")) {
                AppLogger.warn("PaymentDriverNativeA920.connectSocket: error when connecting to '" + uri + "'. "  + e.getClass() + ". " + e.getMessage());
                AppLogger.warn("PaymentDriverNativeA920.connectSocket: A920 case > try port 20007 instead.");
                // "//localhost:20007" matches neither branch, so the chain ends after at most
                // three attempts.
                return connectSocket("localhost:20007");
            } else {
                AppLogger.wtf("PaymentDriverNativeA920.connectSocket: error when connecting to '" + uri + "'. "  + e.getClass() + ". " + e.getMessage());
                state = 5;
                message = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error);
                return false;
            }
        }
        AppLogger.warn("PaymentDriverNativeA920.connectSocket: successfully connected socket to " + address);
        // The success state is set only after both streams are open.
        state = 1;
        return true;
    }
}
