package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pepperm.cashbox.demo.R;

import app.log.AppContextHolder;
import app.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Network state, URL helpers and the TLS setup of the app's HTTPS connections: the hosts of the
 * app's servers are registered here, and server certificates are checked by PinnedTrustManager
 * against those hosts and the trusted fingerprints.
 */
public final class NetworkManager {

    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    public static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";
    public static final String HTML_CONTENT_TYPE = "text/html; charset=utf-8";

    private static final Pattern IPV4_PATTERN =
            Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private static NetworkManager instance;

    /** Host names accepted by the hostname verifier; "*" accepts every host. */
    public final ArrayList<String> hosts = new ArrayList<>();
    /** Host names whose certificates are trusted by their common or alternative name. */
    public final ArrayList<String> secureHosts = new ArrayList<>();
    /** Trusted certificate fingerprints: SHA-1, upper case hex without separators. */
    public final ArrayList<String> fingerprints = new ArrayList<>();
    /** Finds the common name in a certificate's subject. */
    public final Pattern commonNamePattern = Pattern.compile("CN=([^,]+)");
    public final MessageDigest sha1Digest;

    private boolean tlsInstalled;

    private NetworkManager() {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            AppLogger.wtfException("NetworkManager: no SHA-1 message digest.", e);
            digest = null;
        }
        this.sha1Digest = digest;
    }

    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /**
     * True when the device has a connected network.
     */
    public boolean isConnected() {
        Context context = AppContextHolder.INSTANCE.context;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Adds the fingerprints of a settings text (separated by new lines, commas, semicolons or
     * spaces) to the trusted ones.
     */
    public synchronized void addFingerprints(String text) {
        if (text == null) {
            return;
        }
        for (String part : text.split("[\\s,;]+")) {
            String fingerprint = normalizeFingerprint(part);
            if (fingerprint.length() > 0 && !this.fingerprints.contains(fingerprint)) {
                this.fingerprints.add(fingerprint);
            }
        }
    }

    /**
     * Registers the host of the given server URL for TLS and installs the checks on all HTTPS
     * connections. A fingerprint, when given, is trusted too; acceptAnyHost lets the hostname
     * verifier accept every host name.
     */
    public synchronized void enableTLS(String serverUrl, String fingerprint, boolean acceptAnyHost) {
        String host = hostOf(serverUrl);
        if (host != null && host.length() > 0) {
            if (!this.hosts.contains(host)) {
                this.hosts.add(host);
            }
            if (!this.secureHosts.contains(host)) {
                this.secureHosts.add(host);
            }
        }
        if (fingerprint != null) {
            addFingerprints(fingerprint);
        }
        if (acceptAnyHost && !this.hosts.contains("*")) {
            this.hosts.add("*");
        }
        installTLS();
    }

    public void prepareHost(String serverUrl, String fingerprint, boolean acceptAnyHost) {
        enableTLS(serverUrl, fingerprint, acceptAnyHost);
    }

    public void registerHost(String serverUrl, String fingerprint, boolean acceptAnyHost) {
        enableTLS(serverUrl, fingerprint, acceptAnyHost);
    }

    private void installTLS() {
        if (this.tlsInstalled) {
            return;
        }
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new PinnedTrustManager(this)}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameAllowlistVerifier(this));
            this.tlsInstalled = true;
        } catch (Exception e) {
            AppLogger.errorException("NetworkManager.enableTLS: could not install TLS checks.", e);
        }
    }

    /**
     * The device's site-local addresses with the port, e.g. "host:port", separated by ", "; empty
     * when the device has none.
     */
    public String formatLocalAddresses(int port) {
        StringBuilder builder = new StringBuilder();
        for (InetAddress address : getSiteLocalAddresses()) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(address.getHostAddress()).append(':').append(port);
        }
        return builder.toString();
    }

    /**
     * The site-local (private network) IPv4 addresses of this device.
     */
    public List<InetAddress> getSiteLocalAddresses() {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return addresses;
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        addresses.add(address);
                    }
                }
            }
        } catch (SocketException e) {
            AppLogger.errorException("NetworkManager.getSiteLocalAddresses: failed.", e);
        }
        return addresses;
    }

    /**
     * The SHA-1 fingerprint of the certificate in the form the trusted fingerprints are kept in, or
     * null when it cannot be computed.
     */
    public static String computeCertificateFingerprint(NetworkManager manager, X509Certificate certificate) {
        if (manager.sha1Digest == null || certificate == null) {
            return null;
        }
        try {
            byte[] digest;
            synchronized (manager.sha1Digest) {
                manager.sha1Digest.reset();
                digest = manager.sha1Digest.digest(certificate.getEncoded());
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
            }
            return builder.toString();
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    /**
     * The text shown for an HTTP status: the app's own text for "no connection" (444), "forbidden"
     * (403) and server errors (5xx), otherwise the server's message or the code.
     */
    public static String httpStatusMessage(int statusCode, String serverMessage) {
        Context context = AppContextHolder.INSTANCE.context;
        if (context != null) {
            if (statusCode == 444) {
                return context.getString(R.string.lbl_services_http_444);
            }
            if (statusCode == 403) {
                return context.getString(R.string.lbl_services_http_403);
            }
            if (statusCode >= 500 && statusCode < 600) {
                return context.getString(R.string.lbl_services_http_50x);
            }
        }
        if (serverMessage != null && serverMessage.length() > 0) {
            return serverMessage;
        }
        return "HTTP " + statusCode;
    }

    public static boolean isIpv4Address(String address) {
        return address != null && IPV4_PATTERN.matcher(address.trim()).matches();
    }

    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private static String hostOf(String serverUrl) {
        if (serverUrl == null) {
            return null;
        }
        try {
            String host = new URI(serverUrl.trim()).getHost();
            if (host != null) {
                return host.toLowerCase(Locale.ROOT);
            }
        } catch (Exception ignored) {
        }
        return serverUrl.trim().toLowerCase(Locale.ROOT);
    }

    private static String normalizeFingerprint(String text) {
        return text.replace(":", "").replace(" ", "").trim().toUpperCase(Locale.ROOT);
    }
}
