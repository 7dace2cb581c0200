package app.requests;

import app.payment.ErrorHandler;

/**
 * A request the calling app hands to the payment app's request router. The router picks the
 * definition to use by the request's type (ConfigRequest, AuthRequest, AdminRequest, ...).
 */
public interface BundleRequest extends ErrorHandler {
}
