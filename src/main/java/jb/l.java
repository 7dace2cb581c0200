package jb;

/** A function of one argument, used as filter, factory and result handler. */
public interface l {

    Object e(Object input);
}
