/*
 * Builds text for a ScheduledEvent when c() is called. Mode 0 writes the event's callback fields
 * as JSON through a JsonWriter on DbUtility.pool2. Any other mode gives a one-line description
 * headed by the label, with the code, elapsed time, both formatted times, the thread policy and
 * the error. A marked event changes its label and is described with the verbose flag set.
 */
package app.dispatch;

import app.helper.DbUtility;
import app.report.CommonHelper;
import app.report2.CashRegisterReportUtils;
import app.tls.AbstractConverter;

public final class RequestDescriber extends kb.d_2 implements jb.a_2 {

  public final int mode;
  public final ScheduledEvent owner;

  public RequestDescriber(ScheduledEvent owner, int mode) {
    super();
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final Object c() {
    FormatBuilder writer;
    switch (this.mode) {
      case 0:
        writer = new JsonWriter(DbUtility.pool2, 2, 1);
        CommonHelper.addCallbackFields(writer, owner, false);
        return (String) writer.build();
      default:
        String label = owner.isMarked() ? aavax.xml.stream.a_2.h(owner.label, "!") : owner.label;
        String code = ErrorMessages.LOG_FORMATTER.toSimpleString(owner.code, true);
        // A stale event's elapsed time becomes a string with "!" appended, for example 250 becomes
        // "250!". Otherwise it stays a Long.
        Object elapsed = owner.stale ? owner.elapsed + "!" : Long.valueOf(owner.elapsed);
        return AbstractConverter.describeObject(
            owner,
            label,
            new Object[]{
                code,
                elapsed,
                CashRegisterReportUtils.formatDate(owner.startTime),
                CashRegisterReportUtils.formatDate(owner.createdAt),
                owner.policy,
                owner.error
            },
            owner.isMarked());
    }
  }
}
