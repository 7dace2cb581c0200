package cc;

import java.util.Base64;

/**
 * Base64 coder working on a {@link b_2} output: a decodes text to bytes, b encodes bytes to text. Input is collected until a
 * call with a negative length marks its end; then the whole result is put into the output. With
 * urlSafe, the URL and file name alphabet is used. Encoded text has no line breaks.
 */
public final class a_2 {

    public final boolean urlSafe;

    public a_2(boolean urlSafe) {
        this.urlSafe = urlSafe;
    }

    /** Decodes: collects length bytes, or with a negative length ends the input. */
    public void a(byte[] in, int length, b_2 out) {
        if (length >= 0) {
            out.pending.write(in, 0, length);
            return;
        }
        Base64.Decoder decoder = urlSafe ? Base64.getUrlDecoder() : Base64.getMimeDecoder();
        publish(decoder.decode(out.pending.toByteArray()), out);
    }

    /** Encodes: collects length bytes, or with a negative length ends the input. */
    public void b(byte[] in, int length, b_2 out) {
        if (length >= 0) {
            out.pending.write(in, 0, length);
            return;
        }
        Base64.Encoder encoder = urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder();
        publish(encoder.encode(out.pending.toByteArray()), out);
    }

    private static void publish(byte[] result, b_2 out) {
        out.pending.reset();
        out.buf = result;
        out.c = result.length;
        out.d = 0;
    }

    /** Copies up to length produced bytes that have not been read yet into arr; returns the count. */
    public static int d(byte[] arr, int length, b_2 out) {
        int n = Math.min(length, out.c - out.d);
        System.arraycopy(out.buf, out.d, arr, 0, n);
        out.d += n;
        return n;
    }
}
