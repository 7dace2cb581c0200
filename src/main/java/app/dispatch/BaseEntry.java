/*
 * Abstract base that joins ErrorHandler, RequestHandler and HandlerProvider without adding
 * members.
 */
package app.dispatch;

import app.payment.ErrorHandler;
import app.payment.HandlerProvider;
import app.payment.RequestHandler;

public abstract class BaseEntry implements ErrorHandler, RequestHandler, HandlerProvider {
}
