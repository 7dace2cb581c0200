package androidx.lifecycle;

public class a0_2 extends z_2 {
    /**
     * g is incremented and the value stored before c(null) runs, so c already sees the new value
     * and count.
     */
    public final void e(Object value) {
        z_2.a("setValue");
        this.g++;
        this.e = value;
        c(null);
    }

    public a0_2() {
    }

    public a0_2(int version) {
        super(version);
    }
}
