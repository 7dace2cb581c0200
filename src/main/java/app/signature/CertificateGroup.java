/*
 * Pairs one certificate's text with the list of signature strings exported under it.
 */
package app.signature;

import java.util.ArrayList;

public final class CertificateGroup {
    public final ArrayList signatures;
    public final String certificate;

    public CertificateGroup (String s) {
        this.certificate = s;
        this.signatures = new ArrayList();
    }
}
