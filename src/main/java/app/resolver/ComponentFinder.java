/*
 * Turns a set of package filters into Intents, one per matching filter. The constructor normalizes
 * the filters from ResolverConfig into an ordered, unmodifiable set and builds a resolver with
 * that config as its owner. resolveIntents then builds a probe Intent per filter, asks the
 * resolver for matches, drops the app's own package when package checks are on and keeps the first
 * remaining match. When no filter matches, it logs a message if the app may lack package
 * visibility.
 */
package app.resolver;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.emoji2.text.u_2;
import androidx.fragment.app.m_2;

import debug.Describer;
import logger.Logger2;
import support.types.ObjectUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class ComponentFinder {
    public final ResolverConfig config;
    public final m_2 resolver;
    /**
     * Ordered filter set, never empty after construction: either the configured filters without
     * duplicates, or WILDCARD alone.
     */
    public final Set components;

    public final LinkedList resolveIntents() {
        ResolverConfig config = this.config;

        boolean checkPackages = config.checkPackages;

        Logger2 logger = config.logger;

        LinkedList result = new LinkedList<>();

        m_2 resolver = this.resolver;

        for (Object item : this.components) {
            PackageFilter filter = (PackageFilter) item;
            boolean wildcard = ObjectUtils.equal(ComponentConstants.WILDCARD, filter);

            Intent intent = null;

            PackageFilter target;
            // A target component is only named for a concrete filter with package checks on;
            // otherwise the probe starts with no component.
            if (checkPackages && !wildcard) {
                target = filter;
            } else {
                target = null;
            }

            resolve: {
                Intent candidate;
                try {
                    candidate = new Intent();
                    // For a filter named a.b with checks on, the probe targets
                    // a.b/io.softpay.ServerService.
                    candidate.setComponent(target != null ? new ComponentName(target.name, "io.softpay.ServerService") : null);
                } catch (Exception e) {
                    // If the probe can't be built, the error is logged and this filter adds no
                    // Intent; the loop goes on with the next filter.
                    logger.logWithException(6, e, "", resolver, this);
                    break resolve;
                }

                // A wildcard probe stays open; otherwise the filter's name pins the package, or
                // replaces the package of the named component while keeping its class name.
                if (!wildcard) {
                    ComponentName component = candidate.getComponent();
                    if (component == null) {
                        candidate.setPackage(filter.name);
                    } else {
                        candidate.setComponent(new ComponentName(filter.name, component.getClassName()));
                    }
                }

                String ownPackage = config.application.getPackageName();
                LinkedList matches = new LinkedList<>();
                for (ResolveInfo info : (List<ResolveInfo>) resolver.b(candidate)) {
                    String packageName = resolver.a(info).packageName;
                    // skip our own package when package checks are enabled
                    if (checkPackages && ObjectUtils.equal(ownPackage, packageName)) {
                        continue;
                    }
                    // Each match becomes a copy of the probe pinned to the matched package; only
                    // the first is used, so the resolver's order decides the result.
                    matches.add(new Intent(candidate).setPackage(packageName));
                }
                if (!matches.isEmpty()) {
                    intent = (Intent) matches.get(0);
                }
            }

            if (intent != null) {
                result.add(intent);
            }
        }

        if (result.isEmpty()) {
            Context app = config.application;

            // Apps targeting API 30 or later see only visible packages unless QUERY_ALL_PACKAGES
            // is granted, so an empty result may come from that limit rather than from absent
            // components; the message is built from the filter count.
            if (app.getApplicationInfo().targetSdkVersion > 29 && app.checkSelfPermission("android.permission.QUERY_ALL_PACKAGES") != 0) {
                logger.logMessage(5, "", resolver, aavax.xml.stream.a_2.f(this.components.size(), "[", "]"), this);
            }
        }

        return result;
    }

    @Override
    public final String toString() {
        ResolverConfig config = this.config;
        List filters = config.filters;

        // Count is null when the config has no filter list, which ResolverConfig sets for an empty
        // filter array.
        Integer count = filters != null ? Integer.valueOf(filters.size()) : null;

        Context app = config.application;
        boolean missingPermission = app.getApplicationInfo().targetSdkVersion > 29
                && app.checkSelfPermission("android.permission.QUERY_ALL_PACKAGES") != 0;

        Object[] args = new Object[4];
        args[0] = config;
        args[1] = this.resolver;
        args[2] = count;
        args[3] = Boolean.valueOf(missingPermission);
        return Describer.describeWithArgs(this, args, filters == null);
    }

    public ComponentFinder(ResolverConfig config, u_2 logger) {

        this.config = config;

        // Service tested against itself holds, so the finder resolves services and passes config
        // as the resolver's owner, which ServiceResolver casts to HasApplication.
        if (Service.class.isAssignableFrom(Service.class)) {
            resolver = new ServiceResolver(3, config);
        } else if (Activity.class.isAssignableFrom(Service.class)) {
            resolver = new ActivityResolver(3, config);
        } else if (BroadcastReceiver.class.isAssignableFrom(Service.class)) {
            resolver = new BroadcastResolver(3, config);
        } else {

            throw new IllegalArgumentException(Service.class.getName());

        }


        // A LinkedHashSet keeps the configured order and drops duplicate filters.
        Set components = this.config.filters != null
            ? new LinkedHashSet<>(this.config.filters)
            : new LinkedHashSet<>(1, 1.0F)
            ;

        if (components.isEmpty()) {
            components.add(ComponentConstants.WILDCARD);
        } else if (components.contains(ComponentConstants.WILDCARD)) {
            // Any wildcard overrides the rest: filters [a, *, b] collapse to the wildcard alone.
            components.clear();
            components.add(ComponentConstants.WILDCARD);
        }

        this.components = Collections.unmodifiableSet(components);

    }
}
