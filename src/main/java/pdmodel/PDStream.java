package pdmodel;

import java.io.IOException;

import cos.COSInputStream;
import cos.COSStream;

/**
 * A PDF stream as a document-model object: it wraps the COS stream that holds its dictionary and data.
 */
public class PDStream {
    public final COSStream stream;

    public PDStream(COSStream stream) {
        this.stream = stream;
    }

    /** The stream's data, decoded through its filters. */
    public COSInputStream createInputStream() throws IOException {
        return stream.createInputStream();
    }
}
