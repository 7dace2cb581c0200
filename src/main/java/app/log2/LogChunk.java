/*
 * Describes an inclusive range of lines in one named log file. It also holds the reader open on
 * that file and how many of its lines were already offloaded. Equality and hashing use only the
 * file name and the range, never the reader or the count.
 */
package app.log2;

import eu.elnerex.mapi.opi.ch.a_2;

import support.types.ObjectUtils;

import java.io.BufferedReader;
import java.util.Objects;

public final class LogChunk {
    /**
     * Owned by one chunk at a time: subChunk hands the reader over and nulls it here, so it is
     * closed only once.
     */
    public BufferedReader reader;
    public int linesRead;
    public final String fileName;
    public final int startLine;
    public final int endLine;
    public final int lineCount;

    public LogChunk(String fileName, int startLine, int endLine) {
        this.fileName = fileName;
        this.startLine = startLine;
        this.endLine = endLine;
        lineCount = (endLine - startLine) + 1;
    }

    public final LogChunk subChunk(int startLine, int lineCount) {
        int startLine2 = startLine;
        LogChunk copyChunk = new LogChunk(this.fileName, startLine, (startLine2 + lineCount) - 1);
        copyChunk.reader = this.reader;
        copyChunk.linesRead = this.linesRead;
        this.reader = null;
        return copyChunk;
    }

    @Override
    public final boolean equals(Object other) {
        boolean result = true;
        if (other instanceof LogChunk) {
            if (this == other) {
                return result;
            }
            LogChunk otherChunk = (LogChunk) other;

            return ObjectUtils.areEqual(this.fileName, otherChunk.fileName) && startLine == otherChunk.startLine && endLine == otherChunk.endLine;
        }

        return false;
    }

    @Override
    public final int hashCode() {

        Object[] data = new Object[3];
        data[0] = this.fileName;
        data[1] = Integer.valueOf(this.startLine);
        data[2] = Integer.valueOf(this.endLine);

        return Objects.hash(data);
    }

    @Override
    public final String toString() {
        return a_2.f(this.startLine, this.endLine, "[", ", ", "]");
    }
}
