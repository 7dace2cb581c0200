/*
 * Accepts a TLS hostname when the manager's host list holds "*" or holds an entry that contains
 * the trimmed, lower-cased name; it logs and refuses every other name.
 */
package app.network;

import app.log.AppLogger;

import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class HostnameAllowlistVerifier implements HostnameVerifier {

    public final NetworkManager networkManager;

    public HostnameAllowlistVerifier(NetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    @Override
    public boolean verify(String serverHostname, SSLSession session) {
        // Normalizing first makes " API.Shop.test " compare as "api.shop.test", while the list
        // entries are compared exactly as stored.
        String hostname = serverHostname.trim().toLowerCase();
        for (String name : (ArrayList<String>) this.networkManager.hosts) {
            if (name.equals("*") || name.contains(hostname)) {
                return true;
            }
        }
        AppLogger.errorTagged("Speedy", "NetworkManager.HostnameVerifier: SSL/TLS communication: hostname '" + hostname + "' not accepted!!");
        return false;
    }
}
