package eu.elnerex.mapi.core.api.request.type;

/**
 * Whether the terminal beeps when it shows a screen. No code of the project names a value; a
 * display request without one leaves the terminal's default.
 */
public enum ScreenBeep {
}
