package s0;

/**
 * One font of a font family: its weight (c) and whether it is italic (d).
 */
public class h {
    public int c;
    public boolean d;
}
