package pdf.security;

import app.report.CommonHelper;

import java.util.Collections;
import java.util.IdentityHashMap;

/** The base of the security handlers that are registered in the {@link SecurityHandlerRegistry}. */
public abstract class SecurityHandler {

    /** Creates the security handler; the helper and the identity set made here are not kept. */
    public SecurityHandler() {
        // This runs for every handler, including each one the wrapper creates by reflection.
        new CommonHelper(13);
        Collections.newSetFromMap(new IdentityHashMap<>());
    }
}
