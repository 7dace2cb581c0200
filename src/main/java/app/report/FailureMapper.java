package app.report;

import app.ServiceDescriptor;
import app.dispatch.ActionResult;

/**
 * Maps a failure cause to its ActionResult, under the name the connection code calls it by; the
 * mapping itself is CommonHelper.toRequestRecord.
 */
public final class FailureMapper {

    private FailureMapper() {
    }

    public static ActionResult from(Object cause, ServiceDescriptor source, Long time) {
        return CommonHelper.toRequestRecord(cause, source, time);
    }
}
