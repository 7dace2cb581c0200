package app;

/**
 * The owner of a receipt template lookup; its logger reports a template that cannot be used.
 */
public final class AppController {
    public final Object logger;

    public AppController(Object logger) {
        this.logger = logger;
    }
}
