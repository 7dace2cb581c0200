package e;

/** A step of a back gesture: where it is (x, y), how far it has come (c, 0 to 1) and its edge. */
public final class a_2 {

    public final float a;
    public final float b;
    public final float c;
    public final int d;

    public a_2(float touchX, float touchY, float progress, int swipeEdge) {
        this.a = touchX;
        this.b = touchY;
        this.c = progress;
        this.d = swipeEdge;
    }
}
