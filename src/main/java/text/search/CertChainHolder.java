package text.search;

import java.util.List;

import functions.Callable;

/**
 * Supplies a handshake's peer certificate chain when it is asked for (call()).
 */
public final class CertChainHolder implements Callable {

    public final List peerCertificates;

    public CertChainHolder(List peerCertificates) {
        this.peerCertificates = peerCertificates;
    }

    @Override
    public Object call() {
        return peerCertificates;
    }
}
