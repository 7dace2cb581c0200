/*
 * XObject wrapper whose single-stream constructor marks the stream with subtype Form, while the
 * other two constructors pass a caller-chosen subtype on to PdfXObject.
 */
package pdf.content;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;

import com.tom_roush.pdfbox.pdmodel.common.PDStream;

public class PdfFormXObject extends PdfXObject {
    public PdfFormXObject(COSStream stream) {
        super(stream, COSName.FORM);
    }

    public PdfFormXObject(COSStream stream, COSName subtype) {
        super(stream, subtype);
    }

    public PdfFormXObject(PDStream pdStream, COSName subtype) {
        super(pdStream, subtype);
    }
}
