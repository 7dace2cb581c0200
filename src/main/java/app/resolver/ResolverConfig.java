/*
 * Carries the application, logger and package filters for ComponentFinder, which passes this
 * object to the resolver it builds; as a HasApplication it is what the resolvers cast their field
 * b to when reaching the PackageManager.
 */
package app.resolver;

import android.app.Application;

import collections.ListUtil;

import app.data.HasApplication;
import debug.Describer;
import app.dispatch.AppContextProvider;
import logger.Logger2;

import java.util.List;

public final class ResolverConfig implements HasApplication {
    public final Application application;
    public final Logger2 logger;
    public final boolean checkPackages;
    public final List filters;

    public ResolverConfig(AppContextProvider provider, PackageFilter[] filters) {
        application = provider.application;
        logger = provider.logger;
        // Package checks are always on from this constructor, so ComponentFinder skips the app's
        // own package.
        checkPackages = true;
        // An empty array is stored as null, which ComponentFinder turns into the wildcard alone.
        this.filters = filters.length == 0 ? null : ListUtil.toList(filters);
    }

    @Override
    public final Logger2 getLogger() {
        return logger;
    }

    @Override
    public final Application getApplication() {
        return application;
    }

    @Override
    public final String toString() {
        return Describer.describeWithArgs(this, new Object[0], false);
    }
}
