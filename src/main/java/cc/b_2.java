package cc;

/**
 * The output of a {@link a_2} coder: buf holds the bytes produced, c how many there are and d how
 * many of them have been read.
 */
public final class b_2 {

    public byte[] buf = new byte[0];
    public int c;
    public int d;
    /** The input collected until the end is signalled. */
    final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();
}
