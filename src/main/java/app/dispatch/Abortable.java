/*
 * Combines error handling and status reporting with checks for whether the item has expired or
 * been cancelled.
 */
package app.dispatch;

import app.payment.ErrorHandler;
import app.status.StatusAware;

public interface Abortable extends ErrorHandler, StatusAware {

  boolean isExpired();

  boolean isCancelled();
}
