/*
 * Enumerates three alignment choices: centered, left and right.
 */
package app.files;

public enum Alignment {
    CENTER,
    LEFT,
    RIGHT;
}
