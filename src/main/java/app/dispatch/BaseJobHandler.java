/*
 * Abstract base type joining ErrorHandler and RequestHandler, with no members.
 */
package app.dispatch;

import app.payment.ErrorHandler;
import app.payment.RequestHandler;

public abstract class BaseJobHandler implements ErrorHandler, RequestHandler {
}
