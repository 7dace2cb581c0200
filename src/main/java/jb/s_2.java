package jb;

/** A task that a request runs; adapters.FunctionAdapter turns it into a {@link t_2}. */
public interface s_2 {
}
