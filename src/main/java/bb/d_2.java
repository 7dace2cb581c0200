package bb;

import java.io.Serializable;

/**
 * Two values held together: e is the first, i the second. Equal when both values are equal. (The
 * same job as util.pair.Pair, under the member names that its callers use.)
 */
public final class d_2 implements Serializable {

    public final Object e;
    public final Object i;

    public d_2(Object first, Object second) {
        this.e = first;
        this.i = second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof d_2)) {
            return false;
        }
        d_2 pair = (d_2) other;
        return kb.c_2.a(this.e, pair.e) && kb.c_2.a(this.i, pair.i);
    }

    @Override
    public int hashCode() {
        return (this.e == null ? 0 : this.e.hashCode()) * 31 + (this.i == null ? 0 : this.i.hashCode());
    }

    @Override
    public String toString() {
        return "(" + this.e + ", " + this.i + ')';
    }
}
