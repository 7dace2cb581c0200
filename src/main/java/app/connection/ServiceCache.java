/*
 * Resolves a name to a constant for one of seven interface types, keeping a shared map of fallback
 * objects. lookup builds a key from the class name and the name, checks the map held by the static
 * cache, then consults the byName table for the matching class. A known name yields the constant,
 * and an unknown one yields a new wrapper carrying the name. Only CachedValue results go back into
 * the map, so repeated lookups of the same unknown name return the same wrapper.
 */
package app.connection;

import app.dispatch.ActionResult;
import app.payment.AuthMethod;
import app.payment.CommandStep;
import app.payment.Named;
import app.receipt.layout.Acquirer;
import app.receipt.layout.CardholderVerification;
import app.receipt.layout.CardholderVerificationHolder;
import app.receipt.layout.CommandDialog;
import app.receipt.layout.Described;
import app.receipt.layout.Labeled;
import app.receipt.layout.PromptPhase;
import app.receipt.layout.PromptPhaseHolder;
import app.receipt.layout.ReceiptLayout;
import app.receipt.layout.TransactionStatus;
import app.receipt.layout.TransactionType;

import base.ClientLifecycle;

import java.util.Map;

public final class ServiceCache {

    public static final ServiceCache INSTANCE = new ServiceCache();
    /**
     * This is static, so every ServiceCache shares this map. lookup locks on the instance, so only
     * calls through the same instance, such as INSTANCE, exclude each other.
     */
    public static final ClientLifecycle cache = new ClientLifecycle(ReceiptLayout.emptyMap, null);

    public final Object lookupService(Class clazz, String name) {
        return lookup(clazz, name);
    }

    public final Object lookup(Class clazz, String name) {
        Object obj;
        synchronized (this) {
            // A null name becomes "UNKNOWN". For example, PromptPhaseHolder with "X" gives the key
            // "app.receipt.layout.PromptPhaseHolder[X]".
            String nameString = name != null ? name.toString() : "UNKNOWN";

            String key = clazz.getName() + "[" + nameString + "]";
            ClientLifecycle cache = ServiceCache.cache;
            obj = ((Map) cache.getValue()).get(key);
            if (obj == null) {
                // Each branch looks the name up among the constants first and builds a wrapper
                // only when none matches.
                if (clazz.equals(Described.class)) {
                    obj = (TransactionType) ErrorCodes.BY_NAME.get(nameString);
                    if (obj == null) {
                        obj = new ErrorCodes(nameString);
                    }
                } else if (clazz.equals(CommandDialog.class)) {
                    obj = (TransactionStatus) EnumByName.byName.get(nameString);
                    if (obj == null) {
                        obj = new EnumByName(nameString);
                    }
                } else if (clazz.equals(CardholderVerificationHolder.class)) {
                    obj = (CardholderVerification) ErrorCodeCache.byName.get(nameString);
                    if (obj == null) {
                        obj = new ErrorCodeCache(nameString);
                    }
                } else if (clazz.equals(PromptPhaseHolder.class)) {
                    obj = (PromptPhase) AuthModeCache.byName.get(nameString);
                    if (obj == null) {
                        obj = new AuthModeCache(nameString);
                    }
                } else if (clazz.equals(Named.class)) {
                    obj = (app.payment.TransactionType) ProtocolCache.byName.get(nameString);
                    if (obj == null) {
                        obj = new ProtocolCache(nameString);
                    }
                } else if (clazz.equals(Labeled.class)) {
                    obj = (Acquirer) SecurityLevelCache.byName.get(nameString);
                    if (obj == null) {
                        obj = new SecurityLevelCache(nameString);
                    }
                } else {
                    // Any class not listed above, other than CommandStep, leads to an ActionResult
                    // error whose text names the key.
                    boolean isCommandStep = clazz.equals(CommandStep.class);
                    if (!isCommandStep) {
                        ActionResult requestRecord = new ActionResult(null, null, 310, Integer.valueOf(105), 0, null, "!constant: " + key, null, 3535);
                        requestRecord.throwJob();
                        throw null;
                    }
                    obj = (AuthMethod) TransportCache.byName.get(nameString);
                    if (obj == null) {
                        obj = new TransportCache(nameString);
                    }
                }
                // Results that are not CachedValue instances are returned without being stored.
                if (obj instanceof CachedValue) {
                    ((Map) cache.getValue()).put(key, obj);
                }
            }
        }
        return obj;
    }
}
