package app.dispatch;

/**
 * What a follow-up request on earlier transactions asks for: the list, the details of one, or
 * its cancellation. As the last function of a request definition each mode sets where the
 * request's options run (ActionFunction's MARK_LOCAL, MARK_REMOTE and MARK_CLEAR, in the order the
 * definitions name them).
 */
public enum FollowUpMode implements jb.l {
    LIST(ActionFunction.MARK_LOCAL),
    DETAIL(ActionFunction.MARK_REMOTE),
    CANCELLATION(ActionFunction.MARK_CLEAR);

    public final ActionFunction function;

    FollowUpMode(ActionFunction function) {
        this.function = function;
    }

    @Override
    public Object e(Object input) {
        return this.function.e(input);
    }
}
