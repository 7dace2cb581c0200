package app.payment;

/** An app that a request may be sent to; AppIdentifier.ANY stands for any app. */
public final class TargetApp {

    public final AppIdentifier app;

    public TargetApp(AppIdentifier app) {
        this.app = app;
    }

    @Override
    public String toString() {
        return String.valueOf(app);
    }
}
