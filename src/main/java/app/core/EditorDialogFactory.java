package app.core;

/**
 * Makes the EditorDialog of a kind.
 */
public interface EditorDialogFactory {
    EditorDialog create(int kind);
}
