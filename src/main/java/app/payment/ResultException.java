/*
 * An unchecked exception built from a job request and its ActionResult, whose message and taken
 * error become the exception's message and cause. As an Outcome it hands every resolve call to
 * that record.
 */
package app.payment;

import app.dispatch.JobRequest;
import app.dispatch.ActionResult;
import logging.ExceptionLogger;
import text.TextUtils2;

public final class ResultException extends RuntimeException implements Outcome {
    public final JobRequest context;
    public final ActionResult detail;

    public ResultException(JobRequest jobRequest, ActionResult requestRecord) {
        super(requestRecord.message, requestRecord.takeError());
        this.context = jobRequest;
        this.detail = requestRecord;
    }

    @Override // app.payment.Outcome
    public Object resolve(OutcomeSink outcomeSink) {
        return this.detail.resolve(outcomeSink);
    }

    @Override // java.lang.Throwable
    public String getLocalizedMessage() {
        // Returns the record's debug info, not the plain message, wherever the localized message
        // is read.
        return this.detail.getDebugInfo();
    }

    @Override // app.payment.Outcome
    public Object resolveInternal(OutcomeSink outcomeSink, boolean z, Integer num, Integer num2, String str) {
        return this.detail.resolveInternal(outcomeSink, z, num, num2, str);
    }

    @Override // app.payment.Outcome
    public Object resolveWith(OutcomeSink outcomeSink, boolean z, Integer num) {
        return this.detail.resolveInternal(outcomeSink, z, num, null, null);
    }

    public String toString() {
        ActionResult requestRecord = this.detail;
        StringBuilder sb = new StringBuilder();
        sb.append(requestRecord.getPriority());
        sb.append('.');
        Integer subCode = requestRecord.getSubCode();
        // A missing sub-code counts as 0, so a priority of 2 without one gives 2.0.
        sb.append(subCode != null ? subCode.intValue() : 0);
        String sb2 = sb.toString();
        // Leaves out the code when the message already holds it: message timeout with code 2.0
        // prints app.payment.ResultException: 2.0 - timeout.
        return ExceptionLogger.concat(ResultException.class.getName(), ": ", TextUtils2.contains(super.getMessage(), sb2, true) ? "" : sb2.concat(" - "), super.getMessage());
    }
}
