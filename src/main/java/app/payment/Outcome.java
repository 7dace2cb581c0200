/*
 * A result that an OutcomeSink can take; both default methods call resolveInternal, filling the
 * arguments they lack with false or null.
 */
package app.payment;

public interface Outcome {
    Object resolveInternal(OutcomeSink outcomeSink, boolean z, Integer num, Integer num2, String str);

    default Object resolve(OutcomeSink outcomeSink) {
        return resolveInternal(outcomeSink, false, null, null, null);
    }

    default Object resolveWith(OutcomeSink outcomeSink, boolean z, Integer num) {
        return resolveInternal(outcomeSink, z, num, null, null);
    }
}
