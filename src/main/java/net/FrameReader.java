package net;

import java.io.Closeable;
import java.io.IOException;

import app.core.TypedHolder;

/**
 * Reads the frames of a multiplexed connection and hands each to the handler.
 */
public interface FrameReader extends Closeable {
    /** Reads the connection preface. */
    void readPreface(TypedHolder handler) throws IOException;

    /** Reads the next frame; false at the end of the stream. */
    boolean nextFrame(TypedHolder handler, boolean requireSettings) throws IOException;
}
