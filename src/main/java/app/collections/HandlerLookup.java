package app.collections;

/**
 * Finds the handler that a client call's result is to be delivered on (ResourceTints submits the
 * result's print job to it).
 */
public interface HandlerLookup extends java.io.Serializable {

    Object lookup(Object value);
}
