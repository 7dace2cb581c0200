package n0;

/**
 * A font-family entry from a font resource.
 */
public class e_2 {
}
