package io.chunked;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream wrapper that counts the bytes written and
 * can append a line feed unless one was just appended
 * by endLine().
 */
public final class ChunkedOutputStream extends FilterOutputStream
{
    public static final byte[] CRLF = new byte[]{'\r', '\n'};
    public static final byte[] LF = new byte[]{'\n'};

    public long bytesWritten;
    public boolean lineEnded;

    public ChunkedOutputStream(OutputStream outputStream){
        super(outputStream);
    }

    public final void endLine() throws IOException {
        if (!lineEnded){
            write(LF);
            // write(LF) goes through write(byte[], int, int), which clears the flag, so it must be
            // set after the write.
            lineEnded = true;
        }
    }

    @Override
    public final void write(int b) throws IOException {
        // Any write clears the flag, so the next endLine() adds a fresh line feed.
        lineEnded = false;
        out.write(b);
        bytesWritten++;
    }

    @Override
    public final void write(byte[] buffer, int offset, int length) throws IOException {
        lineEnded = false;
        out.write(buffer, offset, length);
        bytesWritten += length;
    }
}
