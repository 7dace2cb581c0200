/*
 * Abstract subtype of PaymentDriverBase that declares no members.
 */
package app.core;

import app.accounting.PaymentDriverBase;

public abstract class CffFontBase extends PaymentDriverBase {
}
