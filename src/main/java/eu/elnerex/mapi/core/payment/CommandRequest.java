/*
 * Immutable value whose five fields are set once by the constructor and read back one accessor
 * each; it has no logic of its own.
 */
package eu.elnerex.mapi.core.payment;

/**
 * What the terminal asks the cashier to enter: length limits, timeout, the unpredictable number
 * and the command.
 */
public final class CommandRequest {
    /**
     * The three limits are boxed Integers and may be null; unboxing one without a check throws
     * NullPointerException, and nothing here checks that minLength does not exceed maxLength.
     */
    private final Integer minLength;
    private final Integer maxLength;
    private final Integer timeOut;
    /**
     * Kept as text, so any leading zeros survive.
     */
    private final String unpredictableNumber;
    private final String command;

    public CommandRequest(Integer minLength, Integer maxLength, Integer timeOut, String unpredictableNumber, String command) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.timeOut = timeOut;
        this.unpredictableNumber = unpredictableNumber;
        this.command = command;
    }

    public Integer minLength() {
        return minLength;
    }

    public Integer maxLength() {
        return maxLength;
    }

    public Integer timeOut() {
        return timeOut;
    }

    public String unpredictableNumber() {
        return unpredictableNumber;
    }

    public String command() {
        return command;
    }
}
