package app.info;

import app.payment.Environment2;

/**
 * The calling app as the payment app is told about it: its id and name, the protocol codes it
 * speaks, the platform and environment it runs on and free-form details.
 */
public final class AppDescriptor {
    public final String id;
    public final String name;
    public final int[] codes;
    public final Platform platform;
    public final Environment2 environment;
    public final String details;

    public AppDescriptor(String id, String name, int[] codes, Platform platform, Environment2 environment, String details) {
        this.id = id;
        this.name = name;
        this.codes = codes;
        this.platform = platform;
        this.environment = environment;
        this.details = details;
    }
}
