package eu.elnerex.mapi.opi.core;

/**
 * The OPI variant a terminal connection speaks.
 */
public enum OpiDialect {
    OPI_NL
}
