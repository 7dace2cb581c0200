package jb;

/** A task that turns its input into its result. */
public interface t_2 {

    Object e(Object input);
}
