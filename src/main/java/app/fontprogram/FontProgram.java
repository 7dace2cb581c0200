package app.fontprogram;

/**
 * A font program, known by its name.
 */
public interface FontProgram {
    String getName();
}
