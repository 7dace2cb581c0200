/*
 * Produces a text dump of a Capabilities object in one of two forms, chosen by kind at call time.
 * Kind 0 has CommonHelper.addTerminalFields fill a JsonWriter from the owner and returns the built
 * text. Every other kind reads seventeen values from the owner and passes them to
 * AbstractConverter.describeObject under the label "Capabilities". Empty sets or collections and a
 * zero flag word are passed as null.
 */
package app.dispatch;

import app.helper.DbUtility;
import app.payment.Environment2;
import app.receipt.layout.CodeName;
import app.report.CommonHelper;
import app.tls.AbstractConverter;
import billing.Store;
import billing.TypedName;
import functions.Callable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import support.types.BaseTask;
import text.TextUtils2;

// kind 0 returns the formatted text from a JsonWriter, any other kind returns the "Capabilities" description
public final class CapabilityDump extends BaseTask implements Callable {

    public final int kind;          // selects which value call() returns
    /**
     * Source of every value either branch reads; it is final and set only by the constructor.
     */
    public final Capabilities owner;

    public CapabilityDump(Capabilities owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public Object call() {
        switch (kind) {
            case 0: {
                FormatBuilder sb = new JsonWriter(DbUtility.pool2, 2, 1);
                CommonHelper.addTerminalFields(sb, owner, false);
                return sb.build();
            }
            default: {
                // Values are read in the order they take in the array given to describeObject,
                // which receives them by position.
                RemoteIdentity session = owner.session;
                int flagWord = owner.flags;
                String id = session.getDeviceId();
                String sessionName = session.display;
                Environment2 policy = owner.getPolicy();
                String name = owner.name;
                TypedName typedName = owner.typedName;
                ScheduledRequest cachedState = owner.getCachedState();
                String extra = owner.tag;
                Store store = owner.store;
                Set tagKeys = (owner.propertyIndex).keySet();
                CodeName codeName = owner.codeName;
                Set hiddenKeys = owner.excluded;
                Set requiredKeys = owner.required;
                Set optionalKeys = owner.enabled;
                ArrayList subscriptions = CommonHelper.buildSubscriptionList(owner);

                Set extraKeysRaw = owner.extras;
                // An empty extras set, and below it an empty allowed collection, is passed as null
                // rather than as an empty container.
                Set extraKeys = extraKeysRaw.isEmpty() ? null : extraKeysRaw;

                Collection collRaw = owner.allowed;
                Collection collection = collRaw.isEmpty() ? null : collRaw;

                // flags as a 9-digit binary string
                String flagBits = (flagWord == 0)
                        ? null
                        : eu.elnerex.mapi.opi.ch.a_2.g(
                                "d:",
                                TextUtils2.padStart(Integer.toBinaryString(flagWord), 9, '0'));

                // The last argument is true only when flagWord is nonzero. For example, flagWord 5
                // gives the binary text "101", which is padded to "000000101" before formatting.
                // flagWord 0 leaves flagBits null and passes false.
                return AbstractConverter.describeObject(
                        owner,
                        "Capabilities",
                        new Object[]{id, sessionName, policy, name, typedName, cachedState, extra, store, tagKeys,
                                     codeName, hiddenKeys, requiredKeys, optionalKeys, subscriptions, extraKeys,
                                     collection, flagBits},
                        flagWord != 0
                );
            }
        }
    }
}
