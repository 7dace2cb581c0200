package lines;

import java.io.BufferedReader;

/**
 * The reader that the lines of a text are read from.
 */
public final class LineSource {
    public final BufferedReader reader;

    public LineSource(BufferedReader reader) {
        this.reader = reader;
    }
}
