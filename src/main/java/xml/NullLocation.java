/*
 * Answers -1 for line, column and offset and null for identifiers and context, so callers test for
 * these sentinel values.
 */
package xml;

/**
 * {@link Location} that denotes missing (unknown) location.
 */
public final class NullLocation implements Location {

    @Override
    public final Location getContext() {
        return null;
    }

    @Override
    public final int getLineNumber() {
        return -1;
    }

    @Override
    public final int getColumnNumber() {
        return -1;
    }

    @Override
    public final int getCharacterOffset() {
        return -1;
    }

    @Override
    public final String getPublicId() {
        return null;
    }

    @Override
    public final String getSystemId() {
        return null;
    }
}
