/*
 * Readiness snapshot built from charging, idle and metered flags plus a remote identity.
 * deferrable is derived as the argument and not metered, and urgent as deferrable, charging and
 * not idle. Text forms are built lazily by ReadinessSupplier (mode 2 description, mode 1 details),
 * and resolveInternal chooses a rendering by sink type. Instances sort by creation time, oldest
 * first.
 */
package app.dispatch;

import android.os.PersistableBundle;

import java.util.Objects;

public final class ScheduledRequest
    implements Writer2, app.payment.Outcome,
        Comparable
{
    public final RemoteIdentity state;
    public final boolean charging, idle, metered;

    public final boolean deferrable;
    public final boolean urgent;
    // The same state under the names the request report uses: ready is urgent, authenticated the
    // deferrable argument, configured charging, quarantined idle and locked metered.
    public final boolean ready, authenticated, configured, quarantined, locked;
    public final base.SynchronizedLazy lazyName;
    public final long createdAt;
    public final Object lazyDescription;
    public final Object lazyDetails;

    public ScheduledRequest(boolean deferrable,
            boolean charging, boolean idle, boolean metered,
            RemoteIdentity state) {
        {
            this.charging = charging;
            this.idle = idle;
            this.metered = metered;
            this.state = state;
        }

        // Built before createdAt is assigned, but mode 0 reads createdAt only when first
        // evaluated, after construction.
        this.lazyName = new base.SynchronizedLazy(new ReadinessSupplier(this, 0), model.LockMode.NONE);
        this.createdAt = System.currentTimeMillis();

        {
            // Example: deferrable, charging, not idle and not metered gives deferrable and urgent
            // both true; making metered true turns both false.
            boolean flag = deferrable && !metered;
            this.deferrable = flag;
            this.urgent = flag && charging && !idle;
        }
        this.ready = this.urgent;
        // authenticated keeps the raw argument, so it can be true while deferrable is false for a
        // metered request.
        this.authenticated = deferrable;
        this.configured = charging;
        this.quarantined = idle;
        this.locked = metered;
        this.lazyDescription = t.a_2.J(base.LazyMode.NONE, new ReadinessSupplier(this, 2));
        this.lazyDetails = t.a_2.J(base.LazyMode.NONE, new ReadinessSupplier(this, 1));
    }

    @Override
    public final boolean equals(Object $) {
        if (!($ instanceof ScheduledRequest)) return false;
        ScheduledRequest this$ = this;
        return ($ == this$) ||
                (this.urgent == ((ScheduledRequest)$).urgent &&
                this.deferrable == ((ScheduledRequest)$).deferrable &&
                this.idle == ((ScheduledRequest)$).idle &&
                this.metered == ((ScheduledRequest)$).metered &&
                kb.c_2.a(this.state, ((ScheduledRequest)$).state));
    }

    @Override
    public final int hashCode() {
        return Objects.hash(deferrable, charging, idle, metered, state);
    }

    @Override
    public final String toString() {
        return (String) ((base.LazyValue) lazyDescription).getValue();
    }

    @Override
    public final Object resolveInternal(app.payment.OutcomeSink type,
            boolean details, Integer extra1, Integer extra2, String extra3) {
        // Only the unwrapped sink is compared; the original type is what the writers receive.
        app.payment.OutcomeSink t = app.helper.CashboxUtils.unwrapType(type);
        // DESCRIPTION with details falls through to the summary form at the end.
        if (kb.c_2.a(t, formats.Formats.DESCRIPTION)) {
            if (!details) {
                return (String) ((base.LazyValue) lazyDescription).getValue();
            }
        } else if (!kb.c_2.a(t, formats.Formats.SUMMARY)) {
            if (kb.c_2.a(t, formats.Formats.STRING)) {
                // Cached text serves only the plain non-short case. Details or a LocalizedKey sink are
                // rendered afresh.
                if (!details
                        && !(type instanceof app.payment.LocalizedKey))
                {
                    return (String) ((base.LazyValue) lazyDetails).getValue();
                }
                FormatBuilder a =
                    new JsonWriter(type, 2, 1);
                output.Writers.write(a, this, details);
                return (String) a.build();
            }
            // INDEXED_STRING renders through CsvWriter, which is given extra1.
            if (kb.c_2.a(t, formats.Formats.INDEXED_STRING)) {
                FormatBuilder a =
                    new CsvWriter(type, extra1, 12);
                output.Writers.write(a, this, details);
                return (String) a.build();
            }
            // BUNDLE uses JsonWriter with 0 as its last argument, where the string forms use 1,
            // and returns a PersistableBundle.
            if (kb.c_2.a(t, formats.Formats.BUNDLE)) {
                FormatBuilder a =
                    new JsonWriter(type, 2, 0);
                output.Writers.write(a, this, details);
                return (PersistableBundle) a.build();
            }
            // Any sink not matched above is passed on to CashboxUtils with all arguments.
            return app.helper.CashboxUtils.invokeWithErrorCapture(type, this, details,
                    extra1, extra2, extra3);
        }

        // summary form, also used for a detailed description
        Object[] args = new Object[3];
        boolean urgent = this.urgent;
        args[0] = urgent;
        RemoteIdentity state = this.state;
        args[1] = state.buildMessage();
        args[2] = state.getTimestamp();
        return strings.ToStrings.formatNamed(this, "Readiness", args, !urgent);
    }

    @Override
    public final FormatBuilder writeTo(FormatBuilder base, boolean details, Integer extra) {
        // extra is not used; the same builder is returned so calls can chain.
        output.Writers.write(base, this, details);

        return base;
    }

    @Override
    public final int compareTo(Object $) {
        // Comparing against anything other than a ScheduledRequest fails in the cast.
        long u1 = ((ScheduledRequest)$).createdAt;
        // Example: 1000 against 2500 gives -1500, then -1. Using signum on the long difference
        // avoids truncating it to an int.
        long r = createdAt - u1;
        return Long.signum(r); //: ascending/older@head
    }


}
