package bytes;

/**
 * A read-only sequence of bytes.
 */
public interface ByteSequence {

    int size();

    byte getByte(int index);
}
