package app.io;

import java.io.EOFException;

import app.core.EditorDialog;

/**
 * Opens the named content for editing; EOFException when it ends too early.
 */
public interface StreamOpener {
    EditorDialog openStream(String name) throws EOFException;
}
