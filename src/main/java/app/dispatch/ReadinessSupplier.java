/*
 * Computes lazy values for a ScheduledRequest, selected by mode. Mode 0 gives its creation Date,
 * mode 1 a STRING-format JsonWriter rendering, and any other mode the named "Readiness" text.
 */
package app.dispatch;

import java.util.Date;

public final class ReadinessSupplier extends kb.d_2 implements jb.a_2 {
    public final ScheduledRequest owner;
    public final int mode;


    public ReadinessSupplier(ScheduledRequest owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object c() {
        ScheduledRequest owner = this.owner;
        switch (mode) {
            case 0: return new Date(owner.createdAt);
            case 1: {
                app.payment.OutputFormat format = formats.Formats.STRING;
                FormatBuilder a =
                    new JsonWriter(format, 2, 1);
                output.Writers.write(a, owner, false);
                return (String) a.build();
            }
            // charging is passed twice, metered only as TRUE or null, and the final flag is the
            // inverse of urgent.
            default: return strings.ToStrings.formatNamed(owner, "Readiness", new Object[]{
                owner.deferrable, owner.charging, owner.charging,
                owner.idle, owner.metered ? Boolean.TRUE : null,
                owner.state.buildMessage(), owner.state.getTimestamp()
            }, !owner.urgent);
        }
    }

}
