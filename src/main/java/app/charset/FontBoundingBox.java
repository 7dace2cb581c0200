package app.charset;

/**
 * A font's bounding box: lower left and upper right corner in glyph units.
 */
public final class FontBoundingBox {
    public float lowerLeftX;
    public float lowerLeftY;
    public float upperRightX;
    public float upperRightY;

    public float getWidth() {
        return upperRightX - lowerLeftX;
    }

    public float getHeight() {
        return upperRightY - lowerLeftY;
    }

    @Override
    public String toString() {
        return "[" + lowerLeftX + "," + lowerLeftY + "," + upperRightX + "," + upperRightY + "]";
    }
}
