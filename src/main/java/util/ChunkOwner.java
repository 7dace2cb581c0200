package util;

/**
 * The owner of a chunk range (io.chunked.OrderedEntry): the side that wrote or reserved it.
 */
public interface ChunkOwner {
}
