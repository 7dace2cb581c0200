package app.net.client;

import config.ClientOptions;
import pdf.content.PdfFormXObject;

/**
 * Adds nothing; only passes options to the PdfFormXObject constructor.
 */
public final class ClientWrapper extends PdfFormXObject {

    public ClientWrapper(final ClientOptions options) {
        super(options);
    }
}
