package pdf.security;

import java.util.HashMap;

/** The registry of the security handler classes by filter name. */
public final class SecurityHandlerRegistry {

    /** The shared registry with the built-in security handlers. */
    public static final SecurityHandlerRegistry INSTANCE = new SecurityHandlerRegistry();

    /** The security handler classes by filter name. */
    public final HashMap<String, Class<? extends SecurityHandler>> handlers = new HashMap();

    /** Registers the built-in security handlers. */
    public SecurityHandlerRegistry() {
        final HashMap<Class<?>, Class<? extends SecurityHandler>> dependencies = new HashMap();

        // Built-in security handlers
        if(handlers.containsKey("Standard")) {
            // A name registered twice fails here instead of replacing the earlier class.
            throw new IllegalStateException("The security handler name is already registered");
        }
        // Keys are matched exactly against the filter name of the dictionary.
        handlers.put("Standard", StandardSecurityHandler.class);
        // Each parameter class is paired with the handler class it configures.
        dependencies.put(StandardSecurityParams.class, StandardSecurityHandler.class);
        if(handlers.containsKey("Adobe.PubSec")) {
            throw new IllegalStateException("The security handler name is already registered");
        }
        handlers.put("Adobe.PubSec", PublicKeySecurityHandler.class);
        dependencies.put(SecurityHandlerBase.class, PublicKeySecurityHandler.class);
    }
}
