/*
 * Builds the logging setup of a PaymentClient once, at construction: a level from the client
 * options, a file destination in app storage possibly joined by logcat, and a tag. The tag comes
 * from the configured service alias or from the app targets. getLogger turns that configuration
 * into a BaseLogger wrapped in a DelegatingLogger, and caches it until its settings report
 * expired.
 */
package app.log2;

import android.app.Application;
import android.os.Environment;

import androidx.lifecycle.k0_2;

import collections.CollectionUtils;

import app.receipt.layout.RouteSpec;

import app.dispatch.ClientManager;
import app.dispatch.PaymentClient;

import app.ui.helpers.AppUtils;

import logcore.BaseLogger;
import app.log3.IntLeveler;

import filelog.FileLogConfig;

import logging.LogDestination;
import logger.LogFactory;
import logger.Logger2;
import logger.LoggerConfig;
import logger.MultiDestination;

import app.payment.AppIdentifier;
import app.payment.ClientOptions;
import app.payment.Environment2;
import app.payment.CustomerDisplayDevice;

import support.types.ObjectUtils;

import app.startup2.AppStartup;

import text.Regions;
import text.TextUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class LoggerProvider implements LogFactory {
    public volatile DelegatingLogger cachedLogger;
    public final PaymentClient component;
    public final LoggerConfig loggerConfig;

    public LoggerProvider(PaymentClient dependency) {
        this.component = dependency;

        ClientManager session = dependency.getSession();
        ClientOptions properties = dependency.config;
        k0_2 currentPrio = new k0_2(8, this);
        CustomerDisplayDevice availability = properties.serviceHandler;
        Integer priorityOrNull = null;
        if (availability != null) {
            priorityOrNull = 4;
        }
        // The priority is 4 when the options carry a service handler, otherwise 5.
        int priority = priorityOrNull == null ? 5 : priorityOrNull;
        LogcatOptions logcatOptions = new LogcatOptions(priority, currentPrio, 1);
        IntLeveler filter = AppUtils.createAmountValue(logcatOptions);
        int filterPriority = filter.level;
        Application appContext = properties.application;
        File externalLogDir = appContext.getExternalFilesDir(null);
        // An emulated external directory is dropped, so logs then go to the no-backup directory
        // chosen below.
        if (externalLogDir != null && Environment.isExternalStorageEmulated(externalLogDir)) {
            externalLogDir = null;
        }

        // This level goes into the final LoggerConfig; the filter adjusted below only shapes the
        // file writer's options.
        int level = filter.pick(filterPriority, 5);
        // When the filter is not at least level 2, it is rebuilt at the level clamp(2) returns, if
        // that level differs from its own.
        if (!filter.isAtLeast(2)) {
            int adjustedLevel = filter.clamp(2);
            if (filterPriority != adjustedLevel) {
                filter = new IntLeveler(filter.names, adjustedLevel);
            }
        }

        int finalLevel = filter.level;
        LogcatOptions fileLogOptions = logcatOptions;
        // The file writer gets new options only when the level changed; logcat keeps the original
        // options.
        if (finalLevel != filterPriority) {
            fileLogOptions = new LogcatOptions(finalLevel, currentPrio, 1);
        }

        // The log file is named after the SDK version label (e.g. "2.5"), as getResource() gives it.
        String logName = dependency.getSession().getState().getResource();
        File logDirectory = externalLogDir;
        if (logDirectory == null) {
            // Falls back to a fixed subfolder of the no-backup files directory.
            logDirectory = new File(appContext.getNoBackupFilesDir() + "/acme");
        }

        // Log file settings are built from that name as the file name and the chosen
        // directory.
        FileLogConfig settings = new FileLogConfig(logName, logDirectory, fileLogOptions, 496);
        FileLogWriter fileLogWriter = new FileLogWriter(appContext, filter, this, session, settings);
        LogDestination newLogDestination = fileLogWriter;
        LogcatWriter logcatWriter = new LogcatWriter(logcatOptions, session);

        IntLeveler logcatFilter = AppUtils.createAmountValue(logcatOptions);

        // Logcat is added as a second destination unless its filter level is Integer.MIN_VALUE, in
        // which case logs go to the file alone.
        if (logcatFilter.level != Integer.MIN_VALUE) {
            newLogDestination = new MultiDestination(fileLogWriter, logcatWriter);
        }

        RouteSpec aSet = properties.config;
        String compactActiveVariant;
        Iterable targets = aSet.targets;
        String serviceAlias = aSet.suffix;

        // Without a configured suffix, the variant is the common package prefix of the production
        // targets' full names. When that gives null, the prefix is taken over all targets instead.
        if (serviceAlias == null) {
            ArrayList names = null;
            if (targets != null) {
                ArrayList variants = new ArrayList();
                Iterator i = targets.iterator();

                while (i.hasNext()) {
                    Object elem = i.next();
                    AppIdentifier openId = (AppIdentifier) elem;
                    if (openId.environment == Environment2.PRODUCTION) {
                        variants.add(elem);
                    }
                }
                int size = CollectionUtils.size((Iterable) variants);
                names = new ArrayList(size);

                Iterator iterator = ((Iterable) variants).iterator();
                while (iterator.hasNext()) {
                    Object elem = iterator.next();
                    AppIdentifier identifier = (AppIdentifier) elem;
                    String name = identifier.fullName;
                    names.add(name);
                }
            }

            compactActiveVariant = AppStartup.commonPackagePrefix(names);
            if (compactActiveVariant == null) {
                ArrayList list = null;
                if (targets != null) {
                    int size = CollectionUtils.size(targets);
                    list = new ArrayList(size);

                    Iterator iterator = targets.iterator();
                    while (iterator.hasNext()) {
                        Object elem = iterator.next();
                        AppIdentifier id = (AppIdentifier) elem;
                        String fullName = id.fullName;
                        list.add(fullName);
                    }
                }
                compactActiveVariant = AppStartup.commonPackagePrefix(list);
            }
        } else {
            compactActiveVariant = serviceAlias;
        }

        // One fixed variant name is treated the same as having no variant.
        if (ObjectUtils.areEqual(compactActiveVariant, "softpay")) {
            compactActiveVariant = null;
        }

        ArrayList serverTargets = AppStartup.createServerTargets(serviceAlias);
        String alias = null;

        // A variant that matches a known server target is left out of the tag
        boolean known = false;
        if (!serverTargets.isEmpty()) {
            Iterator iterator = serverTargets.iterator();
            while (iterator.hasNext()) {
                AppIdentifier next = (AppIdentifier) iterator.next();
                if (ObjectUtils.areEqual(next.variant, compactActiveVariant)) {
                    known = true;
                    break;
                }
            }
        }
        if (!known) {
            alias = compactActiveVariant;
        }

        // truncate(6, alias) runs only for aliases that end in "client", six being the length of
        // that suffix.
        if (alias != null && Regions.endsWithSuffix(alias, "client")) {
            alias = TextUtils2.truncate(6, alias);
        }

        int start;
        char current;
        if (alias != null) {
            start = TextUtils2.lastIndexOfNonDash(alias);

            // Walks back from the index that lastIndexOfNonDash gives and cuts the alias after the
            // first non-dash character; for example, "pos--" with index 2 becomes "pos".
            if (-1 < start) {
                while (true) {
                    current = alias.charAt(start);

                    if (current != '-') {
                        alias = alias.substring(0, start + 1);
                        break;
                    }

                    start--;

                    if (-1 >= start) {
                        break;
                    }
                }
            }
        }

        String formatTag;
        // Three tag shapes: no alias gives the fixed default; an unchanged configured suffix "pos"
        // gives "pos@client"; a derived alias "pos" gets the fixed prefix and a "-client" ending.
        if (alias == null || TextUtils2.isBlank(alias)) {
            formatTag = "acme@client";
        } else if (alias.equals(serviceAlias)) {
            formatTag = alias + "@client";
        } else {
            formatTag = "acme@" + alias + "-client";
        }

        this.loggerConfig = new LoggerConfig(newLogDestination, formatTag, level);
    }

    /** What the tags built above put between their prefix and their name ("acme@pos-client"). */
    public final String getDelimiter() {
        return "@";
    }

    @Override
    public final Logger2 getLogger() {
        DelegatingLogger delegator = this.cachedLogger;
        // No lock guards the cache, so concurrent callers may each build a logger, and the last
        // one written stays cached.
        if (delegator != null && !delegator.getSettings().expired) {
            return delegator;
        } else {
            LoggerConfig props = this.loggerConfig;
            // Each rebuild gets a new LogContext tied to this provider.
            LogContext settings = new LogContext(this, null);
            BaseLogger inner = new BaseLogger(settings, props.tag, props.priority, (LogDestination) props.destination);
            DelegatingLogger newDelegator = new DelegatingLogger(inner);
            this.cachedLogger = newDelegator;

            return newDelegator;
        }
    }

    @Override
    public final String toString() {
        DelegatingLogger delegator = this.cachedLogger;

        // Empty until getLogger has built a logger, and also when that logger's text is null.
        if (delegator != null) {
            String text = delegator.delegate.toString();
            if (text != null) {
                return text;
            }
        }

        return "";
    }
}
