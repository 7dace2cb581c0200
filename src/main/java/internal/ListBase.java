package internal;

import java.io.Serializable;

/**
 * Base of the small function objects that may be kept in serializable fields.
 */
public abstract class ListBase implements Serializable {
}
