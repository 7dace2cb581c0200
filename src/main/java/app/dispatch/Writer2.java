/*
 * An Outcome that adds its own fields to a given FormatBuilder and returns that builder.
 */
package app.dispatch;

import app.payment.Outcome;

public interface Writer2 extends Outcome {
    FormatBuilder writeTo(FormatBuilder builder, boolean detail, Integer num);
}
