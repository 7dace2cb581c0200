package debug;

/**
 * Short descriptions of objects for logs: "SimpleName{arg, arg}".
 */
public final class Describer {

    private Describer() {
    }

    /** The object's class name and the arguments; skipNulls leaves null arguments out. */
    public static String describeWithArgs(Object owner, Object[] args, boolean skipNulls) {
        StringBuilder sb = new StringBuilder(owner.getClass().getSimpleName()).append('{');
        boolean first = true;
        for (Object arg : args) {
            if (arg == null && skipNulls) {
                continue;
            }
            if (!first) {
                sb.append(", ");
            }
            sb.append(arg);
            first = false;
        }
        return sb.append('}').toString();
    }
}
