package pdf.security;

import app.helper.CashboxUtils;

/** The parameters for the security handler registered under the "Standard" filter name. */
public abstract class StandardSecurityParams extends CashboxUtils {}
