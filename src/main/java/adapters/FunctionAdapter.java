package adapters;

/**
 * Turns a request task ({@link jb.s_2}) into the one-argument task ({@link jb.t_2}) that
 * AbstractRequest2 keeps: the input is handed on to the task when it takes one argument.
 */
public final class FunctionAdapter extends kb.d_2 implements jb.t_2 {

    public final jb.s_2 task;

    public FunctionAdapter(jb.s_2 task) {
        this.task = task;
    }

    @Override
    public Object e(Object input) {
        if (task instanceof jb.l) {
            return ((jb.l) task).e(input);
        }
        if (task instanceof jb.a_2) {
            return ((jb.a_2) task).c();
        }
        throw new UnsupportedOperationException("task takes no input: " + task);
    }
}
