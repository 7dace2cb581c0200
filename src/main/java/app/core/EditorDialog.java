package app.core;

/**
 * What a StreamOpener opens by name.
 */
public interface EditorDialog {
}
