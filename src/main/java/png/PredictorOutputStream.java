/*
 * Decodes TIFF and PNG predictor rows on their way to the wrapped stream. Incoming bytes fill a
 * row buffer; each full row is un-predicted in place against its left neighbours or the previous
 * row, written out, and then kept as the prior row. In PNG mode each row is preceded by one filter
 * byte that picks the predictor for that row; flush pads and emits a partial row, and single-byte
 * writes are rejected.
 */
package png;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public final class PredictorOutputStream extends FilterOutputStream {

    public final int columns;
    public final int colors;
    public final int bitsPerComponent;

    /**
     * Starts as the configured predictor; in PNG mode it is replaced per row from the filter byte.
     */
    public int predictor;
    /**
     * Set once a row's filter byte is consumed and cleared by flushRow, so a header split from its
     * row across write calls is still read exactly once.
     */
    public boolean headerRead = false;
    public int filled = 0;

    /**
     * Bytes per row, rounded up: 3 colors, 8 bits and 100 columns give (2400 + 7) / 8 = 300.
     */
    public final int bufferSize;

    public byte[] buffer;
    /**
     * Holds the previous decoded row and starts zeroed, which gives the first row an all-zero row
     * above it.
     */
    public byte[] priorBuffer;
    public final boolean isPng;

    public PredictorOutputStream(OutputStream out, int predictor, int colors, int bitsPerComponent, int columns) {
        super(out);

        this.predictor = predictor;
        this.colors = colors;
        this.bitsPerComponent = bitsPerComponent;
        this.columns = columns;

        bufferSize = (colors * bitsPerComponent * columns + 7) / 8;
        isPng = this.predictor >= 10;
        buffer = new byte[bufferSize];
        priorBuffer = new byte[bufferSize];
    }

    public final void flushRow() throws IOException {

        int i, p, l;

        byte[] buffer = this.buffer;
        byte[] priorBuffer = this.priorBuffer;

        int predictor = this.predictor;

        if (predictor != 1) {
            // Bytes per pixel, at least 1: 1 color at 1 bit gives (1 + 7) / 8 = 1.
            int bpp = (colors * bitsPerComponent + 7) / 8;
            int count = buffer.length;
            int newval, somma;

            switch (predictor) {
                case 2:
                    if (bitsPerComponent == 8) {
                        // Adds the byte one pixel to the left, which is already decoded; the byte
                        // cast wraps modulo 256.
                        for (i = bpp; i < count; i++) {
                            newval = buffer[i] & 0xff;
                            newval += buffer[i - bpp] & 0xff;
                            buffer[i] = (byte) newval;
                        }
                    } else if (bitsPerComponent == 16) {
                        // Treats samples as big-endian 16-bit values and adds with carry, e.g.
                        // left 0x00FF plus raw 0x0001 gives 0x0100.
                        for (i = bpp; i < count - 1; i += 2) {
                            newval = (buffer[i] & 0xff) << 8;
                            newval += buffer[i + 1] & 0xff;
                            somma = (buffer[i - bpp] & 0xff) << 8;
                            somma += buffer[i - bpp + 1] & 0xff;
                            newval += somma;

                            buffer[i] = (byte) ((newval & 0xFF00) >> 8);
                            buffer[i + 1] = (byte) (newval & 0xFF);
                        }
                    } else if (bitsPerComponent == 1 && colors == 1) {
                        // Tiff case
                        int mask;
                        for (i = 0; i < count; i++) {
                            for (p = 7; p >= 0; p--) {
                                newval = (buffer[i] >> p) & 1;
                                // Each bit adds its left neighbour mod 2; the row's first bit has
                                // no neighbour and stays as it is.
                                if (i != 0 || p != 7) {
                                    // At p 7 the neighbour is the low bit of the previous byte,
                                    // otherwise the next higher bit of this byte, both already
                                    // decoded.
                                    mask = p == 7 ? buffer[i - 1] : buffer[i] >> (p + 1);
                                    somma = newval + (mask & 1);
                                    somma = somma & 1;

                                    if (somma == 0) {
                                        mask = 1 << p;
                                        mask = ~mask;
                                        buffer[i] = (byte) (buffer[i] & mask);
                                    } else {
                                        mask = 1 << p;
                                        buffer[i] = (byte) (buffer[i] | mask);
                                    }
                                }
                            }
                        }

                    } else {
                        // generic case
                        for (i = colors; i < columns * colors; i++) {
                            // Works per sample: with 4 bits and 1 color, i 1 takes the low nibble
                            // of byte 0 (shift 0), adds the high nibble (shift 4) and keeps 4
                            // bits.
                            l = i * bitsPerComponent;
                            p = l / 8;
                            somma = 8 - l % 8 - bitsPerComponent;
                            l = (i - colors) * bitsPerComponent;
                            int prior = l / 8;
                            newval = 8 - l % 8 - bitsPerComponent;
                            l = buffer[p];
                            int n = (1 << (bitsPerComponent)) - 1;
                            int r = ((l >>> somma) & n);
                            l = buffer[prior];
                            r += ((l >>> newval) & n);
                            r = r & n;
                            // Clears only this sample's bits before or-ing the sum back, so
                            // neighbouring samples in the byte are kept.
                            l = ~ (n << somma);
                            l = l & buffer[p];
                            r = l | (r << somma);
                            buffer[p] = (byte) r;

                        }
                    }

                    break;

                case 10:
                    //no predictor
                    break;
                case 11:
                    // Sub
                    for (i = bpp; i < count; i++) {
                        // The byte compound assignment wraps, giving addition mod 256.
                        buffer[i] += buffer[i - bpp];
                    }
                    break;
                case 12:
                    // Up
                    for (i = 0; i < count; i++) {
                        buffer[i] = (byte) ((buffer[i] & 0xff) + (priorBuffer[i] & 0xff) & 0xff);
                    }
                    break;
                case 13:
                    // Average
                    for (i = 0; i < count; i++) {
                        newval = buffer[i] & 0xff;
                        int left = i - bpp >= 0 ? buffer[i - bpp] & 0xff : 0;
                        // Precedence makes this ((left + up) / 2 + raw) & 0xff, with the average
                        // rounded down.
                        buffer[i] = (byte) ((left + (priorBuffer[i] & 0xff)) / 2 + newval & 0xff);
                    }
                    break;
                case 14:
                    // Paeth
                    for (i = 0; i < count; i++) {
                        newval = buffer[i] & 0xff;
                        int a, b, c;
                        if (i - bpp >= 0) {
                            a = buffer[i - bpp] & 0xff;
                        } else {
                            a = 0;
                        }
                        b = priorBuffer[i] & 0xff;
                        if (i - bpp >= 0) {
                            c = priorBuffer[i - bpp] & 0xff;
                        } else {
                            c = 0;
                        }

                        // Picks the neighbour nearest a + b - c, preferring left, then up, then
                        // upper-left on ties; e.g. a 10, b 20, c 15 give p 15 and pick c.
                        p = a + b - c;
                        int pa = Math.abs(p - a);
                        int pb = Math.abs(p - b);
                        int pc = Math.abs(p - c);

                        if (pa <= pb && pa <= pc)
                            buffer[i] = (byte) (newval + a & 0xff);
                        else if (pb <= pc)
                            buffer[i] = (byte) (newval + b & 0xff);
                        else
                            buffer[i] = (byte) (newval + c & 0xff);
                    }
                    break;
                default:
                    // Unrecognised predictors leave the row unchanged.
                    break;
            }
        }

        out.write(buffer);

        //swap buffers for next row
        byte[] tmp = this.priorBuffer;
        // Swapping instead of copying keeps the just-written decoded row as the reference for Up,
        // Average and Paeth.
        this.priorBuffer = this.buffer;
        this.buffer = tmp;

        filled = 0;
        headerRead = false;
    }

    @Override
    public final void flush() throws IOException {
        if (filled > 0) {
            // Zero-pads a partial row so it can be decoded and written as a full row.
            Arrays.fill(buffer, filled, bufferSize, (byte) 0);
            this.flushRow();
        }
        super.flush();
    }

    @Override
    public final void write(int b) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public final void write(byte[] b) throws IOException {
        write(b, 0, b.length);

    }

    @Override
    public final void write(byte[] b, int i, int length) throws IOException {
        final int lastPos = i + length;
        int byteRead;

        while (i < lastPos) {
            if (isPng && filled == 0 && !headerRead) {
                //read predictor header
                predictor = 10 + b[i];
                headerRead = true;
                i++;
                continue;
            }
            // Copies what fits in the row; e.g. without PNG headers, 500 bytes into an empty
            // 300-byte row flush one row and leave 200 filled.
            byteRead = Math.min(bufferSize - filled, lastPos - i);
            System.arraycopy(b, i, buffer, filled, byteRead);
            filled += byteRead;
            i += byteRead;
            if (filled == buffer.length) {
                flushRow();
            }
        }
    }
}
