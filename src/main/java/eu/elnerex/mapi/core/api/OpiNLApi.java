package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * The OPI NL menu operations. Like OpiDEApi, every operation defaults to
 * TerminalApi.unsupported(); an implementation overrides the ones its protocol handles.
 */
public interface OpiNLApi {

    default void displayStartMenu(ExternalTerminal terminal, TerminalDelegate delegate) {
        TerminalApi.unsupported();
    }

    default void displaySubMenu(ExternalTerminal terminal, TerminalDelegate delegate) {
        TerminalApi.unsupported();
    }
}
