/*
 * Describes the remote payment app as a FailureReport with location REMOTE. It stores its version,
 * display strings and timestamp, exposes one AppIdentifier under three field names, and derives a
 * deviceId. The constructor requires the seed string to equal appIdentifier.fullName; otherwise it
 * throws IllegalArgumentException after attaching a stack trace through ErrorUtils. The build time
 * is built lazily as a Date from the timestamp.
 */
package app.dispatch;

import app.data.Version;
import app.payment.AppIdentifier;
import app.payment.Location;
import compat.xml.stream.TextJoiner;
import support.types.ObjectUtils;

public final class RemoteIdentity extends FailureReport {

    public final String detail;
    public final String title;
    public final String category;
    public final String cause;
    public final Long timestamp;
    public final AppIdentifier appIdentifier;
    // The remote app under the names its readers use.
    public final AppIdentifier targetApp;
    public final AppIdentifier details;
    /** When the remote app was built, as a Date (null without a timestamp); made on first read. */
    public final Object lazyBuildTime;

    public final Version version;

    public final String deviceId;

    public final String subtitle;
    public final String resource;


    /**
     * Mapping: details goes to the superclass; configurationKey becomes version; simpleDetails
     * becomes subtitle; systemIdentifier becomes resource; reason becomes timestamp. seed becomes
     * detail, extras becomes title, invoiceNo becomes category and status becomes cause. extra is
     * used only to build deviceId.
     */
    public RemoteIdentity(Version configurationKey,
                          String details,
                          String simpleDetails,
                          String systemIdentifier,
                          int extra,
                          Long reason,
                          String seed,
                          String extras,
                          String invoiceNo,
                          String status,
                          AppIdentifier appIdentifier) {
        super(Location.REMOTE, details);
        this.version = configurationKey;
        this.subtitle = simpleDetails;
        this.resource = systemIdentifier;
        this.timestamp = reason;
        this.detail = seed;
        this.title = extras;
        this.category = invoiceNo;
        this.cause = status;
        this.appIdentifier = appIdentifier;
        this.targetApp = appIdentifier;
        this.details = appIdentifier;
        // The lambda captures reason, so a null timestamp yields a null Date and not an exception.
        this.lazyBuildTime = app.ui.helpers.AppUtils.createLazyByMode(base.LazyMode.NONE,
                () -> reason != null ? new java.util.Date(reason) : null);


        // appIdentifier must be non-null, because its fullName is read here.
        if (ObjectUtils.areEqual(
            seed,
            appIdentifier.fullName
        )) {

            // When extra is zero, the parts are joined with TextJoiner. Otherwise the count is
            // appended in parentheses. Example: simpleDetails "A", systemIdentifier "B", extra 3
            // gives "A: B (3)".
            this.deviceId = extra == 0x0 ? TextJoiner.join(simpleDetails, ": ", systemIdentifier) : (simpleDetails + ": " + ((systemIdentifier + " (" + extra + ')')));
        } else {
            // The message uses appIdentifier's string form, not its fullName. The throw comes
            // after most fields are set, but the object never reaches the caller.
            String message = "!" + seed + " != " + appIdentifier;
            PaymentClient client = ByteList.defaultClient;
            IllegalArgumentException error = new IllegalArgumentException(message.toString(), null);
            ErrorUtils.attachStackTrace(error, client);
            throw error;
        }
    }


    /** The one-line description of the remote app, as buildMessage gives it. */
    public final String describe() {
        return buildMessage();
    }

    @Override
    public final String getTitle() {
        return this.title;
    }


    @Override
    public final String getCategory() {
        return this.category;
    }

    @Override
    public final String getDetail() {
        return this.detail;
    }

    @Override
    public final String getCause() {
        return this.cause;
    }

    @Override
    public final Long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public final String getDeviceId() {
        // Fixed at construction from subtitle, resource and extra.
        return this.deviceId;
    }

    @Override
    public final String getSubtitle() {
        return this.subtitle;
    }

    @Override
    public final String getResource() {
        return this.resource;
    }
}
