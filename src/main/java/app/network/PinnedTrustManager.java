/*
 * Decides whether a server certificate chain is trusted, using the host list, SHA-1 fingerprint
 * list and common-name pattern of the NetworkManager it is built with. checkServerTrusted first
 * looks for a certificate whose subject common name or DNS alternative name appears within a
 * trusted host entry. A match hands the chain to the platform's default trust manager. Without a
 * match, a non-empty fingerprint list decides alone: a chain holding any pinned fingerprint is
 * accepted, and any other chain is rejected. With no fingerprints the platform default decides.
 */
package app.network;

import app.log.AppLogger;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {

    public final NetworkManager networkManager;

    public PinnedTrustManager(NetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] xcs, String authType) {
        int size = xcs.length;
        for (int i = 0; i < size; i++) {
            X509Certificate x509Certificate = xcs[i];
            AppLogger.warnTagged("Speedy", "NetworkManager.checkClientTrusted: " + x509Certificate.getSubjectX500Principal() + ". " + authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateExpiredException, CertificateNotYetValidException, CertificateTrustException {
        NetworkManager networkManager = this.networkManager;
        // The lists are read from the manager on every call, so changes to them apply to the next
        // handshake.
        ArrayList<String> trustedHosts = networkManager.secureHosts;
        ArrayList<String> sslFingerprints = networkManager.fingerprints;
        int count = x509Certificates.length;
        boolean hostMatched = false;
        // Certificates are checked in chain order, and the first one whose name matches a trusted
        // host ends the search.
        certificateChecks:
        for (int certIndex = 0; certIndex < count; certIndex++) {
            X509Certificate serverCertificate = x509Certificates[certIndex];
            try {

                // getName returns the subject in RFC 2253 form, and each match of the manager's
                // pattern supplies a candidate name in group 1.
                Matcher matcher = networkManager.commonNamePattern.matcher(serverCertificate.getSubjectX500Principal().getName());
                boolean commonNameVerified = false;
                while (matcher.find()) {
                    String commonName = matcher.group(1);
                    if (commonName != null) {
                        // Removing '*.' makes a wildcard compare as its base name: '*.shop.test'
                        // becomes 'shop.test', which a trusted host such as 'api.shop.test'
                        // contains.
                        String host = commonName.replace("*.", "");
                        Iterator hostIterator = trustedHosts.iterator();
                        boolean hostFound = false;
                        while (true) {
                            if (!hostIterator.hasNext()) {
                                break;
                            }
                            if (((String) hostIterator.next()).contains(host)) {
                                hostFound = true;
                                break;
                            }
                        }
                        if (hostFound) {
                            commonNameVerified = true;
                            break;
                        }
                    }
                }
                if (commonNameVerified) {
                    hostMatched = true;
                    break certificateChecks;
                }
                // Reached only when no common name matched; each subject alternative name arrives
                // as a list of a type number and a value.
                Collection subjectAlternativeNames = serverCertificate.getSubjectAlternativeNames();
                if (subjectAlternativeNames != null) {
                    Iterator subjectAlternativeNamesIterator = subjectAlternativeNames.iterator();
                    while (subjectAlternativeNamesIterator.hasNext()) {
                        List subjectAlternateNames = (List) subjectAlternativeNamesIterator.next();
                        // type 2 is a DNS name entry
                        if (subjectAlternateNames.size() >= 2 && ((Integer) subjectAlternateNames.get(0)).intValue() == 2) {
                            Object commonNameTemp = subjectAlternateNames.get(1);
                            // Values that are not strings are skipped rather than failing the
                            // certificate.
                            if (!(commonNameTemp instanceof String)) {
                                continue;
                            }
                            String subjectAlternateName = ((String) commonNameTemp).replace("*.", "");
                            Iterator hostIterator = trustedHosts.iterator();
                            boolean hostnameVerified = false;
                            while (true) {
                                if (!hostIterator.hasNext()) {
                                    break;
                                }
                                if (((String) hostIterator.next()).contains(subjectAlternateName)) {
                                    hostnameVerified = true;
                                    break;
                                }
                            }
                            if (hostnameVerified) {
                                hostMatched = true;
                                break certificateChecks;
                            }
                        }
                    }
                }
                // The date check runs only for certificates whose names matched nothing. An
                // expired or not-yet-valid certificate aborts the whole check, even if a later
                // certificate would have matched.
                serverCertificate.checkValidity();
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                AppLogger.errorTagged("Speedy", "NetworkManager.checkServerTrusted: certificate date invalid. " + e.getClass() + " " + e.getMessage());
                throw e;
            } catch (Throwable throwable) {
                // Any other failure, such as a malformed alternative-name extension, moves on to
                // the next certificate.
                AppLogger.debugSpeedy("NetworkManager.checkServerTrusted: ignore exception and continue with trust checks. " + throwable.getClass() + " " + throwable.getMessage());
            }
        }
        // A name match is not enough by itself; the chain must also pass the platform's default
        // validation.
        if (hostMatched) {
            checkWithPlatformDefault(x509Certificates, authType);
            return;
        }
        // A null or empty fingerprint list skips pinning and falls through to the platform check
        // at the end.
        if (sslFingerprints != null) {
            if (sslFingerprints.size() > 0) {
                // Without a SHA-1 digest no fingerprint can be computed, so every chain is
                // rejected while fingerprints are configured.
                if (networkManager.sha1Digest == null) {
                    AppLogger.wtfTagged("Speedy","NetworkManager.checkServerTrusted: no message digest for SHA-1! So cannot verify any certificate --> reject all of them!");
                    throw new CertificateTrustException("Could not get SHA-1 message digest instance!");
                }
                int length = x509Certificates.length;
                boolean isValid = false;
                certificateLoop:
                for (int index = 0; index < length; index++) {
                    X509Certificate certificate = x509Certificates[index];
                    // Each certificate's fingerprint is compared by exact string equality with
                    // every pinned value, and the first equal pair accepts the chain.
                    String fingerprint = NetworkManager.computeCertificateFingerprint(networkManager, certificate);
                    // A null or empty fingerprint rejects the chain at once, even if a later
                    // certificate would have matched.
                    if (fingerprint != null) {
                        if (fingerprint.length() != 0) {
                            Iterator sslFingerprintIterator = sslFingerprints.iterator();
                            while (sslFingerprintIterator.hasNext()) {
                                if (((String) sslFingerprintIterator.next()).equals(fingerprint)) {
                                    isValid = true;
                                    break certificateLoop;
                                }
                            }

                        } else {
                            AppLogger.wtfTagged("Speedy", "NetworkManager.checkServerTrusted: computed fingerprint is empty! Reject certificate " + certificate.getSubjectX500Principal().toString());
                            throw new CertificateTrustException("Cannot compute fingerprint of server certificate!");
                        }
                    } else {

                        AppLogger.wtfTagged("Speedy", "NetworkManager.checkServerTrusted: computed fingerprint is empty! Reject certificate " + certificate.getSubjectX500Principal().toString());
                        throw new CertificateTrustException("Cannot compute fingerprint of server certificate!");
                    }
                }
                // A pinned match returns without the platform check, so a chain whose names
                // matched no trusted host is accepted on its fingerprint alone.
                if (isValid) {
                    return;
                }
                // The log lists every presented certificate with its subject, issuer and
                // fingerprint, then every pinned fingerprint, so the two can be compared side by
                // side.
                StringBuilder builder = new StringBuilder();
                builder.append("NetworkManager.checkServerTrusted: none of the ");
                builder.append(sslFingerprints.size());
                builder.append(" trusted certificates matched to the fingerprints of the presented ");
                builder.append(x509Certificates.length);
                builder.append(" server certificates! Reject request!\nChecked the following server certs:");
                for (X509Certificate certificate : x509Certificates) {
                    builder.append("\t'");
                    builder.append(certificate.getSubjectX500Principal().toString());
                    builder.append("', issuer '");
                    builder.append(certificate.getIssuerX500Principal().toString());
                    builder.append("' with fingerprint ");
                    builder.append(NetworkManager.computeCertificateFingerprint(networkManager, certificate));
                }
                builder.append("\nCurrent trusted certs:");
                for (String trustedFingerprint : sslFingerprints) {
                    builder.append("\t fingerprint ");
                    builder.append(trustedFingerprint);
                }
                AppLogger.wtfTagged("Speedy", builder.toString());
                throw new CertificateTrustException("Server certificate is untrusted!");
            }
        }
        // Reached when no name matched and no fingerprints are configured.
        checkWithPlatformDefault(x509Certificates, authType);
    }

    /**
     * Validates the chain with the first X509TrustManager of the default TrustManagerFactory,
     * initialized with a null KeyStore so that it uses the platform's installed trust store. Any
     * GeneralSecurityException, including a rejection or a missing algorithm, becomes a
     * CertificateTrustException. The absence of an X509 manager raises one too.
     */
    private static void checkWithPlatformDefault(X509Certificate[] chain, String authType) throws CertificateTrustException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                    return;
                }
            }
        } catch (GeneralSecurityException e) {
            AppLogger.errorTagged("Speedy", "NetworkManager.checkServerTrusted: certificate chain rejected. " + e.getClass() + " " + e.getMessage());
            throw new CertificateTrustException("Server certificate chain is untrusted!");
        }
        throw new CertificateTrustException("No default trust manager available!");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        AppLogger.warnTagged("Speedy", "NetworkManager.getAcceptedIssuers");
        return null;
    }

}
