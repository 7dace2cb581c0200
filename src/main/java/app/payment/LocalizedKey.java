/*
 * Wraps an OutcomeSink together with a locale and an index, forwarding each process call to the
 * wrapped sink unchanged.
 */
package app.payment;

import java.util.Locale;
import support.types.ObjectUtils;
import app.helper.CashboxUtils;

public final class LocalizedKey implements OutcomeSink {
    public final int index;
    public final Locale locale;
    public final OutcomeSink outcome;

    public LocalizedKey(OutcomeSink outcomeSink, Locale locale, int i) {
        this.outcome = outcomeSink;
        this.locale = locale;
        this.index = i;
    }

    @Override // app.payment.OutcomeSink
    public Object process(Outcome outcome, boolean z, Integer num, Integer num2, String str) {
        return this.outcome.process(outcome, z, num, num2, str);
    }

    public boolean equals(Object obj) {
        // The other sink is unwrapped first and compared with the wrapped one, so locale and index
        // do not affect equality; any non-sink is compared as null.
        return ObjectUtils.areEqual(this.outcome, obj instanceof OutcomeSink ? CashboxUtils.unwrapType((OutcomeSink) obj) : null);
    }

    public int hashCode() {
        return this.outcome.hashCode();
    }

    public String toString() {
        return this.outcome + ":" + this.locale;
    }
}
