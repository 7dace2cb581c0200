package pdf.security;

import app.helper.CashboxUtils;

/** The parameters for the security handler registered under the "Adobe.PubSec" filter name. */
public abstract class SecurityHandlerBase extends CashboxUtils {}
