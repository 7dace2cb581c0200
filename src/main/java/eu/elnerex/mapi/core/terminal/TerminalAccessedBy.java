package eu.elnerex.mapi.core.terminal;

/** How the terminal is reached: on the local network, or through the cloud. */
public enum TerminalAccessedBy {
    LOCAL,
    CLOUD
}
