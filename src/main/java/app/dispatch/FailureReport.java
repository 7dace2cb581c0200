package app.dispatch;

import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.payment.Location;
import app.payment.Outcome;
import app.payment.OutcomeSink;
import app.report.CommonHelper;
import support.types.ObjectUtils;

/**
 * Describes one side of a payment exchange (this app or the remote one) for failure reports:
 * where it runs, the name it is shown under and the details that the subclasses supply.
 */
public abstract class FailureReport implements Outcome {
    /** Whether this side is the local app or the remote one. */
    public final Location origin;
    /** The name the app is shown under. */
    public final String display;
    /** "local" or "remote", after origin. */
    public final String source;

    protected FailureReport(Location origin, String display) {
        this.origin = origin;
        this.display = display;
        this.source = origin == null ? null : origin.name().toLowerCase(java.util.Locale.ROOT);
    }

    public abstract String getTitle();

    public abstract String getCategory();

    public abstract String getDetail();

    public abstract String getCause();

    public abstract Long getTimestamp();

    public abstract String getDeviceId();

    public abstract String getSubtitle();

    public abstract String getResource();

    /**
     * As JSON text (pool2) the report gives its app and SDK fields; any other sink gets the
     * report handed to it.
     */
    @Override
    public Object resolveInternal(OutcomeSink sink, boolean detailed, Integer width, Integer depth, String language) {
        if (ObjectUtils.equal(CashboxUtils.unwrapType(sink), DbUtility.pool2)) {
            FormatBuilder tree = new JsonWriter(sink, 2, 1);
            CommonHelper.addSdkFields(tree, this, detailed);
            return tree.build();
        }
        return CashboxUtils.invokeWithErrorCapture(sink, this, detailed, width, depth, language);
    }

    /**
     * The app's name with its version, e.g. "Cashbox 4.4.20"; the name alone when no version is
     * known.
     */
    public String buildMessage() {
        String name = getCategory() != null ? getCategory() : display;
        String version = getCause();
        if (version == null || version.isEmpty()) {
            return name;
        }
        return name + " " + version;
    }
}
