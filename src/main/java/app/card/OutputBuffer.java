package app.card;

/** The buffer a card decoder writes the decoded answer to: bytes and their count. */
public final class OutputBuffer {
    public byte[] data;
    public int length;
}
