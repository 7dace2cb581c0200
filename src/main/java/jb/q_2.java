package jb;

/** A function of three arguments. */
public interface q_2 {

    Object b(Object first, Object second, Object third);
}
