package eu.elnerex.mapi.core.api.request.type;

/**
 * Whether the terminal beeps when a button is pressed. No code of the project names a value; a
 * button without one leaves the terminal's default.
 */
public enum KeyBeep {
}
