/*
 * Carries a message for certificate trust failures, thrown as a CertificateException.
 */
package app.network;

import java.security.cert.CertificateException;

public final class CertificateTrustException extends CertificateException {

    public CertificateTrustException(String message) {
        super(message);
    }
}
