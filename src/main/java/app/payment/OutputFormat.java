/*
 * A sink chosen by a numeric mode that only accepts a null outcome, returning null; any other
 * outcome throws IllegalStateException with the format in its message.
 */
package app.payment;

public final class OutputFormat implements OutcomeSink {
    public final int mode;

    public OutputFormat(int mode) {
        this.mode = mode;
    }

    @Override // app.payment.OutcomeSink
    public Object process(Outcome outcome, boolean z, Integer num, Integer num2, String str) {
        if (outcome == null) {
            return null;
        }
        throw new IllegalStateException("!" + this);
    }

    public String toString() {
        String str;
        switch (this.mode) {
            case 0:
                str = "out:bundle";
                return str;
            case 1:
                str = "out:csv";
                return str;
            case 2:
                str = "out:json";
                return str;
            case 3:
                str = "out:short-string";
                return str;
            // Modes outside 0 to 3, such as 4 or -1, all print as out:string.
            default:
                str = "out:string";
                return str;
        }
    }
}
