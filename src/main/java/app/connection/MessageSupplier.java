/*
 * Builds one of two lookup structures, depending on the kind passed in. Kind 0 produces a
 * ComponentFinder whose resolver config filters packages by the registered apps. Any other kind
 * produces a map from each server target's full name to that target.
 */
package app.connection;

import androidx.emoji2.text.u_2;
import app.payment.AppIdentifier;
import app.payment.Environment2;
import app.resolver.ComponentFinder;
import app.resolver.PackageFilter;
import app.resolver.ResolverConfig;
import app.startup2.AppStartup;
import collections.CollectionUtils;
import collect.MathUtil;
import base.ClientLifecycle;
import app.dispatch.AppContextProvider;
import app.dispatch.PaymentClient;
import functions.Callable;
import support.types.BaseTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MessageSupplier extends BaseTask implements Callable {
    public final u_2 source;
    public final int kind;

    public MessageSupplier(u_2 callback, int number) {
        super();
        this.kind = number;
        this.source = callback;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                ClientLifecycle clientLifecycle = (ClientLifecycle) this.source.s;
                PaymentClient paymentClient = ((PaymentClient) this.source.i);
                AppContextProvider contextProvider = new AppContextProvider(paymentClient, "msg");
                Environment2 e = (Environment2) this.source.r;
                Collection apps;
                // Ordinal 0 of the environment keeps every registered app; any other environment
                // keeps only the apps whose environment is that same value.
                switch (e.ordinal()) {
                    case 0:
                        apps = ((Map) clientLifecycle.getValue()).values();
                        break;
                    default:
                        ArrayList matching = new ArrayList();
                        Iterator s = ((Map) clientLifecycle.getValue()).values().iterator();
                        while (s.hasNext()) {
                            Object element = s.next();
                            AppIdentifier app = (AppIdentifier) element;
                            if (app.environment == e) {
                                matching.add(element);
                            }
                        }

                        apps = matching;
                }

                // Each kept app adds one PackageFilter, built from its name and variant, in the
                // collection's iteration order. An empty selection gives an empty filter array.
                Collection filters = new ArrayList(CollectionUtils.sizeOrDefault(apps));
                Iterator appIterator = apps.iterator();
                while (appIterator.hasNext()) {
                    Object item = appIterator.next();
                    AppIdentifier app = (AppIdentifier) item;
                    filters.add(new PackageFilter(app.name, app.variant));
                }

                return new ComponentFinder(new ResolverConfig(contextProvider, ((PackageFilter[]) filters.toArray(new PackageFilter[0]))), this.source);
            default:
                Iterable serverTargets = ((PaymentClient) this.source.i).config.config.targets;
                // Configured targets are used when present; otherwise targets are created from the
                // configured suffix.
                Iterable targets = serverTargets != null ? serverTargets : AppStartup.createServerTargets(((PaymentClient) this.source.i).config.config.suffix);
                int capacity = MathUtil.capacityFor(CollectionUtils.sizeOrDefault(targets));
                // The LinkedHashMap keeps the targets' order, and its capacity is derived from the
                // target count but is never below 16. Targets with the same full name overwrite
                // earlier ones, so the last one wins.
                Map destinationMap = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                Iterator targetIterator = targets.iterator();
                while (targetIterator.hasNext()) {
                    Object target = targetIterator.next();
                    AppIdentifier app = (AppIdentifier) target;
                    destinationMap.put(app.fullName, target);
                }
                return destinationMap;
        }
    }
}
