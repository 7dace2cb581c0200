/*
 * Copies a ScheduledRequest's fields into the builder by name and returns the same builder, so
 * calls can be chained.
 */
package output;

import app.dispatch.FormatBuilder;
import app.dispatch.ScheduledRequest;
import java.util.Date;

/**
 * Writes the fields of a value into a FormatBuilder, one configure call per field.
 */
public final class Writers {
    private Writers() {
    }

    public static FormatBuilder write(FormatBuilder builder, ScheduledRequest request, boolean details) {
        // createdAt is read as epoch milliseconds for Date. Only created and state pass the
        // details flag through; the five boolean fields always pass false.
        builder.configure("created", new Date(request.createdAt), false, details);
        builder.configure("deferrable", request.deferrable, true, false);
        builder.configure("charging", request.charging, true, false);
        builder.configure("idle", request.idle, true, false);
        builder.configure("metered", request.metered, true, false);
        builder.configure("urgent", request.urgent, true, false);
        builder.configure("state", request.state, false, details);
        return builder;
    }
}
