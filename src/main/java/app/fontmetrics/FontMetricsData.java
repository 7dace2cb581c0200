/*
 * Holds what an AFM file yields: its header values, its comment lines and the metrics of each
 * character.
 */
package app.fontmetrics;

import app.charset.FontBoundingBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The metrics of a font read from an AFM (Adobe Font Metrics) file.
 */
public final class FontMetricsData {
    public String fontName;
    public String familyName;
    public String encodingScheme;
    public String characterSet;
    public FontBoundingBox fontBBox;
    public float italicAngle;
    public float capHeight;
    public float xHeight;
    public float ascender;
    public float descender;
    public final List<String> comments = new ArrayList<>();
    /**
     * Kept in file order; charMetricMap starts out null and is the lookup by character name.
     */
    public List<CharMetric> charMetrics = new ArrayList<>();
    public Map<String, CharMetric> charMetricMap;
}
