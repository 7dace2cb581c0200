package app.session;

import app.payment.AppIdentifier;
import app.payment.TargetApp;
import app.receipt.layout.RouteSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * What a payment client was opened for, as ResourceTints checks it against the integrator: the
 * target apps of its route (each as a TargetApp), the one target app the route names (ANY when it
 * names none or several) and the route's white-label name.
 */
public final class ClientDescriptor {
    public final List targetApps;
    public final AppIdentifier target;
    public final String whiteLabel;

    public ClientDescriptor(RouteSpec route) {
        List apps = null;
        if (route.targets != null) {
            apps = new ArrayList();
            for (Object app : route.targets) {
                apps.add(new TargetApp((AppIdentifier) app));
            }
        }
        this.targetApps = apps;
        this.target = apps != null && apps.size() == 1 ? (AppIdentifier) route.targets.get(0) : AppIdentifier.ANY;
        this.whiteLabel = route.suffix;
    }
}
