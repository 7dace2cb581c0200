package errors;

/** A switch met a value that none of its cases covers. */
public class UnmatchedCaseError extends IllegalStateException {

    public UnmatchedCaseError() {
        super("No case matched the value");
    }
}
