package tables;

/**
 * Names result and request codes for logs and messages. The sources are asked in order; each
 * source that is a Namer names the codes it knows. A code that no source names is shown as its
 * number, so callers can tell a readable name from the plain code.
 */
public final class MessageTable {

    /** A source of code names; null means the code is not one of its own. */
    public interface Namer {
        String nameOf(int code, boolean verbose);
    }

    private final Object[] sources;

    public MessageTable(Object[] sources) {
        this.sources = sources;
    }

    public final String nameOf(int code, boolean verbose) {
        for (Object source : sources) {
            if (source instanceof Namer) {
                String name = ((Namer) source).nameOf(code, verbose);
                if (name != null) {
                    return name;
                }
            }
        }
        return String.valueOf(code);
    }

    /** null for a null code. */
    public final String format(Integer code, boolean verbose) {
        return code == null ? null : nameOf(code, verbose);
    }

    public final String formatCode(Integer code, boolean verbose) {
        return format(code, verbose);
    }

    public final String toSimpleString(Integer code, boolean verbose) {
        return format(code, verbose);
    }

    public final String describe(Integer code, boolean verbose) {
        return format(code, verbose);
    }
}
