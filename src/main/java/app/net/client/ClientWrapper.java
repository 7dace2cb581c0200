/*
 * Builds a PdfFormXObject from a COSStream by passing it unchanged to super.
 */
package app.net.client;

import com.tom_roush.pdfbox.cos.COSStream;
import pdf.content.PdfFormXObject;

public final class ClientWrapper extends PdfFormXObject {

    public ClientWrapper(final COSStream options) {
        super(options);
    }
}
