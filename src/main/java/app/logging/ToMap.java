package app.logging;

import java.util.Map;

import app.log2.LogContext;
import app.payment.LocalizedKey;

/** Gives its state as named values, for log records and reports. */
public interface ToMap {

    Map statsMap(LogContext logContext, LocalizedKey formatOptions);
}
