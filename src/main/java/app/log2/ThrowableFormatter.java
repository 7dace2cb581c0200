/*
 * Renders a ResultException argument as the chain of its details, one per line, and hands every
 * other argument to the wrapped renderer. When that renderer returns null, the value's own
 * toString is used instead.
 */
package app.log2;

import app.dispatch.ActionResult;

import logging.LevelFilter;
import logging.ValueRenderer;

import app.payment.ResultException;

import strings.ToStrings;

import java.util.Locale;

public final class ThrowableFormatter implements ValueRenderer {
    public final ValueRenderer delegate;

    public ThrowableFormatter(ValueRenderer value) {
        this.delegate = value;
    }

    @Override
    public final String format(Locale source, LevelFilter value, int other, String value2, Object value3, boolean value4, Integer value5) {
        // Applies only when the boolean flag is set; otherwise a ResultException also goes to the
        // delegate.
        if (value3 instanceof ResultException && value4) {
            ActionResult restult = ((ResultException) value3).detail;
            StringBuilder builder = new StringBuilder();
            boolean first = true;

            // Follows each detail's cause while that cause is a ResultException. For example,
            // detail d1 whose cause has detail d2, whose own cause is not a ResultException,
            // prints "d1\nd2". A null first detail gives an empty string.
            while (restult != null) {
                if (first) {
                    first = false;
                } else {
                    builder.append("\n");
                }

                builder.append(restult);
                Throwable rawRestult = restult.getCause();
                ResultException chainedRestult;

                if (rawRestult instanceof ResultException) {
                    chainedRestult = (ResultException) rawRestult;
                } else {
                    chainedRestult = null;
                }

                if (chainedRestult != null) {
                    ActionResult newRestult = chainedRestult.detail;

                    restult = newRestult;
                } else {
                    restult = null;
                }
            }

            return builder.toString();
        } else {

            String retValue = this.delegate.format(source, value, other, value2, value3, value4, value5);

            if (retValue == null) {
                return value3.toString();
            } else {
                return retValue;
            }
        }
    }

    @Override
    public final String toString() {
        return ToStrings.formatSigned(this, new Object[0], false);
    }
}
