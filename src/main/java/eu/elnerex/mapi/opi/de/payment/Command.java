package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

/**
 * The input command of a device request: the command text and the expected input length.
 */
public class Command {
    @Attribute(name = "Length", required = false)
    private Integer length;

    @Text(required = false)
    private String command;

    /** The expected input length, 0 when not given. */
    public int length() {
        return length == null ? 0 : length;
    }

    public String command() {
        return command;
    }
}
