package listeners;

import java.util.EventObject;

/**
 * An event of a JPOS control, carrying the object that raised it.
 */
public class ListenerWrapper extends EventObject {
    public ListenerWrapper(Object source) {
        super(source);
    }
}
