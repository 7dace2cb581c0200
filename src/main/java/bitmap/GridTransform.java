package bitmap;

/**
 * A perspective transform of grid points: (x, y) goes to ((a x + d y + g) / w, (b x + e y + h) / w)
 * with w = c x + f y + i.
 */
public final class GridTransform {
    public final float a;
    public final float b;
    public final float c;
    public final float d;
    public final float e;
    public final float f;
    public final float g;
    public final float h;
    public final float i;

    public GridTransform(float a, float b, float c, float d, float e, float f, float g, float h, float i) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
    }
}
