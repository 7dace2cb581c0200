/*
 * Per-operation state of a payment flow: owner selector, depth, card, amount, auth result and
 * failure. It also holds a session FieldMap that it writes variables into. register stores a
 * value's text in the session under the variable's unprefixed name and remembers the variable;
 * release later removes every remembered key, so register calls should be followed by a release.
 * tokenFor marks null and this scope's own ignore tag as skipped, and fail$default throws a
 * PaymentException without declaring it.
 */
package app.barcode;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import app.core.TypedHolder;
import app.helper.CashboxUtils;
import kotlin.jvm.internal.Intrinsics;
import rules.Group;
import rules.Property;
import rules.Selector;
import rules.Sequence;
import rules.SpacerToken;
import rules.VariableAttribute;
import values.ValueSource;

public final class Scope {
    public int depth;
    public Selector owner;
    public Group failure;
    public Sequence amount;
    public Property card;
    public SpacerToken authResult;
    public final TypedHolder config;
    public final FieldMap session;
    public final int kind;
    public final Object data;
    public final String ignoreTag;
    public final LinkedList registered;
    public final LinkedList extras;

    public Scope(TypedHolder config, FieldMap session, int kind, Object obj) {
        this.config = config;
        this.session = session;
        this.kind = kind;
        this.data = obj;
        // The random UUID makes the tag differ per scope, so one scope does not treat another
        // scope's tag as ignored.
        this.ignoreTag = "IGNORE-" + UUID.randomUUID();
        this.registered = new LinkedList();
        this.extras = new LinkedList();
    }

    /**
     * Bit 1 of the mask drops the given message, which then falls back to this scope's toString.
     */
    public static void fail$default(Scope scope, String str, int i) {
        if ((i & 1) != 0) {
            str = null;
        }
        String message = str == null ? scope.toString() : str;
        // sneakyThrow throws by itself, so the outer throw is never reached; it only lets the
        // checked exception leave a method with no throws clause.
        throw sneakyThrow(new PaymentException(scope, message, null));
    }

    public final void register(VariableAttribute variableAttribute, Object obj) {
        if (variableAttribute != null) {
            // The value must be a ValueSource or null. A null value, or a null text, removes the
            // key instead of storing it.
            ValueSource valueSource = (ValueSource) obj;
            String text = valueSource != null ? valueSource.getText() : null;
            Map fields = this.session.values;
            // The prefix is stripped the same way release strips it, so both methods address the
            // same session entry.
            String key = CashboxUtils.stripVariablePrefix(variableAttribute.name);
            if (text == null) {
                fields.remove(key);
            } else {
                fields.put(key, new FieldValue(null, text, true));
            }
            // The variable is remembered even when its key was removed, and registering it twice
            // lists it twice.
            this.registered.add(variableAttribute);
        }
    }

    /**
     * False when there is no owner. A null selector matches any owner; otherwise the names must be
     * equal.
     */
    public final boolean isOwner(Selector selector) {
        return this.owner != null
                && (selector == null
                        || Intrinsics.areEqual(
                                selector.name,
                                this.owner != null ? this.owner.name : null));
    }

    public final Token tokenFor(Object obj) {
        // null and the ignore tag give a skipped token, and any other value gives a kept one.
        return new Token(obj, obj == null || obj.equals(this.ignoreTag));
    }

    /**
     * Removes the key of every variable registered since the last release, whatever the key now
     * holds, then forgets them.
     */
    public final void release() {
        Iterator it = this.registered.iterator();
        while (it.hasNext()) {
            this.session
                    .values
                    .remove(CashboxUtils.stripVariablePrefix(((VariableAttribute) it.next()).name));
        }
        this.registered.clear();
    }

    @Override
    public String toString() {
        Selector selector = this.owner;
        int i = this.depth;
        // Starts with owner=depth and appends only the parts that are set, each after "; ", so a
        // scope with a card and nothing else reads Scope[owner=depth; card].
        String string = "Scope[" + selector + "=" + i;
        if (this.card != null) {
            string = string + "; " + this.card;
        }
        if (this.authResult != null) {
            string = string + "; " + this.authResult;
        }
        if (this.amount != null) {
            string = string + "; " + this.amount;
        }
        Collection extras = this.extras;
        if (!extras.isEmpty()) {
            string = string + "; " + extras;
        }
        if (this.failure != null) {
            string = string + "; " + this.failure;
        }
        return string + "]";
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
