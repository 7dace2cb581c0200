/*
 * Runs one of two checks for a RequestValidator, chosen by kind when call is invoked. Kind 0
 * compares the privileges declared in RequiresPrivileges annotations on the interfaces that
 * ClassUtils.collectInterfaces gathers from the request type and the error handler's class with
 * the privileges DbUtility.collectPrivileges finds in the request's filter expression, then
 * returns that expression. Any other kind reads the validator's granted expression and lets the
 * request definition's combiner replace it.
 */
package app.dispatch;

import app.ProtocolVersion;
import app.annotations.RequiresPrivileges;
import support.collections.Collections2;
import collections.ListUtil;
import functions.Callable;
import functions.Mapper;
import app.helper.DbUtility;
import base.LazyValue;
import app.log2.DelegatingLogger;
import logging.LogRecord2;
import logger.Logger2;
import app.payment.ErrorHandler;
import app.payment.Privilege;

import support.types.BaseTask;
import support.types.ObjectUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.TreeSet;

public final class PrivilegeCheck extends BaseTask implements Callable {
    /**
     * 0 selects privilege verification; every other value takes the default branch.
     */
    public final int kind;
    public final RequestValidator owner;

    public PrivilegeCheck(RequestValidator requestValidator, int i) {
        this.kind = i;
        this.owner = requestValidator;
    }

    @Override
    public final Object call() {
        int i = this.kind;
        RequestValidator requestValidator = this.owner;
        switch (i) {
            case 0:
                RequestDefinition requestDefinition = requestValidator.config;
                FilterExpression filterExpression = requestDefinition.policy;
                ErrorHandler errorHandler = requestValidator.owner;
                Class cls = requestDefinition.type;
                if (errorHandler instanceof ProxyErrorHandler) {
                    throw null;
                }
                Class<?> cls2 = errorHandler.getClass();
                // Declared privileges from all annotated interfaces are merged here, so one
                // repeated across interfaces appears once.
                LinkedHashSet linkedHashSet = new LinkedHashSet();
                LinkedHashSet linkedHashSet2 = new LinkedHashSet();
                ClassUtils.collectInterfaces(cls, cls2, linkedHashSet2);
                Iterator it = linkedHashSet2.iterator();
                while (it.hasNext()) {
                    RequiresPrivileges annotation = (RequiresPrivileges) ((Class) it.next()).getAnnotation(RequiresPrivileges.class);
                    if (annotation != null) {
                        Privilege[] privileges = annotation.privileges();
                        ObjectUtils.checkNotNullParameter(privileges, "elements");
                        linkedHashSet.addAll((Collection) ListUtil.asList(privileges));
                    }
                }
                // Both sides are copied into TreeSets so the comparison ignores order and
                // duplicates: declared {A, B} equals an expression naming B and A.
                TreeSet treeSet = new TreeSet();
                Collections2.copyInto(linkedHashSet, treeSet);
                LinkedHashSet linkedHashSet3 = new LinkedHashSet();
                DbUtility.collectPrivileges(filterExpression, linkedHashSet3);
                TreeSet treeSet2 = new TreeSet();
                Collections2.copyInto(linkedHashSet3, treeSet2);
                if (!treeSet2.equals(treeSet)) {
                    ProtocolVersion protocolVersion = requestDefinition.metadata;
                    // With a non-empty declared set that differs, the check throws an
                    // IllegalStateException naming the request metadata and both sides, after
                    // ErrorUtils.attachStackTrace is given ByteList.current.
                    if (!treeSet.isEmpty()) {
                        String str = "privileges mismatch: " + protocolVersion + " - " + treeSet + " != " + filterExpression;
                        PaymentClient paymentClient = ByteList.current;
                        IllegalStateException illegalStateException = new IllegalStateException(str != null ? str.toString() : null, null);
                        ErrorUtils.attachStackTrace(illegalStateException, paymentClient);
                        throw illegalStateException;
                    }
                    // Nothing is declared but the expression still names privileges: the exception
                    // is only built and logged at level 5 through the current client's logger, and
                    // execution goes on to return the expression.
                    String str2 = "privileges empty: " + protocolVersion + " - " + treeSet + " != " + filterExpression;
                    PaymentClient paymentClient2 = ByteList.current;
                    IllegalStateException illegalStateException2 = new IllegalStateException(str2 != null ? str2.toString() : null, null);
                    ErrorUtils.attachStackTrace(illegalStateException2, paymentClient2);
                    PaymentClient paymentClient3 = ByteList.current;
                    DelegatingLogger logger = paymentClient3 == null ? null : paymentClient3.getLogger();
                    if (logger != null) {
                        Logger2 logger2 = logger.delegate;
                        if (logger2.isEnabled(5)) {
                            LogRecord2 record = logger2.createErrorRecord(illegalStateException2, "Missing required privileges: %s -> %s", new Object[]{protocolVersion, filterExpression});
                            if (record != null) {
                                logger.openSpan(logger2.currentContext(), 5, record);
                            } else if (record != null) {
                                logger.logEntry(logger2.currentContext(), 5, record);
                            }
                        }
                    }
                }
                // Reached when both sets match or after the empty-declaration log.
                return filterExpression;
            default:
                Object lazy = requestValidator.granted;
                jb.p_2 mapper = requestValidator.config.combiner;
                // Reading the lazy granted value forces it on first use.
                Object value = ((LazyValue) lazy).getValue();
                FilterExpression filterExpression2 = (FilterExpression) value;
                // Without a combiner, or when it returns null, the granted expression is returned
                // unchanged.
                if (mapper == null) {
                    value = filterExpression2;
                } else {
                    value = mapper.d(requestValidator, filterExpression2);
                    if (value == null) {
                        value = filterExpression2;
                    }
                }
                return (FilterExpression) value;
        }
    }
}
