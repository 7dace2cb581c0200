package callbacks;

/**
 * A callback with three values (e.g. the connection, the request and a failure) that gives back a
 * result (a jb.q_2). Its users call it under different names; an implementation overrides the one it
 * provides, and the other names hand on to it.
 */
public interface Envelope extends jb.q_2 {

    @Override
    default Object b(Object first, Object second, Object third) {
        return handle(first, second, third);
    }


    default Object handle(Object first, Object second, Object third) {
        return invoke(first, second, third);
    }

    default Object invoke(Object first, Object second, Object third) {
        return onResult(first, second, third);
    }

    default Object onResult(Object first, Object second, Object third) {
        return null;
    }

    default Object deliver(Object first, Object second, Object third) {
        return handle(first, second, third);
    }
}
