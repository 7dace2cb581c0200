package app.fontmetrics;

import java.util.List;

/**
 * The metrics of one character of an AFM font file: its name, its width (wx) and its ligatures.
 */
public final class CharMetric {
    public String name;
    public float wx;
    public List ligatures;
}
