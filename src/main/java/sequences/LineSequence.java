/*
 * Wraps a line source so a for-each loop can walk its reader one line per step. Every iterator()
 * call builds a new iterator over the same reader, so a second loop continues where the first one
 * stopped instead of starting again.
 */
package sequences;

import lines.LineSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The lines of a reader, read as they are iterated. It can be iterated once.
 */
public final class LineSequence implements Iterable<String> {
    private final LineSource source;

    public LineSequence(LineSource source) {
        this.source = source;
    }

    @Override
    public Iterator<String> iterator() {
        return new Iterator<String>() {
            private String nextLine;
            private boolean done;

            @Override
            public boolean hasNext() {
                // Reads ahead only when no line is buffered and the end has not been seen, so
                // repeated hasNext calls take at most one line from the reader, and done stops any
                // read after end of stream.
                if (nextLine == null && !done) {
                    try {
                        nextLine = source.reader.readLine();
                    } catch (IOException e) {
                        // Iterator methods cannot throw checked exceptions, so the IOException is
                        // wrapped.
                        throw new UncheckedIOException(e);
                    }
                    done = nextLine == null;
                }
                return nextLine != null;
            }

            @Override
            public String next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                String line = nextLine;
                // Clearing the buffer makes the next hasNext call read a fresh line.
                nextLine = null;
                return line;
            }
        };
    }
}
