package pb;

/** A type as a value; kb.b_2 holds its Java class. */
public interface a_2 {
}
