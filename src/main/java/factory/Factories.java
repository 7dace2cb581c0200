package factory;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import app.dispatch.PaymentClient;

/** Small factories: read-only sets and the stack trace markers of a payment client's steps. */
public final class Factories {

    private Factories() {
    }

    /** A read-only set of the elements, in their order. */
    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(elements)));
    }

    /**
     * A stack trace frame that marks a step (name) of the client: the frame's class is the
     * client's (or "PaymentClient" without one), its file the given one; isNative marks a frame
     * without a line.
     */
    public static StackTraceElement create(PaymentClient client, String name, String fileName, boolean isNative) {
        String className = client != null ? client.getClass().getName() : PaymentClient.class.getName();
        return new StackTraceElement(className, name, fileName, isNative ? -2 : -1);
    }
}
