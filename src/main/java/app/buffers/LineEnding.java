/*
 * Names three line-ending kinds: CR alone, CR followed by LF, and LF alone.
 */
package app.buffers;

public enum LineEnding {
    CR,
    CRLF,
    LF;

    LineEnding() {
    }
}
