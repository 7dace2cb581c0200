/*
 * Receives an Outcome with a flag, two optional integers and a string.
 */
package app.payment;

public interface OutcomeSink {
    Object process(Outcome outcome, boolean z, Integer num, Integer num2, String str);
}
