package common;

import app.collections.HandlerLookup;

/**
 * The lookup a payment dispatch hands its result through: it finds the handler the result's
 * print job is delivered on.
 */
public interface ResponseHandler extends HandlerLookup {
}
