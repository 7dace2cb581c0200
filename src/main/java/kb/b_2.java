package kb;

/** A class reference: the Java class behind a pb.a_2 type. */
public final class b_2 implements pb.a_2 {

    public final Class a;

    public b_2(Class a) {
        this.a = a;
    }
}
