package jb;

import functions.Callable;

/** A function without arguments; as a {@link Callable}, call() runs it. */
public interface a_2 extends Callable {

    Object c();

    @Override
    default Object call() {
        return c();
    }
}
