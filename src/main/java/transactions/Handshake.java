package transactions;

import java.util.List;

import text.search.CertChainHolder;

/**
 * The outcome of a TLS handshake: protocol version, cipher suite, the local certificates and the
 * peer's certificate chain.
 */
public final class Handshake {
    public final PdfOutputTarget tlsVersion;
    public final CipherSuite cipherSuite;
    public final List localCertificates;
    public final CertChainHolder peerCertificates;

    public Handshake(PdfOutputTarget tlsVersion, CipherSuite cipherSuite, List localCertificates, CertChainHolder peerCertificates) {
        this.tlsVersion = tlsVersion;
        this.cipherSuite = cipherSuite;
        this.localCertificates = localCertificates;
        this.peerCertificates = peerCertificates;
    }
}
