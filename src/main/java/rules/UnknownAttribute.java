/*
 * Keeps an unrecognized key and value so they can be printed back. The name is "unknown:" joined
 * with the key, and its priority of 1000 is the highest among these attributes. text is the key
 * alone, or key=value when a value is given.
 */
package rules;

import text.util.StringUtils;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import logging.ExceptionLogger;

/**
 * Fallback for unknown attributes.
 */
public final class UnknownAttribute extends Attribute2 {

    public final boolean unknown;

    public final String text;

    public UnknownAttribute(String key, String value) {
        super(OpiChHelpers.concatStrings("unknown:",key),1000,0);
        this.unknown = true;
        this.text = value == null ? key : StringUtils.concat(key, "=", value);
    }

    @Override
    public boolean isUnknown() {
        return unknown;
    }

    @Override
    public String toString() {
        return ExceptionLogger.joinAll(super.toString(), "=[", text, "]");
    }
}
